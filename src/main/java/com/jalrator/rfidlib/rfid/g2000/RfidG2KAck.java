/*
 * Decodes response frames from a G2000-protocol reader. A frame is a head byte, a 4-byte
 * big-endian message id (mid), a 2-byte big-endian payload length, the payload and a 2-byte
 * checksum taken over mid, length and payload. findPackage finds and checks a frame inside a
 * DataPipe. checkParser does the same over a byte array, then passes the mid and payload to
 * parser, which picks an ack_* decoder, and forwards the result to the tag and rfid listeners. The
 * memory bank reported for read data is the static BaseCmd.mBank as it stands when the frame is
 * parsed, and parser resets errorCode, which checkParser then tests.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

@SuppressWarnings("WeakerAccess")
public class RfidG2KAck extends BaseAck {
    private static final String TAG = "RfidG2KAck";
    private static final int CMD_G2K_ERROR = 0x00011000;
    /**
     * When true, checkParser prints the mid of any frame whose parser result is null.
     */
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;



    /**
     * The reader is kept by BaseAck; convertLocalToCommon changes its isReady flag, and
     * checkParser passes it to OnRfidResponse.
     */
    public RfidG2KAck(BaseReader reader) {
        super(reader);
    }

    /**
     * Scans the first size bytes of the pipe for the head byte and returns the first candidate
     * frame that lies wholly in the pipe and whose checksum matches, or null. Example: head at 0
     * with length 2 gives a checksum over bytes 1 to 8, that is 4 mid + 2 length + 2 payload =
     * length + 6 bytes. A candidate whose checksum fails is skipped and the scan goes on at the
     * next byte.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int size) {
        FindResult r = new FindResult();
        for (int i = 0; i < size; i++) {
            // 0x5A 为应答帧头
            if (pipe.getAt(i) == RfidG2KCmd.RFID_G2K_CMD_HEAD) {
                // The length sits after the head and the 4 mid bytes, high byte first.
                int length = (pipe.getAt(i + 5) & 0xFF) << 8 | (pipe.getAt(i + 6) & 0xFF);
                // end is one past the last checksum byte: head + 1 + 4 + 2 + len + 2. With the
                // head at 0 and len 2, end is 11 and the checksum bytes are at 9 and 10.
                int end = i + 6 + length + 3;
                // A frame that is not yet wholly in the pipe is skipped rather than waited for.
                if (end > 0 && end <= pipe.size()) {
                    int tail = (pipe.getAt(end - 2) & 0xFF) << 8;
                    tail |= pipe.getAt(end - 1) & 0xFF;

                    // The checksum excludes the head byte and the two checksum bytes themselves.
                    int calcTail = RfidG2KCmd.pipe_checksum(pipe, i+1, length+6);

                    r.posHead = i;
                    // posLen holds the payload length, not the length of the whole frame.
                    r.posLen = length;
                    r.posEnd = end;
                    if (((calcTail & 0xFFFF) == (tail & 0xFFFF))) {
                        return r;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Finds a head from offset, reads mid and length, copies the payload, checks the checksum,
     * decodes the payload with parser and notifies listeners. It returns 1 only when an rfid
     * listener is set and errorCode is still 0 after parsing; every other path, including a
     * checksum mismatch, returns 0.
     */
    @Override
    public int checkParser(byte[] bytes, int offset, int size) {
        // All indexing is taken modulo bytes.length, and size is compared with pos as an absolute
        // end position, not as a count from offset.
        int pos = offset;
        // At least 8 bytes must remain between offset and the end of the array.
        if (offset + 8 - 1 >= bytes.length  ||  offset < 0)
            return 0;

        // Stops at the first head byte or when pos reaches size, whichever comes first.
        while ((bytes[pos % bytes.length] & 0xFF) != RfidG2KCmd.RFID_G2K_CMD_HEAD && pos < size) {
            pos++;
        }
        // The loop may have stopped at size without a head, so the byte is tested again.
        if ((bytes[pos % bytes.length] & 0xFF) != RfidG2KCmd.RFID_G2K_CMD_HEAD)
            return 0;

        pos++;
        // 校验从帧头之后开始计算
        int checkStart = pos;

        // After the head, 8 more bytes are needed: 4 mid, 2 length and 2 checksum for an empty
        // payload.
        if (pos + 8 - 1 >= bytes.length)
            return 0;

        // Big-endian: bytes 12 34 56 78 give mid 0x12345678.
        int mid = (bytes[pos % bytes.length] & 0xFF) << 24 | (bytes[(pos + 1) % bytes.length] & 0xFF) << 16 |
                (bytes[(pos + 2) % bytes.length] & 0xFF) << 8 | (bytes[(pos + 3) % bytes.length] & 0xFF);

        pos += 4;
        int length = (bytes[pos % bytes.length] & 0xFF) << 8 | (bytes[(pos + 1) % bytes.length] & 0xFF);
        pos += 2;

        // Payloads longer than 0x400 (1024) bytes are rejected.
        if (length > 0x400 || length < 0 || pos + length - 3 > bytes.length)
            return 0 ;

        byte[] payload = null;
        // With length 0 the payload stays null and goes on as null to parser and to
        // OnRfidResponse.
        if (length > 0) {
            payload = new byte[length];
            for (int i = 0; i < length; i++, pos++) {
                payload[i] = bytes[pos % bytes.length];
            }
        }

        // The checksum follows the payload directly, high byte first.
        int tail = (bytes[pos % bytes.length] & 0xFF) << 8;
        pos++;
        tail |= bytes[pos % bytes.length] & 0xFF;
        tail &= 0xFFFF;
        // This is the same checksum span as in findPackage: length + 6 bytes from the byte after
        // the head.
        int calcTail = RfidG2KCmd.checksum(bytes, checkStart, length + 6) & 0xFFFF;
        if (tail !=  calcTail) {
            System.err.printf("RfidG2KAck:校验错误 : (%02x-%02x)\n", tail, calcTail);
            return 0;
        }

        // param is always 0 here; parser clears errorCode before decoding.
        Object result = parser(mid, 0, payload);
        if (DEBUG && result == null) {
            System.out.printf(TAG + "parser err:%02x ", mid);
        }

        // A TagItem comes from an inventory mid. The tag listener gets the inventory event and,
        // when the current bank is TID, user or RFU, a read event carrying the matching field of
        // the tag.
        if (result instanceof TagItem) {
            if (getTagEvent() != null) {
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE, mid, (TagItem) result);
                // A read's data comes back in the tag's notification.
                TagItem t = (TagItem) result;
                // For the EPC bank, or when the matching field is null, no read event is sent.
                byte[] dat = (BaseCmd.mBank == EBank.BANK_TID) ? t.tid : (BaseCmd.mBank == EBank.BANK_USR) ? t.user : (BaseCmd.mBank == EBank.BANK_RFU) ? t.rfu : null;
                if (dat != null) getTagEvent().onRfidRead(BaseCmd.mBank, t.epc, dat, 0);
            }
        }
        if (result instanceof AckReadWriteLock) {
            AckReadWriteLock r = (AckReadWriteLock) result;
            if (getTagEvent() != null) {
                switch (BaseCmd.mBank){
                    case BANK_EPC:
                        getTagEvent().onRfidRead(EBank.BANK_EPC, r.epc, r.dat, 0);
                        break;
                    case  BANK_TID:
                        getTagEvent().onRfidRead(EBank.BANK_TID, r.epc, r.dat, 0);
                        break;
                    case BANK_RFU:
                        getTagEvent().onRfidRead(EBank.BANK_RFU, r.epc, r.dat, 0);
                        break;
                    case BANK_USR:
                        getTagEvent().onRfidRead(EBank.BANK_USR, r.epc, r.dat, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        // Without an rfid listener, or with a nonzero errorCode, the frame is decoded and the tag
        // events are still sent, but the method returns 0.
        if (getRfidEvent() != null) {
            if (this.errorCode == 0) {
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(mid), payload, result);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Maps a device mid to the common ECmd. The three inventory mids are matched exactly; every
     * other mid is matched by its low 12 bits, so mid 0x12345678 is looked up as 0x678. Unmatched
     * mids give CMD_UNKNOW.
     */
    @Override
    public ECmd convertLocalToCommon(int cmd) {
        // 盘点上报
        switch (cmd) {
            case RfidG2KCmd.CMD_G2K_INVENTORY:
                return ECmd.CMD_INVENTORY;
            // Inventory-end and per-antenna inventory reports have no common command.
            case RfidG2KCmd.CMD_G2K_INVENTORY_END:
                return ECmd.CMD_UNKNOW;
            case RfidG2KCmd.CMD_G2K_INVENTORY_ANT:
                return ECmd.CMD_UNKNOW;
        }

        // 其余命令按低 12 位区分
        switch (cmd & 0xFFF) {
            case RfidG2KCmd.CMD_G2K_INVALID:
                // A frame whose low bits mark it invalid also marks the reader not ready.
                reader.isReady = false;
                return ECmd.CMD_INIT;
            case RfidG2KCmd.CMD_G2K_SET_POWER:
                return ECmd.CMD_SET_POWER;
            case RfidG2KCmd.CMD_G2K_SET_ANTANA:
                return ECmd.CMD_SET_ANTENNA;
            case RfidG2KCmd.CMD_G2K_SET_REGION:
                return ECmd.CMD_SET_REGION;
            case RfidG2KCmd.CMD_G2K_GET_REGION:
                return ECmd.CMD_GET_REGION;
            case RfidG2KCmd.CMD_G2K_SET_GPIO:
                return ECmd.CMD_SET_GPIO;
            case RfidG2KCmd.CMD_G2K_GET_GPIO:
                return ECmd.CMD_GET_GPIO;
            case RfidG2KCmd.CMD_G2K_STOP:
                return ECmd.CMD_STOP;

            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_6B_READ:
            case RfidG2KCmd.CMD_G2K_GB_READ:
                return ECmd.CMD_READ;

            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_6B_WRITE:
            case RfidG2KCmd.CMD_G2K_GB_WRITE:
                return ECmd.CMD_WRITE;

            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_6B_LOCK:
            case RfidG2KCmd.CMD_G2K_GB_LOCK:
                return ECmd.CMD_LOCK;

            case RfidG2KCmd.CMD_G2K_KILL:
            case RfidG2KCmd.CMD_G2K_6B_QUERY_LOCK:
            case RfidG2KCmd.CMD_G2K_GB_KILL:
                return ECmd.CMD_KILL;

        }
        return ECmd.CMD_UNKNOW;
    }

    /**
     * Picks the decoder with the same two-step match as convertLocalToCommon: exact inventory mids
     * first, then the low 12 bits. Any unmatched mid falls through to ack_normal.
     */
    @Override
    public Object parser(int cmd, int param, byte[] data) {
        // Cleared on every call, so the errorCode test in checkParser reflects only the current
        // frame.
        errorCode = 0;

        // 盘点上报
        switch (cmd) {
            case RfidG2KCmd.CMD_G2K_INVENTORY:
            case RfidG2KCmd.CMD_G2K_INVENTORY_END:
            case RfidG2KCmd.CMD_G2K_INVENTORY_ANT:
                return ack_inventory(data);
        }

        switch (cmd & 0xFFF) {
            case RfidG2KCmd.CMD_G2K_INVALID:
                return ack_wrong_cmd(data);

            case RfidG2KCmd.CMD_G2K_SET_GPIO:
                return ack_set_gpio(data);

            case RfidG2KCmd.CMD_G2K_GET_GPIO:
                return ack_get_gpio(data);

            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_KILL:

            case RfidG2KCmd.CMD_G2K_6B_READ:
            case RfidG2KCmd.CMD_G2K_6B_WRITE:
            case RfidG2KCmd.CMD_G2K_6B_LOCK:
            case RfidG2KCmd.CMD_G2K_6B_QUERY_LOCK:

            case RfidG2KCmd.CMD_G2K_GB_READ:
            case RfidG2KCmd.CMD_G2K_GB_WRITE:
            case RfidG2KCmd.CMD_G2K_GB_LOCK:
            case RfidG2KCmd.CMD_G2K_GB_KILL:
                return ack_read_write_lock_kill(data);

        }

        return ack_normal(data);
    }

    /**
     * Reads a length-prefixed serial number, the power-on time and a length-prefixed base version.
     * It then reads up to three typed fields: type 1 is the app version, type 2 a length-prefixed
     * OS version and type 3 a length-prefixed compiler string. It stops early when the stream is
     * empty; an unknown type reads no body.
     */
    public AckReaderInfo ack_get_reader_info(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckReaderInfo s = new AckReaderInfo();
        short len;
        len = p.getMsb((short) 0);
        s.sn = p.getMsb(s.sn, len);
        s.PowerOnTime = p.getMsb(s.PowerOnTime);
        len = p.getMsb(len);
        s.based_version = p.getMsb(s.based_version,len);
       byte type = 0;
        for (int i = 0; i < 3; i++)
        {
            if (p.isEmpty()) break;
            type = p.getMsb(type);
            switch (type)
            {
                case 1:
                    s.app_version = p.get(s.app_version);
                    break;

                case 2:
                    len = p.getMsb(len);
                    s.os_version = p.getMsb(s.os_version, len);
                    break;

                case 3:
                    len = p.getMsb(len);
                    s.app_compiler = p.getMsb(s.app_compiler, len);
                    break;
            }
        }
        return s;
    }

    public AckBasedVersion ack_get_based_version(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckBasedVersion s = new AckBasedVersion();
        s.based_version = p.getMsb(s.based_version);
        return s;
    }

    /**
     * Decodes a single result byte; the get and set baud replies are read the same way.
     */
    public AckByteResult ack_set_baud(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckByteResult s = new AckByteResult();
        s.result = p.getMsb(s.result);
        return s;
    }

    public AckByteResult ack_get_baud(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckByteResult s = new AckByteResult();
        s.result = p.getMsb(s.result);
        return s;
    }

    /**
     * Reads the error code, state, control word and length, in that order; getMessage turns the
     * code into text.
     */
    private AckInvalid ack_wrong_cmd(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckInvalid r = new AckInvalid();
        r.code = p.getMsb(r.code);
        r.state = p.getMsb(r.state);
        r.ctrl = p.getMsb(r.ctrl);
        r.length = p.getMsb(r.length);
        return r;
    }

    /**
     * Set and get GPIO replies share one layout: two bytes, one per GPIO.
     */
    private AckGpio ack_set_gpio(byte[] packet) {
        ByteStream p = new ByteStream(packet);
        AckGpio r = new AckGpio();
        r.Gpio1 = p.getMsb(r.Gpio1);
        r.Gpio2 = p.getMsb(r.Gpio2);
        return r;
    }

    private AckGpio ack_get_gpio(byte[] packet) {
        ByteStream p = new ByteStream(packet);
        AckGpio r = new AckGpio();
        r.Gpio1 = p.getMsb(r.Gpio1);
        r.Gpio2 = p.getMsb(r.Gpio2);
        return r;
    }

    /**
     * The four power values are taken in stream order into power1 to power4.
     */
    public AckPower ack_get_output_power(byte[] packet) {
        ByteStream p = new ByteStream(packet);
        AckPower r = new AckPower();
        r.power1 = p.getMsb(r.power1);
        r.power2 = p.getMsb(r.power2);
        r.power3 = p.getMsb(r.power3);
        r.power4 = p.getMsb(r.power4);
        return r;
    }

    public AckTemp ack_get_reader_temp(byte[] packet) {
        ByteStream p = new ByteStream(packet);
        AckTemp r = new AckTemp();
        r.PlusMinus = p.getMsb(r.PlusMinus);
        r.Temp = p.getMsb(r.Temp);
        return r;
    }

    /**
     * Reads a length-prefixed EPC, then the PC word and the antenna byte, then typed sub-fields,
     * each opened by a one-byte type. Types 3, 4 and 5 carry length-prefixed TID, user and
     * reserved-bank data. An unknown type reads nothing more, so the following byte is taken as
     * the next type.
     */
    private TagItem ack_inventory(byte[] data) {
        ByteStream p = new ByteStream(data);
        // Starts with zero and null fields; only the sub-fields present in the payload are filled
        // in.
        TagItem r = new TagItem(0, (short) 0, null, 0);

        short len;
        byte[] epc = new byte[1], tid = new byte[1];


        len = p.getMsb((short) 0);
        epc = p.getMsb(epc, len);
        r.pc = p.getMsb(r.pc);
        r.ant = p.getMsb((byte) r.ant);
        r.setEpc(epc);

        byte sub_len = 0;

        int xpc = 0, tag_hit = 0;
        byte i = 0;
        short crc = 0;
        // 最多解析 0x12 个子字段
        for (byte sub_type; i < 0x12; i++) {
            // A payload that ends before the sub-field limit ends the loop with the fields read so
            // far.
            if (p.isEmpty()) break;
            sub_type = p.getMsb((byte) 0);
            switch (sub_type) {
                case 0x01:
                    // The raw byte is offset by 0x80: a raw 0x30 gives an RSSI of -80.
                    r.rssi = p.getMsb((byte) r.rssi) - 0x80;
                    break;
                case 0x02:
                    sub_len = p.getMsb(sub_len);
                    break;
                case 0x03:
                    len = p.getMsb(len);
                    tid = p.getMsb(tid, len);
                    r.setTid(tid);
                    break;
                case 0x04:
                    len = p.getMsb(len);
                    r.user = p.getMsb(r.user, len);
                    break;
                case 0x05:
                    len = p.getMsb(len);
                    r.rfu = p.getMsb(r.rfu, len);
                    break;
                case 0x06:
                    sub_len = p.getMsb(sub_len);
                    break;
                case 0x07:
                    xpc = p.getMsb(xpc);
                    tag_hit = p.getMsb(tag_hit);
                    break;
                case 0x08:
                    // The value of this sub-field is read and dropped.
                    p.getMsb(0);
                    break;
                case 0x09:
                    sub_len = p.getMsb(sub_len);
                    break;
                case 0x11:
                    crc = p.getMsb(crc);
                    break;
                case 0x12:
                    crc = p.getMsb(crc);
                    break;

            }

        }

        return r;
    }

    /**
     * Read, write, lock and kill replies of all three protocol families share this layout: a
     * status code, then a param only when bytes remain.
     */
    private AckByte ack_read_write_lock_kill(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckByte r = new AckByte();
        r.code = p.getMsb(r.code);
        if (!p.isEmpty()) {
            r.param = p.getMsb(r.param);
        }
        return r;
    }

    /**
     * 读取应答的状态码，没有负载时为 0
     */
    private AckByte ack_normal(byte[] data) {
        ByteStream p = new ByteStream(data);
        AckByte r = new AckByte();
        // With a null or empty payload the code stays 0.
        if (data != null && data.length > 0)
            r.code = p.getMsb(r.code);
        return r;
    }

    /*
    * 读写标签时返回的数据
    */
    public static class AckReadWriteLock {
        /**
         * toString puts each field on its own line.
         */
        private static final String WARP_TXT = "\n";
        public short TagCount;
        public byte DataLen;
        public byte[] Data;
        public byte ReadLen;
        public byte AntID;
        public byte ReadCount;

        public short pc;
        public byte[] epc;
        public short crc;
        /**
         * The data that checkParser hands to onRfidRead for this result type.
         */
        public byte[] dat;

        @Override
        public String toString() {
            return "AckReadWriteLock{" + WARP_TXT +
                    "TagCount=" + TagCount + WARP_TXT +
                    ",DataLen=" + DataLen + WARP_TXT +
                    ",Data=" + SDK.arrayToText(Data) + WARP_TXT +
                    ",ReadLen=" + ReadLen + WARP_TXT +
                    ",AntID=" + AntID + WARP_TXT +
                    ",ReadCount=" + ReadCount + WARP_TXT +
                    ",pc=" + String.format("%04x", pc) + WARP_TXT +
                    ",epc=" + SDK.arrayToText(epc) + WARP_TXT +
                    ",crc=" + String.format("%04x", crc) + WARP_TXT +
                    ",dat=" + SDK.arrayToText(dat) + WARP_TXT +
                    '}';
        }
    }

    /**
     * Error codes from an invalid-command reply. getMessage maps 0x00 to 0x09 to their own text;
     * 0x0a and any other value give the generic message.
     */
    public static class AckInvalid {
        public static final byte ERR_G2K_UNSUPPORTED_PROTOCOL = 0X00;
        public static final byte ERR_G2K_UNSUPPORTED_VERSION = 0X01;
        public static final byte ERR_G2K_WRONG_TYPE = 0X02;
        public static final byte ERR_G2K_CRC_ERROR = 0X03;
        public static final byte ERR_G2K_WRONG_MID = 0X04;
        public static final byte ERR_G2K_PID_ERROR = 0X05;
        public static final byte ERR_G2K_WRONG_STATE = 0X06;
        public static final byte ERR_G2K_PIPE_FULL = 0X07;
        public static final byte ERR_G2K_PARAMENT_NEED = 0X08;
        public static final byte ERR_G2K_DATA_TOO_LONG = 0X09;
        public static final byte ERR_G2K_OTHER_ERROR = 0X0a;

        public static String getMessage(int code) {
            switch (code) {
                case ERR_G2K_UNSUPPORTED_PROTOCOL:
                    return "不支持的协议类型号";

                case ERR_G2K_UNSUPPORTED_VERSION:
                    return "不支持的协议版本号";

                case ERR_G2K_WRONG_TYPE:
                    return "错误的类型号";

                case ERR_G2K_CRC_ERROR:
                    return "CRC校验错误";

                case ERR_G2K_WRONG_MID:
                    return "错误的MID";

                case ERR_G2K_PID_ERROR:
                    return "协议控制字其他错误";

                case ERR_G2K_WRONG_STATE:
                    return "当前状态无法执行该指令";

                case ERR_G2K_PIPE_FULL:
                    return "指令队列已满";

                case ERR_G2K_PARAMENT_NEED:
                    return "消息参数不完整";

                case ERR_G2K_DATA_TOO_LONG:
                    return "帧长度超过限制";

                case ERR_G2K_OTHER_ERROR:
                default:
                    return "其他错误";
            }
        }


        /**
         * Filled by ack_wrong_cmd in the order code, state, ctrl, length.
         */
        byte code;
        byte state;
        short ctrl;
        short length;

        @Override
        public String toString() {
            // The byte code is printed as four hex digits, so code 3 shows as 0003.
            return "AckInvalid{" +
                    "code=" + String.format("%04x", code) +
                    ",state=" + state +
                    ",ctrl=" + ctrl +
                    ",length=" + length +
                    "," + getMessage(this.code) +
                    '}';
        }
    }

    public static class AckGpio {
        public byte Gpio1;
        public byte Gpio2;

        @Override
        public String toString() {
            return "AckGpio{" +
                    "Gpio1=" + Gpio1 +
                    ", Gpio2=" + Gpio2 +
                    '}';
        }
    }

    public static class AckGpioResult {
        public byte gpio1;
        public byte gpio2;
        public byte gpio3;
        public byte gpio4;
    }

    /**
     * Filled by ack_get_reader_temp, PlusMinus first, then Temp.
     */
    public static class AckTemp {
        public byte PlusMinus;
        public byte Temp;

        @Override
        public String toString() {
            return "AckTemp{" +
                    "PlusMinus=" + PlusMinus +
                    ", Temp=" + Temp +
                    '}';
        }
    }

    public static class AckPower {
        public byte power1;
        public byte power2;
        public byte power3;
        public byte power4;

        @Override
        public String toString() {
            return "AckPower{" +
                    "power1=" + power1 +
                    ",power2=" + power2 +
                    ",power3=" + power3 +
                    ",power4=" + power4 +
                    '}';
        }
    }

    /**
     * 模块内部信息
     */
    public static class AckReaderInfo {
        /**
         * Package-private fields, filled only by ack_get_reader_info.
         */
        byte[] sn;
        byte[] based_version;
        byte[] app_compiler;
        byte[] os_version;
        int PowerOnTime;

        /**
         * Read with get rather than getMsb, unlike the other fields.
         */
        int app_version;
    }

    public static class AckByteResult {
        public byte result;
    }

    public static class AckBasedVersion {
        public int based_version;
    }

    /**
     * The result of both ack_normal and ack_read_write_lock_kill; param stays 0 when the payload
     * has only the code.
     */
    public static class AckByte {
        byte code;
        short param;

        @Override
        public String toString() {
            // Only code is shown; param is left out.
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }
}
