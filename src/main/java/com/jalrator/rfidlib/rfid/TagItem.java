/*
 * Holds one tag read: either a UHF tag (PC word, EPC, TID, user and reserved banks, CRC, signal
 * strength, antenna, read count and times) or, when isHF is set, an NFC tag in nfc. Constructors
 * and setters cache an XOR checksum of EPC and TID, and the match methods use it as a cheap filter
 * before comparing bytes. Display text, keyword matching and EPC sorting all go through
 * getTextEpc, whose output follows the static flags UseShowEpcUtf8 and UseShowEpcInvert. Those
 * flags, and the sort settings that compareTo reads, are shared by every instance and persisted by
 * updateSetup. Records move through toJSON/fromJSON, the short postJSON form and OnReadWrite.
 */
package com.jalrator.rfidlib.rfid;

import android.content.Context;

import com.jalrator.rfidlib.bytes.ByteFile;
import com.jalrator.rfidlib.bytes.IByteReadWrite;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.hf.NfcTag;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagItem implements Comparable<TagItem>, IByteReadWrite {
    private static final boolean DEBUG = false;
    public static boolean UseRecordTimes = true;

    public int rssi; // 标签信号强度
    public short pc; // 标签PC
    /**
     * Cached makeFastCrc values of tid and epc, where -1 means not yet computed. isMatchTid and
     * isMatchEpc fill them in on first use, and constructors that skip a null array leave -1 in
     * place.
     */
    public short tidCrc = -1;
    public short epcCrc = -1;
    public byte[] epc; // 标签EPC数据
    public Object tag; // 标签数据包对象
    public int crc; // 标签CRC校验
    public int ant; // 标签多天线
    /**
     * Used only by the index sort. The copy constructor, fromJSON and OnReadWrite set it, but the
     * value constructors do not, so items built that way start at 0.
     */
    private int index; // 标签序号
    public boolean upload = false;
    public long time; // 标签时间
    public long first; // 首次时间
    public int count; // 读取次数
    public byte []tid; // 标签TID数据
    public byte []user; // 标签用户区数据
    public byte []rfu; // 标签保留区数据
    public int []aRssi = new int[3]; // 3个历史信号强度
    /**
     * Each entry packs an antenna in the high half and an RSSI in the low half (see makeAntRssi).
     * findAntAndRssi treats a 0 entry as a free slot.
     */
    public int []aAnt = new int[8]; // 多天线信号强度
    public int drawX = 0;
    public int drawY = 0;
    public boolean selected = false;
    /**
     * The list is final, so copies and fromJSON replace its contents rather than the list itself.
     */
    public final List<Long> listTime = new ArrayList<Long>();

    // 构造函数，采用对象复制方式
    public TagItem(TagItem item) {
        this.index = item.index;
        this.pc = item.pc;
        this.crc = item.crc;
        this.ant = item.ant;

        this.tag = item.tag;

        this.rssi = item.rssi;
        this.time = item.time;
        this.first = item.first;
        this.count = item.count;
        this.selected = item.selected;
        // These arrays are assigned by reference, so the copy and the source share aRssi and aAnt,
        // and an update to one shows in the other; tag is shared the same way.
        this.aRssi = item.aRssi;
        this.aAnt = item.aAnt;

        this.drawX = item.drawX;
        this.drawY = item.drawY;

        // The byte banks are cloned, so later changes to the source's arrays do not reach the
        // copy. The checksums are rebuilt from the clones, and a null bank leaves its checksum at
        // -1.
        if (item.epc != null) {
            this.epc = item.epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        if (item.tid != null) {
            this.tid = item.tid.clone();
            this.tidCrc = makeFastCrc(this.tid);
        }

        if (item.user != null) {
            this.user = item.user.clone();
        }
        if (item.rfu != null) {
            this.rfu = item.rfu.clone();
        }

        listTime.clear();
        listTime.addAll(item.listTime);

        this.isHF = item.isHF;
        // A new NfcTag is built from item.nfc for every copy, including UHF items whose nfc was
        // never set.
        this.nfc = new NfcTag(item.nfc);
        this.upload = item.upload;
    }

    public TagItem(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    /**
     * Builds a PC word whose top five bits hold the length in 16-bit words, rounding an odd byte
     * count up; all other bits are 0. A 12-byte EPC gives 6 words, and 6 << 11 = 0x3000; 5 bytes
     * give 3 words, or 0x1800. The 0x1f mask wraps 63 or 64 bytes (32 words) to 0, and null gives
     * 0.
     */
    public static short makePC(byte[] bytes) {
        if (bytes != null) {
            return (short) ((((bytes.length + 1) / 2) & 0x01f) << 11);
        }
        return (short) 0;
    }

    // 快速校验：每两个字节一组，组内首字节同时参与低8位和高8位的异或
    private static short makeFastCrc(byte []data) {
        // Null and empty input both give 0, which differs from the -1 used as the not-computed
        // marker.
        if (data == null) return 0;
        if (data.length == 0) return 0;
        // Each pass reads the first byte of a pair and then skips the second with i++, so
        // odd-index bytes never change the result. For {0x12,0x34,0x56}: 0x12 ^ 0x1200 = 0x1212,
        // then ^ 0x56 gives 0x1244. Because different arrays can share a value, the matchers still
        // compare every byte afterwards.
        int crc = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            crc ^= b;
            if (i + 1 < data.length) {
                crc ^= b << 8;
                i++;
            }
        }
        return (short)(crc & 0xffff);
    }

    public boolean equal(TagItem item) {
        return equalTo(this, item);
    }

    private static boolean equalTo(TagItem item1, TagItem item2) {
        if (item1 == null || item2 == null)
            return false;

        if (item1.isHF != item2.isHF)
            return false;

        // HF items compare only through NfcTag.isSame; no UHF field is consulted.
        if (item1.isHF) {
            return NfcTag.isSame(item1.nfc, item2.nfc);
        }

        // UHF items must agree on the high byte of PC. TID decides only when both sides have one,
        // while EPC always decides, and isMatchEpc rejects a pair where either EPC is null. The
        // call may fill item1's cached checksums.
        if ((item1.pc & 0xff00) != (item2.pc & 0xff00))
            return false;
        if (item1.tid != null && item2.tid != null) {
            if (!item1.isMatchTid(item2.tid)) return false;
        }
        return item1.isMatchEpc(item2.epc);
    }

    /**
     * Lays out the PC high byte, then the PC low byte, then the EPC reversed. For pc 0x3000 and
     * epc {0xA1,0xB2}, the result is {0x30,0x00,0xB2,0xA1}. A null EPC gives null, which
     * make_Gen2_Crc16 turns into 0.
     */
    private static byte[] makeMsbArray(short pc, byte []bytes) {
        if (bytes != null) {
            byte[] data = new byte[bytes.length + 2];
            data[0] = (byte) ((pc >> 8) & 0xff); // 高字节在前
            data[1] = (byte) (pc & 0xff); // 低字节在后

            // 计算CRC，先倒序：EPC区的字节流倒序（包含PC区，不包含CRC）
            for (int i = 0; i < bytes.length; i++) {
                data[i + 2] = bytes[bytes.length - i - 1];
            }

            return data;
        }
        return null;
    }

    // 标签CRC计算
    public static int makeCrc(short pc, byte []epc) {
        // 标签的原始EPC数据，不做任何处理，倒序计算校验CRC，PC拼在EPC前面也参与计算
        byte []bytes = makeMsbArray(pc, epc);
        return make_Gen2_Crc16(bytes);
    }

    // 可用于计算CRC：make_Gen2_Crc16(makeMsbArray(pc, epcArray)) == (short)(crc)

    public void release() {
        // Drops only the four byte banks. The cached checksums and every other field, nfc
        // included, keep their values, and a UHF item shows (x) as its EPC afterwards.
        if (this.epc != null)
            this.epc = null;
        if (this.tid != null)
            this.tid = null;
        if (this.user != null)
            this.user = null;
        if (this.rfu != null)
            this.rfu = null;
    }

    /**
     * Recomputes the CRC over PC plus the reversed EPC and compares it with the low 16 bits of
     * crc, because crc is cast to short first. A null EPC gives 0, so the check then passes only
     * when the low half of crc is 0.
     */
    public boolean checkCrc() {
        byte []bytes = makeMsbArray(this.pc, this.epc);
        short crc16 = make_Gen2_Crc16(bytes);
        return (crc16 == (short)(this.crc));
    }

    /**
     * Unlike the five-argument forms, this one computes epcCrc even when epc is null, storing 0
     * rather than -1. The EPC is cloned, so the caller may reuse its buffer.
     */
    public TagItem(int rssi, short pc, byte []epc, int crc) {
        this.rssi = rssi;
        this.pc = pc;
        if (epc != null) {
            this.epc = epc.clone();
        }
        this.epcCrc = makeFastCrc(this.epc);
        this.crc = crc;
        this.ant = 0;
    }

    public TagItem(int rssi, short pc, byte []epc, int crc, int ant)  {
        this.rssi = rssi;
        this.pc = pc;
        if (epc != null) {
            this.epc = epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        this.crc = crc;
        this.ant = ant;
    }

    public TagItem(int rssi, short pc, byte []epc, byte []tid, int crc) {
        this.rssi = rssi;
        // Only the high byte of pc is kept, so items made by this constructor always have a low PC
        // byte of 0.
        this.pc = (short)(pc & 0xff00);

        if (epc != null) {
            this.epc = epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        if (tid != null) {
            this.tid = tid.clone();
            this.tidCrc = makeFastCrc(this.tid);
        }

        this.crc = crc;
        this.ant = 0;
    }

    public byte[] getEpc() {
        return this.epc;
    }

    /**
     * The check values reflect the array at this moment. Changing its contents later leaves epcCrc
     * stale, and isMatchEpc would then reject equal data.
     */
    public void setEpc(byte []epc) {
        this.epc = epc; // 传递进来的是指針，不是深度复制
        this.epcCrc = makeFastCrc(this.epc); // 采用了快速计算方式
    }

    /**
     * Works MSB-first: each byte is XORed into the high byte of the register, then eight shifts
     * apply poly whenever bit 15 falls out, and the result is complemented. With the start value
     * 0xFFFF and poly 0x1021 used by the one-argument form, this is the EPC Gen2 CRC-16. A range
     * that runs past the array end stops the loop instead of throwing.
     */
    private static short make_Gen2_Crc16(short crc, short poly, byte []data, int start, int len) {
        int ret = crc & 0xFFFF;
        int temp;
        int flag = 0;
        for(int k = 0; k < len; k ++) {
            if((start + k) >= data.length) break;
            ret ^= (data[start + k]& 0xFF)<<8;
            for(int i = 0; i < 8; i ++) {
                flag = ret & 0x8000;
                temp = (ret<<1)&0xFFFF;
                if(flag!=0) {
                    ret = (temp ^ poly) & 0xFFFF;
                } else {
                    ret = temp;
                }
            }
        }

        return (short) (ret ^ 0xffff);
    }

    private static short make_Gen2_Crc16(short crc, short poly, byte [] data){
        return make_Gen2_Crc16(crc, poly, data, 0, data.length);
    }

    /**
     * Null input gives 0 rather than throwing.
     */
    private static short make_Gen2_Crc16(byte []data){
        if (data != null)
            return make_Gen2_Crc16((short)0xffff, (short)0x1021, data, 0, data.length);
        else
            return 0;
    }

    public static boolean UseCheckRssi = false;

    /**
     * When true, a UHF EPC whose 0x00 and 0xFF bytes are all trailing is shown as UTF-8 text
     * instead of hex.
     */
    public static boolean UseShowEpcUtf8 = true;

    /**
     * Swaps the byte order getTextEpc uses. By default, UHF hex runs from the last byte, while HF
     * hex and UTF-8 text run from the first; setting this flag reverses each of them.
     */
    public static boolean UseShowEpcInvert = false;

    // 将EPC按UTF-8转换成字符串，截去第一个0值之后的内容
    private String getEpcString() {
        // Called only after getTextEpc has checked epc for null. Working on a copy keeps epc
        // untouched when the bytes are reversed for display. trimZero cuts the text at the first
        // NUL character, so trailing zero padding vanishes and an all-zero EPC yields an empty
        // string.
        String s;
        try {
            // 调整epc的显示字节顺序
            byte []utf8Buffer = new byte [this.epc.length];
            if (UseShowEpcInvert) {
                for (int i = 0; i < this.epc.length; i++)
                    utf8Buffer[i] = this.epc[this.epc.length - i - 1];
            } else {
                System.arraycopy(this.epc, 0, utf8Buffer, 0, this.epc.length);
            }
            s = new String(utf8Buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = "";
        }
        return trimZero(s);
    }

    // 判断无效字节（0x00/0xff）是否只出现在末尾
    private boolean isValidEpcString(byte []buffer) {
        // Counts the 0x00 and 0xFF bytes, then subtracts one for each such byte in the trailing
        // run; a total of zero means none sits before the last text byte. {0x41,0x42,0x00,0x00}
        // gives 2 - 2 = 0, so true. In {0x41,0x00,0x42} the last byte is text, so 1 remains and
        // the result is false. Empty or all-padding arrays pass. Every other byte, valid UTF-8 or
        // not, counts as text.
        int i = 0;
        int count = 0;
        if (buffer == null) return false;
        for (i = 0; i < buffer.length; i++) {
            if (!isUtf8Byte(buffer[i]&0xff))
                count++;
        }
        for (i = buffer.length - 1; i >= 0; i--) {
            if (isUtf8Byte(buffer[i]&0xff))
                break;
            count--;
        }
        return (count == 0);
    }

    private boolean isUtf8Byte(int b) {
        if (b == 0)
            return false;
        if (b == 0xff)
            return false;
        return true;
    }

    public String getTextEpc() {
        // HF items show nfc.uid when it is set and epc otherwise, in forward order by default.
        if (this.isHF) {
            if (!UseShowEpcInvert)
                return getTextEpcLsb();
            else
                return getTextEpcMsb();
        } else {
            if (UseShowEpcUtf8) {
                if (this.epc != null && isValidEpcString(this.epc.clone())) {
                    return getEpcString();
                }
            }
            // On the hex fallback, the default shows the last EPC byte first.
            if (!UseShowEpcInvert)
                return getTextEpcMsb();
            else
                return getTextEpcLsb();
        }
    }

    /**
     * Keeps the characters before the first NUL character, or the whole string if there is none;
     * null stays null.
     */
    private static synchronized String trimZero(String s) {
        if (s != null) {
            if (s.length() > 0) {
                char []chars = s.toCharArray();
                int i = 0;
                for (i = 0; i < chars.length; i++) {
                    if (chars[i] == 0)
                        break;
                }
                char []temp = new char[i];
                System.arraycopy(chars, 0, temp, 0, i);
                s = new String(temp);
                return s;
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * Compares length first, then the fast checksum, then each byte in turn; the checksum only
     * filters, since it ignores odd-index bytes. A null argument or a null own EPC never matches,
     * so two items without an EPC do not match here. A -1 cache left by a constructor is filled
     * here.
     */
    boolean isMatchEpc(byte []epc2) {
        if (epc2 != null) {
            // 当一个为null值时不匹配
            if (this.epc == null)
                return false;
            if (epc2.length != this.epc.length)
                return false;
            short crc = makeFastCrc(epc2);
            if (this.epcCrc == -1)
                this.epcCrc = makeFastCrc(this.epc);
            if (crc != this.epcCrc) return false;

            for (int i = 0; i < epc2.length; i++) {
                if (this.epc[i] != epc2[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the same steps as isMatchEpc, over the TID bank and tidCrc.
     */
    boolean isMatchTid(byte []tid2) {
        if (tid2 != null) {
            // 当一个为null值时不匹配
            if (this.tid == null)
                return false;
            if (tid2.length != this.tid.length)
                return false;
            short crc = makeFastCrc(tid2);
            if (this.tidCrc == -1)
                this.tidCrc = makeFastCrc(this.tid);
            if (crc != this.tidCrc) return false;

            for (int i = 0; i < tid2.length; i++) {
                if (this.tid[i] != tid2[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    // 判断标签是否为同一个
    boolean isSameTag(TagItem item) {
        // Checks only the banks this item holds. With no EPC and no TID it matches any item, and a
        // TID present here must match item's TID, which fails when item has none. item must not be
        // null.
        if (this.epc != null) {
            if (!this.isMatchEpc(item.epc))
                return false;
        }
        if (this.tid != null) {
            return this.isMatchTid(item.tid);
        }
        return true;
    }

    /**
     * Appends a space after every count characters, including a trailing one: ABCDEF with count 2
     * gives "AB CD EF ". count must be positive, because 0 makes i % count divide by zero.
     */
    public String getTextSpaceEpc(int count) {
        String temp = getTextEpc();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < temp.length(); i++) {
            sb.append(temp.charAt(i));
            if ((i % count) == (count - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * The TID, user and reserved banks always use the last-byte-first hex form, whatever
     * UseShowEpcInvert is set to.
     */
    public String getTextSpaceTid(int count) {
        String temp = getTextTidMsb();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < temp.length(); i++) {
            sb.append(temp.charAt(i));
            if ((i % count) == (count - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public String getTextSpaceUsr(int count) {
        String temp = getTextUsrMsb();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < temp.length(); i++) {
            sb.append(temp.charAt(i));
            if ((i % count) == (count - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public String getTextSpaceRfu(int count) {
        String temp = getTextRfuMsb();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < temp.length(); i++) {
            sb.append(temp.charAt(i));
            if ((i % count) == (count - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Writes hex in array order, two upper-case digits per byte. Null gives (x), and arrays of 0
     * or 1 byte give an empty string because of the length > 1 test.
     */
    public static String getTextLsb(byte []data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            if (data.length > 1) {
                for (int i = 0; i < data.length; i++) {
                    sb.append(String.format("%02X", data[i]));
                }
            }
        } else {
            sb.append("(x)");
        }
        return sb.toString();
    }

    /**
     * Works like getTextLsb but runs from the last byte to the first, so {0x12,0x34} gives 3412.
     */
    public static String getTextMsb(byte []data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            if (data.length > 1) {
                for (int i = data.length - 1; i >= 0; i--) {
                    sb.append(String.format("%02X", data[i]));
                }
            }
        } else {
            sb.append("(x)");
        }
        return sb.toString();
    }

    public String getTextEpcLsb() {
        byte []data = epc;
        // For HF items, nfc.uid replaces epc when present; UHF items use epc.
        if (isHF) {
            if (nfc.uid != null)
                data = nfc.uid;
        }
        return getTextLsb(data);
    }

    public String getTextEpcMsb() {
        byte []data = epc;
        if (isHF) {
            if (nfc.uid != null)
                data = nfc.uid;
        }
        return getTextMsb(data);
    }

    public String getTextTidMsb() {
        return getTextMsb(tid);
    }

    public String getTextUsrMsb() {
        return getTextMsb(user);
    }

    public String getTextRfuMsb() {
        return getTextMsb(rfu);
    }

    public void setRfu(byte []data) {
        this.rfu = data; // 传递的是指針数据
    }

    /**
     * The caller's array is kept, and tidCrc is computed from it now, so the array must not change
     * afterwards.
     */
    public void setTid(byte []data) {
        this.tid = data;
        this.tidCrc = makeFastCrc(this.tid);
    }

    // 根据EPC的数据来显示颜色，单个TAG有一对一的关系
    public int getColorByEpc() {
        byte []buffer = this.epc;
        if (buffer != null && buffer.length >= 12) {
            // Each colour channel is the XOR of four EPC bytes, so only the first 12 bytes count;
            // an EPC starting 1,2,3,4 gets red 1^2^3^4 = 4. Shorter or null EPCs all get opaque
            // red 0xFFFF0000.
            int x = (buffer[0] ^ buffer[1] ^ buffer[2] ^ buffer[3]) & 0xff;
            int y = (buffer[4] ^ buffer[5] ^ buffer[6] ^ buffer[7]) & 0xff;
            int z = (buffer[8] ^ buffer[9] ^ buffer[10] ^ buffer[11]) & 0xff;
            // 色彩排列：AARRGGBB
            return 0xff000000 | (x << 16) | (y << 8) | z;
        }
        return 0xffff0000;
    }

    /**
     * Works on item.aAnt, not on this item's table. It first overwrites an entry whose packed
     * antenna field equals ant, then fills the first 0 entry, and otherwise replaces the weakest
     * entry when rssi is stronger. It returns false when nothing changes. An entry packed for
     * antenna 0 or 1 with RSSI 0 equals 0 and counts as free.
     */
    private boolean findAntAndRssi(TagItem item, int ant, int rssi) {
        for (int i = 0; i < item.aAnt.length; i++) {
            int temp = getAnt(item.aAnt[i]);
            if (temp == ant) { // 查找指定天线值的项目
                // 更新取最新值
                item.aAnt[i] = makeAntRssi(ant, rssi);
                return true;
            }
        }
        for (int i = 0; i < item.aAnt.length; i++) {
            if (item.aAnt[i] == 0) {
                item.aAnt[i] = makeAntRssi(ant, rssi);
                return true;
            }
        }
        // 查找最小值
        int min = 0xffff;
        for (int i = 0; i < item.aAnt.length; i++) {
            int item_rssi = getRssi(item.aAnt[i]);
            if (min > item_rssi) {
                min = item_rssi;
            }
        }
        if (min < rssi) {
            for (int i = 0; i < item.aAnt.length; i++) {
                if (min == getRssi(item.aAnt[i])) {
                    item.aAnt[i] = makeAntRssi(ant, rssi);
                    return true;
                }
            }
        }
        return false;
    }

    // 天线与信号强度打包：高16位为天线，低16位为信号强度
    public static int makeAntRssi(int ant, int rssi) {
        int temp = 0;

        temp = (ant > 0) ? (ant - 1) & 0x7fff : ant & 0x7fff;
        temp <<= 16;
        temp |= rssi & 0xffff;
        return temp;
    }

    // 解析接口ANT的格式命令
    public static int getRssi(int antRssi) {

        return antRssi & 0x00ffff;
    }

    /**
     * Reads bits 16 to 30, which hold ant - 1 for positive antennas, so it returns the stored
     * field rather than the number given to makeAntRssi.
     */
    public static int getAnt(int antRssi) {

        return (antRssi >> 16) & 0x007fff;
    }

    public void updateAntRssi() {
        int max_rssi[] = new int[3];
        for (int ant : this.aAnt) {
            int rssi = getRssi(ant);
            if (max_rssi[0] < rssi) {
                max_rssi[0] = rssi;
            }
        }
        for (int ant : this.aAnt) {
            int rssi = getRssi(ant);
            if (max_rssi[0] < rssi) {
                max_rssi[0] = rssi;
            }
        }
    }

    public void fromJSON(JSONObject jsonObject) {
        // index, pc, crc, ant, rssi, count, time and first are required. A missing one throws,
        // gets printed, and leaves every later field unchanged. epc, usr, tid, rfu and times are
        // optional.
        try {
            this.index = jsonObject.getInt("index");
            // pc is masked to 16 bits before the cast, so the signed short that toJSON writes
            // reads back unchanged.
            this.pc = (short) (jsonObject.getInt("pc") & 0xffff);
            this.crc = jsonObject.getInt("crc");

            if (jsonObject.has("epc")) {
                JSONArray array = jsonObject.getJSONArray("epc");
                this.epc = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    // Each element keeps only its low 8 bits, so 255 and -1 both become 0xFF. A
                    // non-numeric element throws and ends the parse at that point.
                    this.epc[i] = (byte) ((array.getInt(i)) & 0x00ff);
                }
                this.epcCrc = makeFastCrc(this.epc);
            }
            if (jsonObject.has("usr")) {
                JSONArray array = jsonObject.getJSONArray("usr");
                this.user = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    this.user[i] = (byte) ((array.getInt(i)) & 0x00ff);
                }
            }
            if (jsonObject.has("tid")) {
                JSONArray array = jsonObject.getJSONArray("tid");
                this.tid = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    this.tid[i] = (byte) ((array.getInt(i)) & 0x00ff);
                }
                this.tidCrc = makeFastCrc(this.tid);
            }
            if (jsonObject.has("rfu")) {
                JSONArray array = jsonObject.getJSONArray("rfu");
                this.rfu = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    this.rfu[i] = (byte) ((array.getInt(i)) & 0x00ff);
                }
            }

            this.ant = jsonObject.getInt("ant");
            this.rssi = jsonObject.getInt("rssi");
            this.count = jsonObject.getInt("count");
            this.time = jsonObject.getLong("time");
            this.first = jsonObject.getLong("first");
            // Without a times key, the existing listTime is kept, not cleared.
            if (jsonObject.has("times")) {
                JSONArray array = jsonObject.getJSONArray("times");
                listTime.clear();
                for (int i = 0; i < array.length(); i++) {
                    listTime.add(array.getLong(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the keys fromJSON reads, with the user bank under usr. Null banks and an empty time
     * list are left out. isHF, nfc, tag, upload, drawX, drawY and selected are not written, so
     * they do not survive a round trip.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("index", this.index);
            jsonObject.put("pc", this.pc);
            jsonObject.put("crc", this.crc);
            if (this.epc != null) {
                JSONArray array = new JSONArray(this.epc);
                jsonObject.put("epc", array);
            }
            if (this.user != null) {
                JSONArray array = new JSONArray(this.user);
                jsonObject.put("usr", array);
            }
            if (this.tid != null) {
                JSONArray array = new JSONArray(this.tid);
                jsonObject.put("tid", array);
            }
            if (this.rfu != null) {
                JSONArray array = new JSONArray(this.rfu);
                jsonObject.put("rfu", array);
            }
            jsonObject.put("ant", this.ant);
            jsonObject.put("rssi", this.rssi);
            jsonObject.put("count", this.count);
            jsonObject.put("time", this.time);
            jsonObject.put("first", this.first);
            if (listTime.size() > 0) {
                JSONArray array = new JSONArray(listTime);
                jsonObject.put("times", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds the short upload form. The EPC is the display text, so its format follows
     * UseShowEpcUtf8 and UseShowEpcInvert, and rssi and count go under rss and cnt.
     */
    public JSONObject postJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("epc", this.getTextEpc());
            jsonObject.put("ant", this.ant);
            jsonObject.put("rss", this.rssi);
            jsonObject.put("cnt", this.count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Passes each of the four display and sort settings through setup.readWrite under its own key,
     * with the write flag given to SetupReadWrite. The result is assigned back to the static
     * field, so it applies to every TagItem.
     */
    public static void updateSetup(Context context, boolean write) {
        SetupReadWrite setup = new SetupReadWrite(context, write);

        sortType = setup.readWrite("tag_item_setupsortType", sortType);
        sortOrder = setup.readWrite("tag_item_setupsortOrder", sortOrder);
        UseShowEpcUtf8 = setup.readWrite("tag_item_setupUseShowEpcUtf8", UseShowEpcUtf8);
        UseShowEpcInvert = setup.readWrite("tag_item_setupUseShowEpcInvert", UseShowEpcInvert);
    }

    /**
     * Runs a case-insensitive substring test on the display text, so a match depends on the
     * current display flags. An empty key matches every item, and a null key throws.
     */
    public boolean isMatch(String key) {
        String s = this.getTextEpc();
        s = s.toUpperCase();
        key = key.toUpperCase();
        return (s.contains(key));
    }

    @Override
    public TagItem clone() {
        // Goes through the copy constructor, so the same sharing and cloning rules apply.
        return new TagItem(this);
    }

    public static final int SORT_BY_INDEX = 0;
    public static final int SORT_BY_EPC = 1;
    public static final int SORT_BY_RSSI = 2;
    public static final int SORT_BY_TIME = 3;
    public static final int SORT_BY_COUNT = 4;

    /**
     * compareTo reads these on every call, and all instances share them; a sortOrder of true means
     * ascending.
     */
    public static int sortType = SORT_BY_INDEX;
    public static boolean sortOrder = true;

    @Override
    public int compareTo(TagItem i) {
        // Numeric keys compare by subtraction. The EPC key compares display strings, so hex and
        // UTF-8 EPCs interleave by character code. An unknown sortType makes every pair compare
        // equal.
        switch (sortType) {
            case SORT_BY_INDEX:
                if (sortOrder)
                    return this.index - i.index;
                else
                    return i.index - this.index;
            case SORT_BY_EPC: {
                String tag1 = this.getTextEpc();
                String tag2 = i.getTextEpc();
                if (sortOrder)
                    return tag1.compareTo(tag2);
                else
                    return tag2.compareTo(tag1);
            }
            case SORT_BY_RSSI:
                if (sortOrder)
                    return this.rssi - i.rssi;
                else
                    return i.rssi - this.rssi;
            case SORT_BY_TIME:
                if (sortOrder)
                    return (int) (this.time - i.time);
                else
                    return (int) (i.time - this.time);
            case SORT_BY_COUNT:
                if (sortOrder)
                    return this.count - i.count;
                else
                    return i.count - this.count;
            default:
                return 0;
        }
    }

    @Override
    public void OnReadWrite(ByteFile byteFile) {
        // The same sequence serves both reading and writing, with each value passed through
        // byteFile and assigned back, so adding or moving a field changes the stored layout for
        // both. first, listTime, upload, isHF and nfc are not included. The checksums are rebuilt
        // right after epc and tid, because those arrays may just have been replaced.
        this.index = byteFile.readWrite(this.index);
        this.pc = byteFile.readWrite(this.pc);
        this.rssi = byteFile.readWrite(this.rssi);
        this.epc = byteFile.readWrite(this.epc);
        this.epcCrc = makeFastCrc(this.epc);
        this.tid = byteFile.readWrite(this.tid);
        this.tidCrc = makeFastCrc(this.tid);
        this.user = byteFile.readWrite(this.user);
        this.rfu = byteFile.readWrite(this.rfu);
        this.crc = byteFile.readWrite(this.crc);
        this.ant = byteFile.readWrite(this.ant);
        this.count = byteFile.readWrite(this.count);
        this.time = byteFile.readWrite(this.time);
        this.drawX = byteFile.readWrite(this.drawX);
        this.drawY = byteFile.readWrite(this.drawY);
        this.selected = byteFile.readWrite(this.selected);
    }

    /**
     * Writes lower-case hex with a comma after every byte, including a trailing one: {0x0A,0xFF}
     * gives a[2]={0a,ff,}.
     */
    private static String arrayToString(byte []data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            sb.append("{空}");
        } else {
            sb.append("a[").append(data.length).append("]=").append("{");
            for (byte a : data) {
                sb.append(String.format("%02x,", a));
            }
            sb.append("}");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TagItem{").append("index").append('=').append(index);
        sb.append(",rssi").append('=').append(rssi);
        // pc and crc print as four hex digits of their low 16 bits, while the checksums print as
        // unsigned decimals.
        sb.append(",pc").append('=').append(String.format("%04x", pc&0xffff));
        sb.append(",crc").append('=').append(String.format("%04x", crc&0xffff));
        if (epc != null) {
            sb.append(",epc").append('=');
            sb.append(arrayToString(epc));
            sb.append(",epcCrc").append('=').append(epcCrc&0xffff);
        }
        if (tid != null) {
            sb.append(",tid").append('=');
            sb.append(arrayToString(tid));
            sb.append(",tidCrc").append('=').append(tidCrc&0xffff);
        }
        if (rfu != null) {
            sb.append(",rfu").append('=');
            sb.append(arrayToString(rfu));
        }
        if (user != null) {
            sb.append(",usr").append('=');
            sb.append(arrayToString(user));
        }
        sb.append(",ant").append('=').append(ant);
        sb.append(",cnt").append('=').append(count);
        sb.append(",time").append('=').append(time);
        sb.append(",first").append('=').append(first);
        if (tag != null) {
            sb.append(",tag").append('=').append(tag);
        }
        sb.append(",sel").append('=').append(selected);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Set only by the NfcTag constructor and carried over by copies. When true, equality goes
     * through NfcTag.isSame, and EPC display prefers nfc.uid.
     */
    public boolean isHF;
    public NfcTag nfc;

    /**
     * All UHF fields stay at their defaults, so epc is null and the EPC shows as (x) when the NFC
     * uid is also null.
     */
    public TagItem(NfcTag tag) {
        this.isHF = true;
        this.nfc = new NfcTag(tag);
    }
}
