package com.jalrator.rfidlib.rfid.r2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.types.EBank;

import org.junit.Test;

import java.util.Arrays;

/**
 * R2000 frames with one byte per field, and the replies that are told apart by their form.
 */
public class R2000FramesTest {

    @Test
    public void fieldsGoOutAsOneByteEach() {
        byte[] freq = RfidR2KCmd.cmd_set_frequency_cust(4, 50, 20, 0x0E0C31);
        assertArrayEquals(new byte[]{4, 50, 20, 0x0E, 0x0C, 0x31}, Arrays.copyOfRange(freq, 4, freq.length - 1));
        // a cleared match is the match byte and a zero length
        byte[] clear = new RfidR2KCmd(null).rfid_set_select(EBank.BANK_EPC, 0, null);
        assertArrayEquals(new byte[]{1, 0}, Arrays.copyOfRange(clear, 4, clear.length - 1));
    }

    @Test
    public void repliesAreReadByTheirCommand() {
        RfidR2KAck ack = (RfidR2KAck) new RfidR2KReader(null, 8).getAck();
        // 34 degrees is a temperature, not a missing antenna
        assertTrue(ack.parser(0x7B, 0, new byte[]{0, 0x22}) instanceof RfidR2KAck.AckTemperature);
        assertTrue(ack.parser(0x89, 0, new byte[]{0, 0x22}) instanceof RfidR2KAck.AckDetectAnt);
        // a failed access answers with its one-byte error code
        assertTrue(ack.parser(0x81, 0, new byte[]{0x32}) instanceof RfidR2KAck.AckByte);

        // on an 8-channel reader the RSSI high bit moves antenna 1 to the upper group
        byte[] reply = {1, 0x30, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, (byte) (0x80 | 80)};
        assertEquals(5, ((TagItem) ack.parser(0x89, 0, reply)).ant);
        assertEquals(5, ((TagItem) ack.parser(0x8A, 0, reply)).ant);
        reply[reply.length - 1] = 80;
        assertEquals(1, ((TagItem) ack.parser(0x89, 0, reply)).ant);
        assertEquals(1, ((TagItem) ack.parser(0x8A, 0, reply)).ant);
    }
}
