/*
 * Holds one HF tag's identity (uid, key, data, block, size, page, card type) and a cache of
 * 16-byte memory blocks keyed by block number. AddMem updates the data of a cached block in place
 * when its number is already present, otherwise appends a copy, and FindMem returns the cached
 * instance itself. The copy constructor clones the uid, key and dat arrays but puts the same
 * HFTagBlock objects into the new list, so both tags share their cached blocks. Both isSame forms
 * compare uids byte by byte and return false when any uid is missing.
 */
package com.jalrator.rfidlib.hf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class NfcTag {
    public static class HFTagBlock {
        public int block;
        /**
         * Always 16 bytes, whatever length the constructors are given.
         */
        public byte[] data = new byte[16];

        public HFTagBlock() {
            this.block = 0;
        }

        public HFTagBlock(int blk, byte[] dat) {
            this.block = blk;
            // Copies at most 16 bytes: a 20-byte input keeps its first 16, and a 4-byte input
            // leaves bytes 4 to 15 at zero.
            for (int i = 0; i < dat.length && i < data.length; ++i) data[i] = dat[i];
        }

        public HFTagBlock(HFTagBlock other) {
            // A null source leaves block 0 and all-zero data.
            if (other != null) {
                this.block = other.block;
                System.arraycopy(other.data, 0, data, 0, data.length);
            }
        }

        public String getText() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; ++i) {
                builder.append(String.format("%02X", data[i]));
                // Adds a space after every fourth byte, so 16 bytes give four 8-digit groups, and
                // the text ends with a space.
                if (i % 4 == 3) builder.append(" ");
            }
            return builder.toString();
        }
    }

    public enum EHFCardType {
        Mifare_Unknow,
        Mifare_UltraLight,
        Mifare_One_S50,
        Mifare_One_S70,
        Mifare_ProX,
        Mifare_DESFire;

        /**
         * Maps a size code to a card type, for example 0x0400 to Mifare_One_S50; any code not
         * listed, including 0, gives Mifare_Unknow.
         */
        public static EHFCardType value(int size) {
            switch (size) {
                case 0x0200:
                    return Mifare_One_S70;
                case 0x0400:
                    return Mifare_One_S50;
                case 0x0800:
                    return Mifare_ProX;
                case 0x4400:
                    return Mifare_UltraLight;
                case 0x4403:
                    return Mifare_DESFire;
                default:
                    return Mifare_Unknow;
            }
        }
    }

    public byte[] uid;
    public byte[] key;
    public byte[] dat;
    public byte block;
    public int size = 1024;
    public int page = 0;

    public EHFCardType type = EHFCardType.Mifare_Unknow;

    public List<HFTagBlock> mem = new ArrayList<HFTagBlock>();

    public NfcTag() {
    }

    public NfcTag(NfcTag other) {
        if (other != null) {
            if (other.uid != null) uid = other.uid.clone();
            if (other.key != null) key = other.key.clone();
            if (other.dat != null) dat = other.dat.clone();
            block = other.block;
            size = other.size;
            page = other.page;
            type = other.type;
            mem.clear();
            // Adds the same block objects, so data written through one tag's blocks shows in the
            // other.
            mem.addAll(other.mem);
        }
    }

    public NfcTag(byte[] id) {
        if (id != null) uid = id.clone();
    }

    public void AddMem(HFTagBlock block) {
        boolean sub = false;
        for (HFTagBlock t : mem) {
            // The loop does not stop at the first match, so every entry with this block number
            // gets all 16 bytes.
            if (t.block == block.block) {
                System.arraycopy(block.data, 0, t.data, 0, t.data.length);
                sub = true;
            }
        }
        // Stores a copy, so later changes to the caller's block do not reach the cache.
        if (!sub) mem.add(new HFTagBlock(block));
    }

    /**
     * Returns the stored instance, so writes to its data change the cache; returns null when the
     * block is absent.
     */
    public HFTagBlock FindMem(int blk) {
        for (HFTagBlock t : mem) {
            if (t.block == blk) return t;
        }
        return null;
    }

    public void cleanMem() {
        mem.clear();
    }

    public boolean isSame(byte[] other) {
        // Returns false if either uid is null, even when both are null.
        if (uid != null && other != null) {
            if (uid.length != other.length) return false;
            for (int i = 0; i < uid.length; ++i) {
                if (uid[i] != other[i]) return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isSame(final NfcTag other, final NfcTag t) {
        // Both tags and both of their uids must be non-null, otherwise the result is false.
        if (other != null && t != null && other.uid != null && t.uid != null) {
            if (other.uid.length != t.uid.length) return false;
            for (int i = 0; i < other.uid.length; ++i) {
                if (other.uid[i] != t.uid[i]) return false;
            }
            return true;
        }
        return false;
    }


    @Override
    public String toString() {
        return "NfcTag{" +
                "type=" + type +
                ",uid=" + Arrays.toString(uid) +
                ",key=" + Arrays.toString(key) +
                ",block=" + block +
                ",dat=" + Arrays.toString(dat) +
                ",size=" + size +
                ",page=" + page +
                '}';
    }
}
