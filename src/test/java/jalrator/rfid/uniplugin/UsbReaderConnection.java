package jalrator.rfid.uniplugin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.reader.ReaderStandIn;

/**
 * The test side of the USB link: a UsbDeviceConnection whose OUT reports reach the reader
 * stand-in and whose IN reports carry its answers, both in the HID reports ManagerUSB frames
 * (0xAB, length, up to 60 data bytes, 16-bit sum low byte first, padded to 64).
 */
@Implements(UsbDeviceConnection.class)
public class UsbReaderConnection extends ShadowUsbDeviceConnection {
    /**
     * Set by the test before init; it must not be null when the first OUT transfer arrives.
     */
    static ReaderStandIn reader;

    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private ReaderStandIn.Framer framer;

    /**
     * The sum covers the two header bytes and the data, and is stored low byte first right after
     * the data; the bytes after it stay zero up to 64.
     */
    private static byte[] report(byte[] data, int off, int len) {
        byte[] pack = new byte[64];
        pack[0] = (byte) 0xAB;
        pack[1] = (byte) len;
        System.arraycopy(data, off, pack, 2, len);
        int sum = 0;
        for (int i = 0; i < len + 2; i++) sum += pack[i] & 0xFFFF;
        pack[len + 2] = (byte) sum;
        pack[len + 3] = (byte) (sum >> 8);
        return pack;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (framer == null) framer = reader.new Framer();
            try {
                // The report's second byte holds how many data bytes follow from byte 2; only
                // those bytes are passed to the framer.
                framer.receive(Arrays.copyOfRange(buffer, 2, 2 + buffer[1]), buffer[1], frame -> {
                    // A 130-byte answer, for example, is queued as three reports with 60, 60 and
                    // 10 data bytes.
                    for (int off = 0; off < frame.length; off += 60) reports.add(report(frame, off, Math.min(60, frame.length - off)));
                });
            } catch (IOException e) {
                return -1;
            }
            // The whole length asked for is reported as written.
            return length;
        }
        try {
            byte[] pack = reports.poll(timeout, TimeUnit.MILLISECONDS);
            // No report within the timeout gives -1.
            if (pack == null) return -1;
            System.arraycopy(pack, 0, buffer, 0, pack.length);
            return pack.length;
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again for the calling
            // thread to notice.
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
