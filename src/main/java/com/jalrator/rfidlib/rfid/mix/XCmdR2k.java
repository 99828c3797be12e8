/*
 * Builds outgoing command byte arrays from a static table of twelve XCmdItem entries, each pairing
 * an ECmd with a numeric code and with separate request and reply objects of one of nine nested
 * two-field classes. The rfid_* builders look an entry up with FindByComm and may set fields on
 * its request object. They then pass the entry either to MakeCmd alone or to MakeDatas, which adds
 * MakePackage on top. Because the table is static, every XCmdR2k instance shares the same request
 * objects, so values set on them persist between calls and between instances.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ELockType;

class XCmdR2k extends XCmdBase {

    /**
     * Several entries share code 0x0010 and the same display name, so only the ECmd value tells
     * them apart. Each entry gets two separate instances of its nested class, one as request and
     * one as reply, so filling a request never changes the reply object. The four entries built on
     * AckR2KInventory each have their own instances, so rfid_inventory's assignments do not reach
     * the CMD_START or CMD_STOP request.
     */
    private static final XCmdItem[] ArrayR2KCmds = {

            new XCmdItem(0x0010, ECmd.CMD_INIT, "轮询", new AckR2KInit(), new AckR2KInit()),
            new XCmdItem(0x0010, ECmd.CMD_RESET, "轮询", new AckR2KReset(), new AckR2KReset()),
            new XCmdItem(0x0010, ECmd.CMD_INVENTORY, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x0010, ECmd.CMD_START, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x0010, ECmd.CMD_STOP, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x0020, ECmd.CMD_READ, "读取", new AckR2KRead(), new AckR2KRead()),
            new XCmdItem(0x0030, ECmd.CMD_WRITE, "写入", new AckR2KWrite(), new AckR2KWrite()),
            new XCmdItem(0x0040, ECmd.CMD_LOCK, "锁定", new AckR2KLock(), new AckR2KLock()),
            new XCmdItem(0x0050, ECmd.CMD_KILL, "灭活", new AckR2KKill(), new AckR2KKill()),
            new XCmdItem(0x0010, ECmd.CMD_SET_ANTENNA, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x0010, ECmd.CMD_SET_VALUE, "轮询", new AckR2KSet(), new AckR2KSet()),
            new XCmdItem(0x0010, ECmd.CMD_GET_VALUE, "轮询", new AckR2KGet(), new AckR2KGet()),

    };

    public XCmdR2k() {
        super(ArrayR2KCmds);
    }

    /**
     * Two-stage build: MakeCmd serialises the entry's request, then MakePackage receives the
     * entry's code together with those bytes. Read, write, lock, kill and inventory come through
     * here, while init, reset, set_select, start and stop return MakeCmd output without this
     * second stage.
     */
    @Override
    public byte[] MakeDatas(XCmdItem item) {
        byte[] bytes = MakeCmd(item);
        return MakePackage(item.code, bytes);
    }

    /**
     * Returns the data of a fresh stream that holds the value 0x5a written with putMsb.
     */
    @Override
    public byte[] MakePackage(int code, byte[] bytes) {
        ByteStream stream = new ByteStream(0);
        stream.putMsb(0x5a);
        return stream.getData();
    }

    /**
     * Every call yields a new default-constructed XResult, whatever pkg, pos and len hold.
     */
    @Override
    public XResult CheckPackage(byte[] pkg, int pos, int len) {
        return new XResult();
    }

    @Override
    public byte[] rfid_init() {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_INIT);
        return MakeCmd(cmdItem);
    }

    @Override
    public byte[] rfid_reset() {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_RESET);
        return MakeCmd(cmdItem);
    }

    /**
     * Builds from the CMD_START entry, so for the same table state its output equals rfid_start's.
     */
    @Override
    public byte[] rfid_set_select(EBank bank, int stpos, byte[] buff) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_START);
        return MakeCmd(cmdItem);
    }

    @Override
    public byte[] rfid_get_select() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_start(int filter) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_START);
        return MakeCmd(cmdItem);
    }

    @Override
    public byte[] rfid_stop() {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_STOP);
        return MakeCmd(cmdItem);
    }

    /**
     * Sets first to 1 and second to 2 on the shared request object before building, and these
     * values stay on the object for any later call that serialises the same entry.
     */
    @Override
    public byte[] rfid_inventory() {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_INVENTORY);
        // The cast holds only because the CMD_INVENTORY entry was built with an AckR2KInventory;
        // changing that table entry to another class makes this line throw ClassCastException.
        AckR2KInventory cmd = (AckR2KInventory) cmdItem.cmd;
        // These assignments compile because the enclosing class may access private fields of its
        // static nested classes.
        cmd.first = 1;
        cmd.second = 2;
        return MakeDatas(cmdItem);
    }

    /**
     * Follows the rfid_inventory pattern, and the cast depends on the CMD_READ entry being built
     * with AckR2KRead.
     */
    @Override
    public byte[] rfid_read(int pass, EBank bank, int stpos, int size) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_READ);
        AckR2KRead cmd = (AckR2KRead) cmdItem.cmd;
        cmd.first = 1;
        cmd.second = 2;
        return MakeDatas(cmdItem);
    }

    /**
     * Same pattern; the cast depends on the CMD_WRITE entry's class.
     */
    @Override
    public byte[] rfid_write(int pass, EBank bank, int stpos, byte[] buff) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_WRITE);
        AckR2KWrite cmd = (AckR2KWrite) cmdItem.cmd;
        cmd.first = 1;
        cmd.second = 2;
        return MakeDatas(cmdItem);
    }

    /**
     * Same pattern; the cast depends on the CMD_LOCK entry's class.
     */
    @Override
    public byte[] rfid_lock(int pass, EBank bank, ELockType nAction) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_LOCK);
        AckR2KLock cmd = (AckR2KLock) cmdItem.cmd;
        cmd.first = 1;
        cmd.second = 2;
        return MakeDatas(cmdItem);
    }

    /**
     * Same pattern; the cast depends on the CMD_KILL entry's class.
     */
    @Override
    public byte[] rfid_kill(int pass) {
        XCmdItem cmdItem = FindByComm(ECmd.CMD_KILL);
        AckR2KKill cmd = (AckR2KKill) cmdItem.cmd;
        cmd.first = 1;
        cmd.second = 2;
        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_set_value(String key, int index, Object value) {
        // A switch on a String throws NullPointerException when key is null; any listed or
        // unlisted key reaches the empty-array return.
        switch (key) {
            case "MODE":
                break;
            case "SESSION":
                break;
            case "TARGET":
                break;
            case "REGION":
                break;
            case "GPIO":
                break;
            case "POWER":
                break;
        }
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_value(String key) {
        // As in rfid_set_value, a null key throws NullPointerException, and every other key ends
        // with an empty array.
        switch (key) {
            case "MODE":
                break;
            case "ANTENNA":
                break;
            case "Q":
                break;
            case "SESSION":
                break;
            case "TARGET":
                break;
            case "REGION":
                break;
            case "GPIO":
                break;
            case "POWER":
                break;
        }
        return new byte[0];
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_antenna() {
        return new byte[0];
    }

    @Override
    public int ParserPackage(byte[] pkg, int pos, int len) {
        return 0;
    }

    /**
     * Fixes the shape shared by all nine nested classes: toStream writes first and then second
     * into a new stream via putMsb, and fromStream reads them back in that same order.
     */
    public static class AckR2KInit implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            // get is called with the field's current value and its result replaces the field, with
            // first read before second to mirror toStream.
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_RESET entry.
     */
    public static class AckR2KReset implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Serves four entries: CMD_INVENTORY, CMD_START, CMD_STOP and CMD_SET_ANTENNA.
     */
    public static class AckR2KInventory implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_READ entry.
     */
    public static class AckR2KRead implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_WRITE entry.
     */
    public static class AckR2KWrite implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_LOCK entry.
     */
    public static class AckR2KLock implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_KILL entry.
     */
    public static class AckR2KKill implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_SET_VALUE entry.
     */
    public static class AckR2KSet implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }

    /**
     * Request and reply type of the CMD_GET_VALUE entry.
     */
    public static class AckR2KGet implements IFromStream, IToStream {

        private int first;
        private byte second;

        @Override
        public int fromStream(ByteStream stream) {
            first = stream.get(first);
            second = stream.get(second);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream stream = new ByteStream(0);
            stream.putMsb(first);
            stream.putMsb(second);
            return stream;
        }
    }
}
