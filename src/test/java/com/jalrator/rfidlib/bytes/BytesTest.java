/*
 * Checks what ByteStream returns when reads run past its end or puts run out of room, and the
 * one-byte encoding of a ByteObject without a payload.
 */
package com.jalrator.rfidlib.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The byte stream and value rules the command builders and reply parsers rest on.
 */
public class BytesTest {

    @Test
    public void listStreamReadPastItsEndGivesNothing() {
        // With one byte stored, any wider read returns 0 or null without consuming it, so the
        // later getUint8 still yields 7. After that, getUint8 gives 0 and the stream is empty.
        ByteStream stream = new ByteStream(0);
        stream.put((byte) 7);
        assertFalse(stream.isEmpty());
        assertEquals(1, stream.getRemainSize());
        assertEquals(0, stream.getUint16());
        assertEquals(0, stream.getUint32());
        assertEquals(0L, stream.getUint64());
        assertEquals(0L, stream.getUint64Msb());
        assertNull(stream.getArray(2));
        assertEquals(7, stream.getUint8());
        assertEquals(0, stream.getUint8());
        assertTrue(stream.isEmpty());
        assertEquals(0, stream.getRemainSize());
    }

    @Test
    public void arrayStreamTakesAStringThatFillsIt() {
        // A four-byte stream that holds one byte takes "abc" exactly and returns true. "d" then
        // has no room and returns false.
        ByteStream stream = new ByteStream(4);
        stream.put((byte) 1);
        assertTrue(stream.put("abc"));
        assertArrayEquals(new byte[]{1, 'a', 'b', 'c'}, stream.getData());
        assertFalse(stream.put("d"));
    }

    @Test
    public void valueWithoutPayloadEncodesAsItsTag() {
        // Only the tag byte is written: 0 for an arbitrary Object and 12 for a null
        // IByteReadWrite.
        assertArrayEquals(new byte[]{0}, new ByteObject("flag", new Object()).toBytes());
        assertArrayEquals(new byte[]{12}, new ByteObject((IByteReadWrite) null).toBytes());
    }
}
