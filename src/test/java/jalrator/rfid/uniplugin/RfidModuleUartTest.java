package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.reader.ReaderStandIn;

/**
 * The reader jobs over a serial line: socat links a pty to the stand-in's TCP port.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidModuleUartTest extends ModuleHarness {

    /**
     * Set only by the pty test; stopSocat destroys it after each test and skips it when it was
     * never started.
     */
    private Process socat;

    @After
    public void stopSocat() {
        if (socat != null) socat.destroy();
    }

    @Test
    public void inventoryAndReadOverAPty() throws Exception {
        reader = new ReaderStandIn("R2000", Arrays.asList(RfidModuleTcpTest.EPC1 + "/" + RfidModuleTcpTest.TID1));
        // listenTcp(0) lets the system choose a free port and returns it for socat to dial.
        int port = reader.listenTcp(0);
        // socat's link option creates a symlink at this path to its pty, so the file appearing
        // shows socat is ready.
        File pty = new File(Files.createTempDirectory("uart").toFile(), "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "tcp:127.0.0.1:" + port).inheritIO().start();
        assertTrue(waitFor(pty::exists, 5000));

        init("Reader#type='R2000'", "UART#path='" + pty + "',baud=115200");
        assertEquals("PORT_TYPE_UART", find("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED").get(0).get("portType"));
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", RfidModuleTcpTest.EPC1) > 0, 5000));
        module.rfidSystemStop();
        // With no pos or len given, the read must return the whole TID.
        module.rfidSystemRead(json("{\"epc\":\"" + RfidModuleTcpTest.EPC1 + "\",\"bank\":\"tid\"}"), callback("read"));
        assertTrue(waitFor(() -> count("read", "tid", RfidModuleTcpTest.TID1) > 0, 3000));
    }

    @Test
    public void missingDeviceFailsToConnect() throws Exception {
        init("Reader#type='R2000'", "UART#path='/dev/no-such-reader',baud=115200");
        assertEquals(1, count("OnPortEvent", "portEven", "PORT_EVENT_CONNECT_FAILED"));
        assertEquals(0, count("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED"));
    }
}
