/*
 * Parses one tag report from a `ByteStream` into public fields and converts it to a `TagItem`. A
 * bitmask of `XSelect` metadata flags decides which optional fields are present, and they must be
 * read in this fixed order because each read advances the stream. The three parse methods differ
 * only in how they find the EPC length. `get` reads a 16-bit length in bits, `getFastRead` reads a
 * single byte length in bytes, and `getX` infers it from the bytes left in the stream. `toData`
 * then copies the useful fields into a `TagItem`, attaching the extra data as a TID when it is 12
 * bytes long.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;

public class XAckTag {
    private static final boolean DEBUG = true;
	public byte readCount; // 标签被模块读取的次数。
	public byte rssi; // R Read signal strength value（RSSI） when reading tag
	public byte antId; // 天线ID号

	public int frequency; // 读到该标签时候的频率值
	public int timestamp; // 读到该标签时候的时间戳，单位为毫秒
	public short rfu; // 预留。
	/*
	 * 0:6 BTAG 1:6B PTAG 2:15693 ISO 3:GEN2 TAG GB 4:GEN2 TAG EPC 5:GEN2 TAG UII 6:2106
	 * Taro(ISO+GEN2)
	 */
    public byte protocol;

    public short dataLenght;
    public byte[] data; // 相应的数据
    public short epcLenght; // 用位（bit）表示的epc 码长度，值为EPC长度及其他字段长度之和。
    public short pc; // 标签的PC 值
    public byte[] epc; // EPC 数据。
	public short crc; // CRC 值。

	/**
	 * The stream must be positioned at the first metadata byte. The EPC length counts bits and
	 * also covers the 2-byte PC and 2-byte CRC, which is why 4 bytes are subtracted below. For
	 * example, a length of 128 bits gives 16 − 4 = 12 EPC bytes.
	 */
	public void get(ByteStream bs, int extInformation) {

        if((extInformation&XSelect.META_FLAG_COUNT)!=0) this.readCount = bs.getMsb(this.readCount); // 标签被模块读取的次数。
        if((extInformation&XSelect.META_FLAG_RSSI)!=0) this.rssi = bs.getMsb(this.rssi);
        // Only the low four bits are kept, so the antenna id is always between 0 and 15.
        if((extInformation&XSelect.META_FLAG_ANT)!=0) this.antId = (byte)(bs.getMsb(this.antId) & 0x000F);
        if((extInformation&XSelect.META_FLAG_FREQ)!=0) {
            byte high  = bs.get((byte) 0); // 1，2，3 Reading the high eight-bit returned frequency
            byte mid = bs.get((byte) 0); // Reading the middle eight-bit returned frequency
            byte low = bs.get((byte) 0); // Reading the low eight-bit returned frequency
            // The three bytes are combined big-endian into a 24-bit value, and the 0xFF masks stop
            // sign extension. For example, bytes 0D C2 58 give 0x0DC258, which is 901720.
            this.frequency = (((high & 0xFF) << 16) | ((mid & 0xFF) << 8) | (low & 0xFF));
        }
        if((extInformation&XSelect.META_FLAG_TIME)!=0) this.timestamp = bs.getMsb(this.timestamp);
        if((extInformation&XSelect.META_FLAG_RFU)!=0) this.rfu = bs.getMsb(this.rfu);
        if((extInformation&XSelect.META_FLAG_PROTOCOL)!=0) this.protocol = bs.getMsb(this.protocol);
        if((extInformation&XSelect.META_FLAG_LENGHT)!=0) {
            this.dataLenght = bs.getMsb(this.dataLenght);
            // The data length is in bits and is converted to bytes; 96 bits gives 12 bytes. When
            // the length is 0, `data` keeps whatever it held before.
            if(this.dataLenght > 0){
                this.data = bs.getMsb(this.data, this.dataLenght / 8);
            }

        }
        this.epcLenght = bs.getMsb(this.epcLenght);
        this.pc = bs.getMsb(this.pc);
		// With a zero or negative length the EPC bytes are not read, but the CRC read still
		// follows.
		if (epcLenght > 0) {
            this.epc = bs.getMsb(this.epc, epcLenght / 8 - 4);
        } else {
            if(DEBUG) System.err.println("长度为空！");
        }

		this.crc = bs.getMsb(this.crc);
	}

    /**
     * The layout matches `get` up to the EPC length. Here that length is a single byte counted in
     * bytes, so 16 gives 16 − 4 = 12 EPC bytes.
     */
    public void getFastRead(ByteStream data, short extInformation) {

        if((extInformation&XSelect.META_FLAG_COUNT)!=0) this.readCount = data.getMsb(this.readCount); // 标签被模块读取的次数。
        if((extInformation&XSelect.META_FLAG_RSSI)!=0) this.rssi = data.getMsb(this.rssi);
        if((extInformation&XSelect.META_FLAG_ANT)!=0) this.antId = (byte)(data.getMsb(this.antId) & 0x000F);
        if((extInformation&XSelect.META_FLAG_FREQ)!=0) {
            byte high  = data.get((byte) 0); // 1，2，3 Reading the high eight-bit returned frequency
            byte mid = data.get((byte) 0); // Reading the middle eight-bit returned frequency
            byte low = data.get((byte) 0); // Reading the low eight-bit returned frequency
            this.frequency = (((high & 0xFF) << 16) | ((mid & 0xFF) << 8) | (low & 0xFF));
        }
        if((extInformation&XSelect.META_FLAG_TIME)!=0) this.timestamp = data.getMsb(this.timestamp);
        if((extInformation&XSelect.META_FLAG_RFU)!=0) this.rfu = data.getMsb(this.rfu);
        if((extInformation&XSelect.META_FLAG_PROTOCOL)!=0) this.protocol = data.getMsb(this.protocol);
        if((extInformation&XSelect.META_FLAG_LENGHT)!=0) {

            this.dataLenght = data.getMsb(this.dataLenght);
            if(this.dataLenght > 0){
                this.data = data.getMsb(this.data, this.dataLenght / 8);
            }

        }
        // 快读模式下EPC长度只占一个字节
        this.epcLenght = (short) data.getMsb((byte) this.epcLenght);
        this.pc = data.getMsb(this.pc);
        if (epcLenght > 0) {
            this.epc = data.getMsb(this.epc, epcLenght - 4);
        } else {
            System.out.println("EPC长度为空！");
        }
        this.crc = data.getMsb(this.crc);
    }

    /**
     * This variant reads no PC field. The EPC simply takes everything left in the stream except
     * the final 2 CRC bytes.
     */
    public void getX(ByteStream bs, int extInfo) {
        if((extInfo&XSelect.META_FLAG_COUNT)!=0) this.readCount = bs.getMsb(this.readCount); // 标签被模块读取的次数。
        if((extInfo&XSelect.META_FLAG_RSSI)!=0) this.rssi = bs.getMsb(this.rssi);
        // Unlike the other two parsers, the antenna byte is stored unmasked.
        if((extInfo&XSelect.META_FLAG_ANT)!=0) this.antId = bs.getMsb(this.antId);
        //1，2，3 Rferquency
        if((extInfo&XSelect.META_FLAG_FREQ)!=0) {
            byte high = bs.get((byte) 0); // 1，2，3 Reading the high eight-bit returned frequency
            byte mid = bs.get((byte) 0); // Reading the middle eight-bit returned frequency
            byte low = bs.get((byte) 0); // Reading the low eight-bit returned frequency
            this.frequency = (((high & 0xFF) << 16) | ((mid & 0xFF) << 8) | (low & 0xFF));
        }
        if((extInfo&XSelect.META_FLAG_TIME)!=0) this.timestamp = bs.getMsb(this.timestamp);
        if((extInfo&XSelect.META_FLAG_RFU)!=0) this.rfu = bs.getMsb(this.rfu);
        if((extInfo&XSelect.META_FLAG_PROTOCOL)!=0) this.protocol = bs.getMsb(this.protocol);
        if((extInfo&XSelect.META_FLAG_LENGHT)!=0) {

            this.dataLenght = bs.getMsb(this.dataLenght);
            if(this.dataLenght > 0){
                this.data = bs.getMsb(this.data, this.dataLenght / 8);
            }

        }
        // The "+ 2" and "/ 8 − 4" cancel to the remaining size minus 2 bytes. For example, 14
        // bytes left gives 12 EPC bytes and leaves 2 for the CRC.
        this.epcLenght =  (short) ((bs.getRemainSize()+ 2) * 8);
        if (epcLenght > 0) {
            this.epc = bs.getMsb(this.epc, epcLenght / 8 - 4);
        } else {
            if(DEBUG) System.err.println("长度为空！");
        }

        this.crc = bs.getMsb(this.crc);
    }

	/**
	 * The frequency, protocol and rfu fields are not carried into the `TagItem`. `data` becomes
	 * the TID only when it is exactly 12 bytes, which happens when the data length was 96 to 103
	 * bits.
	 */
	public TagItem toData() {
		TagItem tmpXAckReadTag = new TagItem (rssi, pc, epc, crc, antId);
		if(this.data != null && this.data.length == 12)
			tmpXAckReadTag.tid = this.data;
		tmpXAckReadTag.count = this.readCount;
		tmpXAckReadTag.time = this.timestamp;
		return tmpXAckReadTag;
	}

	@Override
	public String toString() {
		return "XAckTag{readCount=" + readCount
				+ ",rssi=" + rssi
				+ ",antId=" + antId
				+ ",frequency=" + frequency
				+ ",timestamp=" + timestamp
				+ ",rfu=" + rfu
				+ ",protocol=" + protocol
				+ ",dataLenght=" + dataLenght
				+ ",data=" + SDK.arrayToText(data)
				+ ",epcLenght=" + epcLenght
				+ ",pc=" + String.format("%04x", pc)
				+ ",epc=" + SDK.arrayToText(epc)
				+ ",crc=" + String.format("%04x", crc)
				+ "}";
	}
}
