/*
 * Compares the fields of J2000 write frames and checks that the reply parser returns objects for
 * status-only replies and decodes the work-mode reply field by field.
 */
package com.jalrator.rfidlib.rfid.j2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.jalrator.rfidlib.rfid.types.EBank;

import org.junit.Test;

import java.util.Arrays;

/**
 * J2000 write frames, replies without payload and the work-mode reply.
 */
public class J2000FramesTest {

    /**
     * Strips the 3-byte head and the 2-byte tail, leaving only the command's fields.
     */
    private static byte[] fields(byte[] frame) {
        return Arrays.copyOfRange(frame, 3, frame.length - 2);
    }

    @Test
    public void blockAndCustomWritesCarryTheWriteFields() {
        byte[] data = {1, 2, 3, 4};
        // Block and custom writes must carry the same fields as a plain write; the extra argument
        // of cmd_cust_write leaves them unchanged.
        byte[] write = fields(RfidJ2KCmd.cmd_write(0x11223344, EBank.BANK_USR, (byte) 2, data));
        assertArrayEquals(write, fields(RfidJ2KCmd.cmd_block_write(0x11223344, EBank.BANK_USR, (byte) 2, data)));
        assertArrayEquals(write, fields(RfidJ2KCmd.cmd_cust_write(0x11223344, EBank.BANK_USR, (byte) 2, (byte) 2, data)));
    }

    @Test
    public void repliesAreRead() {
        RfidJ2KAck ack = (RfidJ2KAck) new RfidJ2KReader(null, 1).getAck();
        // status-only replies: 6B inventory, 6B write, SPI data
        assertNotNull(ack.parser(0x50, 1, null));
        assertNotNull(ack.parser(0x53, 1, null));
        assertNotNull(ack.parser(0x87, 1, null));

        // a 16-bit mask takes two bytes, then the TID address and length
        RfidJ2KAck.AckSetting mode = (RfidJ2KAck.AckSetting) ack.parser(0x77, 0,
                new byte[]{0, 0, 0, 0, 4, 0, 1, 0, 16, (byte) 0xAB, (byte) 0xCD, 2, 6});
        // The 16 at index 8 is the mask length in bits, so 16 / 8 = 2 bytes, AB CD, are read. The
        // next two bytes become AdrTid 2 and LenTid 6.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, mode.MaskData);
        assertEquals(2, mode.AdrTid);
        assertEquals(6, mode.LenTid);

        // Two different codes must format to different texts.
        RfidJ2KErr err = new RfidJ2KErr();
        assertNotEquals(err.format(RfidJ2KErr.ERR_J2K_CUSTOMER_CMD_ERROR), err.format(RfidJ2KErr.ERR_J2K_TOTAL_TAG));
    }
}
