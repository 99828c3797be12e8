/*
 * Builds command frames for an M100 RFID module as byte arrays; nothing here sends or receives
 * them. The static cmd_* builders gather a payload in a ByteStream and pass it to make_cmd, which
 * adds the header, type, length, checksum and end byte. The overridden rfid_* methods of BaseCmd
 * turn library values (EBank and lock enums, byte addresses, whole power units, regions) into the
 * arguments those builders expect. toText maps a command code back to a label. The reader given to
 * the constructor is read only by rfid_set_region, which checks it for null first.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.BaseSet;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.ERegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidM100Cmd extends BaseCmd
{
    private static final boolean DEBUG = false;

    /**
     * Largest power value reported by rfid_get_power_max. rfid_set_tx_power scales whatever it
     * gets by 100 before sending, so 26 goes out as 2600.
     */
    public static final int LIMIT_POWER_MAX = 26;

    /**
     * These are the first and last byte of every frame that make_cmd builds.
     */
    public static final int RFID_M100_CMD_HEAD	 = 0xbb;
    public static final int RFID_M100_CMD_END	 = 0x7e;
    // 数据包类型，此字节用于标志数据的主要用途，包括命令，应答，通知等
    public static final int RFID_TYPE_CMD		 = 0x00;
    public static final int RFID_TYPE_ACK		 = 0x01;	// 此值为模块对命令确认后的应答数据包
    public static final int RFID_TYPE_NOTIFY	 = 0x02;

    public static final int CMD_M100_GET_VERSION	    = 0x03;	//获取版本

    public static final int CMD_M100_SET_REGION		= 0x07;	// 设置地区
    public static final int CMD_M100_GET_QUERY			= 0x0d;	// 获取调查协议参数
    public static final int CMD_M100_SET_QUERY         = 0x0e;

    //ISO18000-6c功能命令集
    public static final int CMD_M100_SELECT_MODE	= 0x12;	// 设置上电读标签的模式
    public static final int CMD_M100_INVENTORY      = 0x22;	// 单次轮询
    public static final int CMD_M100_nINVENTORY	 = 0x27;	// 多次轮询
    public static final int CMD_M100_STOP_nINVENTORY	 = 0x28;	// 停止多次轮询
    public static final int CMD_M100_READ			 = 0x39;	// 读取数据区
    public static final int CMD_M100_WRITE          = 0x49;	// 写入数据区
    public static final int CMD_M100_LOCK           = 0x82;	// 锁定数据区
    public static final int CMD_M100_KILL			 = 0x65;	// 灭活标签
    public static final int CMD_M100_SET_SELECT	 = 0x0c;	// 设置标签过滤
    public static final int CMD_M100_GET_SELECT	 = 0x0b;	// 获取标签过滤

    public static final int CMD_M100_SET_CHANNEL		= 0xab;	// 设置工作信道
    public static final int CMD_M100_GET_CHANNEL		= 0xaa;	// 获取工作信道
    public static final int CMD_M100_AUTO_CHANNEL	    = 0xad;	// 自动跳频
    public static final int CMD_M100_SET_TX_FREQ		= 0xb0;	// 设置载波

    public static final int CMD_M100_SET_TX_POWER   = 0xb6;	// 设置功率
    public static final int CMD_M100_GET_TX_POWER	 = 0xb7;	// 获取功率

    public static final int CMD_M100_SET_RX_PARAM	  = 0xf0;	// 设置接收参数
    public static final int CMD_M100_GET_RX_PARAM	  = 0xf1;	// 获取接受参数

    public static final int CMD_M100_SET_IO_PORT    = 0x1a;

    public static final int CMD_M100_SET_ANTENNA	  = 0xa8;

    // 特殊功能
    public static final int CMD_M100_TEST_RX_SIGNAL	 =  0xf2;
    public static final int CMD_M100_TEST_RX_RSSI	 =  0xf3;

    //以下是NXP特殊功能指令：
    public static final int CMD_M100_SET_NXP_PROTECT         =  0xe1;
    public static final int CMD_M100_SET_NXP_CHANGE_EAS     =  0xe3;
    public static final int CMD_M100_SET_NXP_EAS_ALARM      =  0xe4;

    public static final int CMD_M100_ERROR	  = 0xff;

    /**
     * Adds the bytes as unsigned values, so 0xff counts as 255, and keeps only the low 8 bits;
     * e.g. 0x22 + 0xff = 0x121 gives 0x21. A range that runs past the end of the array is cut
     * short rather than throwing.
     */
    static int checksum(byte[] data, int index, int len)
    {
        int sum = 0;
        for (int i = 0; i < len; i++)
        {
            if (index + i >= data.length) break;
            sum += (data[index + i] & 0xff);
        }
        return (sum & 0xff);
    }

    /**
     * Uses the same sum and 8-bit truncation as checksum, read from a DataPipe through size() and
     * getAt(), with the same early stop at the end of the data.
     */
    static int pipe_checksum(DataPipe data, int index, int len)
    {
        int sum = 0;
        for (int i = 0; i < len; i++)
        {
            if (index + i >= data.size()) break;
            sum += (data.getAt(index + i) & 0xff);
        }
        return (sum & 0xff);
    }

    /**
     * A null payload becomes a frame with length zero, so commands without parameters still get a
     * 7-byte frame.
     */
    static byte[] make_cmd(byte cmd, byte[] data)
    {
        byte[] buff = null;
        if (data != null)
        {
            buff = make_cmd(cmd, data, 0, data.length);
        } else {
            buff = make_cmd(cmd, null, 0, 0);
        }
        return buff;
    }

    /**
     * The frame is head, type 0x00, command, 16-bit length high byte first, len payload bytes,
     * checksum and end byte, which is len + 7 bytes in all.
     */
    static byte[] make_cmd(byte cmd, byte[] data, int start, int len)
    {
        int index = 0;
        byte[] buff = new byte[len + 7];

        buff[index++] = (byte) RFID_M100_CMD_HEAD;
        buff[index++] = (byte) RFID_TYPE_CMD;
        buff[index++] = cmd;
        // Only the low 16 bits of len reach the frame.
        buff[index++] = (byte) ((len >> 8) & 0xff);
        buff[index++] = (byte) (len & 0xff);
        if (data != null)
        {
            for (int i = 0; i < len; i++)
            {
                if (start + i >= data.length) break;
                buff[index++] = data[start + i];
            }
        }
        // The checksum starts after the head byte and covers len + 4 bytes: type, command, both
        // length bytes and the payload. For cmd_inventory that is 00 22 00 00, giving 0x22 and the
        // frame bb 00 22 00 00 22 7e.
        int sum = checksum(buff, 1, len + 4);
        buff[index++] = (byte) (sum & 0xff);
        buff[index++] = (byte) RFID_M100_CMD_END;

        return buff;
    }

    /*** 获取硬件的版本号 ***/
    static public byte[] cmd_get_version(byte type)
    {
        ByteStream s = new ByteStream(0);

        s.put(type);

        return make_cmd((byte) CMD_M100_GET_VERSION, s.getData());
    }

    /*** 单次轮询 ***/
    static public byte[] cmd_inventory()
    {
        return make_cmd((byte) CMD_M100_INVENTORY, null);
    }

    /*** 连续轮询 ***/
    static public byte[] cmd_ninventory(short inv_cnt)
    {
        ByteStream s = new ByteStream(0);

        // Every multi-poll frame carries a fixed 0x22 byte ahead of the repeat count.
        s.putMsb((byte) 0x22);
        s.putMsb(inv_cnt);

        return make_cmd((byte) CMD_M100_nINVENTORY, s.getData());
    }

    /*** 停止连续轮询 ***/
    static public byte[] cmd_stop_ninventory()
    {
        return make_cmd((byte) CMD_M100_STOP_nINVENTORY, null);
    }

    static public byte[] cmd_set_select_param(byte select_param, int select_ptr, byte select_len, byte[] select_data)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(select_param);	// 标签的过滤类型
        s.putMsb(select_ptr);	// 起始地址
        // The mask length is counted in bits from the array: a 10-byte mask gives 80 (0x50). The &
        // 0xff keeps it to one byte, so a 32-byte array would wrap to 0; rfid_set_select caps
        // masks at 10 bytes.
        s.putMsb((byte) (select_data.length * 8 & 0xff));	// 掩码的位数
        s.putMsb(select_len);		// 标志, 数据被截断时为 0x80
        s.putMsb(select_data);	// 掩码

        return make_cmd((byte) CMD_M100_SET_SELECT, s.getData());
    }

    /*** 读取标签过滤模式 ***/
    static public byte[] cmd_get_select_param()
    {
        return make_cmd((byte) CMD_M100_GET_SELECT, null);
    }

    /*** 设置标签过滤模式 ***/
    static public byte[] cmd_set_select_mode(byte select_enable)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(select_enable);

        return make_cmd((byte) CMD_M100_SELECT_MODE, s.getData());
    }

    /*** 读取数据区 ***/
    static public byte[] cmd_read(int pwd, byte mem_bank, short addr, short len)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(pwd);
        s.putMsb(mem_bank);
        s.putMsb(addr);
        s.putMsb(len);

        return make_cmd((byte) CMD_M100_READ, s.getData());
    }

    /*** 写入数据区 ***/
    static public byte[] cmd_write(int pwd, byte mem_bank, short addr, short len, byte[] data)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(pwd);
        s.putMsb(mem_bank);
        s.putMsb(addr);
        s.putMsb(len);
        s.putMsb(data);

        return make_cmd((byte) CMD_M100_WRITE, s.getData());
    }

    /*** 锁定数据区 ***/
    static public byte[] cmd_lock(int pwd, int lock_code)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(pwd);
        // Only the low 24 bits of lock_code are sent, high byte first. The 20-bit mask-and-action
        // value from rfid_lock fits in that.
        s.putMsb((byte) ((lock_code >> 16) & 0xff));
        s.putMsb((byte) ((lock_code >> 8) & 0xff));
        s.putMsb((byte) (lock_code & 0xff));

        return make_cmd((byte) CMD_M100_LOCK, s.getData());
    }

    /*** 灭活标签 ***/
    static public byte[] cmd_kill(int pwd)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(pwd);

        return make_cmd((byte) CMD_M100_KILL, s.getData());
    }

    static public byte[] cmd_get_query()
    {
        return make_cmd((byte) CMD_M100_GET_QUERY, null);
    }

    static public byte[] cmd_set_query(short query)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(query);

        return make_cmd((byte) CMD_M100_SET_QUERY, s.getData());
    }

    /*** 设置地区 ***/
    static public byte[] cmd_set_region(byte region)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(region);

        return make_cmd((byte) CMD_M100_SET_REGION, s.getData());
    }

    static public byte[] cmd_set_channel(byte channel)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(channel);

        return make_cmd((byte) CMD_M100_SET_CHANNEL, s.getData());
    }

    static public byte[] cmd_get_channel()
    {
        return make_cmd((byte) CMD_M100_GET_CHANNEL, null);
    }

    /**
     * The payload is one flag byte: 0xff for true and 0x00 for false. cmd_set_tx_continue uses the
     * same encoding under CMD_M100_SET_TX_FREQ.
     */
    static public byte[] cmd_set_auto(boolean skip)
    {
        ByteStream s = new ByteStream(0);

        if (skip)
        {
            s.putMsb((byte) 0xff);
        } else {
            s.putMsb((byte) 0x00);
        }
        return make_cmd((byte) CMD_M100_AUTO_CHANNEL, s.getData());
    }

    /*** 获取模块功率 ***/
    static public byte[] cmd_get_tx_power()
    {
        return make_cmd((byte) CMD_M100_GET_TX_POWER, null);
    }

    /*** 设置模块功率 ***/
    static public byte[] cmd_set_tx_power(short power)
    {
        ByteStream s = new ByteStream(0);

        s.putMsb(power);

        return make_cmd((byte) CMD_M100_SET_TX_POWER, s.getData());
    }

    static public byte[] cmd_set_tx_continue(boolean flag)
    {
        ByteStream s = new ByteStream(0);

        if (flag)
        {
            s.putMsb((byte) 0xff);
        } else {
            s.putMsb((byte) 0x00);
        }

        return make_cmd((byte) CMD_M100_SET_TX_FREQ, s.getData());
    }

    /*** 获取模块接受模式 ***/
    static public byte[] cmd_get_rx_param()
    {
        return make_cmd((byte) CMD_M100_GET_RX_PARAM, null);
    }

    /*** 设置模块接受模式 ***/
    static public byte[] cmd_set_rx_param(byte src, byte iso6b, short id)
    {
        ByteStream s = new ByteStream(0);

        s.put(src);
        s.put(iso6b);
        s.put(id);

        return make_cmd((byte) CMD_M100_SET_RX_PARAM, s.getData());
    }

    /*** 设置 GPIO 输出 ***/
    static public byte[] cmd_set_gpio(byte port, byte level, short dly)
    {
        ByteStream s = new ByteStream(0);

        s.put(port);// io 口号
        s.put(level);
        s.put(dly);

        return make_cmd((byte) CMD_M100_SET_IO_PORT, s.getData());
    }

    /*** 设置天线 ***/
    static public byte[] cmd_set_antenna(byte ant)
    {
        ByteStream s = new ByteStream(0);

        s.put(ant);

        return make_cmd((byte) CMD_M100_SET_ANTENNA, s.getData());
    }

    /**
     * The reader may be null, as in main. Only rfid_set_region touches it, and it checks for null
     * first.
     */
    public RfidM100Cmd(BaseReader m_reader) {
        super(m_reader);
    }

    @Override
    public String toText(int cmd)
    {
        String txt = "未知命令:";

        switch(cmd)
        {
        case CMD_M100_GET_VERSION: txt = "获取版本"; break;
        case CMD_M100_SET_REGION: txt = "设置地区"; break;
        case CMD_M100_GET_QUERY: txt = "获取"; break;
        case CMD_M100_SET_QUERY: txt = "设置"; break;
        case CMD_M100_SELECT_MODE: txt = "选择模式"; break;
        case CMD_M100_INVENTORY: txt = "单次轮询"; break;
        case CMD_M100_nINVENTORY: txt = "多次轮询"; break;
        case CMD_M100_STOP_nINVENTORY: txt = "停止多次"; break;
        case CMD_M100_READ: txt = "读取数据区"; break;
        case CMD_M100_WRITE: txt = "写入数据区"; break;
        case CMD_M100_LOCK: txt = "锁定数据区"; break;
        case CMD_M100_KILL: txt = "灭活标签"; break;
        case CMD_M100_SET_SELECT: txt = "选择标签"; break;
        case CMD_M100_SET_CHANNEL: txt = "设置工作信道"; break;
        case CMD_M100_GET_CHANNEL: txt = "获取工作信道"; break;
        case CMD_M100_SET_TX_FREQ: txt = "设置载波"; break;
        case CMD_M100_SET_TX_POWER: txt = "设置功率"; break;
        case CMD_M100_GET_TX_POWER: txt = "发送功率"; break;
        case CMD_M100_SET_RX_PARAM: txt = "设置接收参数"; break;
        case CMD_M100_GET_RX_PARAM: txt = "获取接收设置"; break;
        case CMD_M100_SET_ANTENNA: txt = "设置天线"; break;
        case CMD_M100_SET_IO_PORT: txt = "IO设置"; break;

        case CMD_M100_SET_NXP_PROTECT: txt = "设置NXP保护"; break;
        case CMD_M100_SET_NXP_CHANGE_EAS: txt = "设置NXP的EAS"; break;
        case CMD_M100_SET_NXP_EAS_ALARM: txt = "设置NXP的EAS报警"; break;

        case CMD_M100_AUTO_CHANNEL: txt = "自动跳频"; break;

        // Both receive-test codes share one label.
        case CMD_M100_TEST_RX_SIGNAL:
        case CMD_M100_TEST_RX_RSSI: txt = "测试接收"; break;

        case CMD_M100_ERROR: txt = "命令错误"; break;
        }
        return txt;
    }

    @Override
    public List<byte[]> rfid_init() 
    {
        List<byte[]> cmd_list = new ArrayList<byte[]>();
        // The start-up sequence is a single frame, select mode 0x02. Each call returns a new list.
        cmd_list.add(RfidM100Cmd.cmd_set_select_mode((byte) 0x02));
        return cmd_list;
    }

    /*************** public方法函数 ***************/
    @Override
    public int rfid_get_power_max() {
        return LIMIT_POWER_MAX;
    }

    @Override
    public byte[] rfid_set_region(ERegion region) 
    {
        // The region is saved in the reader's settings before the switch checks it, so an
        // unsupported region is still stored even though null is returned and no frame is built.
        if (reader != null)
        {
            BaseSet f_set = reader.getSet();
            f_set.region = region;
        }
        byte rg = 1;
        // Maps the enum to the module's region byte; e.g. REGION_USA becomes 2. The value 5 is
        // never produced.
        switch(region)
        {
            case REGION_CHINA_800: rg = 1; break;
            case REGION_USA: rg = 2; break;
            case REGION_EROUP: rg = 3; break;
            case REGION_CHINA_900: rg = 4; break;
            case REGION_KOREAN: rg = 6; break;
            default: return null;
        }
        return RfidM100Cmd.cmd_set_region((byte) (rg & 0xff));
    }

    @Override
    public byte[] rfid_reset() 
    {
        // This module has no reset frame, so callers receive null.
        return null;
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return RfidM100Cmd.cmd_get_tx_power();
    }

    @Override
    public byte[] rfid_set_tx_power(int power) 
    {
        // Whole units are sent in hundredths: 26 becomes 2600 (0x0A28). Values above 327 exceed a
        // short and wrap.
        return RfidM100Cmd.cmd_set_tx_power((short) (power * 100));
    }

    @Override
    public byte[] rfid_set_antenna(int ant)
    {
        return RfidM100Cmd.cmd_set_antenna((byte) ant);
    }

    @Override
    public byte[] rfid_set_gpio(int n, int level) 
    {
        // The delay is always zero.
        return RfidM100Cmd.cmd_set_gpio((byte) n, (byte) level, ((short) 0));
    }

    @Override
    public byte[] rfid_inventory(int ms) 
    {
        // The ms argument is ignored because single inventory takes no parameters.
        return RfidM100Cmd.cmd_inventory();
    }

    @Override
    public byte[] rfid_ninventory(int ms) 
    {
        // ms becomes the repeat count after a cast to short, so 70000 is sent as 4464.
        return RfidM100Cmd.cmd_ninventory((short) ms);
    }

    @Override
    public byte[] rfid_stop()
    {
        return RfidM100Cmd.cmd_stop_ninventory();
    }

    @Override
    public byte[] rfid_set_select(EBank mem_bank, int addr, byte[] data) 
    {
        if (data == null) return null;

        byte type = 0;
        // 过滤数据最多 10 字节, 超出时截断并置 0x80 标志
        // putMsb sends an array last byte first, so the mask that matches from the pointer on is
        // the array's last 10 bytes.
        if (data.length > 10)
        {
            data = Arrays.copyOfRange(data, data.length - 10, data.length);
            type |= 0x80;
        }
        
        // For the EPC bank, byte address 0 is moved to 4. The mask then starts 32 bits in, past
        // the CRC and PC words that open EPC memory in Gen2 tags.
        if (mem_bank == EBank.BANK_EPC && addr == 0)
        	addr += 4;

        byte cmd = cmd_make_selParam(0, 1, mem_bank.ordinal());

        // addr is in bytes and the pointer is in bits: EPC address 4 becomes pointer 32 (0x20).
        return RfidM100Cmd.cmd_set_select_param(cmd, addr * 8, type, data);
    }

    @Override
    public byte[] rfid_get_select() 
    {
        return RfidM100Cmd.cmd_get_select_param();
    }

    @Override
    public byte[] rfid_read(int pwd, EBank mem_bank, int addr, int len) 
    {
        // The bank is remembered in mBank before the frame is built.
        mBank = mem_bank;
        // The byte address and length are halved into 16-bit word units, rounding down: addr 5 and
        // len 12 become word 2 and 6 words. An odd length drops its last byte from the request.
        return RfidM100Cmd.cmd_read(pwd, (byte) mem_bank.ordinal(), (short) (addr / 2), (short) (len / 2));
    }

    @Override
    public byte[] rfid_write(int pwd, EBank mem_bank, int addr, byte[] data) 
    {
        if (data == null) return null;

        // data is adjusted before addr because checkEpcData must see the original address.
        // Swapping the two lines would hand it the already converted position.
        data = checkEpcData(mem_bank, addr, data);
        addr = checkEpcPos(mem_bank, addr);

        // The word address and word count are halves of the byte values, and the whole data array
        // is appended as the payload.
        return RfidM100Cmd.cmd_write(pwd, (byte) mem_bank.ordinal(), (short) (addr / 2), (short) (data.length / 2), data);
    }

    @Override
    public byte[] rfid_lock(int pwd, ELockArea lock_area, ELockType lock_type) 
    {
        int lock_data = 0;
        int shift = 0;
        // A lock type with no case leaves lock_data at 0, so only the mask bits get set.
        switch(lock_type)
        {
        case LOCK_TYPE_OTP_OPEN: lock_data = 0x01; break;
        case LOCK_TYPE_FLASH_LOCK: lock_data = 0x02; break;
        case LOCK_TYPE_OTP_LOCK: lock_data = 0x03; break;
        }
        // An area with no case leaves shift at 0, which selects the lowest 2-bit pair in both
        // halves.
        switch(lock_area)
        {
        case LOCK_AREA_KILL_PWD: shift = 8; break;
        case LOCK_AREA_ACCESS_PWD: shift = 6; break;
        case LOCK_AREA_EPC: shift = 4; break;
        case LOCK_AREA_TID: shift = 2; break;
        }

        // 高 10 位为掩码, 低 10 位为动作
        lock_data = (0x03 << shift) << 10 | lock_data << shift;
        
        // For LOCK_AREA_EPC with LOCK_TYPE_FLASH_LOCK: the mask is 0x03<<4<<10 = 0xC000 and the
        // action is 0x02<<4 = 0x20. The value 0xC020 goes out as the bytes 00 C0 20.
        return RfidM100Cmd.cmd_lock(pwd, lock_data);
    }

    @Override
    public byte[] rfid_kill(int pwd) 
    {
        return RfidM100Cmd.cmd_kill(pwd);
    }

    public boolean test()
    {
        // Runs the inherited test routine on this instance and always returns false.
        test(this);
        return false;
    }

    public static void main(String[] args)
    {
        // The instance is built with a null reader, which all the command builders accept.
        RfidM100Cmd test_class = new RfidM100Cmd(null);
        test_class.test();
    }
}
