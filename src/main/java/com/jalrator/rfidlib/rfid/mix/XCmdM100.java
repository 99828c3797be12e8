/*
 * Gives the reader command set five table entries, with codes 0x10 to 0x50 in steps of 0x10, for
 * inventory, read, write, lock and kill. Each tag-operation method finds its entry by ECmd and
 * casts the entry's cmd object to its message class. It then sets value to 1 and flag to 2 and
 * serializes the object through MakeDatas, which returns MakeCmd's bytes with nothing wrapped
 * around them. Every message class writes and reads the same two fields in the same order, value
 * then flag.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ELockType;

class XCmdM100 extends XCmdBase {

    /**
     * Each row holds separate cmd and ack instances, so building a request never overwrites a
     * parsed reply. The array is static and XCmdBase copies only its references, so every XCmdM100
     * shares these message objects and the field values the rfid_* methods leave in them.
     */
    private final static XCmdItem[] ArrayM100Cmds = {
            new XCmdItem(0x10, ECmd.CMD_INVENTORY, "轮询", new AckM100Inventory(), new AckM100Inventory()),
            new XCmdItem(0x20, ECmd.CMD_READ, "读取", new AckM100Read(), new AckM100Read()),
            new XCmdItem(0x30, ECmd.CMD_WRITE, "写入", new AckM100Write(), new AckM100Write()),
            new XCmdItem(0x40, ECmd.CMD_LOCK, "锁定", new AckM100Lock(), new AckM100Lock()),
            new XCmdItem(0x50, ECmd.CMD_KILL, "灭活", new AckM100Kill(), new AckM100Kill()),
    };


    public XCmdM100() {
        super(ArrayM100Cmds);
    }


    @Override
    public int ParserPackage(byte[] packet, int offset, int length) {
        return 0;
    }

    @Override
    public XResult CheckPackage(byte[] packet, int offset, int length) {
        XResult result = new XResult();
        return result;
    }

    @Override
    public byte[] MakePackage(int cmdCode, byte[] datas) {
        return new byte[0];
    }

    @Override
    public byte[] MakeDatas(XCmdItem cmdItem) {
        return MakeCmd(cmdItem);
    }


    @Override
    public byte[] rfid_init() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_reset() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_start(int filter) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_stop() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_set_select(EBank bank, int position, byte[] targets) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_select() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_inventory() {
        // FindByComm returns null for an ECmd that has no row. CMD_INVENTORY has a row, but
        // dropping it would make the cast below throw NullPointerException.
        XCmdItem cmdItem = FindByComm(ECmd.CMD_INVENTORY);

        // The cast needs the row's cmd object to be an AckM100Inventory, and pairing the code with
        // another class throws ClassCastException here.
        AckM100Inventory cmd = (AckM100Inventory) cmdItem.cmd;

        // These values stay in the shared object after the call, until the next call sets them
        // again.
        cmd.value = 1;
        cmd.flag = 2;

        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_read(int pass, EBank bank, int position, int sizes) {
        // Works like rfid_inventory: the CMD_READ row must exist and hold an AckM100Read, or the
        // cast below fails.
        XCmdItem cmdItem = FindByComm(ECmd.CMD_READ);

        AckM100Read cmd = (AckM100Read) cmdItem.cmd;

        cmd.value = 1;
        cmd.flag = 2;

        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_write(int pass, EBank bank, int position, byte[] data) {
        // The CMD_WRITE row must exist and hold an AckM100Write for the cast below to succeed.
        XCmdItem cmdItem = FindByComm(ECmd.CMD_WRITE);

        AckM100Write cmd = (AckM100Write) cmdItem.cmd;

        cmd.value = 1;
        cmd.flag = 2;

        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_lock(int pass, EBank bank, ELockType type) {
        // Like the other tag operations, this needs a CMD_LOCK row in the table, or the cast below
        // throws.
        XCmdItem cmdItem = FindByComm(ECmd.CMD_LOCK);

        // The cast only holds while the table pairs CMD_LOCK with AckM100Lock.
        AckM100Lock cmd = (AckM100Lock) cmdItem.cmd;

        cmd.value = 1;
        cmd.flag = 2;

        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_kill(int pass) {
        // The CMD_KILL row must exist and hold an AckM100Kill for the cast below to succeed.
        XCmdItem cmdItem = FindByComm(ECmd.CMD_KILL);

        AckM100Kill cmd = (AckM100Kill) cmdItem.cmd;

        cmd.value = 1;
        cmd.flag = 2;

        return MakeDatas(cmdItem);
    }

    @Override
    public byte[] rfid_set_value(String key, int index, Object value) {

        // Matching is exact and case-sensitive, and a null key throws NullPointerException from
        // the String switch. Of these labels only "REGION" and "GPIO" equal XCmdBase key
        // constants, so a caller passing KEY_SESSION, for example, matches no case and goes
        // straight to the return.
        switch (key) {
            case "SESSION_TARGET":

                break;
            case "REGION":

                break;
            case "FREQ_TABLE":

                break;
            case "GPIO":

                break;
            case "AUTO_SKIP":

                break;
            case "WRITE_POWER":

                break;
            case "POWER_MODE":

                break;
            case "READ_POWER":

                break;
            case "SESSION_MODE":

                break;
            case "SESSION_EN":

                break;
        }

        return new byte[0];
    }

    @Override
    public byte[] rfid_get_value(String key) {

        // Takes the same labels as rfid_set_value, with the same rules for case and for a null
        // key.
        switch (key) {
            case "SESSION_TARGET":

                break;
            case "REGION":

                break;
            case "FREQ_TABLE":

                break;
            case "GPIO":

                break;
            case "AUTO_SKIP":

                break;
            case "WRITE_POWER":

                break;
            case "POWER_MODE":

                break;
            case "READ_POWER":

                break;
            case "SESSION_MODE":

                break;
            case "SESSION_EN":

                break;
        }

        return new byte[0];
    }


    @Override
    public byte[] rfid_set_antenna(int index) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_antenna() {
        return new byte[0];
    }


    // 轮询指令，应答
    public static class AckM100Inventory implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream netStream) {
            // The argument only picks the int or byte overload of get, and the value read replaces
            // the field. Reads must follow toStream's order, value before flag, or the bytes land
            // in the wrong fields.
            value = netStream.get(value);
            flag = netStream.get(flag);
            // This always returns 0 whatever the stream held, so the return value carries no
            // status.
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            // value is written before flag, matching the read order in fromStream, so writing and
            // then reading restores both fields.
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    // 读取指令，应答
    public static class AckM100Read implements IFromStream, IToStream {
        private int value;
        private byte flag;


        @Override
        public int fromStream(ByteStream netStream) {
            // Same layout and order as AckM100Inventory, and the table uses this one class for
            // both the request and the reply of the read command.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    // 写入指令，应答
    public static class AckM100Write implements IFromStream, IToStream {
        private int value;
        private byte flag;


        @Override
        public int fromStream(ByteStream netStream) {
            // Reads value then flag, the order toStream writes them in.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    // 锁定指令，应答
    public static class AckM100Lock implements IFromStream, IToStream {
        private int value;
        private byte flag;


        @Override
        public int fromStream(ByteStream netStream) {
            // Reads value then flag, the order toStream writes them in, and returns 0 in every
            // case.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    // 灭活指令，应答
    public static class AckM100Kill implements IFromStream, IToStream {
        private int value;
        private byte flag;


        @Override
        public int fromStream(ByteStream netStream) {
            // Reads value then flag, the order toStream writes them in.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }


    public static class AckM100Set implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream netStream) {
            // Shares the value-then-flag layout with every other message class in this file.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    public static class AckM100Get implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream netStream) {
            // Reads value then flag, mirroring toStream below.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }

    public static class AckM100SetAntenna implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream netStream) {
            // Reads value then flag, mirroring toStream below, and returns 0 in every case.
            value = netStream.get(value);
            flag = netStream.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream netStream = new ByteStream(0);
            netStream.putMsb(value);
            netStream.putMsb(flag);
            return netStream;
        }

    }
}
