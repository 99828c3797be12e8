/*
 * Keeps a table of XCmdItem entries and looks them up by numeric code or by ECmd. Each lookup
 * returns the first entry that matches. Subclasses turn tag operations into request bytes through
 * the rfid_* methods, and MakeDatas and MakeCmd serialize an entry's cmd object. Subclasses also
 * frame and check raw packets through MakePackage, CheckPackage and ParserPackage. Parser decodes
 * a reply into the matching entry's ack object, so the table's message objects are shared state
 * that each request or reply overwrites.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ELockType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class XCmdBase {
    protected int errorCode = 0;
    public BaseReader reader;
    private ITagEvent tagEvent;
    private IRfidEvent event;

    /**
     * This field is static, so one value is shared by every instance of every subclass, and
     * assigning it through one reader changes it for all of them.
     */
    public static EBank mBank = EBank.BANK_EPC;

    public static final String KEY_ANTANNA = "ANTENNA";
    public static final String KEY_GPIO = "GPIO";
    public static final String KEY_REGION = "REGION";
    public static final String KEY_TARGET = "TARGET";
    public static final String KEY_SESSION = "SESSION";
    public static final String KEY_POWER = "POWER";
    public static final String KEY_Q = "Q";

    public static final String KEY_MODE = "MODE";

    /**
     * Lookups scan this list from the front, so when two entries share a code or an ECmd the
     * earlier one wins and the later one is never found.
     */
    private  final List<XCmdItem> list = new ArrayList<>();

    /**
     * Only the references are copied, so later changes to the array leave the table alone, but the
     * XCmdItem objects stay shared with the caller.
     */
    public XCmdBase(XCmdItem[] items) {
        Collections.addAll(list, items);
    }
    public XCmdBase(ArrayList<XCmdItem> list) {
        this.list.addAll(list);
    }


    public static class XResult {
        public int posHead;
        public int posLen;
        public int posEnd;
    }


    public XCmdItem FindByCode(int cmd) {
        for (XCmdItem item : list) {
            if (item.code == cmd) {
                return item;
            }
        }
        return null;
    }

    public XCmdItem FindByComm(ECmd cmd) {
        for (XCmdItem item : list) {
            if (item.comm == cmd) {
                return item;
            }
        }
        return null;
    }

    public ECmd ToComm(int cmd) {
        for (XCmdItem item : list) {
            if (item.code == cmd) {
                return item.comm;
            }
        }
        return ECmd.CMD_UNKNOW;
    }

    /**
     * An unknown code falls back to a fixed prefix plus the code in lowercase hex, padded to at
     * least two digits: 5 gives "05" and 0x1ab gives "1ab".
     */
    public String ToString(int cmd) {
        for (XCmdItem item : list) {
            if (item.code == cmd) {
                return item.name;
            }
        }
        return "未知命令:" + String.format("%02x", cmd);
    }


    abstract byte[] MakeDatas(XCmdItem mcItem);
    /**
     * Serializes whatever fields the entry's cmd object holds at this moment, so callers must set
     * them first.
     */
    public byte[] MakeCmd(XCmdItem mcItem) {
        return mcItem.cmd.toStream().getData();
    }

    public abstract byte[] MakePackage(int cmdCode, byte[] datas);

    public abstract int ParserPackage(byte[] packet, int offset, int length);

    public abstract XResult CheckPackage(byte[] packet, int offset, int length);

    /**
     * The returned object is the entry's own ack instance, so a later Parser call with the same
     * code overwrites what an earlier caller got. Returns null when no entry has the code.
     */
    public Object Parser(int code, byte[] bytes) {
        ByteStream netStream = new ByteStream(bytes);

        for (XCmdItem item : list) {
            if (item.code == code) {
                item.ack.fromStream(netStream);
                return item.ack;
            }
        }

        return null;
    }

    public abstract byte[] rfid_init();

    public abstract byte[] rfid_reset();

    public abstract byte[] rfid_start(int filter);

    public abstract byte[] rfid_stop();

    public abstract byte[] rfid_set_select(EBank bank, int position, byte[] targets);

    public abstract byte[] rfid_get_select();

    public abstract byte[] rfid_inventory();

    public abstract byte[] rfid_read(int pass, EBank bank, int position, int sizes);

    public abstract byte[] rfid_write(int pass, EBank bank, int position, byte[] data);

    public abstract byte[] rfid_lock(int pass, EBank bank, ELockType type);

    public abstract byte[] rfid_kill(int pass);

    public abstract byte[] rfid_set_value(String key, int index, Object value);

    public abstract byte[] rfid_get_value(String key);

    public abstract byte[] rfid_set_antenna(int index);

    public abstract byte[] rfid_get_antenna();

}
