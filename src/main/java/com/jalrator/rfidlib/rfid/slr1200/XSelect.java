/*
 * Holds one select filter and the tag report read back with it. Outbound, a constructor sets
 * option, address and a cloned data pattern, then getPutSize sizes the frame and put writes
 * address, length and data to a ByteStream. Inbound, each get variant reads a two-byte metaFlags
 * word only when the META_FLAGS bit is set, and passes those flags to the shared tag reader.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

@SuppressWarnings("unused")
public class XSelect {
    private static final String TAG = "XSelect";
    private static final boolean DEBUG = false;

    public byte option; // OPTION_BIT_xx

    public int address;
    public short lenght;
    public byte data[];

    public final XAckTag tag = new XAckTag();

    /**
     * NONE, EPC_NO_ADDR and RFU are matched against option with ==, while LEN_2BYTE and META_FLAGS
     * are tested by mask; USR and RFU are plain numbers, not single bits.
     */
    public static final int OPTION_BIT_NONE = 0;
    public static final int OPTION_BIT_EPC_NO_ADDR = (1 << 0);
    public static final int OPTION_BIT_TID = (1 << 1);
    public static final int OPTION_BIT_USR = 3;
    public static final int OPTION_BIT_EPC = (1 << 2);
    public static final int OPTION_BIT_INVERT = (1 << 3);
    public static final int OPTION_BIT_META_FLAGS = (1 << 4);
    public static final int OPTION_BIT_RFU = 5;
    public static final int OPTION_BIT_LEN_2BYTE = (1 << 5);


    /**
     * In getEpcLen each flag adds a fixed byte count; META_FLAG_EPC is zero and adds nothing.
     */
    public static final int META_FLAG_EPC = 0;
    public static final int META_FLAG_COUNT = (1 << 0);
    public static final int META_FLAG_RSSI = (1 << 1);
    public static final int META_FLAG_ANT = (1 << 2);
    public static final int META_FLAG_FREQ = (1 << 3);
    public static final int META_FLAG_TIME = (1 << 4);
    public static final int META_FLAG_RFU = (1 << 5);
    public static final int META_FLAG_PROTOCOL = (1 << 6);
    public static final int META_FLAG_LENGHT = (1 << 7);

    /**
     * Every constructor sets it to EPC|COUNT|RSSI|ANT|LENGHT, which is 0x87, and the get variants
     * replace it.
     */
    public short metaFlags;

    public XSelect(int opt) {
        this.option = (byte) (opt & 0xFF);
        this.address = 0;
        this.data = null;
        this.lenght = 0;
        this.metaFlags = META_FLAG_EPC|META_FLAG_COUNT|META_FLAG_RSSI|META_FLAG_ANT|META_FLAG_LENGHT;
    }

    /**
     * d must not be null because it is cloned; lenght is its size cast to short.
     */
    public XSelect(int op, int add, byte d[]) {
        this.metaFlags = META_FLAG_EPC|META_FLAG_COUNT|META_FLAG_RSSI|META_FLAG_ANT|META_FLAG_LENGHT;
        this.option = (byte) (op & 0xFF);
        this.address = add;
        this.data = d.clone();
        this.lenght = (short) d.length;
    }

    public XSelect(int opt, byte d[]) {
        this.metaFlags = META_FLAG_EPC|META_FLAG_COUNT|META_FLAG_RSSI|META_FLAG_ANT|META_FLAG_LENGHT;
        this.option = (byte) (opt & 0xFF);
        this.address = 0;
        this.data = d.clone();
        this.lenght = (short) d.length;
    }

    /**
     * Sums 1, plus 4 unless option equals EPC_NO_ADDR, plus 1 or 2 length bytes per LEN_2BYTE,
     * plus lenght when data is set; option EPC with 12 data bytes gives 1+4+1+12 = 18.
     */
    public int getPutSize() {
        if (option == OPTION_BIT_NONE)
            return 1;

        if (option == OPTION_BIT_RFU)
            return 1;

        int ret = 1+4;
        if (option == OPTION_BIT_EPC_NO_ADDR)
            ret = 1;

        if ((option & OPTION_BIT_LEN_2BYTE) != 0)
            ret += 2;
        else
            ret += 1;

        if ((lenght > 0) && (data != null)) {
            ret += lenght;
        }

        return ret;
    }

    /**
     * Writes nothing for NONE or RFU; otherwise writes the address unless option equals
     * EPC_NO_ADDR, then the length as a short or a byte, then the data.
     */
    public void put(ByteStream bs) {
        if (option == OPTION_BIT_NONE)
            return;

        if (option == OPTION_BIT_RFU)
            return;

        if (option != OPTION_BIT_EPC_NO_ADDR) {
            bs.putMsb(this.address);
        }

        if ((this.option & OPTION_BIT_LEN_2BYTE) != 0)
            bs.putMsb((short)((this.lenght) & 0xFFFF));
        else
            bs.putMsb((byte) ((this.lenght) & 0xFF));

        if (this.option != OPTION_BIT_NONE) {
            // A null or empty data array with a positive lenght only prints a message to stderr.
            if (this.lenght > 0) {
                if ((this.data != null)) {
                    if (this.data.length > 0) {
                        bs.putMsb(this.data);
                    } else {
                        System.err.println("data.length is (0)");
                    }
                } else {
                    System.err.println("data is (null)!");
                }
            }
        }
    }

    /**
     * Subtracts every enabled metadata field and 2 checksum bytes from totalLen, with COUNT adding
     * 4 or else 3; the default flags give 4+1+1+2+2 = 10, so totalLen 22 yields 12 and anything up
     * to 10 yields 0.
     */
    int getEpcLen(int totalLen) {
        int metaSize = 0;

        if ((metaFlags & META_FLAG_COUNT) != 0)
            metaSize += 4;
        else
            metaSize += 3; // 包含pduHead

        if ((metaFlags & META_FLAG_RSSI) != 0)
            metaSize += 1;

        if ((metaFlags & META_FLAG_ANT) != 0)
            metaSize += 1;

        if ((metaFlags & META_FLAG_FREQ) != 0)
            metaSize += 3;

        if ((metaFlags & META_FLAG_TIME) != 0)
            metaSize += 4;

        if ((metaFlags & META_FLAG_RFU) != 0)
            metaSize += 2;

        if ((metaFlags & META_FLAG_PROTOCOL) != 0)
            metaSize += 1;

        if ((metaFlags & META_FLAG_LENGHT) != 0)
            metaSize += 2;

        metaSize += 2; // 补偿校验码
        if ((totalLen > metaSize)) {
            return totalLen - metaSize; // - 包含pduHead
        }
        return 0;
    }

    /**
     * metaFlags is cleared first, so a frame without the META_FLAGS bit is parsed with flags 0.
     */
    public void get(ByteStream bs) {
        metaFlags = 0;
        option = bs.get(option);
        if ((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }

        tag.get(bs, metaFlags);
    }

    /**
     * Follows the same steps as get, but uses the tag's getX reader.
     */
    public void getX(ByteStream bs) {
        metaFlags = 0;
        option = bs.get(option);
        if ((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }

        tag.getX(bs, metaFlags);
    }

    /**
     * The caller has already consumed the header byte, so the META_FLAGS bit comes from pduHead
     * and option keeps its old value.
     */
    public void get(ByteStream bs, byte pduHead) {
        // 处于外部套接过程
        metaFlags = 0;
        if ((pduHead & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }

        tag.get(bs, metaFlags);
    }

    /**
     * Reads metaFlags unconditionally, without clearing it or reading an option byte first.
     */
    public void getMetaFlags(ByteStream bs) {
        metaFlags = bs.getMsb(metaFlags);
        tag.get(bs, metaFlags);
    }

    public String toString() {
        return "XSelect{" +
                "option=" + option +
        ",metaFlags="+metaFlags+
                ",address=" + address +
                ",lenght=" + lenght +
                ",data=" + Arrays.toString(data) +
        ",tag="+tag+
                '}';
    }
}
