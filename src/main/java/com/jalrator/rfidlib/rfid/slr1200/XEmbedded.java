/*
 * Holds an embedded tag operation that is written into an outgoing frame, and reads back its
 * success and failure counts from a response. It defaults to a read of the TID bank. `setParam`
 * builds the parameter bytes that `put` then writes after a count, a length byte and an opcode.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.types.EBank;

public class XEmbedded {
    private static final boolean DEBUG = false;
	public byte count; // 协议单数据字长,GEN2 为字16 位位单位格式为1 到255 WORD 个。
	public byte opcode; // 为GEN2 协议下能使用的指令
	public byte[] values; // 数据及相应的其他需要添加的参数值

	public short OptSuccess; // 成功标签数目，HEX 格式。
	public short OptFailed; // 失败标签数目，HEX 格式。

	public XEmbedded() {
		initForTid();
	}

	/**
	 * The default is a read of 6 words from word address 0 of the TID bank, with zero rfu and zero
	 * password.
	 */
	public void initForTid() {
		this.count = 0x01;
		this.opcode = RfidSLR1200Cmd.CMD_SLR1200_READ;
		this.setParam((short) 0x00, (byte) 0x00, EBank.BANK_TID, 0x00, 6, 0);
		System.err.println("Embedded:" + SDK.arrayToText(this.values));
	}

	/**
	 * Parameters are written in order: rfu, ext flags, a bank code from 0 to 3, the word address,
	 * then the count. An unlisted bank writes no bank byte. `password` is accepted but not
	 * written.
	 */
	public void setParam(short rfu, byte extInformation, EBank bank, int word_addr, int word_count, int password) {
		ByteStream temp = new ByteStream(0);

		temp.putMsb(rfu);
		temp.putMsb(extInformation);
		switch (bank) {
		case BANK_RFU:
			temp.putMsb((byte) 0x00);
			break;
		case BANK_EPC:
			temp.putMsb((byte) 0x01);
			break;
		case BANK_TID:
			temp.putMsb((byte) 0x02);
			break;
		case BANK_USR:
			temp.putMsb((byte) 0x03);
			break;

		default:
			break;
		}

		temp.putMsb(word_addr);
		// The count byte is `word_count / 2`, so 6 becomes 3 and an odd count rounds down.
		temp.putMsb( (byte) (word_count / 2) );// 单位为2个字节
		this.values = temp.getData();
	}

	
	/**
	 * `values` must already be set, which the constructor guarantees. The length is cast to one
	 * byte, so it only fits values up to 255 bytes.
	 */
	public void put(ByteStream buf) {
		buf.putMsb(this.count);
		buf.putMsb((byte) this.values.length);
		buf.putMsb(this.opcode);
		if (this.values.length > 0) {
			buf.put(this.values);
		}
	}

	/**
	 * A response carries count, opcode, then the two 16-bit counters. No parameter bytes are read
	 * back, so `values` keeps its request contents.
	 */
	public void get(ByteStream bs) {
		this.count = bs.getMsb(this.count);
		this.opcode = bs.getMsb(this.opcode);

		this.OptSuccess = bs.getMsb(this.OptSuccess);
		this.OptFailed = bs.getMsb(this.OptFailed);

	}

	@Override
	public String toString() {
		return "XEmb{count=" + count
				+ ",opcode=" + opcode
				+ ",values=" + SDK.arrayToText(values)
				+ ",optSuccess=" + OptSuccess
				+ ",optFailed=" + OptFailed
				+ "}";
	}
}
