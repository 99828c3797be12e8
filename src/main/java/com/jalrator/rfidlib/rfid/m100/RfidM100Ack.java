/*
 * Decodes M100 reader replies and turns them into events and setting updates. findPackage finds a
 * complete, checksum-valid frame in a DataPipe. checkParser checks a frame in a byte array,
 * decodes it through parser, and passes the result to the tag listener and the response listener.
 * parser resets and sets the shared errorCode, which checkParser then reads, so parser must run
 * before that check. Several ack_* decoders also push values into the reader's settings through
 * PropertyChange, and ack_inventory can set reader.isHasBuffer.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.BaseSet;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EResponseType;

public class RfidM100Ack extends BaseAck {
    private static final String TAG = "RfidM100Ack";
    private static final boolean DEBUG_ACK = false;
    private static final boolean DEBUG_ERROR = false;
    private static final boolean DEBUG = false;


    public RfidM100Ack(BaseReader reader) {
        super(reader);
    }

    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int max_length) {
        // Fills posHead, posEnd and posLen only when a candidate passes the end-byte test. It is
        // returned only once the checksum also matches.
        FindResult result = new FindResult();

        // 开头搜索
        int count = 0;
        for (int p = 0; p < pipe.size(); p++)
            if (pipe.getAt(p) == RfidM100Cmd.RFID_M100_CMD_END)
                count++;
        // Returns early if no end byte appears anywhere in the pipe, since no frame can be
        // complete yet.
        if (count == 0)
            return null;

        // 开始分析是否存在有帧结构
        for (int pos_head = 0; pos_head < max_length; pos_head++) {
            if (pipe.getAt(pos_head) != (byte) RfidM100Cmd.RFID_M100_CMD_HEAD)
                continue;

            // Reads the parameter length big-endian from the two bytes at head+3 and head+4.
            int length = ((pipe.getAt(pos_head + 3) & 0xff) << 8) | (pipe.getAt(pos_head + 4) & 0xff);
            int pos_end_prepare = pos_head + length;
            // Frame layout is head, 4 bytes from head+1 to head+4, then length parameter bytes, a
            // checksum and the end byte. With length 2 and the head at 0, the parameters sit at 5
            // and 6, the checksum at 7 and the end byte at 8.
            int pos_end_next = pos_end_prepare + 6;

            // The length is unsigned, so the end cannot fall before the head; kept as a guard.
            if (pos_end_next <= 0)
                continue;
            // An end position at or past the pipe size means the frame has not fully arrived, so
            // the next head candidate is tried.
            if (pos_end_next >= pipe.size())
                continue;

            if (pipe.getAt(pos_end_next) != RfidM100Cmd.RFID_M100_CMD_END)
                continue;

            int pos_checksum = pos_end_prepare + 5;
            int checksum = pipe.getAt(pos_checksum);
            // The checksum covers the 4 bytes after the head plus the parameters, which is
            // length+4 bytes starting at head+1.
            int check = RfidM100Cmd.pipe_checksum(pipe, pos_head + 1, length + 4);

            result.posHead = pos_head;
            result.posEnd = pos_end_next;
            result.posLen = length;

            // Only the low byte of the computed sum is compared, because the stored checksum is a
            // single byte.
            if (checksum != (byte) check) {
                continue;
            }
            return result;
        }
        return null;
    }

    @Override
    public int checkParser(byte[] pack, int start, int end) {

        if (start + 5 >= pack.length)
            return 0;
        if (start < 0)
            return 0;

        // Every index is taken modulo pack.length, so reads wrap around to the front of the array.
        // The scan stops at the first head byte or when start reaches end.
        while (true) {
            if ((pack[start % pack.length] & 0xff) == RfidM100Cmd.RFID_M100_CMD_HEAD)
                break;
            if (start >= end)
                break;
            start++;
        }
        if ((pack[start % pack.length] & 0xff) != RfidM100Cmd.RFID_M100_CMD_HEAD)
            return 0;
        start++;
        if (start + 5 >= pack.length)
            return 0;

        int pos_d = start;
        byte d = pack[start++ % pack.length];
        byte c = pack[start++ % pack.length];
        byte bh = pack[start++ % pack.length];
        byte bl = pack[start++ % pack.length];

        int len = ((bh & 0xff) << 8) | (bl & 0xff);
        // A parameter length above 1024 rejects the frame before any buffer is allocated.
        if (len > 1024 || len < 0)
            return 0;

        byte[] param = new byte[len];
        for (int n = 0; n < len; n++)
            param[n] = pack[start++ % pack.length];

        byte checksum = pack[start++ % pack.length];
        // Uses the same checksum span as findPackage: len+4 bytes from pos_d, the byte right after
        // the head.
        byte check = (byte) RfidM100Cmd.checksum(pack, pos_d, len + 4);
        if (checksum != check) {
            System.err.printf("RfidM100Ack:校验错误 : (%02x-%02x)\n",
                    checksum,
                    check);
            return 0;
        }

        Object result;

        // parser also resets errorCode and sets it for error frames, and the final response check
        // depends on that value.
        result = parser(c, 0, param);

        if (result instanceof TagItem){
            if (getTagEvent()!=null)
                getTagEvent().onRfidInventory(EResponseType.RESPONSE_TYPE_RESPONSE,c,(TagItem)result);
        }

        if (result instanceof AckReadMem){
            AckReadMem data = (AckReadMem) result;
            ITagEvent event = getTagEvent();
            if (event!=null){
                // Labels the read data with whatever bank BaseCmd.mBank holds when the reply is
                // parsed. Any other bank value sends no read event.
                switch (BaseCmd.mBank){
                    case BANK_USR:
                        event.onRfidRead(EBank.BANK_USR,data.epc,data.dat,0);
                        break;
                    case BANK_EPC:
                        event.onRfidRead(EBank.BANK_EPC,data.epc,data.dat,0);
                        break;
                    case BANK_TID:
                        event.onRfidRead(EBank.BANK_TID,data.epc,data.dat,0);
                        break;
                    case BANK_RFU:
                        event.onRfidRead(EBank.BANK_RFU,data.epc,data.dat,0);
                        break;
                }
            }
        }

        if (getRfidEvent() != null)
            if (errorCode == 0) {
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_RESPONSE, convertLocalToCommon(c), param, result);
                return 1;
            }
        return 0;
    }

    @Override
    public ECmd convertLocalToCommon(int cmd) {
        // Masks to 0 to 255 so a signed command byte still matches its constant. Both inventory
        // commands map to CMD_INVENTORY, and unmatched commands map to CMD_UNKNOW.
        switch (cmd&0xff) {
            case RfidM100Cmd.CMD_M100_READ:
                return ECmd.CMD_READ;
            case RfidM100Cmd.CMD_M100_WRITE:
                return ECmd.CMD_WRITE;
            case RfidM100Cmd.CMD_M100_LOCK:
                return ECmd.CMD_LOCK;
            case RfidM100Cmd.CMD_M100_KILL:
                return ECmd.CMD_KILL;
            case RfidM100Cmd.CMD_M100_GET_SELECT:
                return ECmd.CMD_GET_SELECT;
            case RfidM100Cmd.CMD_M100_SET_SELECT:
                return ECmd.CMD_SET_SELECT;

            case RfidM100Cmd.CMD_M100_INVENTORY://盘点
            case RfidM100Cmd.CMD_M100_nINVENTORY:
                return ECmd.CMD_INVENTORY;
            case RfidM100Cmd.CMD_M100_STOP_nINVENTORY:
                return ECmd.CMD_STOP;

            case RfidM100Cmd.CMD_M100_GET_TX_POWER:
                return ECmd.CMD_GET_POWER;

            case RfidM100Cmd.CMD_M100_ERROR:
                return ECmd.CMD_ERROR;
        }
        return ECmd.CMD_UNKNOW;
    }

    @Override
    public Object parser(int cmd_local, int len, byte[] param) {

        // 判断返回有可能是错误信息
        errorCode = 0;
        // An error reply is the error command with fewer than 2 parameter bytes. Its first byte,
        // or 0 if there are none, becomes errorCode and is also sent as formatted text.
        if (param.length < 2 && (cmd_local&0xFF) == RfidM100Cmd.CMD_M100_ERROR) {
            AckParam result = ack_normal(param);
            errorCode = result.param;
            if (getRfidEvent() != null)
                getRfidEvent().OnRfidResponse(reader, EResponseType.RESPONSE_TYPE_ERROR, convertLocalToCommon(cmd_local), param, reader.err.format(result.param));
            return result;
        }

        switch (cmd_local & 0xFF) {
            case RfidM100Cmd.CMD_M100_GET_VERSION://获取固件版本
                return ack_get_version(param);
            case RfidM100Cmd.CMD_M100_GET_SELECT:
                return ack_get_select(param);//查询过滤数据
            case RfidM100Cmd.CMD_M100_SET_SELECT:
                return ack_normal(param);
            case RfidM100Cmd.CMD_M100_GET_QUERY:
                return ack_get_query(param);

            case RfidM100Cmd.CMD_M100_GET_RX_PARAM:
                return ack_get_rx_param(param);    //接收解调器参数
            case RfidM100Cmd.CMD_M100_INVENTORY:
            case RfidM100Cmd.CMD_M100_nINVENTORY:        //标签返回结果（上传）
                return ack_inventory(param);
            case RfidM100Cmd.CMD_M100_WRITE:        //写入标签
                return ack_write_tag(param);
            case RfidM100Cmd.CMD_M100_READ:        //读取标签
                return ack_read_tag(param);
            case RfidM100Cmd.CMD_M100_KILL:        //灭活标签
                return ack_kill_tag(param);
            case RfidM100Cmd.CMD_M100_LOCK:        //锁定标签
                return ack_lock_tag(param);
            case RfidM100Cmd.CMD_M100_GET_TX_POWER:
                return ack_get_tx_power(param); //获取发射功率

            case RfidM100Cmd.CMD_M100_STOP_nINVENTORY:    // stop
            // 0x0F takes the same single-byte path as the default.
            case 0x0F:
            default:
                return ack_normal(param);
        }

    }

    /**
     * 写入标签应答
     */
    public AckWriteMem ack_write_tag(byte[] param) {
        ByteStream s = new ByteStream(param);
        AckWriteMem result = new AckWriteMem();

        result.ul = s.getMsb(result.ul);
        result.pc = s.getMsb(result.pc);
        // getMsb reads as many bytes as its field's type needs. The EPC length is ul minus 2, so
        // ul counts the 2 PC bytes plus the EPC; for example, ul 14 gives a 12-byte EPC.
        result.epc = s.getMsb(result.epc, result.ul - 2);
        result.param = s.getMsb(result.param);

        return result;

    }

    /**
     * 读取数据
     * read tag ack
     */
    public AckReadMem ack_read_tag(byte[] param) {

        ByteStream s = new ByteStream(param);
        AckReadMem result = new AckReadMem();

        result.ul = s.getUint8();
        result.pc = s.getUint16Msb();
        result.epc = s.getArrayMsb(result.ul - 2);
        // Data is whatever follows the ul byte and the ul bytes of PC and EPC. A 19-byte reply
        // with ul 14 gives a 12-byte EPC and 4 data bytes.
        result.dat = s.getArrayMsb(param.length - (result.ul) - 1);

        return result;
    }

    public AckWriteMem ack_lock_tag(byte[] param) {

        ByteStream s = new ByteStream(param);

        AckWriteMem result = new AckWriteMem();

        // Lock and kill replies share the write layout: ul, PC, EPC, then one result byte.
        result.ul = s.getUint8();
        result.pc = s.getUint16Msb();
        result.epc = s.getArrayMsb(result.ul - 2);
        result.param = s.getUint8();
        return result;
    }

    public AckWriteMem ack_kill_tag(byte[] param) {

        ByteStream s = new ByteStream(param);
        AckWriteMem result = new AckWriteMem();

        result.ul = s.getUint8();            // EPC长度
        result.pc = s.getUint16Msb();            // Protocol-Control bits
        result.epc = s.getArrayMsb(result.ul - 2);    // EPC数据
        result.param = s.getUint8();            // 参数
        return result;
    }

    public AckVersion ack_get_version(byte[] param) {
        AckVersion packet = new AckVersion();
        // param must hold at least the type byte, since the info array is one byte shorter than
        // param.
        byte[] data = new byte[param.length - 1];
        packet.type = param[0];
        System.arraycopy(param, 1, data, 0, param.length - 1);
        packet.info = data;

        // The type byte prints as a signed decimal, followed by the space-separated info bytes.
        String version = packet.type + " " + SDK.dumpSimplyArray(packet.info , " ");

        reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_VERSION, version));


        return packet;
    }

    /**
     * 盘点标签
     */
    public TagItem ack_inventory(byte[] param) {

        // Replies of one byte or fewer yield null, so checkParser sends no inventory event for
        // them.
        if (param.length <= 1)
            return null;

        ByteStream s = new ByteStream(param);

        byte ant = s.getUint8Msb();        // 天线编号
        short pc = s.getUint16Msb();        // PC-PROTECT
        // The EPC is everything between the antenna byte plus 2 PC bytes and the 2 trailing CRC
        // bytes, which is length minus 5. A 17-byte reply gives a 12-byte EPC.
        byte[] epc = s.getArrayMsb((param.length) - 5);    // EPC数据
        short crc = s.getUint16Msb();        // CRC值

        // PC低8位为0xFF时表示读写器仍有缓存数据
        if((pc &0xff) == 0xff){
            // This method only ever sets the flag to true, and the low PC byte is cleared before
            // the TagItem is built.
            reader.isHasBuffer = true;
            pc = (short) (pc&0xff00 );
        }
        TagItem item = new TagItem(ant, pc, epc, crc);

        return item;
    }

    public int ack_get_query(byte[] param) {
        ByteStream s = new ByteStream(param);
        // The value is a short, so raw values above 0x7FFF come out negative.
        short percent = s.getUint16Msb();

        return percent;
    }

    public int ack_get_tx_power(byte[] param) {
        ByteStream s = new ByteStream(param);

        // Integer division drops the remainder, so a raw 2650 gives 26.
        int power = (s.getUint16Msb()) / 100;

        // If the reader or its settings are missing, only the message is printed and the computed
        // power is still returned.
        if (reader!=null)
            if (reader.getSet()!=null){
                reader.getSet().tx_power = power;
                reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_TX_POWER, power));
            }
            else
                System.err.println("reader.getSet() is null");
        else
            System.err.println("reader is null");

        return power;
    }

    public int ack_get_rx_param(byte[] param) {
        ByteStream s = new ByteStream(param);

        short g = s.getUint16Msb();

        // Published under the key "MIX_G", with the short widened to int so values above 0x7FFF
        // stay negative.
        reader.getSet().PropertyChange(false, new ByteObject("MIX_G", (int) g));

        return g;
    }

    public AckGetSelect ack_get_select(byte[] param) {
        // Needs more than 5 bytes to hold the fixed fields, and returns null otherwise.
        if (param.length<=5)
            return null;
        ByteStream s = new ByteStream(param);
        AckGetSelect result = new AckGetSelect();

        result.selParam = s.getMsb(result.selParam);
        result.Ptr      = s.getMsb(result.Ptr);
        result.MaskLen  = s.getMsb(result.MaskLen);
        result.Truncate = s.getMsb(result.Truncate);
        // MaskLen is in bits and is divided by 8 for the byte count, so 96 gives a 12-byte mask.
        result.Mask     = s.getMsb(result.Mask, result.MaskLen / 8);

        String ret = SDK.dumpArray(result.Mask);
        reader.getSet().PropertyChange(false, new ByteObject(BaseSet.PROF_GET_FILTER, ret));

        return result;
    }

    /**
     * 普通的作为返回
     *
     * @param param 存在一个字节
     */
    public AckParam ack_normal(byte[] param) {
        AckParam result = new AckParam();
        // Leaves param at 0 for an empty reply.
        if (param.length > 0)
            result.param = param[0];

        return result;
    }

    public static class AckParam {
        public byte param;

        @Override
        public String toString() {
            return "AckParam{" +
                    "param=" + param +
                    '}';
        }
    }

    public static class AckSetting {
        public short region;
        public short power;
    }

    /**
     * Filled by ack_read_tag, and checkParser passes epc and dat to onRfidRead.
     */
    public static class AckReadMem {
        public byte ul;
        public short pc;
        public byte[] epc;
        public byte[] dat;

        @Override
        public String toString() {
            return "AckReadMem{" +
                    "ul=" + ul +
                    ",pc=" + pc +
                    ",epc=" + SDK.dumpArray(epc) +
                    ",dat=" + SDK.dumpArray(dat ) +
                    '}';
        }
    }

    public static class AckWParam {
        public short param;

        @Override
        public String toString() {
            return "AckWParam{" +
                    "param=" + param +
                    '}';
        }
    }

    /**
     * Shared by the write, lock and kill decoders, with param holding the trailing result byte.
     */
    public static class AckWriteMem {
        public byte ul;
        public short pc;
        public byte[] epc;
        public byte param;

        @Override
        public String toString() {
            return "AckWriteMem{" +
                    "ul=" + ul +
                    ",pc=" + pc +
                    ",epc=" + SDK.dumpArray(epc )+
                    ",param=" + param +
                    '}';
        }
    }

    public static class AckVersion {
        public byte type;
        public byte[] info;

        @Override
        public String toString() {
            return "AckVersion{" +
                    "type=" + type +
                    ",info=" + SDK.dumpArray(info )+
                    '}';
        }
    }

    /**
     * Field order matches the read order in ack_get_select, and Mask's length comes from MaskLen.
     */
    public static class AckGetSelect {

        public byte selParam;
        public int Ptr;
        public byte MaskLen;
        public byte Truncate;
        public byte[] Mask;

        @Override
        public String toString() {
            return "AckGetSelect{" +
                    "selParam=" + String.format("%02x",selParam )+
                    ",Ptr=" + Ptr+
                    ",MaskLen=" + MaskLen +
                    ",Truncate=" + String.format("%02x",Truncate )+
                    ",Mask=" + SDK.arrayToText(Mask) +
                    "}";
        }
    }
}
