/*
 * Builds SLR1200 command frames as byte arrays and steps a reader through setup and tag polling.
 * Static cmd_* methods write their fields into a ByteStream and pass the payload to make_cmd.
 * make_cmd wraps it in a frame with a 0xFF head, a length byte, the command byte and a CRC. The
 * cmd_ex_* methods first wrap their payload in an extended packet that starts with the
 * flagsModuletech prefix and ends with its own sum byte, then send it as CMD_SLR1200_EX_CMD. The
 * static select, embedded and searchFlag are shared by every instance and are read each time a
 * frame is built, so rfid_set_select or SetFastTid must run before the frames that should carry
 * them. The overridden rfid_* methods return one frame per call and use flags on the reader to
 * move through app mode, antenna, timing and protocol setup before they poll or start fast
 * reading.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.EReadState;
import com.jalrator.rfidlib.rfid.types.ERegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances only hold the BaseReader passed to super. Every frame builder is static, so frames
 * built for different readers share the same filter and search state.
 */
public class RfidSLR1200Cmd extends BaseCmd {
	/**
	 * make_cmd casts this to a byte, so the first byte of every frame is 0xFF.
	 */
	static final int RFID_SLR1200_CMD_HEAD = 0x00ff;

	/**
	 * Each value is written as the command byte at index 2 of a frame. toText turns most of these
	 * codes back into labels.
	 */
	public static final int CMD_SLR1200_FLASH_WRITE = 0x01;
	public static final int CMD_SLR1200_FLASH_READ = 0x02;
	public static final int CMD_SLR1200_GET_VERSION = 0x03;
	public static final int CMD_SLR1200_GOTO_APP = 0x04;
	public static final int CMD_SLR1200_GOTO_BOOT = 0x09;
	public static final int CMD_SLR1200_SET_BAUDRATE = 0x06;
	public static final int CMD_SLR1200_GET_LEVEL = 0x0C;
	public static final int CMD_SLR1200_GET_SN = 0x10;
	public static final int CMD_SLR1200_INVENTORY = 0x21;
	public static final int CMD_SLR1200_nINVENTORY = 0x22;
	public static final int CMD_SLR1200_WRITE_EPC = 0x23;
	public static final int CMD_SLR1200_WRITE = 0x24;
	public static final int CMD_SLR1200_LOCK = 0x25;
	public static final int CMD_SLR1200_KILL = 0x26;
	public static final int CMD_SLR1200_READ = 0x28;
	public static final int CMD_SLR1200_READ_BUFFER = 0x29;
	public static final int CMD_SLR1200_CLEAR_BUFFER = 0x2A;
	public static final int CMD_SLR1200_SET_SUB_CMD = 0x2D;
	public static final int CMD_SLR1200_SET_ANTENNA = 0x91;
	public static final int CMD_SLR1200_GET_ATANNA = 0x61;
	public static final int CMD_SLR1200_GET_READ_POWER = 0x62;
	public static final int CMD_SLR1200_GET_PROTOCOL = 0x63;
	public static final int CMD_SLR1200_GET_WRITE_POWER = 0x64;
	public static final int CMD_SLR1200_GET_FREQ_TABLE = 0x65;
	public static final int CMD_SLR1200_GET_GPIO = 0x66;
	public static final int CMD_SLR1200_GET_FREQ_LIMIT = 0x67;
	public static final int CMD_SLR1200_GET_POWER_MODE = 0x68;
	public static final int CMD_SLR1200_GET_USER_MODE = 0x69;
	public static final int CMD_SLR1200_GET_READER = 0x6A;
	public static final int CMD_SLR1200_GET_SESSION = 0x6B;
	public static final int CMD_SLR1200_SET_PROTOCOL = 0x93;
	public static final int CMD_SLR1200_SET_GPIO = 0x96;
	public static final int CMD_SLR1200_SET_AUTO = 0x95;
	public static final int CMD_SLR1200_GET_REGION = 0x71;
	public static final int CMD_SLR1200_GET_TEMPORATE = 0x72;
	public static final int CMD_SLR1200_GET_SUPPORT_PROTOCOL = 0x70;
	public static final int CMD_SLR1200_SET_REGION = 0x97;
	public static final int CMD_SLR1200_SET_POWER_MODE = 0x98;
	public static final int CMD_SLR1200_SET_READER = 0x9A;
	public static final int CMD_SLR1200_SET_SESSION = 0x9B;
	public static final int CMD_SLR1200_EX_CMD = 0xAA;

	public static final int REGION_ALL = 0xFF;
	public static final int REGION_NOR_AMERICA = 0x01;
	public static final int REGION_CHINA_900 = 0x06;
	public static final int REGION_CHINA_800 = 0x0A;
	public static final int REGION_EROUP = 0x08;

	/**
	 * These are the start value and polynomial used by both CRC loops. A frame's checksum changes
	 * if either one changes.
	 */
	private static final int MSG_CRC_INIT = 0xFFFF;
	private static final int MSG_CCITT_CRC_POLY = 0x1021;

	public static final byte P_VALUE_M2 = 1; // Miller的值
	public static final byte P_VALUE_M4 = 2; // Miller的值
	public static final byte P_VALUE_M8 = 3; // Miller的值

	public static final byte P_VALUE_S0 = 0; // session的值
	public static final byte P_VALUE_S1 = 1; // session的值
	public static final byte P_VALUE_S2 = 2; // session的值
	public static final byte P_VALUE_S3 = 3; // session的值

	public static final byte P_VALUE_TARGET_A = 0; // Target的值
	public static final byte P_VALUE_TARGET_B = 1; // Target的值

	public static final byte PARAMETER_SESSION = 0x00; // 设置Session
	public static final byte PARAMETER_TARGET = 0x01; // 设置Target的值
	public static final byte PARAMETER_MILLER = 0x02; // 设置Miller的值
	public static final byte PARAMETER_Q_VAULE = 0x12; // 设置Q值

	public static final byte P_OPTION_STATIC_Q = 0x01; // 静态Q值
	public static final byte P_OPTION_STATIC_TARGET = 0x01; // 静态Target
	public static final byte P_OPTION_DYNAMIC_Q = 0x00; // 动态Q
	public static final byte P_OPTION_DYNAMIC_TARGET = 0x00; // 动态Target

	public static final byte PROTOCOL_GEN2 = 0x05;
	
	// *************************** info
	public static final int LEVEL_SLR1200_BOOTLOAD = 0x00; // BOOTLOAD
	public static final int LEVEL_SLR1200_APP_TAG = 0x01; // APP_TAG(实现盘点功能)
	public static final int LEVEL_SLR1200_APP_SET = 0x02; // APP_SET（只能设置）
	public static final int LEVEL_SLR1200_APP_GET = 0x03; // APP_GET（只能获取信息）

	/**
	 * rfid_inventory and rfid_ninventory use DEF_INVENTORY_TIMEOUT as the timeout field. Read,
	 * write, lock and kill use DEF_WORK_TIMEOUT, and rfid_set_antenna uses it as its record's
	 * time.
	 */
	private static final short DEF_INVENTORY_TIMEOUT = 50;
	private static final short DEF_WORK_TIMEOUT = 200;

	private static final boolean DEBUG = false;
	public static final int LIMIT_POWER_MIN = 5;
	public static final int LIMIT_POWER_MAX = 33;

	// region 频率表
	public static final int NAfrelist[] = { 915750, 915250, 903250, 926750,
			926250, 904250, 927250, 920250, 919250, 909250, 918750, 917750,
			905250, 904750, 925250, 921750, 914750, 906750, 913750, 922250,
			911250, 911750, 903750, 908750, 905750, 912250, 906250, 917250,
			914250, 907250, 918250, 916250, 910250, 910750, 907750, 924750,
			909750, 919750, 916750, 913250, 923750, 908250, 925750, 912750,
			924250, 921250, 920750, 922750, 902750, 923250 };

	public static final int Chinafrelist1[] = { 921375, 922625, 920875,
			923625, 921125, 920625, 923125, 921625, 922125, 923875, 921875,
			922875, 924125, 923375, 924375, 922375 };

	public static final int Eu3frelist[] = { 865700, 866300, 866900, 867500 };

	public static final int Chinafrelist2[] = { 841375, 842625, 840875, 843625,
			841125, 840625, 843125, 841625, 842125, 843875, 841875, 842875,
			844125, 843375, 844375, 842375 };

	public static final int Allfrelist[] = { 840000, 850000, 860000, 870000,
			880000, 890000, 900000, 910000, 920000, 930000, 940000, 950000,
			960000 };

	public static final byte ANT_OPTION_SELECT = 0x00; // 选择一个天线
	public static final byte ANT_OPTION_ENABLE = 0x02; // 设置启用的天线
	public static final byte ANT_OPTION_SET_POWER = 0x03; // 设置功率
	public static final byte ANT_OPTION_SET_TIME = 0x04; // 设置延时

	public static final byte GET_OPTION_TIME = 0x04; // 获取延时
	public static final byte GET_OPTION_ENABLE = 0x02; // 获取天线状态
	public static final byte GET_OPTION_POWER = 0x03; // 获取功率
	public static final byte GET_OPTION_INFO = 0x05; // 获取信息

	/**
	 * SetFastTid sets this bit. When it is set, cmd_ninventory appends the embedded payload, and
	 * cmd_fast_read_start carries it in the low byte of its flags word.
	 */
	public static final int SEARCH_FLAG_SUB_CMD = 0x0004; // (bit 2)

	public static final int SEARCH_FLAG_4_BYTES = 0x0010; // (bit 4)

	/**
	 * This is the prefix written before the sequence number of every extended packet. The sum byte
	 * in cmd_ex_module_tech skips it.
	 */
	public static final byte[] flagsModuletech = new byte[] { 0x4d, 0x6f,
			0x64, 0x75, 0x6c, 0x65, 0x74, 0x65, 0x63, 0x68 };

	public static final int CHIPTYPE_SLR1200_BLOCK_WRITE = 0;
	public static final int SUBCMD_SLR1200_BLOCK_WRITE = 199;

	public static final int CHIPTYPE_SLR1200_BLOCK_READ = 46;
	public static final int SUBCMD_SLR1200_BLOCK_READ = 45;

	public static final int CHIPTYPE_SLR1200_BLOCK_ERASE = 46;

	public static final int CHIPTYPE_SLR1200_SET_QT_PARAM = 8;
	public static final int SUBCMD_SLR1200_SET_QT_PARAM = 0;

	public static final int CMD_SLR1200_BLOCK_ERASE = 46;
	public static final int SUBCMD_SLR1200_BLOCK_ERASE = 45;

	/**
	 * This is class-wide: SetFastTid fills it and cmd_ninventory appends it. A change made for one
	 * reader therefore affects frames for all of them.
	 */
	private static XEmbedded embedded = new XEmbedded();
	/**
	 * Class-wide search flags. SetFastTid either sets bit 2 or resets the whole word to 0.
	 */
	private static short searchFlag = 0;

	public static void SetFastTid(boolean isset) {
		if (embedded == null) {
			embedded = new XEmbedded();
		}
		if (isset) {
			searchFlag |= SEARCH_FLAG_SUB_CMD; // bit2
			embedded.count = 1;
			embedded.opcode = CMD_SLR1200_READ;
			// Builds a complete TID read frame using the current select, then cuts off the three
			// leading bytes (head, length, command) and the two CRC bytes. For example, a 20-byte
			// frame leaves 15 payload bytes copied from index 3. A filter set later does not
			// change this stored payload.
			byte[] data = cmd_read((short) 0, 0, EBank.BANK_TID, 0, (byte) 6);
			embedded.values = new byte[data.length - 5];
			System.arraycopy(data, 3, embedded.values, 0, embedded.values.length);
		} else {
			// Clears every search bit, not only bit 2, so SEARCH_FLAG_4_BYTES or any other bit set
			// elsewhere is lost too.
			searchFlag = 0;
			embedded.count = 0;
			embedded.opcode = 0;
			embedded.values = null;
		}
	}

	public RfidSLR1200Cmd(BaseReader reader) {
		super(reader);
	}

	/**
	 * Runs each byte of buf[offset, offset+length) through the bit step, starting from 0xFFFF. The
	 * cast to short sign-extends negative bytes, but the step tests only bits 0x80 down to 0x01,
	 * so the extra high bits change nothing.
	 */
	private static int _Array_Calc_CRC(byte[] buf, int offset, int length) {
		int i;
		int _Crc_Result = MSG_CRC_INIT;

		for (i = 0; i < length; i++) {
			_Crc_Result = _Array_Calc_Crc8(_Crc_Result, MSG_CCITT_CRC_POLY,
					(short) buf[i + offset]) & 0xFFFF;
		}
		return (_Crc_Result & 0xFFFF);
	}

	/**
	 * Package-visible wrapper around the array CRC; make_cmd uses it to build frame checksums.
	 */
	static short checksum(byte[] data, int offset, int len) {
		return (short) (_Array_Calc_CRC(data, offset, len) & 0xFFFF);
	}

	/**
	 * Computes the same CRC as _Array_Calc_CRC, but reads the bytes through DataPipe.getAt at
	 * offset+i instead of from an array.
	 */
	private static int _Pipe_Calc_CRC(DataPipe pipe, int offset, int length) {
		int i;
		int _Crc_Result = MSG_CRC_INIT;

		for (i = 0; i < length; i++) {
			_Crc_Result = _Array_Calc_Crc8(_Crc_Result, MSG_CCITT_CRC_POLY,
					(short) pipe.getAt(i + offset)) & 0xFFFF;
		}
		return (_Crc_Result & 0xFFFF);
	}

	private static short _Pipe_Make_Checksum(DataPipe data, int offset, int len) {
		return (short) (_Pipe_Calc_CRC(data, offset, len) & 0xFFFF);
	}

	static short pipe_checksum(DataPipe data, int offset, int len) {
		return _Pipe_Make_Checksum(data, offset, len);
	}

	// CCITT CRC-16 step: shifts the 8 bits of one data byte (MSB first) into the register
	private static int _Array_Calc_Crc8(int crcInit, int crcPoly, short data) {

		// flag walks from 0x80 down to 0x01 and selects one data bit per round.
		int flag = 0x80;

		for (int i = 0; i < 8; ++i) {
			// The register's top bit is saved before the shift. If it was 1, the polynomial is
			// XORed in after the new data bit has been placed at bit 0.
			int bit = crcInit & 0x8000;
			crcInit = crcInit << 1 & 0xFFFF;
			crcInit |= ((data & flag) == flag) ? 1 : 0;
			if (bit != 0) {
				crcInit = (crcInit ^ crcPoly) & 0xFFFF;
			}
			flag = flag >> 1 & 0xFF;
		}
		return crcInit & 0xFFFF;
	}

	/**
	 * The result has length_2 + 5 bytes: head, length, cmd, length_2 payload bytes copied from
	 * data[offset_2], then the CRC high and low bytes. Only the low 8 bits of length_2 go into the
	 * length byte, so a 300-byte payload would be announced as 44.
	 */
	private static byte[] make_cmd(byte cmd, byte[] data, int offset_2,
			int length_2) {
		byte[] result = new byte[length_2 + 2 + 3];

		int offset = 0;
		result[offset++] = (byte) RFID_SLR1200_CMD_HEAD;
		result[offset++] = (byte) (length_2 & 0xFF);
		result[offset++] = cmd;
		if (data != null) {
			for (int i = 0; i < length_2; ++i, ++offset) {
				if ((i + offset_2) >= data.length) {
					break;
				}
				result[offset] = data[i + offset_2];
			}
		}

		// The CRC starts at index 1 and skips the head, so it covers the length byte, the command
		// byte and the payload. For cmd_get_version it runs over just 0x00 0x03.
		short sum = checksum(result, 1, length_2 + 2);
		result[offset++] = (byte) ((sum >> 8) & 0xFF);
		result[offset++] = (byte) (sum & 0xFF);

		return result;
	}

	/**
	 * A null payload gives a 5-byte frame whose length byte is 0.
	 */
	private static byte[] make_cmd(byte cmd, byte[] data) {
		if (data != null) {
			return make_cmd(cmd, data, 0, data.length);
		}
		return make_cmd(cmd, null, 0, 0);
	}

	/**
	 * Layout: level, address, one length byte, then the data. A data array longer than 255 bytes
	 * is announced with only the low 8 bits of its length.
	 */
	public static byte[] cmd_boot_flash_write(byte level, int address,
			byte[] data) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(level);
		stream.putMsb(address);
		stream.putMsb((byte) data.length);
		stream.putMsb(data);
		return make_cmd((byte) CMD_SLR1200_FLASH_WRITE, stream.getData());
	}

	public static byte[] cmd_boot_flash_read(int address, byte length) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(address);
		stream.putMsb(length);
		return make_cmd((byte) CMD_SLR1200_FLASH_READ, stream.getData());
	}

	public static byte[] cmd_get_version() {
		return make_cmd((byte) CMD_SLR1200_GET_VERSION, null);
	}

	public static byte[] cmd_goto_app() {
		return make_cmd((byte) CMD_SLR1200_GOTO_APP, null);
	}

	public static byte[] cmd_goto_boot() {
		return make_cmd((byte) CMD_SLR1200_GOTO_BOOT, null);
	}

	public static byte[] cmd_boot_set_baud(int baud) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(baud);
		return make_cmd((byte) CMD_SLR1200_SET_BAUDRATE, stream.getData());
	}

	public static byte[] cmd_get_level() {
		return make_cmd((byte) CMD_SLR1200_GET_LEVEL, null);
	}

	public static byte[] cmd_get_sn() {
		return make_cmd((byte) CMD_SLR1200_GET_SN, null);
	}

	/**
	 * Layout: timeout, select option, then whatever the select writes. If select is null, a new
	 * empty XSelect(0) is created first, so the frame carries no filter.
	 */
	public static byte[] cmd_inventory(short timeout) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(select.option);
		select.put(stream);
		return make_cmd((byte) CMD_SLR1200_INVENTORY, stream.getData());
	}

	/**
	 * Layout: select option, searchFlag, timeout, then the shared mAccessPassword only while a
	 * filter is active, then the select. rfid_lock sets that password; it is not taken from a
	 * parameter.
	 */
	public static byte[] cmd_ninventory(short timeout, int count) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(select.option);
		stream.putMsb(searchFlag);
		stream.putMsb(timeout);

		if (select.option != 0) {
			stream.putMsb(BaseCmd.mAccessPassword);
		}
		select.put(stream);

		// The embedded read payload goes after the select, and only while SetFastTid has set bit
		// 2.
		if ((searchFlag & SEARCH_FLAG_SUB_CMD) != 0) {
			embedded.put(stream);
		}
		return make_cmd((byte) CMD_SLR1200_nINVENTORY, stream.getData());
	}

	/**
	 * Layout: timeout, option, bank, address, count, then the password only while a filter is
	 * active, then the select. The bank byte is the EBank ordinal, so reordering that enum changes
	 * the value sent.
	 */
	public static byte[] cmd_read(short timeout, int password, EBank bank,
			int address, byte count) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(select.option);
		stream.putMsb((byte) bank.ordinal());
		stream.putMsb(address);
		stream.putMsb(count);
		if (select.option != 0) {
			stream.putMsb(password);
		}
		select.put(stream);
		return make_cmd((byte) CMD_SLR1200_READ, stream.getData());
	}

	/**
	 * Here the address comes before the bank, the reverse of cmd_read. The data follows the select
	 * at the end of the payload.
	 */
	public static byte[] cmd_write(short timeout, int password, EBank bank,
			int address, short count, byte[] data) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(select.option);
		stream.putMsb(address);
		stream.putMsb((byte) bank.ordinal());
		if (select.option != 0) {

			stream.putMsb(password);
		}
		select.put(stream);
		stream.putMsb(data);
		return make_cmd((byte) CMD_SLR1200_WRITE, stream.getData());
	}

	/**
	 * Unlike cmd_read and cmd_write, the password is always written, whether or not a filter is
	 * set. rfid_lock computes mask and value.
	 */
	public static byte[] cmd_lock(short timeout, int password, short mask,
			short value) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(select.option);
		stream.putMsb(password);
		stream.putMsb(mask);
		stream.putMsb(value);
		select.put(stream);
		return make_cmd((byte) CMD_SLR1200_LOCK, stream.getData());
	}

	/**
	 * The password is followed by a fixed zero byte, then the select.
	 */
	public static byte[] cmd_kill(short timeout, int password) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(select.option);
		stream.putMsb(password);
		stream.putMsb((byte) 0);
		select.put(stream);
		return make_cmd((byte) CMD_SLR1200_KILL, stream.getData());
	}

	/**
	 * Layout: metaFlags from the shared select, a zero byte, then the select itself.
	 */
	public static byte[] cmd_buffer_read() {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(select.metaFlags);
		stream.putMsb((byte)0);
		select.put(stream);
		return make_cmd((byte) CMD_SLR1200_READ_BUFFER, stream.getData());
	}
	
	public static byte[] cmd_buffer_clean() {
		return make_cmd((byte) CMD_SLR1200_CLEAR_BUFFER, null);
	}
	/**
	 * The select comes before address here. The password is the shared mAccessPassword, written
	 * only while a filter is active.
	 */
	public static byte[] cmd_spec_tag_cmd(short timeout, byte qtParam,
			short address, byte count, short value) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(qtParam); 
		stream.putMsb(select.option);
		
		select.put(stream);
		
		stream.putMsb(address);
		if(select.option != 0) {
			stream.putMsb(mAccessPassword);  
		}
		stream.putMsb(count);  
		stream.putMsb(value);  

		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, stream.getData());
	}

	/**
	 * CHIPTYPE and SUBCMD are int constants, so Java picks ByteStream's int overload of putMsb for
	 * them, not the byte one. A zero byte separates the select from bank, address, count and data.
	 */
	public static byte[] cmd_block_write(short timeout, int password,
			EBank bank, int address, byte count, byte[] data) {
		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(CHIPTYPE_SLR1200_BLOCK_WRITE);
		stream.putMsb(select.option);
		stream.putMsb(SUBCMD_SLR1200_BLOCK_WRITE);
		if (select.option != 0) {
			stream.putMsb(password);
		}
		select.put(stream);
		stream.putMsb((byte) 0);
		stream.putMsb((byte) bank.ordinal());
		stream.putMsb(address);
		stream.putMsb(count);
		stream.putMsb(data);
		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, stream.getData());
	}
	
	/**
	 * Same layout as cmd_block_write with the read constants and nothing after count.
	 */
	public static byte[] cmd_block_read(short timeout, int password,EBank bank,
			int address, byte count, byte[] data) {

		ByteStream stream = new ByteStream(0);
		if (select == null) {
			select = new XSelect(0);
		}
		stream.putMsb(timeout);
		stream.putMsb(CHIPTYPE_SLR1200_BLOCK_READ);
		stream.putMsb(select.option);
		stream.putMsb(SUBCMD_SLR1200_BLOCK_READ);
		if (select.option != 0) {
			stream.putMsb(password);
		}
		select.put(stream);
		stream.putMsb((byte) 0);
		stream.putMsb((byte) bank.ordinal());
		stream.putMsb(address);
		stream.putMsb(count);
		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, stream.getData());
	
	}

	/**
	 * The payload is the option byte followed by one record per antenna. SELECT and ENABLE write
	 * the antenna number twice. SET_POWER writes antenna, tx and rx. SET_TIME also adds the time
	 * as a short.
	 */
	private static byte[] cmd_set_antennas(byte option, List<SlrXAnt> list) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(option);
		if (option == ANT_OPTION_SELECT) {
			for (SlrXAnt item : list) {
				stream.putMsb((byte) item.ant);
				stream.putMsb((byte) item.ant);
			}
		} else if (option == ANT_OPTION_ENABLE) {
			for (SlrXAnt item : list) {
				stream.putMsb((byte) item.ant);
				stream.putMsb((byte) item.ant);
			}
		} else if (option == ANT_OPTION_SET_POWER) {
			for (SlrXAnt item : list) {
				stream.putMsb((byte) item.ant);
				stream.putMsb(item.tx_pwr);
				stream.putMsb(item.rx_pwr);
			}
		} else if (option == ANT_OPTION_SET_TIME) {
			for (SlrXAnt item : list) {
				stream.putMsb((byte) item.ant);
				stream.putMsb(item.tx_pwr);
				stream.putMsb(item.rx_pwr);
				stream.putMsb((short) item.time);
			}
		} else {
			// An unknown option only prints a message. A frame whose payload is just the option
			// byte is still returned.
			System.out.printf("option is error(%x)", option);
		}
		return make_cmd((byte) CMD_SLR1200_SET_ANTENNA, stream.getData());
	}

	/**
	 * Returns a fixed 500 for every antenna and reader.
	 */
	static short get_ant_time(BaseReader reader, int ant) {
		int sw_interval = reader.set.sw_interval;
		return 500;
	}

	/**
	 * Bit i of getAntennas() turns on antenna i+1. With 4 channels and mask 0b0101, the list holds
	 * antennas 1 and 3. Masks with no bits set within getChannels() give an empty list.
	 */
	private static List<SlrXAnt> make_ant_list(BaseReader reader) {
		List<SlrXAnt> list = new ArrayList<SlrXAnt>();
		for (int i = 0; i < reader.getChannels(); ++i) {
			if ((reader.getAntennas() & (1L << i)) != 0L) {
				byte ant = (byte) (i + 1);
				// Settings are scaled by 100 and then cut to a short: 26 becomes 2600, and results
				// above 32767 wrap around.
				short tx_power = (short) (reader.set.tx_power * 100);
				short rx_power = (short) (reader.set.rx_power * 100);
				short time = get_ant_time(reader, ant);
				list.add(new SlrXAnt(ant, tx_power, rx_power, time));
			}
		}

		return list;
	}

	/**
	 * With ANT_OPTION_SELECT, cmd_set_antennas writes only the antenna number, so the power and
	 * time put in this record never reach the frame.
	 */
	public static byte[] cmd_set_ant_select(BaseReader reader, int ant) {
		List<SlrXAnt> list = new ArrayList<SlrXAnt>();
		list.add(new SlrXAnt((byte) ant, (short) (reader.set.tx_power * 100),
				(short) (reader.set.rx_power * 100), get_ant_time(reader, ant)));

		return cmd_set_antennas(ANT_OPTION_SELECT, list);
	}

	public static byte[] cmd_set_ant_enable(BaseReader reader) {
		return cmd_set_antennas(ANT_OPTION_ENABLE, make_ant_list(reader));
	}

	public static byte[] cmd_set_ant_power(BaseReader reader) {
		return cmd_set_antennas(ANT_OPTION_SET_POWER, make_ant_list(reader));
	}

	public static byte[] cmd_set_ant_time(BaseReader reader) {
		return cmd_set_antennas(ANT_OPTION_SET_TIME, make_ant_list(reader));
	}

	/**
	 * Writes one record per antenna from 1 to count, all with the same tx and rx. A count of 0 or
	 * less leaves only the option byte. Example: count 4 with power 3000 gives four records of (n,
	 * 3000, 3000).
	 */
	public static byte[] cmd_set_power(byte count, short tx_power,
			short rx_power) {
		ByteStream stream = new ByteStream(0);
		// Each ANT_OPTION_SET_POWER record is antenna, tx, rx.
		stream.putMsb(ANT_OPTION_SET_POWER);
		for (int ant = 1; ant <= count; ++ant) {
			stream.putMsb((byte) ant);
			stream.putMsb(tx_power);
			stream.putMsb(rx_power);
		}
		return make_cmd((byte) CMD_SLR1200_SET_ANTENNA, stream.getData());
	}

	public static byte[] cmd_get_write_power() {
		return make_cmd((byte) CMD_SLR1200_GET_WRITE_POWER, null);
	}

	public static byte[] cmd_get_read_power() {
		return make_cmd((byte) CMD_SLR1200_GET_READ_POWER, null);
	}

	public static byte[] cmd_set_protocol(short protocol) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(protocol);
		return make_cmd((byte) CMD_SLR1200_SET_PROTOCOL, stream.getData());
	}

	/**
	 * Each list entry goes through the int overload. An empty list gives an empty payload.
	 */
	public static byte[] cmd_set_skip(int[] list) {
		ByteStream stream = new ByteStream(0);
		for (int item : list) {
			stream.putMsb(item);
		}
		return make_cmd((byte) CMD_SLR1200_SET_AUTO, stream.getData());
	}

	public static byte[] cmd_set_gpio(byte index, byte outputSet) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(index);
		stream.putMsb(outputSet);
		return make_cmd((byte) CMD_SLR1200_SET_GPIO, stream.getData());
	}

	public static byte[] cmd_set_region(byte region) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(region);
		return make_cmd((byte) CMD_SLR1200_SET_REGION, stream.getData());
	}

	public static byte[] cmd_set_power_mode(byte mode) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(mode);
		return make_cmd((byte) CMD_SLR1200_SET_POWER_MODE, stream.getData());
	}

	public static byte[] cmd_set_reader(byte flag, byte x, byte y) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(flag);
		stream.putMsb(x);
		stream.putMsb(y);
		return make_cmd((byte) CMD_SLR1200_SET_READER, stream.getData());
	}

	/**
	 * target is sent only when option is nonzero, so the payload has three or four fields
	 * depending on option.
	 */
	public static byte[] cmd_set_session(byte session, byte option, byte target,
			byte miller) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(session);
		stream.putMsb(option);
		if (option != 0) {
			stream.putMsb(target);
		}
		stream.putMsb(miller);
		return make_cmd((byte) CMD_SLR1200_SET_SESSION, stream.getData());
	}

	public static byte[] cmd_get_antenna(byte antenna) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(antenna);
		return make_cmd((byte) CMD_SLR1200_GET_ATANNA, stream.getData());
	}

	public static byte[] cmd_get_tx_power(byte antenna) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(antenna);
		return make_cmd((byte) CMD_SLR1200_GET_ATANNA, stream.getData());
	}

	public static byte[] cmd_get_protocol() {
		return make_cmd((byte) CMD_SLR1200_GET_PROTOCOL, null);
	}

	public static byte[] cmd_get_freq_table() {
		return make_cmd((byte) CMD_SLR1200_GET_FREQ_TABLE, null);
	}

	public static byte[] cmd_get_gpio() {
		return make_cmd((byte) CMD_SLR1200_GET_GPIO, null);
	}

	public static byte[] cmd_get_power_mode() {
		return make_cmd((byte) CMD_SLR1200_GET_POWER_MODE, null);
	}

	public static byte[] cmd_get_user_mode() {
		return make_cmd((byte) CMD_SLR1200_GET_USER_MODE, null);
	}

	public static byte[] cmd_get_reader() {
		return make_cmd((byte) CMD_SLR1200_GET_READER, null);
	}

	public static byte[] cmd_get_session() {
		return make_cmd((byte) CMD_SLR1200_GET_SESSION, null);
	}

	public static byte[] cmd_get_region() {
		return make_cmd((byte) CMD_SLR1200_GET_REGION, null);
	}

	public static byte[] cmd_get_temporate() {
		return make_cmd((byte) CMD_SLR1200_GET_TEMPORATE, null);
	}

	/**
	 * Extended packet: prefix, seq, data, sum byte, then 0xBB. make_cmd then wraps the whole
	 * packet, which adds the outer length and CRC.
	 */
	public static byte[] cmd_ex_module_tech(short seq, byte[] data) {

		byte sum = 0;
		ByteStream stream = new ByteStream(0);
		stream.put(flagsModuletech);
		stream.putMsb(seq);
		if (data != null) {
			stream.put(data);
		}
		byte[] array = stream.getData();
		// This adds the bytes modulo 256 over the sequence and data, skipping the prefix. For 0xAA49 with no data: 0xAA + 0x49 = 0xF3.
		for (int i = flagsModuletech.length; i < array.length; ++i) {
			sum += array[i];
			sum &= 0xFF;
		}
		// The sum is computed before the sum and the 0xBB trailer are appended, so neither is
		// included in it.
		stream.putMsb(sum);
		stream.putMsb((byte) 0xBB);
		return make_cmd((byte) CMD_SLR1200_EX_CMD, stream.getData());
	}

	/**
	 * cmd_ex_match_tags writes these fields in the order they are declared. Reordering them does
	 * not change the frame, but changing their types would change which putMsb overload is used.
	 */
	public static class FilterTag {
		public byte Len;
		public byte Bank;
		public int Addr;
		public byte Bits;
		public byte[] Dats;
	}

	/**
	 * When this class builds a record, tx_pwr and rx_pwr hold the reader setting times 100. time
	 * is written only by the ANT_OPTION_SET_TIME layout.
	 */
	public static class SlrXAnt {
		public byte ant = 1;
		public short tx_pwr = 0;
		public short rx_pwr = 0;
		public short time = 0;

		public SlrXAnt(byte ant, short tx_pwr, short rx_pwr, short time) {
			this.ant = ant;
			this.tx_pwr = tx_pwr;
			this.rx_pwr = rx_pwr;
			this.time = time;
		}
	}

	/**
	 * Layout: head, option, optional data, all sent with sequence 0xAA40. The get/set helpers
	 * below add a payload only when option is nonzero.
	 */
	public static byte[] cmd_ex_get_set_cmd(byte head, byte option, byte[] data) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(head);
		stream.putMsb(option);
		if (data != null) {
			stream.putMsb(data);
		}
		return cmd_ex_module_tech((short) 0xAA40, stream.getData());
	}

	/**
	 * With option 0 only the head and option go out. Any other option also sends the address.
	 */
	public static byte[] cmd_ex_get_set_boot_app(byte option, int address) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(address);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_GOTO_APP, option, data);
	}

	public static byte[] cmd_ex_get_set_baud(byte option, int baud) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(baud);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_BAUDRATE, option, data);
	}

	/**
	 * When option is nonzero the list is iterated, so passing null there throws
	 * NullPointerException. With option 0 the list is never read.
	 */
	public static byte[] cmd_ex_get_set_antenna(byte option, byte ant,
			List<SlrXAnt> list) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(ant);
			for (SlrXAnt item : list) {
				stream.putMsb((byte) item.ant);
				stream.putMsb(item.tx_pwr);
				stream.putMsb(item.rx_pwr);
			}
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_ANTENNA, option, data);
	}

	public static byte[] cmd_ex_get_set_freq(byte option, byte freq,
			List<SlrXAnt> list) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(freq);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) 0x06, option, data);
	}

	public static byte[] cmd_ex_get_set_region(byte option, byte region) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(region);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_REGION, option, data);
	}

	public static byte[] cmd_ex_get_set_reader(byte option, byte clock,
			byte blf, byte miller) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(clock);
			stream.putMsb(blf);
			stream.putMsb(miller);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_READER, option, data);
	}

	public static byte[] cmd_ex_get_set_session(byte option, byte session,
			byte qs, byte qv) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(session);
			stream.putMsb(qs);
			stream.putMsb(qv);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_SESSION, option, data);
	}

	public static byte[] cmd_ex_get_set_protocol(byte option, byte protocol) {
		byte[] data = null;
		if (option != 0) {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(protocol);
			data = stream.getData();
		}
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_SET_PROTOCOL, option, data);
	}

	public static byte[] cmd_ex_get_set_default() {
		return cmd_ex_get_set_cmd((byte) CMD_SLR1200_EX_CMD, (byte) 1, null);
	}

	/**
	 * Layout: flags, protocol, timeout, then any extra data, all sent with sequence 0xAA48.
	 */
	public static byte[] cmd_ex_fast_read_start(short flags, byte protocol,
			short timeout, byte[] data) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(flags);
		stream.putMsb(protocol);
		stream.putMsb(timeout);
		if (data != null) {
			stream.putMsb(data);
		}
		return cmd_ex_module_tech((short) 0xAA48,
				stream.getData());
	}

	public static byte[] cmd_fast_read_start(byte protocol) {
		ByteStream stream = new ByteStream(0);
		
		stream.putMsb(select.metaFlags);
		stream.putMsb(select.option);
		// The protocol goes in the high byte and searchFlag fills the low bits. For protocol
		// (byte) 0x80 with bit 2 set: -128 << 8 = 0xFFFF8000, OR 4 gives 0xFFFF8004, and the short
		// cast keeps 0x8004.
		short flags = (short)((protocol << 8)| searchFlag);
		stream.putMsb(flags);
		// The select is appended only while a filter is active. Most other builders call
		// select.put every time.
		if(select.option != 0) {
			select.put(stream);
		}
		return cmd_ex_module_tech((short) 0xAA48,
				stream.getData());
	}
	public static byte[] cmd_set_fast_tid(boolean startOrStop) {

		return null;
	}
	/**
	 * Sequence 0xAA49 with no data. rfid_init and rfid_stop both queue this frame.
	 */
	public static byte[] cmd_ex_fast_read_stop() {
		return cmd_ex_module_tech((short) 0xAA49, null);
	}

	/**
	 * The entry count is written as one byte, so 256 or more entries wrap. For 915750 the entry is
	 * sent as 0x0D, then 0xF926.
	 */
	public static byte[] cmd_ex_detect_return_loss(short start, byte stop,
			byte count, int[] list) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(start);
		stream.putMsb(stop);
		stream.putMsb(count);
		stream.putMsb((byte) list.length);
		// Each entry is 24 bits: its high byte, then its low 16 bits.
		for (int item : list) {
			stream.putMsb((byte) ((item >> 16) & 0xFF));
			stream.putMsb((short) (item & 0xFFFF));
		}
		return cmd_ex_module_tech((short) 0xAA4A,
				stream.getData());
	}

	/**
	 * Layout: flags, filter count as one byte, then for each filter Len, Bank, Addr, Bits and
	 * Dats.
	 */
	public static byte[] cmd_ex_match_tags(short flags, List<FilterTag> list) {
		ByteStream stream = new ByteStream(0);
		stream.putMsb(flags);
		stream.putMsb((byte) list.size());

		for (FilterTag item : list) {
			stream.putMsb(item.Len);
			stream.putMsb(item.Bank);
			stream.putMsb(item.Addr);
			stream.putMsb(item.Bits);
			stream.putMsb(item.Dats);
		}
		return cmd_ex_module_tech((short) 0xAA4C, stream.getData());
	}

	/**
	 * The caller's bytes become the extended payload unchanged, sent with sequence 0xAA50. The
	 * light-tag variant below uses 0xAA51.
	 */
	public static byte[] cmd_ex_read_temp_tag(byte[] data) {
		return cmd_ex_module_tech((short) 0xAA50, data);
	}

	public static byte[] cmd_ex_read_light_tag(byte[] data) {
		return cmd_ex_module_tech((short) 0xAA51, data);
	}

	/**
	 * One filter is shared by all instances and set up when the class loads. Builders recreate it
	 * as an empty XSelect(0) if it is ever null.
	 */
	private static XSelect select = new XSelect(0);

	/**
	 * Returns the stored array itself, which rfid_set_select filled with a clone of the caller's
	 * data.
	 */
	public static byte[] GetSelectData() {
		if (select != null) {
			return select.data;
		}
		return null;
	}

	public static XSelect getSelect() {
		return select;
	}

	/**
	 * Codes without a case fall to the default, which appends the decimal value. For example, 0x93
	 * gives "未知命令:147".
	 */
	@Override
	public String toText(int cmd) {
		switch (cmd) {
			case CMD_SLR1200_FLASH_WRITE:
				return "写闪存";
			case CMD_SLR1200_FLASH_READ:
				return "读闪存";
			case CMD_SLR1200_GET_VERSION:
				return "获取版本";
			case CMD_SLR1200_GOTO_APP:
				return "执行到应用层";
			case CMD_SLR1200_GOTO_BOOT:
				return "执行到引导层";
			case CMD_SLR1200_SET_BAUDRATE:
				return "设置波特率";
			case CMD_SLR1200_GET_LEVEL:
				return "获取当前层";
			case CMD_SLR1200_GET_SN:
				return "获取序列号";
			case CMD_SLR1200_INVENTORY:
				return "单次轮询";
			case CMD_SLR1200_nINVENTORY:
				return "多次轮询";
			case CMD_SLR1200_WRITE_EPC:
				return "写EPC";
			case CMD_SLR1200_WRITE:
				return "写入数据";
			case CMD_SLR1200_LOCK:
				return "锁定数据区";
			case CMD_SLR1200_KILL:
				return "灭活标签";
			case CMD_SLR1200_READ:
				return "读取数据区";
			case CMD_SLR1200_READ_BUFFER:
				return "读取缓存";
			case CMD_SLR1200_CLEAR_BUFFER:
				return "清除缓冲区";
			case CMD_SLR1200_GET_ATANNA:
				return "读取天线信息";
			case CMD_SLR1200_SET_ANTENNA:
				return "设置天线";
			case CMD_SLR1200_SET_GPIO:
				return "端口设置";
			case CMD_SLR1200_SET_AUTO:
				return "自动跳频";
			case CMD_SLR1200_SET_REGION:
				return "设置区域";
			case CMD_SLR1200_SET_POWER_MODE:
				return "设置功率模式";
			case CMD_SLR1200_SET_READER:
				return "设置读写器";
			case CMD_SLR1200_SET_SESSION:
				return "设置协议";
			case CMD_SLR1200_EX_CMD:
				return "扩展指令";
			case CMD_SLR1200_GET_READ_POWER:
				return "读取读取功率";
			case CMD_SLR1200_GET_PROTOCOL:
				return "清除缓冲区";
			case CMD_SLR1200_GET_WRITE_POWER:
				return "读取写入功率";
			case CMD_SLR1200_GET_FREQ_TABLE:
				return "读取频率表";
			case CMD_SLR1200_GET_GPIO:
				return "读取端口值";
			case CMD_SLR1200_GET_FREQ_LIMIT:
				return "读取区域";
			case CMD_SLR1200_GET_POWER_MODE:
				return "读取功率模式";
			case CMD_SLR1200_GET_USER_MODE:
				return "读取用户模式";
			case CMD_SLR1200_GET_READER:
				return "读取读写器设置";
			case CMD_SLR1200_GET_SESSION:
				return "读取会话模式";
			case CMD_SLR1200_GET_TEMPORATE:
				return "读取温度";
			default:
				return "未知命令:" + cmd;
		}
	}


	/**
	 * Returns six frames in this order: app mode, antenna enable, antenna timing, Gen2 protocol,
	 * app mode again, then fast-read stop. One antenna list is built and used for both antenna
	 * frames.
	 */
	@Override
	public List<byte[]> rfid_init() {
		List<byte[]> array = new ArrayList<byte[]>();
		List<byte[]> result = new ArrayList<byte[]>();
		synchronized (reader) {
			reader.cmd.readState = EReadState.READ_STATE_INVENTORY;
			// This second assignment overwrites the first, so readState is left at
			// READ_STATE_FAST_READ.
			reader.cmd.readState = EReadState.READ_STATE_FAST_READ;
			reader.isNeedReset = true;
		}
		List<SlrXAnt> ants = make_ant_list(reader);

		array.add(cmd_goto_app());
		array.add(cmd_set_antennas(ANT_OPTION_ENABLE, ants));
		array.add(cmd_set_antennas(ANT_OPTION_SET_TIME, ants));
		array.add(cmd_set_protocol((short) PROTOCOL_GEN2));
		array.add(cmd_goto_app());
		array.add(cmd_ex_fast_read_stop());
		
		// This flag is cleared outside the synchronized block, unlike the state changes above.
		reader.set.inventoryWithTid = false;
		return array;
	}

	@Override
	public byte[] rfid_reset() {
		synchronized (reader) {
			reader.cmd.readState = EReadState.READ_STATE_INVENTORY;
			reader.cmd.readState = EReadState.READ_STATE_FAST_READ;
			reader.isNeedReset = true;
		}
		return cmd_goto_app();
	}

	/**
	 * Returns one frame per call. Each setup step sets its flag before returning, so the next call
	 * moves on to the next step. Any state other than READ_ONE is handed to rfid_ninventory, with
	 * the count passed on.
	 */
	@Override
	public byte[] rfid_inventory(int count) {

		if (!reader.isReady) {
			reader.isReady = true;
			return cmd_goto_app();
		}
		// rfid_ninventory runs its own setup chain, so flags already set here are not repeated
		// there.
		if (readState != EReadState.READ_STATE_READ_ONE) {
			return rfid_ninventory(count);
		}
		// Readers with a single channel skip both antenna frames and go straight to the protocol
		// step.
		if (reader.getChannels() > 1) {
			if (reader.isSetAnt == false) {
				reader.isSetAnt = true;
				return cmd_set_ant_enable(reader);
			}
			// isSetPower controls the antenna timing frame; no power frame is sent in this chain.
			if (reader.isSetPower == false) {
				reader.isSetPower = true;
				return cmd_set_ant_time(reader);
			}
		}
		if (reader.isSetProtocol == false) {
			reader.isSetProtocol = true;
			return cmd_set_protocol((short) PROTOCOL_GEN2);
		}
		return cmd_inventory(DEF_INVENTORY_TIMEOUT);
	}

	@Override
	public byte[] rfid_ninventory(int count) {
		// With no reader, no frame is produced.
		if (reader == null) {
			return null;
		}
		if (!reader.isReady) {
			reader.isReady = true;
			return cmd_goto_app();
		}
		if (!reader.isSetAnt) {
			reader.isSetAnt = true;
			return cmd_set_ant_enable(reader);
		}
		if (!reader.isSetPower) {
			reader.isSetPower = true;
			return cmd_set_ant_time(reader);
		}
		if (!reader.isSetProtocol) {
			reader.isSetProtocol =  true;
			return cmd_set_protocol((short) PROTOCOL_GEN2);
			
		}
		// Switching on a null readState throws NullPointerException.
		switch (readState) {
			case READ_STATE_INVENTORY: {
				return cmd_ninventory(DEF_INVENTORY_TIMEOUT, count);
			}

			case READ_STATE_READ_BUFFER: {
				return cmd_buffer_read();
			}
			
			// READ_END sends the same multi-poll frame as READ_STATE_INVENTORY.
			case READ_STATE_READ_END: {
				return cmd_ninventory(DEF_INVENTORY_TIMEOUT, count);
			}
			case READ_STATE_READ_ONE: {
				return cmd_inventory(DEF_INVENTORY_TIMEOUT);
			}
			case READ_STATE_FAST_READ: {
				// The first call sends a fast-read start with protocol 0x80 and records the time.
				// Later calls return null while fast reading is running.
				if (!reader.isFastRead) {
					reader.isFastRead = true;
					reader.lastInComing = System.currentTimeMillis();
					return cmd_fast_read_start((byte) 0x80);
				} else {
					// restart fast read when nothing has arrived for 15 seconds
					if (reader.lastInComing + 15000 < System.currentTimeMillis()) {
						// No frame is sent on this call; clearing isFastRead makes the next call
						// send a start. Example: lastInComing is 1000 and the clock reads 16001,
						// which passes the 15000 ms limit.
						reader.isFastRead = false;
						reader.lastInComing=System.currentTimeMillis();
					}
				}
				break;
			}
		}
		// A null return means nothing should be sent this cycle.
		return null;
	}

	@Override
	public byte[] rfid_stop() {
		// Clears every setup flag, so the next rfid_ninventory re-sends antenna enable, timing,
		// protocol and fast-read start. isReady is left set, so app mode is not requested again.
		synchronized (reader) {
			reader.cmd.readState = EReadState.READ_STATE_INVENTORY;
			reader.cmd.readState = EReadState.READ_STATE_FAST_READ;
			reader.isNeedReset = true;
			reader.isSetPower = false;
			reader.isSetAnt = false;
			reader.isSetProtocol = false;
			reader.isFastRead = false;
		}
		return cmd_ex_fast_read_stop();
	}

	@Override
	public byte[] rfid_set_select(EBank bank, int address, byte[] data) {
		// The option is reset before the input is checked, so null or empty data clears the filter
		// for later frames.
		select.option = 0;
		if (data == null) {
			return null;
		}
		if (data.length == 0) {
			return null;
		}
		// A bank not listed here adds no bit, so option stays 0 and later frames carry no filter
		// even though address and data are still stored.
		switch (bank) {
			case BANK_EPC: 
		    	select.option |= XSelect.OPTION_BIT_EPC;
		        break; 
		    case BANK_TID:  
		    	select.option |= XSelect.OPTION_BIT_TID;
		        break; 
		    case BANK_USR:   
		    	select.option |= XSelect.OPTION_BIT_USR;
		        break; 
		    case BANK_RFU: 
		    	select.option |= XSelect.OPTION_BIT_RFU;
		        break; 
		        
		    default:
		        break;   
		}
		// address is in bytes and becomes a bit offset below. An EPC address of 0 becomes 4,
		// giving bit 32; an address of -2 becomes 2, giving bit 16.
		if((bank == EBank.BANK_EPC) && (address <= 0)) {
			 address += 4; 
			
		}
		select.address = address * 8;
		select.lenght = (short) (data.length * 8);
		select.data = data.clone();
		// A bit length above 255 sets OPTION_BIT_LEN_2BYTE. 32 bytes (256 bits) is the first size
		// that sets it.
		if(select.lenght > 0xFF) {
			select.option |= XSelect.OPTION_BIT_LEN_2BYTE;
		}
		// Nothing is sent; the stored filter is read when later frames are built.
		return null;
	}

	@Override
	public byte[] rfid_read(int password, EBank bank,
			int address, int count) {
		// The bank is stored in the shared mBank before the frame is built.
		RfidSLR1200Cmd.mBank = bank;
		// Byte address and count are halved. Address 4 with count 8 becomes 2 and 4. Odd values
		// round down, and a count of 512 becomes 256, which the byte cast turns into 0.
		return cmd_read( DEF_WORK_TIMEOUT, password, bank,(short) (address / 2), (byte) (count / 2));
	}

	@Override
	public byte[] rfid_write(int password, EBank bank,
			int address, byte[] data) {
		if (data == null) {
			return null;
		}
		// checkEpcData runs first, so it sees the caller's original address rather than the one
		// checkEpcPos returns.
		data = checkEpcData(bank, address, data);
		address = checkEpcPos(bank, address);
		// The word count is half the adjusted data length, so a 12-byte array is sent as 6.
		return cmd_write(DEF_WORK_TIMEOUT, password, bank, (short) (address / 2), (short) (data.length / 2), data);
	}

	@Override
	public byte[] rfid_lock(int password, ELockArea area,
			ELockType type) {
		// The password is stored in the shared mAccessPassword, which cmd_ninventory and
		// cmd_spec_tag_cmd later send while a filter is active.
		RfidSLR1200Cmd.mAccessPassword = password;
		int pos = 0;
		// Areas not listed keep pos 0, so their two-bit field sits at bits 0 and 1.
		switch (area) {
			case LOCK_AREA_TID: {
				pos = 2;
				break;
			}
			case LOCK_AREA_EPC: {
				pos = 4;
				break;
			}
			case LOCK_AREA_ACCESS_PWD: {
				pos = 6;
				break;
			}
			case LOCK_AREA_KILL_PWD: {
				pos = 8;
				break;
			}
		}
		// Each area has a two-bit field. EPC with LOCK_TYPE_FLASH_LOCK gives mask 0x0030 and value
		// 0x0020. KILL_PWD with LOCK_TYPE_OTP_LOCK gives mask 0x0300 and value 0x0300.
		short mask = (short) (0x03 << pos);
		short value = 0;
		switch (type) {
			case LOCK_TYPE_OTP_OPEN: {
				value = (short) (0x01 << pos);
				break;
			}
			case LOCK_TYPE_OTP_LOCK: {
				value = (short) (0x03 << pos);
				break;
			}
			case LOCK_TYPE_FLASH_OPEN: {
				value = (short) (0x00 << pos);
				break;
			}
			case LOCK_TYPE_FLASH_LOCK: {
				value = (short) (0x02 << pos);
				break;
			}
		}
		return cmd_lock(DEF_WORK_TIMEOUT, password, mask, value);
	}

	@Override
	public byte[] rfid_kill(int password) {
		return cmd_kill(DEF_WORK_TIMEOUT, password);
	}

	@Override
	public byte[] rfid_set_tx_power(int value) {
		// The value is scaled by 100 and used for both tx and rx on every channel. With 30 on a
		// 4-channel reader, antennas 1 to 4 each get 3000.
		short power = (short) (value * 100);
		byte count = (byte) reader.getChannels();
		return cmd_set_power(count, power, power);
	}

	@Override
	public byte[] rfid_set_antenna(int value) {
		List<SlrXAnt> list = new ArrayList<SlrXAnt>();

		// The 200 given as time, like the powers, is dropped, because the SELECT layout writes
		// only the antenna number.
		list.add(new SlrXAnt((byte) value, (short) (reader.set.tx_power * 100),
				(short) (reader.set.rx_power * 100), DEF_WORK_TIMEOUT));

		return cmd_set_antennas(ANT_OPTION_SELECT, list);
	}

	@Override
	public byte[] rfid_set_gpio(int pin, int stat) {
		return cmd_set_gpio((byte) pin, (byte) stat);
	}

	@Override
	public byte[] rfid_set_region(ERegion theRegion) {
		// Every branch replaces this starting value of 1, including the default.
		int region = 1;
		switch (theRegion) {
			case REGION_USA: {
				region = REGION_NOR_AMERICA;
				break;
			}
			case REGION_CHINA_900: {
				region = REGION_CHINA_900;
				break;
			}
			case REGION_CHINA_800: {
				region = REGION_CHINA_800;
				break;
			}
			case REGION_EROUP: {
				region = REGION_EROUP;
				break;
			}
			// Any region not listed maps to REGION_ALL, sent as the byte 0xFF.
			default: {
				region = REGION_ALL;
				break;
			}
		}
		return cmd_set_region((byte) region);
	}

	/**
	 * Runs the inherited test on this instance and returns false whatever that test finds.
	 */
	public boolean test() {
		test(this);

		return false;
	}

	@Override
	public byte[] rfid_get_tx_power()
	{
		return null;
	}
	
	@Override
	public byte[] rfid_get_select() {
		return null;
	}

	/**
	 * Returns LIMIT_POWER_MAX, which is 33; LIMIT_POWER_MIN (5) is not returned by any method
	 * here.
	 */
	@Override
	public int rfid_get_power_max() {
		return LIMIT_POWER_MAX;
	}

}
