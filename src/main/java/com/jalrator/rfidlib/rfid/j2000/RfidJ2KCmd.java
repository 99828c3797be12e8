/*
 * Builds the byte frames for one reader command protocol and maps the generic rfid_* operations of
 * BaseCmd onto them. Each builder packs a payload with ByteStream and passes it to make_cmd, which
 * frames it as a length byte, the address, the command code, the payload and a CRC-16 sent low
 * byte first. Tag-access builders (read, write, lock, kill, block write, block erase, custom
 * write) wrap their fields between SelectPrefix and SelectEndfix, which read the static selectEPC
 * and selectMask. Because rfid_set_select fills that mask, it must run before the access call it
 * should limit, and the mask stays in force for later calls. The static state is shared by every
 * instance, while the antenna chosen through rfid_set_antenna is kept per instance.
 */
package com.jalrator.rfidlib.rfid.j2000;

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
import java.util.Arrays;
import java.util.List;

public class RfidJ2KCmd extends BaseCmd {
	private static final boolean DEBUG = false;
	private static final String TAG = RfidJ2KCmd.class.getSimpleName();

	/**
	 * Holds 0, the same value as INVENTORY_NORMAL.
	 */
	private final int mInventoryMode = 0;

	/**
	 * When set, SelectPrefix writes the EPC's length in words followed by its bytes; while it is
	 * null, SelectPrefix writes the single byte 0xFF instead.
	 */
	private static byte[] selectEPC = null;

	/**
	 * Entry i equals 0x80 | i for i from 0 to 15, which is the same bit-7 form that cmd_inventory
	 * gives its antenna byte.
	 */
	private static final byte[] AntannaArray = { (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87,
			(byte) 0x88, (byte) 0x89, (byte) 0x8A, (byte) 0x8B, (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F };

	/**
	 * A single shared mask. rfid_set_select fills it, and SelectEndfix appends it to every
	 * tag-access frame built after that, until it is replaced.
	 */
	private static final J2KMask selectMask = new J2KMask();
	/**
	 * The mask (the tag's EPC) the latest read was limited to; its reply names no tag.
	 */
	static byte[] mReadMask;

	/**
	 * These are disjoint bits of the Q byte. 0x1F covers the low five bits, so the other three
	 * flags can be ORed onto a Q value from 0 to 31 without overlap.
	 */
	public static final int QVALUE_SPECIAL_MISSION = 0x40;
	public static final int QVALUE_FAST_ID = 0x20;
	public static final int QVALUE_EPC_Q_VALUE = 0x1f;
	public static final int QVALUE_SEND_REPORT = 0x80;

	/**
	 * Each code is the third byte of a frame built by make_cmd, cut to 8 bits there.
	 */
	public final static int CMD_J2K_INVENTORY = 0x01;
	public final static int CMD_J2K_READ = 0x02;
	public final static int CMD_J2K_WRITE = 0x03;
	public final static int CMD_J2K_WRITE_EPC = 0x04;
	public final static int CMD_J2K_KILL = 0x05;
	public final static int CMD_J2K_LOCK = 0x06;
	public final static int CMD_J2K_BLOCK_ERASE = 7;
	public final static int CMD_J2K_LOCK_BY_EPC = 0x08;
	public final static int CMD_J2K_LOCK_BY_NULL = 0x09;
	public final static int CMD_J2K_UNLOCK = 0x0A;
	public final static int CMD_J2K_IS_LOCKED = 0x0b;/* 是否是锁住状态 */

	public static final int CMD_J2K_EAS_WARNING = 0x0c;
	public static final int CMD_J2K_EAS_TESTING = 0x0d;

	public static final int CMD_J2K_INVENTORY_1 = 0x0f;

	public static final int CMD_J2K_BLOCK_WRITE = 0x10;
	public static final int CMD_J2K_GET_M4QT_PARAM = 0x11;
	public static final int CMD_J2K_SET_M4QT_PARAM = 0x12;

	public static final int CMD_J2K_SET_MASK_WRITE = 0x15;
	public static final int CMD_J2K_SET_MASK_READ = 0x16;

	public final static int CMD_J2K_INVENTORY_BUFFER = 0x18; 					/* 带缓存的标签查询 */
	public final static int CMD_J2K_INVENTORY_MIX = 0x19;						/* 混合查询带比较操作 */
	public final static int CMD_J2K_INVENTORY_EPC = 0x1A;						/* 指定EPC号查询 */
	public final static int CMD_J2K_INVENTORY_QT = 0x1B;						/* QT查询 */

	public final static int CMD_J2K_GET_INFOMATION = 0x21; 					/* 读取读写器信息 */
	public final static int CMD_J2K_SET_FREQ = 0x22; 							/* 设置读写器工作频率 */
	public final static int CMD_J2K_SET_ADDRESS = 0x24; 						/* 设置读写模块地址 */
	public final static int CMD_J2K_SET_INVENTORY_TIME = 0x25; 				/* 设置读写模块询查时间 */
	public final static int CMD_J2K_SET_POWER = 0x2f;							/* 调整功率 */

	public final static int CMD_J2K_SET_UART_BAUDRATE = 0x28; 					/* 设置串口波特率 */
	public final static int CMD_J2K_SET_TAG_STATE = 0x1F; 						/* 设置标签追踪状态 */

	public final static int CMD_J2K_SET_BEEPER = 0x40; 						/* 蜂鸣器设置 */
	public final static int CMD_J2K_SET_SOUND_LIGHT_TAG = 0x33;

	public final static int CMD_J2K_GET_GPIO = 0x47; 							/* 读取GPIO状态 */
	public final static int CMD_J2K_SET_GPIO = 0x46; 							/* GPIO控制命令 */

	public final static int CMD_J2K_SET_CUSTOMER_TAG = 0x3A; 					/* 标签自定义功能设置 */
	public final static int CMD_J2K_SET_CUST_USER_PASSWORD = 0x7d; 			/* 标签自定义功能用户密码设置 */
	public final static int CMD_J2K_GET_CUST_USER_PASSWORD = 0x7e; 			/* 标签自定义功能用户密码读取 */

	public final static int CMD_J2K_GET_SN = 0x4c; 							/* 读写器唯一序列号获取 */

	public final static int CMD_J2K_SET_ANTANA_DETECT = 0x66; 				/* 设置天线检测 */

	public final static int CMD_J2K_GET_READER_TEMP = 0x92; 					/* 测量读写器当前工作温度 */
	public final static int CMD_J2K_GET_ANTANNA_LOSS = 0x91; 					/* 测量天线口的回波损耗 */

	public final static int CMD_J2K_SET_CONFIG_ANTANA = 0x3F; 				/* 配置天线 */
	public static final int CMD_J2K_SELECT_1_ANTANA = 0x98;					/* 单天线选择命令 */
	public static final int CMD_J2K_RESET = 0x99; 								/* 读写器复位 */
	public static final int CMD_J2K_SELECT_N_ATANNA = 0x9A; 					/* 多天线选择命令 */
	public static final int CMD_J2K_INVENTORY_ANT_EPC = 0x9B; 					/* 指定EPC号特殊询查 */

	public final static int CMD_J2K_INVENTORY_NXP_FAST_BID = 0x96; 			/* NXP Fast BID询查 */
	public final static int CMD_J2K_INVENTORY_NXP_FAST_TID = 0x97; 			/* NXP Fast TID询查 */

	public final static int CMD_J2K_SET_EPC_TID_LEN = 0x70; 					/* 设置缓存的EPC/TID长度 */
	public final static int CMD_J2K_GET_EPC_TID_LEN = 0x71; 					/* 获取缓存的EPC/TID长度 */
	public final static int CMD_J2K_BUFFER_READ = 0x72; 						/* 缓存数据获取 */
	public final static int CMD_J2K_BUFFER_CLEAN = 0x73; 						/* 清缓存 */
	public final static int CMD_J2K_BUFFER_GET_COUNT = 0x74; 					/* 查询缓存区标签数量 */

	public final static int CMD_J2K_SET_REAL_INVENTRY = 0x75; 					/* 设置实时询查参数 */
	public final static int CMD_J2K_SET_WORK_MODE = 0x76; 						/* 设置工作模式 */
	public final static int CMD_J2K_GET_WORK_MODE = 0x77; 						/* 读取工作模式参数 */
	public final static int CMD_J2K_RW_INVENTORY_TIME = 0x78; 					/* 读取/设置实时询查心跳包时间 */
	public final static int CMD_J2K_SET_WRITE_POWER = 0x79; 					/* 设置写功率 */
	public final static int CMD_J2K_GET_WRITE_POWER = 0x7a; 					/* 读取写功率 */
	public final static int CMD_J2K_RW_WRITE_RETRY_TM = 0x7b; 					/* 读取/设置写重试次数 */
	public final static int CMD_J2K_RW_DRM = 0x90; 							/* DRM设置/读取命令 */

	public final static int CMD_J2K_SYNC_EM4325 = 0x85; 						/* 同步EM4325时间戳 */
	public final static int CMD_J2K_GET_EM4325_TEMP = 0x86; 					/* 获取EM4325温度数据 */
	public final static int CMD_J2K_GET_EM4325_SPI_DATA = 0x87; 				/* 获取EM4325的SPI外部数据 */
	public final static int CMD_J2K_RESET_EM4325_ALARM = 0x88; 				/* 复位EM4325警报 */

	public final static int CMD_J2K_RW_PROFILE_CMD = 0x7f; 					/* 读写器profile设置/读取命令 */
	public static final int CMD_J2K_GET_READER_POWER = 0x94; 					/* 读取功率 */

	public final static int CMD_J2K_6B_INVENTORY = 0x50; 						/* 询查命令(单张) */
	public final static int CMD_J2K_6B_nINVENTORY = 0x51; 						/* 条件询查命令(多张) */
	public final static int CMD_J2K_6B_READ = 0x52; 							/* 读数据命令 */
	public final static int CMD_J2K_6B_WRITE = 0x53; 							/* 写数据命令 */
	public final static int CMD_J2K_6B_CHECK_LOCK = 0x54; 						/* 检测锁定命令 */
	public final static int CMD_J2K_6B_LOCK = 0x55; 							/* 锁定命令 */

	/**
	 * Mode selectors. mInventoryMode holds INVENTORY_NORMAL.
	 */
	public final static int INVENTORY_NORMAL = 0;
	public final static int INVENTORY_EPC = 1;
	public final static int INVENTORY_MIX = 2;
	public final static int INVENTORY_FAST_TID = 3;

	/**
	 * These are device codes, not rates, and are sent as the single payload byte of
	 * cmd_set_uart_baudrate. Codes 3 and 4 have no name here.
	 */
	public final static int BAUDRATE_9600 = 0;
	public final static int BAUDRATE_19200 = 1;
	public final static int BAUDRATE_38400 = 2;
	public final static int BAUDRATE_57600 = 5;
	public final static int BAUDRATE_115200 = 6;

	/**
	 * Maps a command code to its Chinese label. Any code with no case, including codes outside 0
	 * to 255, falls through to the unknown-operation text.
	 */
	@Override
	public String toText(int cmd) {
		switch (cmd) {
		case CMD_J2K_INVENTORY:
			return "询查标签";
		case CMD_J2K_READ:
			return "读数据";
		case CMD_J2K_WRITE:
			return "写数据";
		case CMD_J2K_WRITE_EPC:
			return "写EPC号";
		case CMD_J2K_KILL:
			return "销毁标签";
		case CMD_J2K_LOCK:
			return "设定存储区读写保护状态";
		case CMD_J2K_BLOCK_ERASE:
			return "块擦除";
		case CMD_J2K_LOCK_BY_EPC:
			return "根据EPC号设定读保护设置";
		case CMD_J2K_LOCK_BY_NULL:
			return "不需要EPC号读保护设定";
		case CMD_J2K_UNLOCK:
			return "解锁读保护";
		case CMD_J2K_IS_LOCKED:
			return "测试标签是否被设置读保护";
		case CMD_J2K_EAS_WARNING:
			return "EAS报警设置";
		case CMD_J2K_EAS_TESTING:
			return "EAS报警探测";
		case CMD_J2K_INVENTORY_1:
			return "询查单标签";
		case CMD_J2K_BLOCK_WRITE:
			return "块写";
		case CMD_J2K_GET_M4QT_PARAM:
			return "读取Monza4QT工作参数";
		case CMD_J2K_SET_M4QT_PARAM:
			return "设置Monza4QT工作参数";
		case CMD_J2K_SET_MASK_WRITE:
			return "指定掩码扩展读数据";
		case CMD_J2K_SET_MASK_READ:
			return "指定掩码扩展写数据";
		case CMD_J2K_INVENTORY_BUFFER:
			return "带缓存询查";
		case CMD_J2K_INVENTORY_MIX:
			return "混合询查";
		case CMD_J2K_INVENTORY_EPC:
			return "指定EPC号询查";
		case CMD_J2K_INVENTORY_QT:
			return "QT询查";
		case CMD_J2K_GET_INFOMATION:
			return "读取读写器信息";
		case CMD_J2K_SET_FREQ:
			return "设置读写器工作频率";
		case CMD_J2K_SET_ADDRESS:
			return "设置读写模块地址";
		case CMD_J2K_SET_INVENTORY_TIME:
			return "设置读写模块询查时间";
		case CMD_J2K_SET_POWER:
			return "调整功率";
		case CMD_J2K_SET_UART_BAUDRATE:
			return "设置串口波特率";
		case CMD_J2K_SET_TAG_STATE:
			return "设置标签追踪状态";
		case CMD_J2K_SET_BEEPER:
			return "蜂鸣器设置";
		case CMD_J2K_GET_GPIO:
			return "读取GPIO状态";
		case CMD_J2K_SET_GPIO:
			return "GPIO控制命令";
		case CMD_J2K_SET_CUSTOMER_TAG:
			return "标签自定义功能设置";
		case CMD_J2K_SET_CUST_USER_PASSWORD:
			return "标签自定义功能用户密码设置";
		case CMD_J2K_GET_CUST_USER_PASSWORD:
			return "标签自定义功能用户密码读取";
		case CMD_J2K_GET_SN:
			return "读写器唯一序列号获取";
		case CMD_J2K_SET_ANTANA_DETECT:
			return "设置天线检测";
		case CMD_J2K_GET_READER_TEMP:
			return "测量读写器当前工作温度";
		case CMD_J2K_GET_ANTANNA_LOSS:
			return "测量天线口的回波损耗";
		case CMD_J2K_SET_CONFIG_ANTANA:
			return "配置天线";
		case CMD_J2K_SET_SOUND_LIGHT_TAG:
			return "声光控制命令";
		case CMD_J2K_SELECT_1_ANTANA:
			return "单天线发送选择命令";
		case CMD_J2K_RESET:
			return "读写器复位";
		case CMD_J2K_SELECT_N_ATANNA:
			return "多天线发送选择命令";
		case CMD_J2K_INVENTORY_ANT_EPC:
			return "指定EPC号特殊询查";
		case CMD_J2K_INVENTORY_NXP_FAST_BID:
			return "NXP Fast BID询查";
		case CMD_J2K_INVENTORY_NXP_FAST_TID:
			return "NXP Fast TID询查";
		case CMD_J2K_SET_EPC_TID_LEN:
			return "设置缓存的EPC/TID长度";
		case CMD_J2K_GET_EPC_TID_LEN:
			return "获取缓存的EPC/TID长度";
		case CMD_J2K_BUFFER_READ:
			return "缓存数据获取";
		case CMD_J2K_BUFFER_CLEAN:
			return "清缓存";
		case CMD_J2K_BUFFER_GET_COUNT:
			return "查询缓存区标签数量";
		case CMD_J2K_SET_REAL_INVENTRY:
			return "设置实时询查参数";
		case CMD_J2K_SET_WORK_MODE:
			return "设置工作模式";
		case CMD_J2K_GET_WORK_MODE:
			return "读取工作模式参数";
		case CMD_J2K_RW_INVENTORY_TIME:
			return "读取/设置实时询查心跳包时间";
		case CMD_J2K_SET_WRITE_POWER:
			return "设置写功率";
		case CMD_J2K_GET_WRITE_POWER:
			return "读取写功率";
		case CMD_J2K_RW_WRITE_RETRY_TM:
			return "读取/设置写重试次数";
		case CMD_J2K_RW_PROFILE_CMD:
			return "读写器profile设置/读取命令";
		case CMD_J2K_RW_DRM:
			return "DRM设置/读取命令";
		case CMD_J2K_GET_READER_POWER:
			return "读取功率";
		case CMD_J2K_SYNC_EM4325:
			return "同步EM4325时间戳";
		case CMD_J2K_GET_EM4325_TEMP:
			return "获取EM4325温度数据";
		case CMD_J2K_GET_EM4325_SPI_DATA:
			return "获取EM4325的SPI外部数据";
		case CMD_J2K_RESET_EM4325_ALARM:
			return "复位EM4325警报";
		case CMD_J2K_6B_INVENTORY:
			return "询查命令(单张)";
		case CMD_J2K_6B_nINVENTORY:
			return "条件询查命令(多张)";
		case CMD_J2K_6B_READ:
			return "读数据命令";
		case CMD_J2K_6B_WRITE:
			return "写数据命令";
		case CMD_J2K_6B_CHECK_LOCK:
			return "检测锁定命令";
		case CMD_J2K_6B_LOCK:
			return "锁定命令";
		}
		return "未知操作";
	}

	/**
	 * The reader may be null, as main shows. rfid_inventory and rfid_set_tx_power then use fixed
	 * defaults, and rfid_set_region does nothing.
	 */
	public RfidJ2KCmd(BaseReader reader) {
		super(reader);
	}

	/**
	 * Reflected CRC-16 with polynomial 0x8408, start value 0xFFFF and no final XOR, taken over
	 * size bytes starting at index. For example, a first byte of 0x04 gives 0xFFFB, its low bit is
	 * 1, so the value shifts to 0x7FFD and XORs to 0xFBF5.
	 */
	static short make_crc(byte[] data, int index, int size) {// CCITT CRC16
		int crc = 0xffff;// init
		for (int k = 0; k < size; k++) {
			crc = crc ^ (data[index + k] & 0xFF);
			// Eight shifts per byte. The mask to 0xFFFF keeps the int within 16 bits.
			for (int i = 0; i < 8; i++)
				if ((crc & 0x01) != 0)
					crc = ((crc >> 1) ^ 0x8408) & 0xffff;
				else
					crc = (crc >> 1) & 0xffff;
		}
		// The sign of the short does not matter, because callers take bytes out of it with masks.
		return (short) (crc & 0xffff);
	}

	/**
	 * Runs the same loop but reads through DataPipe.getAt, so a piped buffer holding the same
	 * bytes as an array gets the same CRC.
	 */
	static short make_crc(DataPipe data, int index, int size) {// CCITT CRC16
		int crc = 0xffff;// init
		for (int k = 0; k < size; k++) {
			crc = crc ^ (data.getAt(index + k) & 0xFF);
			for (int i = 0; i < 8; i++)
				if ((crc & 0x01) != 0)
					crc = ((crc >> 1) ^ 0x8408) & 0xffff;
				else
					crc = (crc >> 1) & 0xffff;
		}
		return (short) (crc & 0xffff);
	}

	/**
	 * The frame is data_len + 5 bytes: length, adr, cmd, payload, CRC low, CRC high. For two
	 * payload bytes the frame is 7 bytes, the length byte is 6, and the CRC covers the first 5
	 * bytes.
	 */
	static byte[] make_cmd(byte adr, byte cmd, byte[] data, int data_idx, int data_len) {
		int idx = 0;
		// The CRC span is everything before the two CRC bytes: length, address, command and
		// payload.
		int len = data_len + 3;
		byte[] msg = new byte[data_len + 5];
		// The length counts every byte after itself, including the CRC, so for an empty payload it
		// is 4. A payload of 252 bytes or more makes the cast wrap.
		msg[idx++] = (byte) (data_len + 4);
		msg[idx++] = adr;
		msg[idx++] = cmd;
		if (data != null) {
			for (int k = 0; k < data_len; k++, idx++) {
				if (data_idx + k >= data.length)
					break;
				msg[idx] = data[data_idx + k];
			}
		}
		// The CRC is computed only after the payload has been copied, since it covers those bytes.
		short crc = make_crc(msg, 0, len);
		// Low byte first, then high byte.
		msg[idx] = (byte) (crc & 0xff);
		msg[idx + 1] = (byte) ((crc >> 8) & 0xff);
		return msg;
	}

	/**
	 * Uses the static mAddress as the address byte. A null payload gives a bare 5-byte frame.
	 */
	private static byte[] make_cmd(int cmd, byte[] data) {
		if (data != null) {
			return make_cmd(mAddress, (byte) (cmd & 0xff), data, 0, data.length);
		}
		return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
	}

	private static byte[] make_cmd(int cmd) {
		return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
	}

	/**
	 * Adds the select overhead to size: the EPC length plus 1 (or 1 when there is no EPC), then
	 * the mask length plus 4. For example, a 12-byte EPC, a 4-byte mask and a size of 7 give 7 +
	 * 13 + 8 = 28.
	 */
	private static int SelectSize(int size) {

		// Select Mask
		if (selectEPC != null)
			size += selectEPC.length + 1;
		else
			size += 1;

		if (selectMask != null) {
			if (selectMask.Data != null)
				size += selectMask.Data.length + 4;
			else
				size += 4;
		}

		return size;
	}

	/**
	 * The count byte is in words, so an EPC of 12 bytes is written as 6 followed by the 12 bytes.
	 */
	private static void SelectPrefix(ByteStream data) {
		// SelectEPC
		if (selectEPC != null) {
			data.putMsb((byte) (selectEPC.length / 2));
			data.putMsb(selectEPC);
		} else
			data.putMsb((byte) 0xFF);
	}

	/**
	 * Writes nothing while the mask has no data, so a frame built without a select has no trailing
	 * mask fields.
	 */
	private static void SelectEndfix(ByteStream data) {
		if (selectMask.Data != null) {
			data.putMsb((byte) selectMask.Bank.ordinal());
			data.putMsb(selectMask.Addr);
			// The length is sent in bits, so a 4-byte mask is sent as 32. A mask of 32 bytes or
			// more makes the byte wrap.
			data.putMsb((byte) (selectMask.Data.length * 8));
			data.putMsb(selectMask.Data);
		}
	}

	/**
	 * The reset payload is the two ASCII bytes 'R' 'R'. rfid_stop and rfid_reset both send this
	 * frame.
	 */
	public static byte[] cmd_reset() {
		return make_cmd(RfidJ2KCmd.CMD_J2K_RESET, new byte[] { 'R', 'R' });
	}

	public static byte[] cmd_set_uart_baudrate(int brate) {
		return make_cmd(RfidJ2KCmd.CMD_J2K_SET_UART_BAUDRATE, new byte[] { (byte) brate });
	}

	public static byte[] cmd_get_information() {
		return make_cmd(RfidJ2KCmd.CMD_J2K_GET_INFOMATION);
	}

	public static byte[] cmd_set_reader_address(int adr) {
		return make_cmd(CMD_J2K_SET_ADDRESS, new byte[] { (byte) adr });
	}

	public static byte[] cmd_set_work_antenna(int antenna_id) {
		return make_cmd(CMD_J2K_SELECT_1_ANTANA, new byte[] { (byte) antenna_id });
	}

	/**
	 * Sends one byte per channel in array order, and each int is cut to its low 8 bits.
	 */
	public static byte[] cmd_set_output_power(int[] power) {
		byte[] buf = new byte[power.length];
		for (int i = 0; i < power.length; i++)
			buf[i] = (byte) power[i];
		return make_cmd(CMD_J2K_SET_POWER, buf);
	}

	/**
	 * Builds the same frame as cmd_get_power.
	 */
	public static byte[] cmd_get_output_power() {
		return make_cmd(CMD_J2K_GET_READER_POWER, null);
	}

	/**
	 * The band code and the low and high channel bounds are each sent as one byte.
	 */
	public static byte[] cmd_set_frequency_region(int band, int min, int max) {
		return make_cmd(CMD_J2K_SET_FREQ, new byte[] { (byte) band, (byte) min, (byte) max });
	}

	public static byte[] cmd_set_beeper_mode(int mode) {
		return make_cmd(CMD_J2K_SET_BEEPER, new byte[] { (byte) mode });
	}

	public static byte[] cmd_get_reader_temperature() {
		return make_cmd(CMD_J2K_GET_READER_TEMP, null);
	}

	public static byte[] cmd_read_gpio_value() {
		return make_cmd(CMD_J2K_GET_GPIO, null);
	}

	public static byte[] cmd_write_gpio_value(int io, int value) {
		return make_cmd(CMD_J2K_SET_GPIO, new byte[] { (byte) io, (byte) value });
	}

	public static byte[] cmd_set_ant_connection_detector(int mode) {
		return make_cmd(CMD_J2K_SET_ANTANA_DETECT, new byte[] { (byte) mode });
	}

	public static byte[] cmd_set_rf_link_profile(int profile) {
		return make_cmd(CMD_J2K_RW_PROFILE_CMD, new byte[] { (byte) profile });
	}

	public static byte[] cmd_get_rf_link_profile() {
		return make_cmd(CMD_J2K_RW_PROFILE_CMD, null);
	}

	public static byte[] cmd_get_rf_port_return_loss() {
		return make_cmd(CMD_J2K_GET_ANTANNA_LOSS, null);
	}

	//////////////////////////////////////////////////////////////////////////////////////

	public static byte[] cmd_inventory(int Q_value, ESession session, EBank mask_mem, int mask_addr, byte[] mask_data, int maskadr0, int maskadr1, ETarget target, int ant, int scantime) {
		// Select Mask
		int mask_length = 0;
		if (mask_data != null && (mask_length = mask_data.length) > 0) {
		}

		// the extended target/antenna/scan-time fields are flagged by bit 7 of the antenna byte
		if (ant != 0 || target != ETarget.TARGET_AUTO || scantime != 0)
			ant |= 0x80;

		// The payload order is: Q, session ordinal, an optional mask, an optional maskadr pair,
		// then an optional target/antenna/scan-time tail.
		ByteStream data = new ByteStream(0);
		data.putMsb((byte) Q_value);
		data.putMsb((byte) session.ordinal());

		// The mask group is bank ordinal, start address, mask length in bytes, then the mask
		// bytes.
		if (mask_data != null && mask_data.length > 0) {
			data.putMsb((byte) mask_mem.ordinal());
			data.putMsb((short) mask_addr);
			data.putMsb((byte) (mask_data.length));
			data.putMsb(mask_data);
		}

		// The pair is sent only when maskadr1 is positive. maskadr0 alone is never sent.
		if (maskadr1 > 0) {
			data.putMsb((byte) maskadr0);
			data.putMsb((byte) maskadr1);
		}

		// This uses the same test as the bit-7 step, so whenever the tail is present its antenna
		// byte carries 0x80.
		if (ant != 0 || target != ETarget.TARGET_AUTO || scantime != 0) {
			data.putMsb((byte) target.ordinal());
			data.putMsb((byte) (ant));
			data.putMsb((byte) (scantime));
		}

		return make_cmd(CMD_J2K_INVENTORY, data.getData());
	}

	/**
	 * addr and len arrive here already halved by rfid_read. The fields go between the select
	 * prefix and the select endfix.
	 */
	public static byte[] cmd_read(int pwd, EBank mem, byte addr, byte len) {
		SelectSize(7);
		ByteStream data = new ByteStream(0);
		SelectPrefix(data);
		data.putMsb((byte) mem.ordinal());
		data.putMsb(addr);
		data.putMsb(len);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_READ, data.getData());
	}

	public static byte[] cmd_write(int pwd, EBank mem, byte addr, byte[] wdata) {
		SelectSize(8 + wdata.length);
		ByteStream data = new ByteStream(0);
		// The word count comes first, before the select prefix. It counts whole words, so a 6-byte
		// buffer gives 3 and an odd trailing byte is not counted.
		data.putMsb((byte) (wdata.length / 2));
		SelectPrefix(data);
		data.putMsb((byte) mem.ordinal());
		data.putMsb(addr);
		data.putMsb(wdata);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_WRITE, data.getData());
	}

	public static byte[] cmd_lock(int pwd, ELockArea lock_mem, ELockType lock_type) {
		SelectSize(8);
		ByteStream data = new ByteStream(0);
		SelectPrefix(data);
		int lockVal = 0;
		// Maps each area to the code 1 to 4. Any area not listed is sent as 0.
		switch (lock_mem) {
		case LOCK_AREA_USR:
			lockVal = 4;
			break;
		case LOCK_AREA_TID:
			lockVal = 3;
			break;
		case LOCK_AREA_EPC:
			lockVal = 2;
			break;
		case LOCK_AREA_ACCESS_PWD:
			lockVal = 1;
			break;
		}
		data.putMsb((byte) (lockVal));
		// Resets the value so that a lock type that is not listed is sent as 0 and not the area
		// code.
		lockVal = 0;
		switch (lock_type) {
		case LOCK_TYPE_FLASH_LOCK:
			lockVal = 2;
			break;
		case LOCK_TYPE_OTP_OPEN:
			lockVal = 1;
			break;
		case LOCK_TYPE_OTP_LOCK:
			lockVal = 3;
			break;
		}
		data.putMsb((byte) lockVal);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_LOCK, data.getData());
	}

	/**
	 * The payload is just the select prefix, the password and the select endfix.
	 */
	public static byte[] cmd_kill(int pwd) {
		SelectSize(4);
		ByteStream data = new ByteStream(0);
		SelectPrefix(data);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_KILL, data.getData());
	}

	/**
	 * Uses the same layout as cmd_write, including the leading word count, and differs only in the
	 * command code.
	 */
	public static byte[] cmd_block_write(int pwd, EBank mem, byte adr, byte[] wdata) {
		SelectSize(8 + wdata.length);
		ByteStream data = new ByteStream(0);
		data.putMsb((byte) (wdata.length / 2));
		SelectPrefix(data);
		data.putMsb((byte) mem.ordinal());
		data.putMsb(adr);
		data.putMsb(wdata);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_BLOCK_WRITE, data.getData());
	}

	/**
	 * Uses the same field layout as cmd_read, under the erase code.
	 */
	public static byte[] cmd_block_erase(int pwd, EBank mem, byte adr, byte len) {
		SelectSize(7);
		ByteStream data = new ByteStream(0);
		SelectPrefix(data);
		data.putMsb((byte) mem.ordinal());
		data.putMsb(adr);
		data.putMsb(len);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_BLOCK_ERASE, data.getData());
	}

	/**
	 * Uses the cmd_write layout under the custom-tag code. The leading word count comes from
	 * wdata.length.
	 */
	public static byte[] cmd_cust_write(int pwd, EBank mem, byte adr, byte n_wlen, byte[] wdata) {
		SelectSize(8 + wdata.length);
		ByteStream data = new ByteStream(0);
		data.putMsb((byte) (wdata.length / 2));
		SelectPrefix(data);
		data.putMsb((byte) mem.ordinal());
		data.putMsb(adr);
		data.putMsb(wdata);
		data.putMsb(pwd);
		SelectEndfix(data);
		return make_cmd(CMD_J2K_SET_CUSTOMER_TAG, data.getData());
	}

	public static byte[] cmd_inventory_one() {
		return make_cmd(CMD_J2K_INVENTORY_1);
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not change the frames.
	 */
	private static void cmd_set_select(byte[] mask_epc) {
		selectEPC = mask_epc.clone();
	}

	/**
	 * Keeps the caller's array itself, so if the caller changes that array later, frames built
	 * after that change carry the new bytes.
	 */
	private static void cmd_set_mask(EBank bank, short adr, byte[] mask) {
		if (selectMask == null)
			return;
		selectMask.Bank = bank;
		selectMask.Addr = adr;
		selectMask.Data = mask;
	}

	/**
	 * Unlike cmd_inventory, this puts the shared select mask right after the session byte, then
	 * its own mask fields, and sends mask_value as an int.
	 */
	public static byte[] cmd_inventory_mix(int Q_value, ESession session, EBank mask_mem, int mask_addr, int mask_length, int mask_value, ETarget target, int ant, int scantime) {
		ByteStream data = new ByteStream(0);
		data.putMsb((byte) Q_value);
		data.putMsb((byte) session.ordinal());
		SelectEndfix(data);
		data.putMsb((byte) mask_mem.ordinal());
		data.putMsb((short) mask_addr);
		data.putMsb((byte) mask_length);
		data.putMsb(mask_value);

		// The tail test here compares against TARGET_NULL, while cmd_inventory compares against
		// TARGET_AUTO. Also, no bit 7 is set on ant here.
		if (ant != 0 || target != ETarget.TARGET_NULL || scantime != 0) {
			data.putMsb((byte) target.ordinal());
			data.putMsb((byte) (ant));
			data.putMsb((byte) (scantime));
		}

		return make_cmd(CMD_J2K_INVENTORY_MIX, data.getData());
	}

	/**
	 * The word address and word length are written as shorts, followed by the raw buffer.
	 */
	public static byte[] cmd_inventory_by_epc(int Q_value, int word_addr, int word_len, byte[] word_buffer) {
		ByteStream data = new ByteStream(0);
		data.putMsb((byte) Q_value);
		data.putMsb((short) word_addr);
		data.putMsb((short) word_len);
		data.putMsb(word_buffer);

		return make_cmd(CMD_J2K_INVENTORY_EPC, data.getData());
	}

	public static byte[] cmd_set_real_inventory(byte n_Active, byte TrTime, byte INAttempts, byte OUTAttempts, ESession session, byte Q_value, byte MIX_Q_valueP_i) {
		ByteStream data = new ByteStream(0);
		data.putMsb(n_Active);
		data.putMsb(TrTime);
		data.putMsb(INAttempts);
		data.putMsb(OUTAttempts);
		data.putMsb((byte) session.ordinal());
		// The shared select mask goes between the session byte and the two Q bytes, so a mask set
		// earlier changes where those Q bytes land.
		SelectEndfix(data);
		data.putMsb(Q_value);
		data.putMsb(MIX_Q_valueP_i);

		return make_cmd(CMD_J2K_SET_REAL_INVENTRY, data.getData());
	}

	/**
	 * The mode byte is followed by work_time exactly as given.
	 */
	public static byte[] cmd_set_inventory_mode(byte mode, byte[] work_time) {
		ByteStream data = new ByteStream(0);
		data.putMsb(mode);
		data.putMsb(work_time);

		return make_cmd(CMD_J2K_SET_WORK_MODE, data.getData());
	}

	public static byte[] cmd_get_inventory_mode() {
		return make_cmd(CMD_J2K_GET_WORK_MODE, null);
	}

	public static byte[] cmd_get_power() {
		return make_cmd(CMD_J2K_GET_READER_POWER, null);
	}

	public static class J2KTarget {
		byte Antana;
		byte Target;
		byte ScanTime;
	}

	/**
	 * The fields are public and written in place by cmd_set_mask. Data being null means that no
	 * mask is set.
	 */
	public static class J2KMask {
		public short Addr;
		public EBank Bank;
		public byte[] Data;
	};

	//////////////////////////////////////////////////////////////////////////

	private static final int LIMIT_POWER_MAX = 33;

	/**
	 * The startup list holds one frame, which sets antenna connection detection to mode 0.
	 */
	@Override
	public List<byte[]> rfid_init() {
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(cmd_set_ant_connection_detector(0));
		return list;
	}

	/**
	 * Returns the fixed limit LIMIT_POWER_MAX, which is 33.
	 */
	@Override
	public int rfid_get_power_max() {
		return LIMIT_POWER_MAX;
	}

	/**
	 * For a reader with one channel the antenna argument is 0, and with more channels it is the
	 * antenna last set through rfid_set_antenna. Even with antenna 0, the extended tail is sent if
	 * the target is not AUTO or the scan time is nonzero.
	 */
	@Override
	public byte[] rfid_inventory(int round) {
		if (reader != null) {
			if (reader.getChannels() != 1)
				return cmd_inventory(reader.set.inventory_Q, reader.set.session_mode, EBank.BANK_UNKNOW, 0, null, 0, 0, reader.set.getCurrentTarget(), mAntanna,
						reader.set.session_scan_time);
			else
				return cmd_inventory(reader.set.inventory_Q, reader.set.session_mode, EBank.BANK_UNKNOW, 0, null, 0, 0, reader.set.getCurrentTarget(), 0, reader.set.session_scan_time);
		}
		// With no reader, the scan time of 150 is nonzero, so the tail is always added and bit 7
		// is set on the antenna byte.
		return cmd_inventory(0, ESession.SESSION_S1, EBank.BANK_UNKNOW, 0, null, 0, 0, ETarget.TARGET_AUTO, mAntanna, 150);
	}

	/**
	 * Multi-tag inventory builds the same frame as single inventory.
	 */
	@Override
	public byte[] rfid_ninventory(int round) {
		return rfid_inventory(round);
	}

	@Override
	public byte[] rfid_stop() {
		return cmd_reset();
	}

	@Override
	public byte[] rfid_reset() {
		return cmd_reset();
	}

	/**
	 * Reports no select frame, because the select travels inside the access frames instead.
	 */
	@Override
	public byte[] rfid_get_select() {
		return null;
	}

	@Override
	public byte[] rfid_set_select(EBank bank, int addr, byte[] val) {
		cmd_set_mask(bank, (short) addr, val);
		return null;
	}

	/**
	 * Records the bank and the current mask data before building the frame, so that the reply,
	 * which names no tag, can be matched afterwards.
	 */
	@Override
	public byte[] rfid_read(int accPassword, EBank bank, int addr, int len) {
		RfidJ2KCmd.mBank = bank;
		mReadMask = selectMask.Data;
		// Both values are halved before the byte cast, so an addr of 4 and a len of 8 become word
		// 2 and 4 words. Values of 512 or more wrap.
		return cmd_read(accPassword, bank, (byte) (addr / 2), (byte) (len / 2));
	}

	/**
	 * A null value gives no frame. Otherwise the bank data and the position are first passed
	 * through BaseCmd's EPC checks, and the position is then halved.
	 */
	@Override
	public byte[] rfid_write(int accPassword, EBank bank, int addr, byte[] val) {
		if (val == null)
			return null;
		val = checkEpcData(bank, addr, val);
		return cmd_write(accPassword, bank, (byte) (checkEpcPos(bank, addr) / 2), val);
	}

	@Override
	public byte[] rfid_lock(int lockPassword, ELockArea area, ELockType type) {
		return cmd_lock(lockPassword, area, type);
	}

	@Override
	public byte[] rfid_kill(int killPassword) {
		return cmd_kill(killPassword);
	}

	/**
	 * Gives every channel the same power. For example, 4 channels at power 30 make a 4-byte
	 * payload and a 9-byte frame.
	 */
	@Override
	public byte[] rfid_set_tx_power(int power) {
		int channl = 1;
		if (reader != null) {
			channl = reader.getChannels();
		}
		// Channel counts outside 1 to 127 give null and no frame.
		if (channl <= 0 || channl >= 128)
			return null;
		int[] ch_powers = new int[channl];
		Arrays.fill(ch_powers, power);
		return cmd_set_output_power(ch_powers);
	}

	@Override
	public byte[] rfid_get_tx_power() {
		return cmd_get_power();
	}

	// 设置GPIO
	@Override
	public byte[] rfid_set_gpio(int addr, int val) {
		return cmd_write_gpio_value(addr, val);
	}

	// 设置国家码
	@Override
	public byte[] rfid_set_region(ERegion region) {
		// Only updates the reader settings. No frame is built, so the return value is always null.
		if (reader != null && reader.getSet() != null)
			reader.getSet().region = region;
		return null;
	}

	/**
	 * Set by rfid_set_antenna and read by rfid_inventory for readers with more than one channel.
	 * It is 0 until an antenna is set.
	 */
	private int mAntanna;

	// 设置天线号
	@Override
	public byte[] rfid_set_antenna(int antanna) {
		mAntanna = antanna;
		return cmd_set_work_antenna(antanna);
	}

	/**
	 * Runs BaseCmd's test on this instance and returns false whatever the outcome.
	 */
	public boolean test() {
		test(this);
		return false;
	}

	/**
	 * Builds an instance with no reader, so the null-reader defaults apply.
	 */
	public static void main(String[] args) {
		RfidJ2KCmd cmd = new RfidJ2KCmd(null);
		cmd.test();
	}
}
