package com.jalrator.rfidlib.rfid.slr1200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.types.EBank;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SLR1200 frames carry what they are given; replies are read whole.
 */
public class SLR1200FramesTest {

    /** The payload between head, length and command and the two CRC bytes. */
    private static byte[] payload(byte[] frame) {
        assertEquals(frame.length - 5, frame[1] & 0xFF);
        return Arrays.copyOfRange(frame, 3, frame.length - 2);
    }

    @Test
    public void framesCarryTheirParameters() {
        assertArrayEquals(new byte[]{3, 1}, payload(RfidSLR1200Cmd.cmd_set_gpio((byte) 3, (byte) 1)));
        assertArrayEquals(new byte[]{0, 0x0E, 0x0C, 0x31}, payload(RfidSLR1200Cmd.cmd_set_skip(new int[]{0x0E0C31})));
        byte[] spec = RfidSLR1200Cmd.cmd_spec_tag_cmd((short) 100, (byte) 0, (short) 0, (byte) 1, (short) 7);
        assertEquals(RfidSLR1200Cmd.CMD_SLR1200_SET_SUB_CMD, spec[2]);
        assertTrue(payload(spec).length > 0);
        byte[] read = RfidSLR1200Cmd.cmd_block_read((short) 100, 0, EBank.BANK_USR, 2, (byte) 4, null);
        assertEquals(RfidSLR1200Cmd.CMD_SLR1200_SET_SUB_CMD, read[2]);
        assertTrue(payload(read).length > 0);
        byte[] data = {9, 8, 7, 6};
        byte[] write = payload(RfidSLR1200Cmd.cmd_block_write((short) 100, 0, EBank.BANK_USR, 2, (byte) 2, data));
        // the library sends an array's bytes last first
        assertArrayEquals(new byte[]{6, 7, 8, 9}, Arrays.copyOfRange(write, write.length - 4, write.length));
        // each return-loss entry is 24 bits, before the check byte and the 0xBB end
        byte[] loss = payload(RfidSLR1200Cmd.cmd_ex_detect_return_loss((short) 0, (byte) 0, (byte) 1, new int[]{0x0E0C31}));
        assertArrayEquals(new byte[]{0x0E, 0x0C, 0x31}, Arrays.copyOfRange(loss, loss.length - 5, loss.length - 2));
    }

    @Test
    public void repliesAreReadWhole() {
        RfidSLR1200Ack.AckGetAntConfig ants = new RfidSLR1200Ack.AckGetAntConfig();
        ants.fromStream(new ByteStream(new byte[]{2, 1, 1, 2, 2}));
        assertEquals(2, ants.ant.length);
        assertEquals(2, ants.ant[1].AntId);

        // a GPIO answer with four data bytes that wraps past the end of a ring buffer
        byte[] body = {4, (byte) 0x96, 0, 0, 1, 2, 3, 4};
        short crc = RfidSLR1200Cmd.checksum(body, 0, body.length);
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xFF;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        byte[] ring = new byte[12];
        for (int i = 0; i < frame.length; i++) ring[(6 + i) % ring.length] = frame[i];
        RfidSLR1200Ack ack = (RfidSLR1200Ack) new RfidSLR1200Reader(null, 1).getAck();
        List<Object> answers = new ArrayList<>();
        ack.setRfidEvent((reader, response, cmd, data, extra) -> answers.add(extra));
        assertEquals(1, ack.checkParser(ring, 6, ring.length));
        assertEquals(1, answers.size());
    }
}
