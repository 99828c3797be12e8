/*
 * Checks G2000 command frames byte by byte, the mapping from the reader's reply code to a common
 * command, and that error codes format to different texts.
 */
package com.jalrator.rfidlib.rfid.g2000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ESession;
import com.jalrator.rfidlib.rfid.types.ETarget;

import org.junit.Test;

/**
 * G2000 frames, reply codes and error texts.
 */
public class G2000FramesTest {

    @Test
    public void framesCarryTheirCodeAndValue() {
        // The byte overload of cmd_set_uart must build the same frame as cmd_set_uart_baudrate(3).
        assertArrayEquals(RfidG2KCmd.cmd_set_uart_baudrate(3), RfidG2KCmd.cmd_set_uart((byte) 3));
        byte[] session = RfidG2KCmd.cmd_set_session(ESession.SESSION_S1, ETarget.TARGET_B, 0);
        // Bytes 3 and 4 of the frame hold the command code, high byte first, compared with the
        // constant masked to 16 bits.
        assertEquals(RfidG2KCmd.CMD_G2K_SET_RF_BASE & 0xFFFF, ((session[3] & 0xFF) << 8) | (session[4] & 0xFF));
    }

    @Test
    public void repliesAreNamed() {
        RfidG2KAck ack = (RfidG2KAck) new RfidG2KReader(null, 1).getAck();
        // The reader is built with a null port and 1 channel only to get its ack parser, which
        // maps local code 0x243 to CMD_KILL.
        assertEquals(ECmd.CMD_KILL, ack.convertLocalToCommon(0x243));
        RfidG2KErr err = new RfidG2KErr();
        // Two different codes must not share the same message.
        assertNotEquals(err.format(RfidG2KErr.ERR_G2K_OTHER_ERROR), err.format(RfidG2KErr.ERR_G2K_PID_ERROR));
    }
}
