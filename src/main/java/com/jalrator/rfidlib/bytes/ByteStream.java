/*
 * Reads and writes fixed-width integers, booleans, strings and byte runs over one byte store,
 * either a fixed array or a growable list, using a single cursor pos. Each successful read
 * advances pos, and so does each array write; list writes append to the end and leave pos alone,
 * so a list-backed stream can be filled and then read from pos 0. Unprefixed get/put methods use
 * little-endian order (low byte first) and the Msb variants use big-endian order; the static
 * ReadU16/ReadU32 helpers decode from a plain array without a stream. Reads that lack enough bytes
 * return 0 or null and leave pos unchanged, and array writes that lack room return false and write
 * nothing.
 */
package com.jalrator.rfidlib.bytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 字节流读写，支持定长数组和可变列表两种存储
public class ByteStream {
    private static final String TAG = "ByteStream";
    private static final boolean DEBUG = false;

    /**
     * Fixed store, set by the byte[] constructor (as a copy) or by the int constructor when len >
     * 0; writes overwrite it in place at pos.
     */
    private byte[] array = null;
    /**
     * Growable store; when set, every read and write uses it in preference to array. The List
     * constructor keeps the caller's list itself, so both sides see later changes to it.
     */
    private List<Byte> list = null;
    /**
     * Shared cursor: the next index to read, and for the array store also the next index to write.
     */
    private int pos = 0;

    /**
     * Copies data so that later changes to the caller's array do not reach the stream; a null
     * argument leaves both stores unset.
     */
    public ByteStream(byte[] data) {
        if (data != null) this.array = data.clone();
        this.pos = 0;
    }

    public ByteStream(List<Byte> data) {
        this.list = data;
        this.pos = 0;
    }

    /**
     * A len above 0 gives a zeroed fixed array of that size; 0 or a negative len gives an empty
     * growable list instead.
     */
    public ByteStream(int len) {
        if (len > 0) this.array = new byte[len];
        else list = new ArrayList<Byte>();
        this.pos = 0;
    }

    // 小端：低地址为低字节
    public static short ReadU16Lsb(byte[] data, int pos) {
        short d = 0;
        if (data.length > pos + 1) {
            d = (short) ((short) (data[pos + 1] & 0xff) << 8 |
                    (short) (data[pos] & 0xff));
        }
        return d;
    }

    /**
     * Big-endian counterpart: {0x12, 0x34} gives 0x1234, and it also returns 0 when fewer than two
     * bytes remain.
     */
    public static short ReadU16Msb(byte[] data, int pos) {
        short d = 0;
        if (data.length > pos + 1) {
            d = (short) ((short) (data[pos] & 0xff) << 8 |
                    (short) (data[pos + 1] & 0xff));
        }
        return d;
    }

    /**
     * Shifts in the bytes from pos+3 down to pos, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678;
     * returns 0 when fewer than four bytes sit at pos.
     */
    public static int ReadU32Lsb(byte[] data, int pos) {
        int d = 0;
        if (data.length > pos + 3) {
            d = (int) (((data[pos + 3] & 0xff) << 8 |
                    (data[pos + 2] & 0xff)) << 8 |
                    (data[pos + 1] & 0xff)) << 8 |
                    (int) (data[pos] & 0xff);
        }
        return d;
    }

    /**
     * Builds the top three bytes first, then shifts once more and ORs in data[pos+3], so {0x12,
     * 0x34, 0x56, 0x78} gives 0x12345678.
     */
    public static int ReadU32Msb(byte[] data, int pos) {
        int d = 0;
        if (data.length > pos + 3) {
            d = d | (int) ((data[pos] & 0xff) << 8 |
                    (data[pos + 1] & 0xff)) << 8 |
                    (int) (data[pos + 2] & 0xff);
            d = d << 8 | (int) (data[pos + 3] & 0xff);
        }
        return d;
    }

    /**
     * Rewinds the cursor and empties a list store; an array store keeps its bytes, so later writes
     * overwrite them from index 0.
     */
    public void reset() {
        this.pos = 0;
        if (this.list != null)
            this.list.clear();
    }

    /**
     * Reverses the whole store in place regardless of pos, and pos stays where it was. The array
     * goes through a temporary copy because swapping by reading and writing the same array in one
     * forward pass would overwrite bytes before they are moved.
     */
    public void reverse() {
        if (this.array != null && this.array.length > 0) {
            int len = this.array.length;
            byte[] tmp = new byte[len];
            for (int i = 0; i < len; i++)
                tmp[i] = this.array[len - i - 1];
            System.arraycopy(tmp, 0, this.array, 0, this.array.length);
        }
        if (this.list != null) {
            Collections.reverse(list);
        }
    }

    /**
     * Picks the little-endian reader by the runtime type of t (Byte reads 1 byte, Short 2, Integer
     * 4); any other Number type, such as Long, returns null without reading.
     */
    public <T extends Number> Number getLsb(T t) {
        if (t instanceof Byte) return this.getUint8();
        if (t instanceof Short) return this.getUint16();
        if (t instanceof Integer) return this.getUint32();
        return null;
    }


    /**
     * These overloads ignore the argument's value; its static type only selects which reader runs,
     * so callers can write get(field) for a field of any width.
     */
    public byte get(byte t) {
        return this.getUint8();
    }

    public byte getMsb(byte t) {
        return this.getUint8Msb();
    }

    public short get(short t) {
        return this.getUint16();
    }

    public short getMsb(short t) {
        return this.getUint16Msb();
    }

    public int get(int t) {
        return this.getUint32();
    }

    public int getMsb(int t) {
        return this.getUint32Msb();
    }

    public long get(long t) {
        return this.getUint64();
    }

    public long getMsb(long t) {
        return this.getUint64Msb();
    }

    /**
     * The array argument is not filled; the bytes come back as a new array.
     */
    public byte[] get(byte[] t, int len) {
        return this.getArray(len);
    }

    public byte[] getMsb(byte[] t, int len) {
        return this.getArrayMsb(len);
    }


    /**
     * Reads one byte from the list if it is set, otherwise from the array. At the end it returns 0
     * without moving pos, so a real 0 byte and running out look the same.
     */
    public byte getUint8() {
        if (this.list != null && pos < this.list.size()) {
            return (byte) list.get(pos++);
        } else if (this.array != null && pos < this.array.length) {
            return (byte) array[pos++];
        } else
            return 0;
    }

    /**
     * A single byte has no order, so this behaves exactly like getUint8.
     */
    public byte getUint8Msb() {
        if (this.list != null && pos < this.list.size()) {
            return (byte) list.get(pos++);
        } else if (this.array != null && pos < this.array.length) {
            return (byte) array[pos++];
        } else
            return 0;
    }

    /**
     * Java evaluates operands left to right, so the first pos++ reads the low byte and the second
     * reads the high byte: 0x34, 0x12 gives 0x1234. Needs two bytes left (pos + 1 < size), else it
     * returns 0.
     */
    public short getUint16() {
        if (this.list != null && pos + 1 < this.list.size()) {
            return (short) ((short) ((byte) list.get(pos++) & 0xff) |
                    (short) ((byte) list.get(pos++) & 0xff) << 8);
        } else if (this.array != null && pos + 1 < this.array.length) {
            return (short) ((short) ((byte) array[pos++] & 0xff) |
                    (short) ((byte) array[pos++] & 0xff) << 8);
        } else
            return 0;

    }

    /**
     * The first byte read is shifted into the high half: 0x12, 0x34 gives 0x1234.
     */
    public short getUint16Msb() {
        if (this.list != null && pos + 1 < this.list.size()) {
            return (short) ((short) ((byte) list.get(pos++) & 0xff) << 8 |
                    (short) ((byte) list.get(pos++) & 0xff));
        } else if (this.array != null && pos + 1 < this.array.length) {
            return (short) ((short) ((byte) array[pos++] & 0xff) << 8 |
                    (short) ((byte) array[pos++] & 0xff));
        } else
            return 0;
    }

    /**
     * Needs four bytes from pos; byte k lands at bits 8*k, so 0x78, 0x56, 0x34, 0x12 gives
     * 0x12345678.
     */
    public int getUint32() {
        if (this.list != null && pos + 3 < this.list.size()) {
            return ((int) list.get(pos++) & 0xff) |
                    ((int) list.get(pos++) & 0xff) << 8 |
                    ((int) list.get(pos++) & 0xff) << 16 |
                    ((int) list.get(pos++) & 0xff) << 24;
        } else if (this.array != null && pos + 3 < this.array.length) {
            return ((int) array[pos++] & 0xff) |
                    ((int) array[pos++] & 0xff) << 8 |
                    ((int) array[pos++] & 0xff) << 16 |
                    ((int) array[pos++] & 0xff) << 24;
        } else
            return 0;
    }

    /**
     * Same four-byte check; the first byte read becomes bits 24 to 31.
     */
    public int getUint32Msb() {
        if (this.list != null && pos + 3 < this.list.size()) {
            return ((int) list.get(pos++) & 0xff) << 24 |
                    ((int) list.get(pos++) & 0xff) << 16 |
                    ((int) list.get(pos++) & 0xff) << 8 |
                    ((int) list.get(pos++) & 0xff);
        } else if (this.array != null && pos + 3 < this.array.length) {
            return ((int) array[pos++] & 0xff) << 24 |
                    ((int) array[pos++] & 0xff) << 16 |
                    ((int) array[pos++] & 0xff) << 8 |
                    ((int) array[pos++] & 0xff);
        } else
            return 0;
    }

    /**
     * Assembles the upper four bytes, then ORs in the lower four. The long casts before & 0xff
     * keep shifts of 32 and more from wrapping as they would on int. Returns 0 with pos unchanged
     * when fewer than eight bytes remain.
     */
    public long getUint64Msb() {
        long x = 0L;
        if (this.list != null && pos + 7 < this.list.size()) {
            x = ((long) list.get(pos++) & 0xff) << 56 |
                    ((long) list.get(pos++) & 0xff) << 48 |
                    ((long) list.get(pos++) & 0xff) << 40 |
                    ((long) list.get(pos++) & 0xff) << 32;
            x |= ((long) list.get(pos++) & 0xff) << 24 |
                    ((long) list.get(pos++) & 0xff) << 16 |
                    ((long) list.get(pos++) & 0xff) << 8 |
                    ((long) list.get(pos++) & 0xff);
        } else if (this.array != null && pos + 7 < this.array.length) {
            x = x | ((long) array[pos++] & 0xff) << 56 |
                    (long) ((long) array[pos++] & 0xff) << 48 |
                    ((long) array[pos++] & 0xff) << 40 |
                    ((long) array[pos++] & 0xff) << 32;
            x = x | (long) ((long) array[pos++] & 0xff) << 24 |
                    ((long) array[pos++] & 0xff) << 16 |
                    ((long) array[pos++] & 0xff) << 8 |
                    ((long) array[pos++] & 0xff);
        }
        return x;
    }

    /**
     * Little-endian eight-byte read: the first byte read fills bits 0 to 7 and the eighth fills
     * bits 56 to 63.
     */
    public long getUint64() {
        if (this.list != null && pos + 7 < this.list.size()) {
            return ((long) list.get(pos++) & 0xff) |
                    ((long) list.get(pos++) & 0xff) << 8 |
                    ((long) list.get(pos++) & 0xff) << 16 |
                    ((long) list.get(pos++) & 0xff) << 24 |
                    ((long) list.get(pos++) & 0xff) << 32 |
                    ((long) list.get(pos++) & 0xff) << 40 |
                    ((long) list.get(pos++) & 0xff) << 48 |
                    ((long) list.get(pos++) & 0xff) << 56;
        } else if (this.array != null && pos + 7 < this.array.length) {
            return ((long) array[pos++] & 0xff) |
                    ((long) array[pos++] & 0xff) << 8 |
                    ((long) array[pos++] & 0xff) << 16 |
                    ((long) array[pos++] & 0xff) << 24 |
                    ((long) array[pos++] & 0xff) << 32 |
                    ((long) array[pos++] & 0xff) << 40 |
                    ((long) array[pos++] & 0xff) << 48 |
                    ((long) array[pos++] & 0xff) << 56;
        } else
            return 0;

    }

    /**
     * Copies len bytes from pos into a new array in stream order, or returns null with pos
     * unchanged when fewer than len bytes remain; len 0 gives an empty array.
     */
    public byte[] getArray(int len) {
        if (this.list != null && pos + len <= this.list.size()) {
            byte[] d = new byte[len];
            for (int i = 0; i < len; i++)
                d[i] = list.get(pos++);
            return d;
        } else if (this.array != null && pos + len <= this.array.length) {
            byte[] d = new byte[len];
            for (int i = 0; i < len; i++)
                d[i] = array[pos++];
            return d;
        } else
            return null;

    }

    /**
     * Fills the result from its last index backwards, so stream bytes 1, 2, 3 come back as {3, 2,
     * 1}; len 0 or below gives null. With a list store, a list that is too short gives null
     * without trying the array.
     */
    public byte[] getArrayMsb(int len) {
        if (len <= 0) return null;
        byte[] d = null;
        if (this.list != null) {
            if (pos + len <= this.list.size()) {
                d = new byte[len];
                for (int i = 0; i < len; i++)
                    d[len - 1 - i] = (byte) list.get(pos++);
            }
        } else if (this.array != null && pos + len <= this.array.length) {
            d = new byte[len];
            for (int i = 0; i < len; i++)
                d[len - 1 - i] = array[pos++];
        }
        return d;
    }

    /**
     * Writes 1 for true and 0 for false. A list store always accepts the byte; an array store
     * returns false once pos has reached its end.
     */
    public boolean put(boolean d) {
        if (this.list != null) {
            this.list.add((byte) (d ? 1 : 0));
            return true;
        } else if (pos < this.array.length) {
            this.array[pos++] = (byte) (d ? 1 : 0);
            return true;
        } else
            return false;
    }

    /**
     * String.getBytes() encodes with the platform default charset, so the byte count can differ
     * from s.length(). The array branch writes only when every byte fits.
     */
    public boolean put(String s) {
        byte[] d = s.getBytes();
        if (this.list != null) {
            for (byte i : d) {
                list.add(i);
            }
            return true;
        } else if (pos < this.array.length && pos + d.length <= this.array.length) {
            for (byte i : d) {
                this.array[pos++] = i;
            }
            return true;
        } else
            return false;
    }

    public boolean put(byte d) {
        if (this.list != null) {
            this.list.add(d);
            return true;
        } else if (pos < this.array.length) {
            this.array[pos++] = d;
            return true;
        } else
            return false;
    }

    public boolean putMsb(byte d) {
        if (this.list != null) {
            this.list.add(d);
            return true;
        } else if (pos < this.array.length) {
            this.array[pos++] = d;
            return true;
        } else
            return false;
    }

    /**
     * Low byte first: 0x1234 is written as 0x34, 0x12. An array store needs two free slots, else
     * it returns false with nothing written.
     */
    public boolean put(short d) {
        if (this.list != null) {
            this.list.add((byte) (d & 0xff));
            this.list.add((byte) ((d >> 8) & 0xff));
            return true;
        } else if (pos + 1 < this.array.length) {
            this.array[pos++] = (byte) (d & 0xff);
            this.array[pos++] = (byte) ((d >> 8) & 0xff);
            return true;
        } else
            return false;
    }

    /**
     * High byte first: 0x1234 is written as 0x12, 0x34.
     */
    public boolean putMsb(short d) {
        if (this.list != null) {
            this.list.add((byte) ((d >> 8) & 0xff));
            this.list.add((byte) (d & 0xff));
            return true;
        } else if (pos + 1 < this.array.length) {
            this.array[pos++] = (byte) ((d >> 8) & 0xff);
            this.array[pos++] = (byte) (d & 0xff);
            return true;
        } else
            return false;
    }

    /**
     * Four bytes, least significant first: 0x12345678 becomes 78 56 34 12. An array store needs
     * four free slots.
     */
    public boolean put(int d) {
        if (this.list != null) {
            this.list.add((byte) (d & 0xff));
            this.list.add((byte) ((d >> 8) & 0xff));
            this.list.add((byte) ((d >> 16) & 0xff));
            this.list.add((byte) ((d >> 24) & 0xff));
            return true;
        } else if (pos + 3 < this.array.length) {
            this.array[pos++] = (byte) (d & 0xff);
            this.array[pos++] = (byte) ((d >> 8) & 0xff);
            this.array[pos++] = (byte) ((d >> 16) & 0xff);
            this.array[pos++] = (byte) ((d >> 24) & 0xff);
            return true;
        } else
            return false;
    }

    /**
     * Most significant first: 0x12345678 becomes 12 34 56 78.
     */
    public boolean putMsb(int d) {
        if (this.list != null) {
            this.list.add((byte) ((d >> 24) & 0xff));
            this.list.add((byte) ((d >> 16) & 0xff));
            this.list.add((byte) ((d >> 8) & 0xff));
            this.list.add((byte) (d & 0xff));
            return true;
        } else if (pos + 3 < this.array.length) {
            this.array[pos++] = (byte) ((d >> 24) & 0xff);
            this.array[pos++] = (byte) ((d >> 16) & 0xff);
            this.array[pos++] = (byte) ((d >> 8) & 0xff);
            this.array[pos++] = (byte) (d & 0xff);
            return true;
        } else
            return false;
    }

    /**
     * Null is refused with false; an array store writes all of d or nothing.
     */
    public boolean put(byte[] d) {
        if (d == null) return false;
        if (this.list != null) {
            for (byte i : d) {
                this.list.add(i);
            }
            return true;
        } else if (pos + d.length <= this.array.length) {
            for (byte i : d) {
                this.array[pos++] = i;
            }
            return true;
        } else
            return false;
    }

    /**
     * Copies up to len bytes from d starting at offset and stops early at the end of d while still
     * returning true, so a short source is not reported.
     */
    public boolean put(byte[] d, int offset, int len) {
        if (this.list != null) {
            for (int i = 0; i < len; i++) {
                if (offset + i >= d.length) break;
                this.list.add(d[offset + i]);
            }
            return true;
        } else if (pos + len + offset <= this.array.length) {
            for (int i = 0; i < len; i++) {
                if (offset + i >= d.length) break;
                this.array[pos++] = d[offset + i];
            }
            return true;
        } else
            return false;
    }

    /**
     * Writes d last byte first, so {1, 2, 3} is stored as 3, 2, 1, which getArrayMsb turns back
     * into {1, 2, 3}.
     */
    public boolean putMsb(byte[] d) {
        if (this.list != null) {
            for (int i = 0; i < d.length; i++) {
                this.list.add(d[d.length - i - 1]);
            }
            return true;
        } else if (pos + d.length <= this.array.length) {
            for (int i = 0; i < d.length; i++) {
                this.array[pos++] = d[d.length - i - 1];
            }
            return true;
        } else
            return false;
    }

    /**
     * Writes d[offset] through d[offset+len-1] from last to first: offset 1 and len 2 on {1, 2, 3}
     * store 3, 2.
     */
    public boolean putMsb(byte[] d, int offset, int len) {
        if (this.list != null) {
            for (int i = 0; i < len; i++) {
                this.list.add(d[offset + len - 1 - i]);
            }
            return true;
        } else if (pos + offset + len <= this.array.length) {
            for (int i = 0; i < len; i++) {
                this.array[pos++] = d[offset + len - 1 - i];
            }
            return true;
        } else
            return false;
    }

    /**
     * True once pos has reached the end of the store in use.
     */
    public boolean isEmpty() {
        // With a list store, later appends make this false again, because writes never move pos.
        return pos >= length();
    }

    /**
     * Bytes in the store in use: the list, else the array; none when neither is set.
     */
    private int length() {
        return (this.list != null) ? this.list.size() : (this.array != null ? this.array.length : 0);
    }


    /**
     * A list store is copied into a new array, and an empty list gives null. An array store is
     * returned itself at full length whatever pos is, so changes to the result show up in the
     * stream.
     */
    public byte[] getData() {
        if (this.list != null) {
            if (this.list.size() > 0) {
                byte[] data = new byte[this.list.size()];
                for (int i = 0; i < this.list.size(); i++)
                    data[i] = this.list.get(i);
                return data;
            } else return null;
        } else
            return this.array;
    }


    /**
     * Bytes left to read from pos in the store in use.
     */
    public int getRemainSize() {
        // For a list store this counts appended bytes that pos has not yet passed.
        return length() - this.pos;
    }


}
