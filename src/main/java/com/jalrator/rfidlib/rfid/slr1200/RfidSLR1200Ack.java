/*
 * Decodes reply frames from the SLR1200 reader into Java objects and reports them through the tag
 * and reader event listeners. findPackage locates a frame in a DataPipe and checks its CRC.
 * checkParser pulls one frame out of a ring buffer, checks its CRC and hands the command, status
 * and payload to parser. parser picks an ack_* helper by command code, and that helper fills one
 * of the nested Ack* classes through fromStream. Parsing an inventory reply or a buffer read also
 * switches reader.cmd.readState between inventory and buffer reading. checkParser reads the bank
 * and select data for read events from static state in BaseCmd and RfidSLR1200Cmd.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseAck;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.based.IByteStream;
import com.jalrator.rfidlib.rfid.based.ITagEvent;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.EReadState;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidSLR1200Ack extends BaseAck {
	private static final String TAG = "RfidSLR1200Ack";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_ERROR = DEBUG || false;
	private static final boolean DEBUG_ACK = DEBUG || false;

	/**
	 * Reply to the extended command, with three layouts chosen by the first 16-bit word: a
	 * sub-command header, a search flag, or a fast-read tag.
	 */
	public static class AckExtCmd implements IByteStream {
		public short metaFlag;
		public byte[] arrFlag;
		private short SubCmd;
		public int result;
		public XAckTag tag;
		public short searchFlag;
		/**
		 * The upper 16 bits of this constant, 0x4D6F, are the value fromStream compares metaFlag
		 * against; FLAG_XTSJ plays the same role with 0x5854.
		 */
		public static final int FLAG_MODU = 0x4D6F6475;
		public static final int FLAG_XTSJ = 0x5854534A;

		@Override
		public void fromStream(ByteStream stream) {
			// The first word is read before anything else because it decides how the rest of the
			// payload is parsed.
			metaFlag = stream.getMsb(metaFlag);
			if ((metaFlag & 0xFFFF) == 0x4D6F) {
				arrFlag = stream.getArrayMsb(8);
				SubCmd = stream.getMsb(SubCmd);
			} else if ((metaFlag & 0xFFFF) == 0x5854) {
				searchFlag = stream.getMsb(searchFlag);
			} else {
				// Any other first word is taken as the tag's metadata flags, and getFastRead
				// parses the tag fields those flags announce.
				tag = new XAckTag();
				tag.getFastRead(stream, metaFlag);
			}
		}

		@Override
		public ByteStream toStream() {
			return null;
		}
	}

	/**
	 * Reply to the sub-command request; ack_sub_cmd builds it only through fromStream.
	 */
	public static class AckSubCmd implements IByteStream {

		public short timeout;
		public byte chipType;
		public XSelect select = new XSelect(0);
		public short subCommand;
		public int AccessPassword;
		public byte[] data;

		public byte Write_Flags;
		public byte bank;
		public int offset;
		public byte count;

		@Override
		public void fromStream(ByteStream stream) {
			// The select block is present only when the option read here is nonzero; every byte
			// after it goes into data.
			select.option = stream.getMsb(select.option);
			if (select.option != 0)
				select.get(stream);
			int avail = stream.getRemainSize();
			if (avail > 0)
				data = stream.getMsb(data, avail);
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(timeout);
			stream.putMsb(chipType);
			stream.putMsb(select.option);
			if (select.option != 0)
				select.put(stream);
			stream.putMsb(subCommand);
			stream.putMsb(BaseCmd.mAccessPassword);
			stream.putMsb(timeout);
			return null;
		}

	}

	/**
	 * Kill request and reply; the reply body is not parsed, so ack_kill returns an AckKill whose
	 * fields keep their defaults.
	 */
	public static class AckKill implements IByteStream {
		public short TimeOut;
		public XSelect select;
		public int KillPassword;
		public short RFU;
		public byte[] Data;

		@Override
		public void fromStream(ByteStream stream) {
		}

		@Override
		public ByteStream toStream() {
			// select has no default value and must be assigned before this is called. Field order
			// is timeout, option, kill password, RFU, then the select block only when the option
			// is nonzero.
			ByteStream stream = new ByteStream(0);
			stream.putMsb(TimeOut);
			stream.putMsb(select.option);
			stream.putMsb(KillPassword);
			stream.putMsb(RFU);
			if (select.option != 0)
				select.put(stream);
			return stream;
		}

	}

	/**
	 * Lock request and reply; fromStream reads nothing, so ack_lock returns default fields, and
	 * select must be assigned before toStream.
	 */
	public static class AckLock implements IByteStream {
		public short TimeOut;
		public XSelect select;
		public int AccessPassword;
		public short MaskBits;
		public short ActionBits;
		public byte[] Data;

		@Override
		public void fromStream(ByteStream stream) {

		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(TimeOut);
			stream.putMsb(select.option);
			stream.putMsb(AccessPassword);
			stream.putMsb(MaskBits);
			stream.putMsb(ActionBits);
			if (select.option != 0)
				select.put(stream);
			return stream;
		}

	}

	/**
	 * Write request and reply; like the kill and lock classes, the reply body is ignored and
	 * select must be set before encoding.
	 */
	public static class AckWrite implements IByteStream {
		public short TimeOut;
		public XSelect select;
		public int Address;
		public byte MemBank;
		public int AccessPassword;
		public byte[] Data;

		@Override
		public void fromStream(ByteStream stream) {
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(TimeOut);
			stream.putMsb(select.option);
			// The access password and select block are written only when the select option is
			// nonzero; Data is written last in both cases.
			stream.putMsb(Address);
			stream.putMsb(MemBank);
			if (select.option != 0) {
				stream.putMsb(AccessPassword);
				select.put(stream);
			}
			stream.putMsb(Data);
			return stream;
		}

	}

	/**
	 * Byte-for-byte the same encoding as AckWrite.
	 */
	public static class AckWriteEpc implements IByteStream {
		public short TimeOut;
		public XSelect select;
		public int Address;
		public byte MemBank;
		public int AccessPassword;
		public byte[] Data;

		@Override
		public void fromStream(ByteStream stream) {
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(TimeOut);
			stream.putMsb(select.option);
			stream.putMsb(Address);
			stream.putMsb(MemBank);
			if (select.option != 0) {
				stream.putMsb(AccessPassword);
				select.put(stream);
			}
			stream.putMsb(Data);
			return stream;
		}

	}

	public static class AckSetBaudrate implements IByteStream {
		public int Baudrate;

		@Override
		public void fromStream(ByteStream stream) {
			// The whole payload is the single baud-rate value, read at the width of the int field.
			Baudrate = stream.getMsb(Baudrate);
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(Baudrate);
			return stream;
		}

	}

	public static class AckVersion implements IByteStream {
		public int BootloadVer;
		public int HardwareVer;
		public int FirmwareData;
		public int FirmwareVersion;
		public int SupportProtocol;

		@Override
		public void fromStream(ByteStream stream) {
			// The five values are read back to back in declaration order, each at the width of its
			// int field.
			BootloadVer = stream.getMsb(BootloadVer);
			HardwareVer = stream.getMsb(HardwareVer);
			FirmwareData = stream.getMsb(FirmwareData);
			FirmwareVersion = stream.getMsb(FirmwareVersion);
			SupportProtocol = stream.getMsb(SupportProtocol);
		}

		@Override
		public ByteStream toStream() {
			return null;
		}
	}

	public static class AckInventor implements IByteStream {
		public short timeout;
		public XSelect select;

		/**
		 * Defaults to a 1000 timeout and a select that requests metadata flags, which toStream
		 * always writes with the select block included.
		 */
		AckInventor() {
			timeout = 1000;
			select = new XSelect(XSelect.OPTION_BIT_META_FLAGS);
		}

		@Override
		public void fromStream(ByteStream stream) {
			// select.getX parses the whole reply, including the tag; getTag then reads the tag
			// that getX filled in.
			select.getX(stream);
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(timeout);
			stream.putMsb(select.option);
			select.put(stream);
			return stream;
		}

		public TagItem getTag() {
			return select.tag.toData();
		}

		@Override
		public String toString() {
			return "AckInventor{" + "timeout=" + timeout + ",select=" + select
					+ "}";
		}
	}

	public static class AckNInventor implements IByteStream {
		public short timeout;
		public short searchFlags;
		public XSelect select;
		public XEmbedded embedded;
		public int TagFound;
		public byte[] data;
		private final BaseReader reader;

		/**
		 * Keeps the reader so that a reply reporting buffered tags can switch the reader into
		 * buffer reading.
		 */
		AckNInventor(BaseReader reader) {
			this.reader = reader;
			timeout = 1000;
			select = new XSelect(XSelect.OPTION_BIT_META_FLAGS);
		}

		@Override
		public void fromStream(ByteStream stream) {
			// Order is option, search flags, tag count, optional embedded sub-command reply, and
			// then any trailing bytes.
			select.option = stream.getMsb(select.option);
			searchFlags = stream.getMsb(searchFlags);
			// The count is four bytes only when SEARCH_FLAG_4_BYTES is set; otherwise it is one
			// byte masked to 0..255, so a count byte of 0xC8 gives 200 instead of a negative
			// value.
			if ((searchFlags & RfidSLR1200Cmd.SEARCH_FLAG_4_BYTES) != 0)
				TagFound = stream.getMsb(TagFound);
			else
				TagFound = stream.getMsb((byte) 0) & 0xFF;
			if (TagFound > 0) {
				// tags are waiting in the reader buffer, fetch them next
				synchronized (reader) {
					// Locking on reader keeps the state change and the reset flag together for any
					// code that also locks reader; AckReadBuffer makes the reverse switch when the
					// buffer comes back empty.
					reader.cmd.readState = EReadState.READ_STATE_READ_BUFFER;
					reader.isNeedReset = true;
				}
			}
			// The embedded sub-command block is present only when SEARCH_FLAG_SUB_CMD is set.
			if ((searchFlags & RfidSLR1200Cmd.SEARCH_FLAG_SUB_CMD) != 0) {
				if (embedded == null)
					embedded = new XEmbedded();
				embedded.get(stream);
			}
			// Whatever follows the parsed fields is kept as raw data and is left null when nothing
			// remains.
			int avail = stream.getRemainSize();
			if (avail > 0)
				data = stream.getMsb(data, avail);
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(select.option);
			if (select.option != 0)
				select.put(stream);
			stream.putMsb(timeout);
			return null;
		}

		@Override
		public String toString() {
			return "AckNInventor{" + "timeout=" + timeout + ",searchFlags="
					+ searchFlags + ",select=" + select + ",embedded="
					+ embedded + ",TagFound=" + TagFound + ",data="
					+ Arrays.toString(data) + "}";
		}
	}

	/**
	 * Has no constructor that creates select, so select must be assigned before fromStream, which
	 * reads select.option first.
	 */
	public static class AckXInventor implements IByteStream {
		public short timeout;
		public short searchFlags;
		public int TagFound;
		public XSelect select;
		public XEmbedded embedded;
		public byte[] data;

		@Override
		public void fromStream(ByteStream stream) {
			select.option = stream.getMsb(select.option);
			if (select.option != 0)
				select.get(stream);
			searchFlags = stream.getMsb(searchFlags);
			// Unlike AckNInventor, the tag count is always read at full int width here, whatever
			// the search flags hold.
			TagFound = stream.getMsb(TagFound);
			if ((searchFlags & RfidSLR1200Cmd.SEARCH_FLAG_SUB_CMD) != 0) {
				if (embedded == null)
					embedded = new XEmbedded();
				embedded.get(stream);
			}
			int avail = stream.getRemainSize();
			if (avail > 0)
				data = stream.getMsb(data, avail);
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(select.option);
			if (select.option != 0)
				select.put(stream);
			stream.putMsb(timeout);
			return null;
		}

	}

	public static class AckRead implements IByteStream {

		public short timeout;
		public XSelect select;
		public byte bank;
		public int address;
		public byte count;
		public byte[] data;

		/**
		 * Creating select here lets fromStream store the option without a null check.
		 */
		public AckRead() {
			select = new XSelect(0);
		}

		@Override
		public void fromStream(ByteStream stream) {
			select.option = stream.getMsb(select.option);
			// When the reply carries metadata flags, select.get consumes the rest and data stays
			// null; otherwise the whole remainder is the read data that checkParser passes to
			// onRfidRead.
			if ((select.option & XSelect.OPTION_BIT_META_FLAGS) != 0) {
				select.get(stream);
			} else {
				int avail = stream.getRemainSize();
				if (avail > 0) {
					data = stream.getMsb(data, avail);
				}
			}
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(timeout);
			stream.putMsb(select.option);
			stream.putMsb(bank);
			stream.putMsb(address);
			stream.putMsb(count);
			// The access password comes from the shared static in BaseCmd, not from a field of
			// this object, and is sent only together with a select block.
			if (select.option != 0) {
				stream.putMsb(BaseCmd.mAccessPassword);
				select.put(stream);
			}
			return stream;
		}

		@Override
		public String toString() {
			return "AckRead{" + "timeout=" + timeout + ", select=" + select
					+ ", bank=" + bank + ", address=" + address + ", count="
					+ count + ", data=" + Arrays.toString(data) + "}";
		}
	}

	/**
	 * Reply to a buffer read, holding every tag the reader returned in one frame.
	 */
	public static class AckReadBuffer implements IByteStream {
		private final BaseReader reader;
		public static final byte OPTION_NEW_TAG = 0x00;
		public static final byte OPTION_PREV_TAG = 0x01;
		byte readOption;
		short metaFlags;
		byte tagCount;
		public final List<XAckTag> list = new ArrayList<XAckTag>();

		@Override
		public void fromStream(ByteStream stream) {
			// The header is metaFlags, readOption and tagCount, and each tag that follows is
			// parsed with the same metaFlags.
			metaFlags = stream.getMsb(metaFlags);
			readOption = stream.getMsb(readOption);
			tagCount = stream.getMsb(tagCount);
			// When the count is not above zero, no tags are parsed and the reader is sent back to
			// inventory.
			if (tagCount > 0) {
				for (int i = 0; i < tagCount; i++) {
					XAckTag tag = new XAckTag();
					tag.get(stream, metaFlags);
					list.add(tag);
				}
			} else {
				// buffer is empty, go back to inventory
				if (reader != null && reader.cmd != null) {
					// Taken under the reader lock for the same reason as in AckNInventor, so the
					// state and the reset flag change together.
					synchronized (reader) {
						reader.cmd.readState = EReadState.READ_STATE_INVENTORY;
						reader.isNeedReset = true;
					}
				}
			}
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			stream.putMsb(metaFlags);
			stream.putMsb(readOption);
			return stream;
		}

		@Override
		public String toString() {
			return "AckReadBuffer{" + "readOption=" + readOption + ",metaFlags="
					+ metaFlags + ",tagCount=" + tagCount + ",list=" + list
					+ "}";
		}

		/**
		 * Converts each parsed tag to a TagItem, keeping the order in which the reader returned
		 * them.
		 */
		public List<TagItem> getTags() {
			List<TagItem> rs = new ArrayList<TagItem>();
			for (XAckTag tag : list) {
				rs.add(tag.toData());
			}
			return rs;
		}

		/**
		 * reader may be null; it is used only in the empty-buffer branch, which checks for null
		 * first.
		 */
		AckReadBuffer(BaseReader reader) {
			this.reader = reader;
		}
	}

	/**
	 * Generic reply holder; ack_normal fills at most one of the four fields, chosen by payload
	 * length.
	 */
	public static class AckParam {
		public byte param;
		public short sparam;
		public int iparam;
		public long lparam;

		@Override
		public String toString() {
			return "AckParam{" + "param=" + param + ",sparam=" + sparam
					+ ",iparam=" + iparam + ",lparam=" + lparam + "}";
		}
	}

	/**
	 * Antenna configuration query; the option byte chosen on the request is echoed at the start of
	 * the reply.
	 */
	public static class AckGetAntConfig implements IByteStream {
		public byte option;
		public static final byte OPTION_GET_WORK_ANTANNA = 0x02;
		public static final byte OPTION_GET_READ_WRITE_POWER = 0x03;
		public static final byte OPTION_GET_READ_WRITE_POWER_TIME = 0x04;
		public static final byte OPTION_GET_DETECT_ANTANA = 0x05;
		public AntItem ant[];

		@Override
		public void fromStream(ByteStream stream) {
			this.option = stream.getMsb(option);
			if (this.option == OPTION_GET_WORK_ANTANNA) {
				// Only the working-antenna option is parsed, with the entry count set to half the
				// remaining bytes. Other options leave ant null. Each entry is the antenna twice, as
				// cmd_set_antennas writes it, and the second copy is skipped.
				int count = stream.getRemainSize() / 2;
				ant = new AntItem[count];
				for (int i = 0; i < count; i++) {
					ant[i] = new AntItem();
					ant[i].AntId = stream.getMsb(ant[i].AntId);
					stream.getMsb((byte) 0);
				}
			}
		}

		@Override
		public ByteStream toStream() {
			ByteStream stream = new ByteStream(0);
			// The request carries only the option byte.
			stream.putMsb(option);
			return stream;
		}
	}

	/**
	 * Per-antenna settings; AckGetAntConfig fills only AntId, and the other fields stay zero.
	 */
	public static class AntItem {
		public byte AntId;
		public byte isTX;
		public short WritePower;
		public short ReadPower;
		public short Time;
	}

	public RfidSLR1200Ack(BaseReader r) {
		super(r);
	}

	/**
	 * Used for every command without a dedicated parser. The payload goes into the widest field it
	 * fits: eight or more bytes fill lparam, four to seven fill iparam, two or three fill sparam,
	 * and one fills param. With three bytes, sparam gets the first two and the third is dropped. A
	 * null or empty payload gives an AckParam that is all zeros.
	 */
	private AckParam ack_normal(int statu, byte[] arrParam) {
		if (statu == 0) {
			AckParam ack = new AckParam();
			if (arrParam != null) {
				ByteStream stream = new ByteStream(arrParam);
				if (arrParam.length >= 8) {
					ack.lparam = stream.getMsb(ack.lparam);
				} else if (arrParam.length >= 4) {
					ack.iparam = stream.getMsb(ack.iparam);
				} else if (arrParam.length >= 2) {
					ack.sparam = stream.getMsb(ack.sparam);
				} else if (arrParam.length > 0) {
					ack.param = stream.getMsb(ack.param);
				}
			}
			return ack;
		}
		return null;

	}

	/**
	 * Passes the reader so that a reply reporting buffered tags can move it to buffer reading.
	 */
	private AckNInventor ack_ninventory(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckNInventor ack = new AckNInventor(reader);
			ack.fromStream(stream);
			return ack;
		} else {
			System.out.printf("ERROR : ack_ninventory() statu : %d", statu);
		}
		return null;
	}

	/**
	 * Returns a TagItem when the payload held a fast-read tag, so checkParser reports it as an
	 * inventory event; the other layouts return the AckExtCmd itself.
	 */
	private Object ack_ex_cmd(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckExtCmd ack = new AckExtCmd();
			ack.fromStream(stream);
			if (ack.tag != null)
				return ack.tag.toData();
			return ack;
		} else {
			System.out.printf("ERROR : ack_ex_cmd() statu : %d", statu);
		}
		return null;
	}

	/**
	 * Returns a list so that checkParser raises one inventory event per tag; the AckReadBuffer may
	 * also switch the reader back to inventory while parsing.
	 */
	private List<TagItem> ack_buffer_read(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckReadBuffer ack = new AckReadBuffer(reader);
			ack.fromStream(stream);
			return ack.getTags();
		}
		return null;
	}

	/**
	 * Returns the first two-byte value of the payload and ignores statu; the tx-power and rx-param
	 * helpers below do the same.
	 */
	private int ack_get_query(int statu, byte[] arrParam) {
		ByteStream stream = new ByteStream(arrParam);
		int param = stream.getUint16Msb();
		return param;
	}

	private int ack_get_tx_power(int statu, byte[] arrParam) {
		ByteStream stream = new ByteStream(arrParam);
		int param = stream.getUint16Msb();
		return param;
	}

	private int ack_get_rx_param(int statu, byte[] arrParam) {
		ByteStream stream = new ByteStream(arrParam);
		int param = stream.getUint16Msb();
		return param;
	}

	/**
	 * Ignores statu and always parses the payload as a baud rate.
	 */
	private AckSetBaudrate ack_set_baudrate(int statu, byte[] arrParam) {
		ByteStream stream = new ByteStream(arrParam);
		AckSetBaudrate ack = new AckSetBaudrate();
		ack.fromStream(stream);
		return ack;
	}

	/**
	 * Returns the single tag from an inventory reply, or null after printing the status when statu
	 * is nonzero.
	 */
	private TagItem ack_inventory(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckInventor ack = new AckInventor();
			ack.fromStream(stream);
			return ack.getTag();
		} else {
			System.out.printf("ERROR : ack_inventory() statu : %d\n", statu);
		}
		return null;
	}

	/**
	 * Each helper from here down returns null for a nonzero status and otherwise returns whatever
	 * its class's fromStream extracts.
	 */
	private AckVersion ack_get_version(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckVersion ack = new AckVersion();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	private AckRead ack_read(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckRead ack = new AckRead();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	private AckWrite ack_write(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckWrite ack = new AckWrite();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	private AckKill ack_kill(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckKill ack = new AckKill();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	private AckSubCmd ack_sub_cmd(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckSubCmd ack = new AckSubCmd();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	private AckLock ack_lock(int statu, byte[] arrParam) {
		if (statu == 0) {
			ByteStream stream = new ByteStream(arrParam);
			AckLock ack = new AckLock();
			ack.fromStream(stream);
			return ack;
		}
		return null;
	}

	// frame: 0xFF, len, cmd, status(2), data(len), crc16(2)
	@Override
	public synchronized BaseAck.FindResult findPackage(DataPipe pipe, int length) {
		BaseAck.FindResult result = new BaseAck.FindResult();
		for (int pos = 0; pos < length; pos++) {
			if (pipe.getAt(pos) == (byte) RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD) {
				int nlen = pipe.getAt(pos + 1) & 0xFF;
				// Seven bytes of framing surround the data; with the header at 3 and nlen = 2, end
				// is 12, the CRC sits at 10 and 11, and the checksum covers 4 through 9.
				int end = pos + nlen + 7;
				// A candidate is checked only when the whole frame, including the CRC, already
				// lies inside the pipe; otherwise the scan goes on to the next byte.
				if (end > 0 && end <= pipe.size()) {
					short crc16 = (short) (((pipe.getAt(pos + nlen + 5) & 0xFF) << 8
							| (pipe.getAt(pos + nlen + 6) & 0xFF)) & 0xFFFF);
					short crc16Check = RfidSLR1200Cmd.pipe_checksum(pipe,
							pos + 1, nlen + 4);
					// The positions are recorded before the CRC check, but a failed candidate is
					// never returned; the scan keeps looking for a later header.
					result.posHead = pos;
					result.posEnd = end;
					result.posLen = nlen;
					if (crc16 == crc16Check) {
						return result;
					}
				}
			}
		}
		// Null means no complete frame with a matching CRC was found within the first length
		// bytes.
		return null;
	}

	@Override
	public int checkParser(byte[] arrData0, int offset0, int length) {
		int offset = offset0;
		// Needs at least the header and four more bytes inside the array, and a non-negative
		// start.
		if (offset0 + 4 < arrData0.length && offset0 >= 0) {
			// Indexes go through the modulo, so positions past the array end wrap to its start as
			// in a ring buffer; the scan stops at the first header byte or at length.
			for (; (arrData0[offset % arrData0.length] & 0xff) != RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD
					&& offset < length; offset++)
				;
			// Checked again because the loop may have stopped at length without finding a header.
			if ((arrData0[offset % arrData0.length] & 0xff) == RfidSLR1200Cmd.RFID_SLR1200_CMD_HEAD) {
				offset++;
				if (offset + 4 < arrData0.length) {
					int nlen = arrData0[offset % arrData0.length] & 0xFF;
					int cmd = arrData0[(offset + 1) % arrData0.length] & 0xFF;
					// The two status bytes form one big-endian 16-bit value, for example 0x01 and
					// 0x05 give 0x0105.
					int statu = (arrData0[(offset + 2) % arrData0.length] & 0xFF) << 8
							| arrData0[(offset + 3) % arrData0.length] & 0xFF;
					offset = offset + 4;
					byte arrParam[] = null;
					if (nlen > 0) {
						arrParam = new byte[nlen];
						for (int i = 0; i < nlen; i++, offset++)
							arrParam[i] = arrData0[offset % arrData0.length];
					}
					// The CRC follows the data directly and is big-endian, high byte first.
					short crc16 = (short) ((arrData0[offset % arrData0.length] & 0xFF) << 8
							| arrData0[(offset + 1) % arrData0.length] & 0xFF);
					// The checksum starts nlen + 4 bytes back from the CRC, at the length byte, so
					// it covers length, command, both status bytes and the data. With the header
					// at 10 and nlen = 2, offset is 17 here and the checksum covers 11 to 16. The
					// bytes are taken through the ring, like the reads above.
					byte[] sum = new byte[nlen + 4];
					for (int i = 0; i < sum.length; i++)
						sum[i] = arrData0[(offset - nlen - 4 + i) % arrData0.length];
					short crc16Check = RfidSLR1200Cmd.checksum(sum, 0, sum.length);
					if (crc16 != crc16Check) {
						System.err.printf(
								TAG+":校验错误 : (%02x-%02x)\n",
								crc16, crc16Check);
						// A frame whose CRC does not match is dropped without being parsed.
						return 0; // 校验错误
					}
					// parser returns null for error statuses after it has reported them itself.
					Object result = parser(cmd, statu, arrParam);
					// A single TagItem comes from an inventory or extended-command reply.
					if (result instanceof TagItem && getTagEvent() != null) {
						getTagEvent().onRfidInventory(
								EResponseType.RESPONSE_TYPE_RESPONSE, cmd,
								(TagItem) result);
					}
					// Lists come from buffer reads; each TagItem in them is reported as a separate
					// inventory event.
					if (result instanceof List<?>) {
						List<?> list = (List<?>) result;
						for (Object obj : list) {
							if (obj instanceof TagItem) {
								TagItem item = (TagItem) obj;
								if (getTagEvent() != null)
									getTagEvent().onRfidInventory(
											EResponseType.RESPONSE_TYPE_RESPONSE,
											cmd, item);
							}
						}
					}
					// The tag id for a read event is the select data from the reply, but data
					// stored through RfidSLR1200Cmd takes precedence when present.
					if (result instanceof AckRead) {
						AckRead ack = (AckRead) result;
						byte[] epc = ack.select.data;
						if (RfidSLR1200Cmd.GetSelectData() != null)
							epc = RfidSLR1200Cmd.GetSelectData();
						ITagEvent evt = getTagEvent();
						if (evt != null)
							switch (BaseCmd.mBank) {
							case BANK_EPC:
								evt.onRfidRead(EBank.BANK_EPC, epc,
										ack.data, 0);
								break;
							case BANK_TID:
								evt.onRfidRead(EBank.BANK_TID, epc,
										ack.data, 0);
								break;
							case BANK_RFU:
								evt.onRfidRead(EBank.BANK_RFU, epc,
										ack.data, 0);
								break;
							case BANK_USR:
								evt.onRfidRead(EBank.BANK_USR, epc,
										ack.data, 0);
								break;
							}
					}
					// Returns 1 only when a reader event listener exists and the command byte is
					// not 0xFF; a null result still returns 1 then, but no response event is sent.
					// In every other case the frame is consumed and 0 is returned.
					if (getRfidEvent() != null && (cmd & 0xFF) != 0xFF) {
						if (result != null) {
							getRfidEvent().OnRfidResponse(reader,
									EResponseType.RESPONSE_TYPE_RESPONSE,
									convertLocalToCommon(cmd), arrParam, result);
						}
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Only the low byte of the code is compared. Several device commands, among them the buffer
	 * read and buffer clear, map to CMD_INVENTORY, and any code not listed maps to CMD_UNKNOW.
	 */
	@Override
	public ECmd convertLocalToCommon(int code) {
		ECmd cmd = ECmd.CMD_UNKNOW;
		switch (code & 0xFF) {
		case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY:
		case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:
			cmd = ECmd.CMD_INVENTORY;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_EX_CMD:
			cmd = ECmd.CMD_INVENTORY;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_SET_GPIO:
			cmd = ECmd.CMD_SET_GPIO;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_SET_ANTENNA:
			cmd = ECmd.CMD_SET_ANTENNA;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_WRITE:
			cmd = ECmd.CMD_WRITE;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_READ:
			cmd = ECmd.CMD_READ;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER:
		case RfidSLR1200Cmd.CMD_SLR1200_CLEAR_BUFFER:
			cmd = ECmd.CMD_INVENTORY;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_LOCK:
			cmd = ECmd.CMD_LOCK;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_KILL:
			cmd = ECmd.CMD_KILL;
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_SET_REGION:
			cmd = ECmd.CMD_SET_REGION;
		}
		return cmd;
	}

	@Override
	public Object parser(int cmd, int status, byte[] parameter) {
		Object result = null;
		// Stamps the reader on every reply, including error replies, before the status is looked
		// at.
		reader.lastInComing = System.currentTimeMillis();
		// A nonzero status clears isReady when the command was invalid and clears isFastRead when
		// fast reading stopped. It is then reported as an error event and no ack helper runs, so
		// the helpers below only ever see status 0.
		if (status != 0) {
			if (status == RfidSLR1200Err.ERROR_INVALID_COMMAND && reader.isReady)
				reader.isReady = false;
			if (status == RfidSLR1200Err.ERROR_STOP_FAST_READ && reader.isFastRead)
				reader.isFastRead = false;
			if (getRfidEvent() != null) {
				getRfidEvent().OnRfidResponse(reader,
						EResponseType.RESPONSE_TYPE_ERROR,
						convertLocalToCommon(cmd), parameter,
						reader.err.format(status));
			}
			return null;
		}
		// Commands without a case fall to ack_normal, which returns an AckParam sized to the
		// payload.
		switch (cmd) {
		case RfidSLR1200Cmd.CMD_SLR1200_SET_SUB_CMD:
			result = ack_sub_cmd(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY:
			result = ack_inventory(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_EX_CMD:
			result = ack_ex_cmd(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:
			result = ack_ninventory(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER:
			result = ack_buffer_read(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_GET_VERSION:
			result = ack_get_version(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_READ:
			result = ack_read(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_WRITE:
			result = ack_write(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_KILL:
			result = ack_kill(status, parameter);
			break;
		case RfidSLR1200Cmd.CMD_SLR1200_LOCK:
			result = ack_lock(status, parameter);
			break;
		default:
			result = ack_normal(status, parameter);
			break;
		}
		return result;
	}

}
