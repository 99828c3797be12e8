package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.jalrator.rfidlib.port.PortBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.util.Arrays;

import standin.reader.ReaderStandIn;

/**
 * The reader jobs over USB (Robolectric's USB stack, the test playing the reader's HID link) and
 * over UDP (the stand-in on its own port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderConnection.class)
public class RfidModuleUsbUdpTest extends ModuleHarness {

    /**
     * The same tag as in the TCP tests.
     */
    static final String EPC1 = RfidModuleTcpTest.EPC1;
    static final String TID1 = RfidModuleTcpTest.TID1;

    /**
     * Lists EPC1 by inventory, then reads its whole TID, with no pos or len, and waits for it in
     * the read callback.
     */
    private void inventoryAndRead() throws Exception {
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", EPC1) > 0, 5000));
        module.rfidSystemStop();
        module.rfidSystemRead(json("{\"epc\":\"" + EPC1 + "\",\"bank\":\"tid\"}"), callback("read"));
        assertTrue(waitFor(() -> count("read", "tid", TID1) > 0, 3000));
    }

    @Test
    public void usbReaderCarriesTheJobs() throws Exception {
        reader = new ReaderStandIn("R2000", Arrays.asList(EPC1 + "/" + TID1));
        UsbReaderConnection.reader = reader;
        UsbInterface hid = new UsbInterface(0, 0, "reader", 3, 6, 0x50);
        hid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{hid});
        // vid 0x1111 and pid 0x2222 are 4369 and 8738 in decimal, the values in the USB
        // description at init.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1111, 0x2222, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants the app permission for the device, so the library can open it
        // without a permission request.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);

        init("Reader#type='R2000'", "USB#vid=4369,pid=8738");
        // The port is taken from the static system that init built, so the disconnect, release and
        // reconnect below act on the link the module uses.
        PortBase port = RfidModule.rfidSystem.getPortManager().getPort();
        assertTrue(port.isConnected());
        inventoryAndRead();

        // a disconnect ends the link's read and write threads
        port.disconnect();
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.jalrator.rfidlib.port.usb.ManagerUSB$Usb")), 3000));
        // after a release the port takes its stream again, and a new connection carries the jobs
        port.Release();
        port.setStream(RfidModule.rfidSystem.getRfidManager());
        // The reconnect must succeed on the same port object, without another init.
        assertTrue(port.connect());
        seen.clear();
        inventoryAndRead();
    }

    @Test
    public void udpReaderCarriesTheJobs() throws Exception {
        // Binding and then closing a socket on port 0 yields a free local port to give to the
        // library.
        int libraryPort;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            libraryPort = probe.getLocalPort();
        }
        reader = new ReaderStandIn("R2000", Arrays.asList(EPC1 + "/" + TID1));
        reader.listenUdp(0, libraryPort);
        init("Reader#type='R2000'", "UDP#ip='127.0.0.1',port=" + libraryPort);
        // The connect event must name the UDP transport.
        assertEquals("PORT_TYPE_UDP", find("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED").get(0).get("portType"));
        inventoryAndRead();
    }
}
