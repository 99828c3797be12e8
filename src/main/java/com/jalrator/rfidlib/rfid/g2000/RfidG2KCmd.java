/*
 * Builds command frames for a UHF RFID reader. Each cmd_ builder packs its arguments into a
 * payload and hands it to make_cmd, which frames it as head byte, 4-byte command word, 2-byte
 * payload length, payload and a CRC16. The rfid_ overrides adapt BaseCmd calls to these builders
 * and take the antenna mask from the reader through getAntennas. Two static holders, select and
 * fastRead, carry tag-filter and fast-read settings between calls: cmd_set_select and
 * cmd_set_fast_tid write them, and later tag frames append them. Because they are static, every
 * instance shares them. toText maps a received command word back to a label.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.ERegion;
import com.jalrator.rfidlib.rfid.types.ESession;
import com.jalrator.rfidlib.rfid.types.ETarget;

import java.util.ArrayList;
import java.util.List;

/**G2K 超高频读写器指令集
 */
public class RfidG2KCmd extends BaseCmd {

	private static final String TAG = "RfidG2KCmd";

	/**
	 * Written as the first byte of every frame. It is left out of the CRC.
	 */
	static final int   RFID_G2K_CMD_HEAD     = 0x5a;  //命令头

	static final int   RFID_G2K_PRE_CLASS_ERROR   =  0;  // 错误指令
	/**
	 * Each command below ORs a low byte into one of these class bases. The 0x200 base is used by
	 * the power, region, antenna and baseband settings as well as by the tag operations.
	 */
	static final int   RFID_G2K_PRE_CLASS_READER  =  0x100;  // 读写器类基本指令
	static final int   RFID_G2K_PRE_CLASS_TAG     =  0x200;  // 标签类基本指令
	static final int   RFID_G2K_PRE_CLASS_LOGS    =  0x300;  // 标签日志类指令
	static final int   RFID_G2K_PRE_CLASS_UPDATE  =  0x400;  // 升级类基本指令

	static final int   RFID_G2K_PRE_CLASS_TEST    =  0x500;  // 程序自行测试用的类型指令
	
	static final int   RFID_G2K_PRE_NOTIFY_D      =  0;  // 通知下层/打印层
	/**
	 * Reader-reported inventory words combine this bit with the version bit. For example,
	 * CMD_G2K_INVENTORY is 0x10000 | 0x1000 | 0x200 | 0x00 = 0x11200.
	 */
	static final int   RFID_G2K_PRE_NOTIFY_U       =  0x1000;  // 通知上层/逻辑层
	
	/**
	 * make_cmd ORs this into every outgoing command word, so set power (0x201) goes out as the
	 * bytes 00 01 02 01.
	 */
	static final int   RFID_G2K_PRE_VERSION       =   0x10000;

	static final int CMD_G2K_INVALID = 0;

	static final int CMD_G2K_GET_READER_INFO=  RFID_G2K_PRE_CLASS_TAG | 0x00;  // 获取读写器信息
	static final int CMD_G2K_SET_POWER      =  RFID_G2K_PRE_CLASS_TAG | 0x01;  // 配置读写器功率
	static final int CMD_G2K_GET_POWER      =  RFID_G2K_PRE_CLASS_TAG | 0x02;  // 查询读写器功率
	static final int CMD_G2K_SET_REGION     =  RFID_G2K_PRE_CLASS_TAG | 0x03;  // 设置区域
	static final int CMD_G2K_GET_REGION     =  RFID_G2K_PRE_CLASS_TAG | 0x04;  // 获取区域
	static final int CMD_G2K_SET_WORK_FREQ  =  RFID_G2K_PRE_CLASS_TAG | 0x05;  // 配置读写器工作频率
	static final int CMD_G2K_GET_WORK_FREQ  =  RFID_G2K_PRE_CLASS_TAG | 0x06;  // 获取读写器工作频率
	static final int CMD_G2K_SET_ANTANA     =  RFID_G2K_PRE_CLASS_TAG | 0x07;  // 设置天线
	static final int CMD_G2K_GET_ANTANA     =  RFID_G2K_PRE_CLASS_TAG | 0x08;  // 获取天线
	static final int CMD_G2K_SET_INVENTORY_PARAM  =  RFID_G2K_PRE_CLASS_TAG | 0x09;  // 配置标签上传参数
	static final int CMD_G2K_GET_INVENTORY_PARAM  =  RFID_G2K_PRE_CLASS_TAG | 0x0a;  // 获取标签上传参数
	static final int CMD_G2K_SET_IDLE_TIME        =  RFID_G2K_PRE_CLASS_TAG | 0x0b;  // 配置读写器自动空闲模式
	static final int CMD_G2K_GET_IDLE_TIME = RFID_G2K_PRE_CLASS_TAG | 0x0c;// 获取读写器自动空闲模式
	static final int CMD_G2K_SET_RF_BASE        = RFID_G2K_PRE_CLASS_TAG | 0x0d;  // 配置基带
	static final int CMD_G2K_GET_RF_BASE        = RFID_G2K_PRE_CLASS_TAG | 0x0e;  // 获取基带
	

	static final int CMD_G2K_SET_UART             = RFID_G2K_PRE_CLASS_READER | 0x02;  // 设置串口
	static final int CMD_G2K_GET_UART             = RFID_G2K_PRE_CLASS_READER | 0x03;  // 获取串口
	static final int CMD_G2K_SET_GPIO             = RFID_G2K_PRE_CLASS_READER | 0x09;  // 设置端口值
	static final int CMD_G2K_GET_GPIO             = RFID_G2K_PRE_CLASS_READER | 0x0a;  // 获取端口值
	static final int CMD_G2K_SET_GPIO_INTR        =  RFID_G2K_PRE_CLASS_READER | 0x0b;  // 设置端口值
	static final int CMD_G2K_GET_GPIO_INTR        =  RFID_G2K_PRE_CLASS_READER | 0x0c;  // 获取端口值

	static final int CMD_G2K_GET_INFO             =  RFID_G2K_PRE_CLASS_READER | 0x00;  // 读取通知信息
	static final int CMD_G2K_GET_VERSION          =  RFID_G2K_PRE_CLASS_READER | 0x01;  // 获取版本
	static final int CMD_G2K_RESET                =  RFID_G2K_PRE_CLASS_READER | 0x0f;  // 重置
	static final int CMD_G2K_RESTORY_FACTORY      =  RFID_G2K_PRE_CLASS_READER | 0x14;  // 恢复工场设置
	static final int CMD_G2K_SET_SYS_TIME         =  RFID_G2K_PRE_CLASS_READER | 0x10;  // 设置系统时间
	static final int CMD_G2K_GET_SYS_TIME         =  RFID_G2K_PRE_CLASS_READER | 0x11;  // 获取系统时间
	static final int CMD_G2K_GET_CONNECTION       =  RFID_G2K_PRE_CLASS_READER | 0x12;  // 获取连接状态
	static final int CMD_G2K_SET_WEGEN            =  RFID_G2K_PRE_CLASS_READER | 0x0d;  // 设置韦根接口
	static final int CMD_G2K_GET_WEGEN            =  RFID_G2K_PRE_CLASS_READER | 0x0e;  // 获取韦根接口
	

	static final int CMD_G2K_SET_BEEPER_MODE    =  RFID_G2K_PRE_CLASS_READER | 0x1f;  // 设置蜂鸣器模式
	static final int CMD_G2K_SET_BEEPER_OWNER   =  RFID_G2K_PRE_CLASS_READER | 0x1e;  // 配置蜂鸣器控制端



	// ---TAG 类--->

	static final int CMD_G2K_6B_READ     =  RFID_G2K_PRE_CLASS_TAG | 0x40;  // 读6B标签
	static final int CMD_G2K_6B_WRITE    =  RFID_G2K_PRE_CLASS_TAG | 0x41;  // 写6B标签
	static final int CMD_G2K_6B_LOCK     =  RFID_G2K_PRE_CLASS_TAG | 0x42;  // 锁6B标签
	static final int CMD_G2K_6B_QUERY_LOCK =  RFID_G2K_PRE_CLASS_TAG | 0x43;  // 查锁6B标签

	static final int CMD_G2K_GB_READ     =  RFID_G2K_PRE_CLASS_TAG | 0x50;  // 读GB标签
	static final int CMD_G2K_GB_WRITE    =  RFID_G2K_PRE_CLASS_TAG | 0x51;  // 写GB标签
	static final int CMD_G2K_GB_LOCK     =  RFID_G2K_PRE_CLASS_TAG | 0x52;  // 锁GB标签
	static final int CMD_G2K_GB_KILL     =  RFID_G2K_PRE_CLASS_TAG | 0x53;  // GB杀标签

	static final int CMD_G2K_READ      =  RFID_G2K_PRE_CLASS_TAG | 0x10;  // 读6C标签
	static final int CMD_G2K_WRITE     =  RFID_G2K_PRE_CLASS_TAG | 0x11;  // 写6C标签
	static final int CMD_G2K_LOCK      =  RFID_G2K_PRE_CLASS_TAG | 0x12;  // 锁6C标签
	static final int CMD_G2K_KILL      =  RFID_G2K_PRE_CLASS_TAG | 0x13;  // 杀6C标签

	static final int CMD_G2K_STOP = RFID_G2K_PRE_CLASS_TAG | 0xff;    // 停止盘存
	static final int CMD_G2K_INVENTORY      =  RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x00;  // 返回标签
	static final int CMD_G2K_INVENTORY_END   =  RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x01;  // 返回最后标签
	static final int CMD_G2K_INVENTORY_ANT   =  RFID_G2K_PRE_VERSION | RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x02;  // 返回天线标签

	/**
	 * Sent as a single payload byte by cmd_set_region. rfid_set_region maps ERegion values onto
	 * these codes.
	 */
	public static final int G2K_REGION_CN_900 = 0;
	public static final int G2K_REGION_CN_800 = 1;
	public static final int G2K_REGION_CN_ALL = 2;
	public static final int G2K_REGION_USA = 3;
	public static final int G2K_REGION_EROUP = 4;
	public static final int G2K_REGION_JP = 5;
	public static final int G2K_REGION_TW = 6;
	public static final int G2K_REGION_ID = 7;
	public static final int G2K_REGION_RUS = 8;
	
	/**
	 * rfid_get_power_max returns LIMIT_POWER_MAX. cmd_set_output_power sends whatever value it is
	 * given, cast to a byte.
	 */
	public static final int LIMIT_POWER_MIN  = 5;
	public static final int LIMIT_POWER_MAX = 36;
	
	private static final boolean UseBlockWrite = false;
	private static final boolean DEBUG = false;//输出调试信息


	/**
	 * Tag filter appended to tag frames by cmd_put_select. cmd_set_select converts the byte values
	 * it receives into the bit offset and bit length stored here.
	 */
	public static class XSelect{
		EBank bank;
		short  offset;   // 以bit为单位的偏移量
		byte   lenght;   // 以bit为单位的长度
		byte[] data;    // 匹配数据
	}

	/**
	 * Written only by cmd_set_select and read by cmd_put_select. The state persists across frames
	 * and instances until it is set again.
	 */
	static XSelect select =new XSelect();

	/**
	 * Fast-read request appended to inventory frames. lenght is in bytes and is halved into a word
	 * count when encoded, so 12 bytes becomes 6.
	 */
	public static class XFastRead{
		EBank bank;
		int offset;   // 以byte为单位的偏移量
		int  lenght;   // 以byte为单位的长度
		int  password; //访问密码
	};
	
	/**
	 * The reference is final but its fields are not. While a reader is attached, rfid_inventory
	 * and rfid_ninventory rewrite bank, offset and lenght before each frame.
	 */
	static final XFastRead fastRead = new XFastRead();
	
	
	public RfidG2KCmd(BaseReader reader) {
		super(reader);
	}
	
	/**
	 * 用户通信的校验(CRC16-CCITT)
	 */
	static short make_crc16_msb(byte[] byteWrk, int pos, int size) {
		// This is CRC-16 with polynomial 0x1021, an initial value of 0, MSB first and no final
		// XOR. Each byte is XORed into the high byte and then shifted out bit by bit. A single
		// byte 0x01 gives 0x1021, and size 0 gives 0.
		int crc;
		int i;
		int j;

		crc = 0;
		for (i = 0; i < size; i++) {
			crc ^= (byteWrk[pos + i] & 0xff) << 8;
			for (j = 0; j < 8; j++) {
				if ((crc & 0x8000) != 0)
					crc = (crc << 1) ^ 0x1021;
				else
					crc <<= 1;
			}
			// Left shifts on an int grow past bit 15, so masking after each byte keeps the
			// register at 16 bits.
			crc &= 0xffff;
		}
		return (short) (crc & 0xffff);
	}
	
	/**
	 * Same algorithm as the array version, but it reads bytes through DataPipe.getAt at pos + i.
	 */
	static short make_crc16_msb(DataPipe byteWrk, int pos, int size) {
		int crc;
		int i;
		int j;

		crc = 0;
		for (i = 0; i < size; i++) {
			crc ^= (byteWrk.getAt(pos + i) & 0xff) << 8;
			for (j = 0; j < 8; j++) {
				if ((crc & 0x8000) != 0)
					crc = (crc << 1) ^ 0x1021;
				else
					crc <<= 1;
			}
			crc &= 0xffff;
		}
		return (short) (crc & 0xffff);
	}

	static int checksum(byte[] payload, int pos, int size) {
		// The short result is sign-extended into the int, so 0x8000 becomes -32768. make_cmd uses
		// only the low 16 bits, so the sign does not matter there.
		return make_crc16_msb(payload, pos, size);
	}
	
	static int pipe_checksum(DataPipe payload, int pos, int size) {
		return make_crc16_msb(payload, pos, size);
	}
	
	/**
	 * 帧格式: 命令头(1) + 命令(4) + 负载长度(2) + 负载(n) + CRC16(2)
	 * 
	 * @param rfid_pre 未使用
	 * @param dst 命令
	 * @param payload 负载
	 * @param payload_index:开始的位置
	 * @param payload_length:负载的长度
	 * @return 完整的命令帧
	 */
	private static byte[] make_cmd(byte rfid_pre, int dst, byte[] payload, int payload_index, int payload_length) {
		// The frame needs 9 fixed bytes: 1 head, 4 command, 2 length and 2 CRC. For example,
		// make_cmd(CMD_G2K_GET_REGION) yields 5a 00 01 02 04 00 00 followed by the 2 CRC bytes.
		byte[] buf = new byte[9 + payload_length];

		int pos = 0;
		buf[pos++] = RFID_G2K_CMD_HEAD;

		// The version bit is forced on here, so callers pass bare class | code values.
		int cmd = RFID_G2K_PRE_VERSION | dst;
		
		buf[pos++] = (byte) ((cmd >> 24) & 0xff);
		buf[pos++] = (byte) ((cmd >> 16) & 0xff);
		buf[pos++] = (byte) ((cmd >> 8) & 0xff);
		buf[pos++] = (byte) ((cmd >> 0) & 0xff);

		// The length field is taken from payload_length, written high byte first.
		buf[pos++] = (byte) ((payload_length >> 8) & 0xff);
		buf[pos++] = (byte) ((payload_length >> 0) & 0xff);

		if (payload != null) {
			for (int i = 0; i < payload_length; ++i) {
				// Copying stops at the end of the payload array, even if payload_length asks for
				// more.
				if(payload_index + i >= payload.length) break;
				buf[pos++] = payload[payload_index + i];
			}
		}
		// The CRC covers index 1 through buf.length - 3: the command word, length and payload, but
		// not the head or the CRC itself. With no payload, that is bytes 1 to 6 of a 9-byte frame.
		int checksum = checksum(buf, 1, (buf.length - 3));// 从version到负载最后，所以减3

		// The CRC is appended high byte first.
		buf[pos++] = (byte) ((checksum >> 8) & 0xff);
		buf[pos++] = (byte) ((checksum >> 0) & 0xff);

		return buf;
	}

	// cmd protocol
	private static byte[] make_cmd(int dst, byte[] payload) {
		// A null payload produces a frame with length 0 and no payload bytes.
		if (payload != null)
			return make_cmd((byte) 0xff, dst, payload, 0, payload.length);
		else
			return make_cmd((byte) 0xff, dst, null, 0, 0);
	}
	
	private static byte[] make_cmd(int dst) {//一个参数
		return make_cmd((byte) 0xff, dst, null, 0, 0);
	}
	
	// 固件相关
	public static byte[] cmd_get_reader_info() {
		return make_cmd(CMD_G2K_GET_READER_INFO);
	}

	public static byte[] cmd_get_based_version() {
		return make_cmd(CMD_G2K_GET_VERSION);
	}

	public static byte[] cmd_set_uart(byte value) {
		ByteStream b = new ByteStream(0);
		b.putMsb(value);
		return make_cmd(CMD_G2K_SET_UART, b.getData());
	}

	public static byte[] cmd_get_uart() {
		return make_cmd(CMD_G2K_GET_UART);
	}

	public static byte[] cmd_set_gpio(byte index, byte value) {
		ByteStream b = new ByteStream(0);
		b.putMsb((byte) (index&0xff));
		b.putMsb((byte) (value&0xff));
		return make_cmd(CMD_G2K_SET_GPIO, b.getData());
	}

	public static byte[] cmd_get_gpio() {
		return make_cmd(CMD_G2K_GET_GPIO);
	}
	
	public static byte[] cmd_reset() {
		return make_cmd(CMD_G2K_RESET);
	}

	public static byte[] cmd_set_uart_baudrate(int coe) {
		// This builds the same command as cmd_set_uart, with coe truncated to its low byte.
		return make_cmd(CMD_G2K_SET_UART, new byte[] { (byte) coe });
	}
	
	public static byte[] cmd_get_firmware_version() {
		// Produces the same frame as cmd_get_based_version.
		return make_cmd(CMD_G2K_GET_VERSION);
	}

	public static byte[] cmd_set_antenna(int par) {
		return make_cmd(CMD_G2K_SET_ANTANA, new byte[] { (byte) par });
	}

	public static byte[] cmd_get_antenna() {
		return make_cmd(CMD_G2K_GET_ANTANA);
	}

	public static byte[] cmd_set_output_power(int power) {
		// This is the single-antenna form of cmd_set_output_powers: antenna 1 with the power byte,
		// followed by the trailing bytes 0xff and 1. A power of 30 gives the payload 01 1e ff 01.
		byte[] b = new byte[]{1, (byte)power,-1,1};
		return make_cmd(CMD_G2K_SET_POWER, b);
	}
	
	public static byte[] cmd_set_output_powers(byte[] powers) {
		ByteStream b = new ByteStream(0);
		// Antenna numbers start at 1 and follow array order. Powers {30, 25} give the payload 01
		// 1e 02 19 ff 01.
		for(int i=0;i<powers.length;++i){
			b.putMsb((byte)(i+1));
			b.putMsb(powers[i]);
		}
		b.putMsb((byte)-1);
		b.putMsb((byte)1);
		return make_cmd(CMD_G2K_SET_POWER, b.getData());
	}

	public static byte[] cmd_get_output_power() {
		return make_cmd(CMD_G2K_GET_POWER, null);
	}

	public static byte[] cmd_set_region(int region) {
		return make_cmd(CMD_G2K_SET_REGION, new byte[] { (byte) region });
	}

	public static byte[] cmd_get_region() {
		return make_cmd(CMD_G2K_GET_REGION);
	}

	public static byte[] cmd_set_auto(int workMode) {//设置终端工作模式
		// Sends CMD_G2K_SET_WORK_FREQ with workMode followed by the fixed bytes 2 and 1.
		return make_cmd(CMD_G2K_SET_WORK_FREQ, new byte[] { (byte) workMode,2,1 });
	}
	
	public static byte[] cmd_set_beeper_mode(int mode) {
		return make_cmd(CMD_G2K_SET_BEEPER_MODE, new byte[] { (byte) mode});
	}
	
	
	public static void cmd_put_select(ByteStream b,int type){
		// Nothing is appended unless both a bank and data are set. Clearing the data through
		// cmd_set_select therefore drops the filter from every later frame.
		if(select.bank==null||select.data==null) return;
		b.putMsb((byte)type);
		// The length counts the bank byte, the 2-byte offset and the length byte (4 bytes) plus
		// the data. Four match bytes give 8.
		b.putMsb((short)(select.data.length+4));			
		b.putMsb((byte)select.bank.ordinal());
		b.putMsb(select.offset);   // 以bit为单位的偏移量
		b.putMsb(select.lenght);   // 以bit为单位的长度
		b.putMsb(select.data);    // 匹配数据
	}
	
	/**
	 * The payload is a sequence of id/value bytes. The session and target are sent as their enum
	 * ordinals, so the wire values depend on the declaration order of ESession and ETarget.
	 */
	public static byte[] cmd_set_session(ESession s, ETarget t, int action){
		ByteStream b = new ByteStream(0);
		b.putMsb((byte)1);
		b.putMsb((byte)-1);
		b.putMsb((byte)2);b.putMsb((byte)action);
		b.putMsb((byte)3);b.putMsb((byte)s.ordinal());
		b.putMsb((byte)4);b.putMsb((byte)t.ordinal());
		// session and target are baseband parameters
		return make_cmd(CMD_G2K_SET_RF_BASE, b.getData());
	}

	public static byte[] cmd_inventory(int par) {
		ByteStream b = new ByteStream(0);
		// par is written as a full 4-byte int. getAntennas supplies it, and it is 0xff when there
		// is no reader.
		b.putMsb(par);
		// This mode byte is 0 here and 1 in cmd_ninventory; it is the only difference between the
		// two builders. After it come an optional filter under id 1, fast-read entries under ids
		// 2, 3 or 4 chosen by bank, and a password under id 5.
		b.putMsb((byte)0);
		cmd_put_select(b, 1);
		if(fastRead.bank==EBank.BANK_TID&&fastRead.lenght>0){
			// The TID entry sends a fixed 1 instead of the offset. Lengths go out as words, so 12
			// bytes becomes 6.
			b.putMsb((byte)2);b.putMsb((byte)1);b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_USR&&fastRead.lenght>0){
			b.putMsb((byte)3);b.putMsb((short)(fastRead.offset));b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_RFU&&fastRead.lenght>0){
			b.putMsb((byte)4);b.putMsb((short)(fastRead.offset));b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank!=EBank.BANK_UNKNOW&&fastRead.password!=0){
			b.putMsb((byte)5);b.putMsb(fastRead.password);
		}
		return make_cmd(CMD_G2K_READ, b.getData());
	}

	public static byte[] cmd_ninventory(int par) {
		ByteStream b = new ByteStream(0);
		// Same layout as cmd_inventory, except the mode byte is 1.
		b.putMsb(par);
		b.putMsb((byte)1);
		cmd_put_select(b, 1);
		if(fastRead.bank==EBank.BANK_TID&&fastRead.lenght>0){
			b.putMsb((byte)2);b.putMsb((byte)1);b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_USR&&fastRead.lenght>0){
			b.putMsb((byte)3);b.putMsb((short)(fastRead.offset));b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank==EBank.BANK_RFU&&fastRead.lenght>0){
			b.putMsb((byte)4);b.putMsb((short)(fastRead.offset));b.putMsb((byte)(fastRead.lenght/2));
		}
		if(fastRead.bank!=EBank.BANK_UNKNOW&&fastRead.password!=0){
			b.putMsb((byte)5);b.putMsb(fastRead.password);
		}
		return make_cmd(CMD_G2K_READ, b.getData());
	}
	
	public static byte[] cmd_stop() {
		return make_cmd(CMD_G2K_STOP);
	}

	public static byte[] cmd_read(int par, int pwd, EBank memType,short offset, byte len) {
		ByteStream b = new ByteStream(0);
		b.putMsb(par);
		// Uses the same layout and command word as cmd_ninventory, but the bank, offset and length
		// come from the arguments rather than from fastRead. Other banks, including EPC, add no
		// read entry, and len is halved into words.
		b.putMsb((byte)1);
		cmd_put_select(b, 1);
		if(memType==EBank.BANK_TID){
			b.putMsb((byte)2);b.putMsb((byte)1);b.putMsb((byte)(len/2));
		}
		if(memType==EBank.BANK_USR){
			b.putMsb((byte)3);b.putMsb(offset);b.putMsb((byte)(len/2));
		}
		if(memType==EBank.BANK_RFU){
			b.putMsb((byte)4);b.putMsb(offset);b.putMsb((byte)(len/2));
		}		
		// The password goes under id 5 and is omitted when it is zero.
		if(pwd!=0){
			b.putMsb((byte)5);b.putMsb(pwd);
		}
		return make_cmd(CMD_G2K_READ, b.getData());
	}

	public static byte[] cmd_write(int par, int pwd, EBank memType,short offset, byte len, byte[] data) {
		ByteStream b = new ByteStream(0);

		b.putMsb(par);
		
		// Layout: antenna int, bank ordinal, offset short, data length in bytes, the data, then
		// the optional filter. The password follows under id 2, not id 5 as in the read frames.
		b.putMsb((byte)memType.ordinal());
		
		b.putMsb(offset);
		b.putMsb((short)data.length);//实际数据的长度
		b.putMsb(data);
		
		cmd_put_select(b, 1);

		if(pwd!=0){
			b.putMsb((byte)2);b.putMsb(pwd);
		}
		return make_cmd(CMD_G2K_WRITE, b.getData());
	}

	public static byte[] cmd_lock(int par, int pwd, ELockArea memType,ELockType lockType) {
		ByteStream b = new ByteStream(0);
		b.putMsb(par);
		
		// The area and lock type are sent as enum ordinals, so the wire values follow the order of
		// ELockArea and ELockType.
		b.putMsb((byte)memType.ordinal());
		
		b.putMsb((byte)lockType.ordinal());
		
		
		cmd_put_select(b, 1);
		
		
		if(pwd!=0){
			// pwd is sent as a 4-byte int under id 2, and only when it is non-zero.
			b.putMsb((byte)2);b.putMsb(pwd);
		}
		return make_cmd(RfidG2KCmd.CMD_G2K_LOCK, b.getData());
	}

	public static byte[] cmd_kill(int par, int pwd) {
		ByteStream b = new ByteStream(0);
		
		b.putMsb(par);
		
		// Unlike the other tag builders, the kill password is always written as a raw 4-byte int
		// with no id byte, even when it is zero.
		b.putMsb(pwd);
		
		cmd_put_select(b, 1);
		
		return make_cmd(RfidG2KCmd.CMD_G2K_KILL, b.getData());
	}

	static void cmd_set_select(EBank memType, short offset, byte[] data) {
		if(select==null){
			select = new XSelect();
		}
		select.bank =memType;
		// For the EPC bank, an offset of 0 or less selects bit 32. Any other byte offset is
		// multiplied by 8, so 2 becomes bit 16. Offsets of 4096 or more overflow the short: 4096 *
		// 8 = 32768, which is stored as -32768.
		if(memType==EBank.BANK_EPC&&offset<=0){
			select.offset = 32;
		}else{
			select.offset = (short)((offset&0xffff)*8);//offset是byte
		}
		if (data!=null) {
			// The data is cloned, so the caller can reuse its array. The bit length wraps for 32
			// or more bytes: 32 * 8 = 256, which is stored as 0.
			select.data = data.clone();
			select.lenght = (byte) ((data.length * 8)&0xff);
		} else {
			// A null data array clears the filter, and cmd_put_select then emits nothing.
			select.data = null;
			select.lenght = 0;
			select.offset =0;
		}
	}
	
	public static void cmd_set_fast_tid(boolean yes){
		// true requests 12 TID bytes, sent as 6 words. false sets BANK_UNKNOW, so the inventory
		// builders add no fast-read entry. The password is left as it was.
		if(yes){
			fastRead.bank =EBank.BANK_TID;
			fastRead.offset = 0;
			fastRead.lenght = 12;//byte
		}else{
			fastRead.bank =EBank.BANK_UNKNOW;
			fastRead.offset = 0;
			fastRead.lenght = 0;
		}
	}
	
	@Override
	public String toText(int cmd) {
		// Masking to 12 bits strips the version and notify bits, so a reply word 0x10212 resolves
		// to CMD_G2K_LOCK.
		int dst = cmd&0xfff;
		
		// The inventory words are matched on their full value first. Masked to 12 bits, 0x11200
		// would collide with CMD_G2K_GET_READER_INFO (0x200).
		switch (cmd) {
		case CMD_G2K_INVENTORY:
			return "返回标签";
		case CMD_G2K_INVENTORY_END:
			return "返回最后标签";
		case CMD_G2K_INVENTORY_ANT:
			return "返回天线标签";
		}
		
		switch (dst) {
		case CMD_G2K_INVALID:
			return "无效指令";
		//-----> RFID_G2K_READER <-----
		case CMD_G2K_GET_INFO:
			return "获取信息";
		case CMD_G2K_GET_VERSION:
			return "获取版本";
		case CMD_G2K_SET_UART:
			return "设置波特率";
		case CMD_G2K_GET_UART:
			return "获取波特率";
		case CMD_G2K_SET_GPIO:
			return "设置端口值";
		case CMD_G2K_GET_GPIO:
			return "获取端口值";
		case CMD_G2K_SET_GPIO_INTR:
		case CMD_G2K_GET_GPIO_INTR:
			return "获取端口值";
		case CMD_G2K_RESET:
			return "复位";
		case CMD_G2K_SET_SYS_TIME:
			return "获取系统时间";
		case CMD_G2K_GET_SYS_TIME:
			return "获取系统时间";
		case CMD_G2K_GET_CONNECTION:
			return "获取连接状态";
		case CMD_G2K_SET_WEGEN:
			return "设置韦根";
		case CMD_G2K_GET_WEGEN:
			return "获取韦根";
		case CMD_G2K_SET_BEEPER_OWNER:
			return "设置蜂鸣器控制端";
		case CMD_G2K_SET_BEEPER_MODE:
			return "设置蜂鸣器模式";	
		case CMD_G2K_RESTORY_FACTORY:
			return "恢复工场设置";			
			
		case CMD_G2K_GET_READER_INFO:
			return "获取读写器信息";
		case CMD_G2K_SET_POWER:
			return "配置读写器功率";
		case CMD_G2K_GET_POWER:
			return "查询读写器功率";
		case CMD_G2K_SET_REGION:
			return "设置区域";
		case CMD_G2K_GET_REGION:
			return "获取区域";
		case CMD_G2K_SET_WORK_FREQ:
			return "配置读写器工作频率";
		case CMD_G2K_GET_WORK_FREQ:
			return "获取读写器工作频率";
		case CMD_G2K_SET_ANTANA:
			return "设置天线";
		case CMD_G2K_GET_ANTANA:
			return "获取天线";
		case CMD_G2K_SET_INVENTORY_PARAM:
			return "配置标签上传参数";
		case CMD_G2K_GET_INVENTORY_PARAM:
			return "获取标签上传参数";
		case CMD_G2K_SET_IDLE_TIME:
			return "配置读写器自动空闲模式";
		case CMD_G2K_GET_IDLE_TIME:
			return "获取读写器自动空闲模式";			
		case CMD_G2K_SET_RF_BASE:
			return "配置基带";
		case CMD_G2K_GET_RF_BASE:
			return "获取基带";
			
		case CMD_G2K_6B_READ:
			return "6B标签-读";
		case CMD_G2K_6B_WRITE:
			return "6B标签-写";
		case CMD_G2K_6B_LOCK:
			return "6B标签-锁";
		case CMD_G2K_6B_QUERY_LOCK:
			return "6B标签-查锁";
		case CMD_G2K_GB_READ:
			return "GB标签-读";
		case CMD_G2K_GB_WRITE:
			return "GB标签-写";
		case CMD_G2K_GB_LOCK:
			return "GB标签-锁";
		case CMD_G2K_GB_KILL:
			return "GB标签-杀";
		case CMD_G2K_READ:
			return "6C标签-读";
		case CMD_G2K_WRITE:
			return "6C标签-写";
		case CMD_G2K_LOCK:
			return "6C标签-锁";
		case CMD_G2K_KILL:
			return "6C标签-杀";
		case CMD_G2K_STOP:
			return "停止扫描";
		default:
			// The unmasked word is printed in hex, so 0x10299 gives 未知操作:10299.
			return "未知操作:"+String.format("%x", cmd);
		}
	}
	
	
	int getAntennas(){
		// The result is written as the first 4-byte int of every tag frame. Without a reader, the
		// mask is 0xff.
		if(reader!=null){
			return (int)reader.getAntennas();
		}else{
			return 0xff;
		}
	}
	
	@Override
	public  List<byte[]> rfid_init() {
		// Only a stop frame is sent, so any inventory still running on the reader ends before
		// other commands.
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(RfidG2KCmd.cmd_stop());
		return list;
	}

	@Override
	public  byte[] rfid_reset() {
		return RfidG2KCmd.cmd_reset();
	}


	@Override
	public byte[] rfid_inventory(int par) {
		if(reader!=null){
			// If the reader is not ready, this call sends stop and marks it ready, so the
			// inventory frame goes out on the following call. Fast TID is refreshed from the
			// reader settings on every call.
			if(!reader.isReady){
				reader.isReady = true;
				return RfidG2KCmd.cmd_stop();
			}
			RfidG2KCmd.cmd_set_fast_tid(reader.set.inventoryWithTid);
		}
		return RfidG2KCmd.cmd_inventory(getAntennas());
	}
	@Override
	public byte[] rfid_ninventory(int par) {
		if(reader!=null){
			if(!reader.isReady){
				reader.isReady = true;
				return RfidG2KCmd.cmd_stop();
			}
			RfidG2KCmd.cmd_set_fast_tid(reader.set.inventoryWithTid);
		}
		return RfidG2KCmd.cmd_ninventory(getAntennas());
	}
	
	@Override
	public byte[] rfid_stop() {
		return RfidG2KCmd.cmd_stop();
	}
	
	@Override
	public byte[] rfid_set_select(EBank memType, int byteoffset, byte[] b) {
		// Only the shared static filter is updated, and null means no frame is sent. The filter
		// applies to the next tag frame that is built.
		RfidG2KCmd.cmd_set_select(memType, (short) (byteoffset&0xffff), b);
		return null; // 不需要发送指令
	}
	
	@Override
	public byte[] rfid_read(int pwd, EBank memType, int address, int len) {
		// The word address address/2 passes through a byte cast, so values of 128 or more wrap
		// negative. len is halved inside cmd_read, so 12 bytes is read as 6 words.
		mBank = memType;
		return RfidG2KCmd.cmd_read(getAntennas(), pwd, memType, (byte)(address/2), (byte)len);
	}
	@Override
	public byte[] rfid_write(int pwd, EBank memType, int offset, byte[] data) {
		if (data == null) {
			// Null data produces no frame.
			return null;
		}

		byte[] realData = checkEpcData(memType, offset, data);
		offset = checkEpcPos(memType,offset);
		// The offset is halved into words and cast to a byte, so it wraps the same way as in
		// rfid_read.
		return RfidG2KCmd.cmd_write(getAntennas(), pwd, memType,(byte)(offset/2), (byte)(realData.length/2), realData);
	}

	@Override
	public byte[] rfid_lock(int pwd, ELockArea memType,ELockType lockType) {
		return RfidG2KCmd.cmd_lock(getAntennas(), pwd, memType, lockType);
	}

	@Override
	public byte[] rfid_kill(int pwd) {
		return RfidG2KCmd.cmd_kill(getAntennas(), pwd);
	}	

	@Override
	public byte[] rfid_set_tx_power(int value) {
		return RfidG2KCmd.cmd_set_output_power(value);
	}	
	
	@Override
	public byte[] rfid_get_tx_power() {
		return RfidG2KCmd.cmd_get_output_power();
	}	
	
	@Override
	public byte[] rfid_set_gpio(int num, int value) {
		return RfidG2KCmd.cmd_set_gpio((byte)num,(byte) value);
	}
	@Override
	public byte[] rfid_set_region(ERegion theRegion) {
		if(reader!=null){
			// The requested region is stored in the reader settings before mapping. Korea maps to
			// the Japan code, both Indonesian bands map to one code, and any other region falls to
			// G2K_REGION_CN_ALL.
			reader.getSet().region = theRegion;
		}
		int region = G2K_REGION_USA;
		switch(theRegion){
		case REGION_CHINA_900: region = G2K_REGION_CN_900;break;
		case REGION_CHINA_800: region = G2K_REGION_CN_800;break;
		case REGION_USA: region = G2K_REGION_USA;break;
		case REGION_KOREAN: region = G2K_REGION_JP;break;
		case REGION_JAPANESE: region = G2K_REGION_JP;break;
		case REGION_EROUP: region = G2K_REGION_EROUP;break;
		case REGION_INDONESIA_800://印尼
		case REGION_INDONESIA_900:
			region = G2K_REGION_ID;break;
		default:region = G2K_REGION_CN_ALL;
		}		
		return RfidG2KCmd.cmd_set_region(region);
	}
	@Override
	public byte[] rfid_set_antenna(int value) {
		return RfidG2KCmd.cmd_set_antenna(value);
	}
	
	public boolean test() {
		// Runs BaseCmd.test on this instance, and always returns false.
		test(this);
		return false;
	}

	public static void main(String[] args) {
		// With a null reader, getAntennas returns 0xff and rfid_inventory skips the ready check.
		new RfidG2KCmd(null).test();
	}

	@Override
	public int rfid_get_power_max() {
		// Returns 36, the upper power limit defined above.
		return LIMIT_POWER_MAX;
	}

	@Override
	public byte[] rfid_get_select() {
		// No frame is built; the filter is held only in the static select state.
		return null;
	}

}
