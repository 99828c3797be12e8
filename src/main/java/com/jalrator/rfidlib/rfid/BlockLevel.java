/*
 * Holds a resizable row of on/off flags and reports it in two packed forms. Flags are set one at a
 * time with setIndex or in aligned runs with setLevelData, and read back with getIndex,
 * getBlockCount and findPageMask, which packs 128 flags into a 16-byte page mask with the lowest
 * flag in bit 0 of each byte. makeBlock, used by toString, encodes how far the row is filled from
 * index 0 as three ints. resize, reset, clean, makeBlock and findPageMask are synchronized on the
 * instance; the single-flag accessors are not.
 */
package com.jalrator.rfidlib.rfid;

import java.util.ArrayList;
import java.util.List;

public class BlockLevel {
    public static final int PAGE_BYTES = 16;
    public static final int BYTE_BITS = 8;
    /**
     * 16 bytes of 8 bits each give 128 flags per page.
     */
    public static final int PAGE_ITEMS = PAGE_BYTES * BYTE_BITS;

    public short page = 0;
    public short index = 0; // 每页128个MASK。

    public final List<Boolean> list = new ArrayList<>();

    /**
     * A size of zero or less leaves the list empty.
     */
    public BlockLevel(int size) {
        list.clear();
        for (int i = 0; i < size; i++) {
            list.add(false);
        }
    }

    // 动态扩容
    public synchronized void resize(int size) {
        // Only a different size rebuilds the list, and then every flag restarts as false; the same
        // size keeps the current values.
        if (size != list.size()) {
            list.clear();
            for (int i = 0; i < size; i++) {
                list.add(false);
            }
        }
    }

    // ------------------------------------------------------------------------

    public void setIndex(int index, boolean on) {
        // An out-of-range index is only reported on stderr and otherwise ignored.
        if (index >= 0 && index < list.size()) {
            list.set(index, on);
        } else {
            System.err.println("setIndex(index:" + index + ",onoff:" + on + ")");
        }
    }

    /**
     * Sets a run of scale flags starting at offset * scale: level 0 gives 1024, level 1 gives 32,
     * any other level gives 1. For example, level 1 with offset 1 sets flags 32 to 63, and
     * positions at or past the list size are skipped.
     */
    private void setLevelData(int level, int offset, boolean on) {
        if (list.size() < 1) {
            return;
        }

        int scale = 1; // 0=1024,1=32,2=1。
        if (level == 0) {
            scale = 1024;
        } else if (level == 1) {
            scale = 32;
        }
        int from = offset * scale;
        int tail = from + scale;
        for (int k = from; k < tail; k++) {
            if (k < list.size()) {
                list.set(k, on);
            }
        }
    }

    /**
     * Out-of-range indexes read as false instead of throwing.
     */
    public boolean getIndex(int index) {
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        return false;
    }

    /**
     * After this, size is 0 and setIndex ignores every index until resize is called.
     */
    public synchronized void clean() {
        list.clear();
    }

    public synchronized void reset(boolean onoff) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, onoff);
        }
    }

    /**
     * block[2] holds the bits of the current 32-flag run, block[1] has one bit per full run inside
     * the current 1024 flags, and block[0] has one bit per full 1024 group. It returns at the
     * first run that is not full, and positions past the list size count as unset.
     */
    private synchronized int[] makeBlock() {
        int[] block = { 0, 0, 0 };
        // #Z1 | #Z2 | #K21 #K22 #K23 ... #K30 #K31

        int rounded = (list.size() + 1023) / 32 * 32;
        if (list.size() < 1) {
            return block;
        }
        for (int i_z1 = 0; i_z1 < rounded; i_z1++) {
            int k_z1 = i_z1 * 1024;
            // check whole block!
            block[1] = 0;
            for (int k_z2 = 0; k_z2 < 32; k_z2++) {
                // 32*k_z2;
                int k = k_z1 + k_z2 * 32;
                // 检查32个：
                block[2] = 0;
                for (int bit = 0; bit < 32; bit++) {
                    int check_index = k + bit;
                    if (check_index < list.size() && list.get(k + bit)) {
                        block[2] |= (1 << bit);
                    }
                }

                // check & set
                if (block[2] == 0xffffffff) {
                    block[1] |= 1 << k_z2;
                } else {
                    return block;
                }
            }

            // block[1] is cleared at the start of each 1024 group, so after an early return it
            // only describes the group where filling stopped.
            if (block[1] == 0xffffffff) {
                block[0] |= 1 << i_z1;
            } else {
                return block;
            }
        }
        return block;
    }

    /**
     * Writes each int as 4 bytes, least significant first; for example, 0x12345678 becomes 78 56
     * 34 12.
     */
    public byte[] intToByte(int[] data) {
        byte[] dst = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            dst[i * 4 + 0] = (byte) (data[i] >> 0 & 0xff);
            dst[i * 4 + 1] = (byte) (data[i] >> 8 & 0xff);
            dst[i * 4 + 2] = (byte) (data[i] >> 16 & 0xff);
            dst[i * 4 + 3] = (byte) (data[i] >> 24 & 0xff);
        }
        return dst;

    }

    public int size() {
        return list.size();
    }

    /**
     * Page p covers flags p*128 to p*128+127, and byte i, bit b holds flag p*128 + i*8 + b. The
     * bound allows a start up to size+127: with size 10000, page 79 (start 10112) returns a mask
     * of all zero bytes and page 80 returns null.
     */
    synchronized byte[] findPageMask(int page) {
        byte page_data[] = new byte[PAGE_BYTES];
        int desire_length = size();

        int start = page * PAGE_ITEMS;
        if (page * PAGE_ITEMS > desire_length + PAGE_ITEMS - 1) {
            System.err.println("超出！");
            return null;
        }
        for (int i = 0; i < PAGE_BYTES; i++) {
            page_data[i] = 0;
            for (int bit = 0; bit < BYTE_BITS; bit++) {
                boolean onoff = getIndex(i * BYTE_BITS + start + bit);
                if (onoff) {
                    page_data[i] |= (1 << bit);
                }
            }
        }
        return page_data;

    }

    /**
     * Counts set flags by a full scan of the list.
     */
    public int getBlockCount() {
        int len = size();
        int count = 0;
        for (int i = 0; i < len; i++) {
            boolean onoff = getIndex(i);
            if (onoff) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("BlockLevel{");

        {
            int[] data = makeBlock();
            for (int i : data) {
                s.append(String.format("%x", i));
                s.append(",");
            }
        }

        s.append("}");
        return s.toString();
    }

    /**
     * In this demo, 0 to 2047 are set along with 2049 and 2050, so makeBlock gives {3, 0, 6}: two
     * full 1024 groups, then a run at 2048 whose bits 1 and 2 are set. This prints
     * BlockLevel{3,0,6,}.
     */
    public static void main(String[] args) {
        BlockLevel bm = new BlockLevel(10000);

        bm.setLevelData(0, 0, true);
        bm.setLevelData(0, 1, true);
        bm.setLevelData(1, 1, true);
        bm.setIndex(1024, true);
        bm.setIndex(1025, true);
        bm.setIndex(1026, true);
        bm.setIndex(2049, true);
        bm.setIndex(2050, true);
        bm.setIndex(8, true);
        bm.setIndex(10, true);

        bm.setIndex(1024, true);
        System.err.println(bm);
    }

}
