/*
 * Writes a TagItem's fields into a write-mode ByteFile with OnReadWrite, loads those bytes into a
 * read-mode ByteFile, and has a blank TagItem read them back in the same order. Every field is
 * then compared, including the unset user and rfu arrays.
 */
package com.jalrator.rfidlib.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrator.rfidlib.rfid.TagItem;

import org.junit.Test;

/**
 * A TagItem saved through ByteFile comes back the same in a fresh TagItem.
 */
public class ByteFileTest {

    @Test
    public void tagItemRoundTrip() {
        TagItem tag = new TagItem(-48, (short) 0x3000, new byte[]{1, 2, 3, 4}, 0x1234, 3);
        tag.tid = new byte[]{(byte) 0xE2, 0, 0x34, 0x12};
        tag.count = 7;
        tag.time = 1700000000123L;
        tag.selected = true;
        ByteFile out = new ByteFile(true);
        tag.OnReadWrite(out);

        ByteFile in = new ByteFile(false);
        in.setBytes(out.getBytes());
        // The blank TagItem starts with a null EPC, and each compared field is overwritten by the
        // read.
        TagItem copy = new TagItem(0, (short) 0, null, 0);
        copy.OnReadWrite(in);

        assertEquals(tag.pc, copy.pc);
        assertEquals(tag.rssi, copy.rssi);
        assertArrayEquals(tag.epc, copy.epc);
        assertArrayEquals(tag.tid, copy.tid);
        // user and rfu were never set, so they were written as absent and read back as null.
        assertNull(copy.user);
        assertNull(copy.rfu);
        assertEquals(tag.crc, copy.crc);
        assertEquals(tag.ant, copy.ant);
        assertEquals(tag.count, copy.count);
        assertEquals(tag.time, copy.time);
        assertEquals(tag.selected, copy.selected);
    }
}
