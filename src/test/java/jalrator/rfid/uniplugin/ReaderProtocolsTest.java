package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Inventory and a read through RfidModule for each reader protocol beside R2000, against the
 * stand-in speaking it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderProtocolsTest extends ModuleHarness {

    static final String EPC1 = RfidModuleTcpTest.EPC1;
    static final String EPC2 = RfidModuleTcpTest.EPC2;
    static final String TID1 = RfidModuleTcpTest.TID1;

    private Map<String, Object> inventory(String protocol) throws Exception {
        // Tags are given as EPC, an optional /TID and /USR, then @ and the antenna number.
        initReader(protocol, "Reader#type='" + protocol + "'", EPC1 + "/" + TID1 + "@1", EPC2 + "@1");
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", EPC1) > 0 && count("start", "epc", EPC2) > 0, 5000));
        module.rfidSystemStop();
        return find("start", "epc", EPC1).get(0);
    }

    private void readTid() throws Exception {
        module.rfidSystemRead(json("{\"epc\":\"" + EPC1 + "\",\"bank\":\"tid\"}"), callback("read"));
        assertTrue(reader.commands + " " + find("read", null, null), waitFor(() -> count("read", "tid", TID1) > 0, 5000));
    }

    @Test
    public void m100Inventory() throws Exception {
        assertEquals(80, inventory("M100").get("rssi"));
    }

    @Test
    public void m100Read() throws Exception {
        inventory("M100");
        readTid();
    }

    @Test
    public void m100ReadOfALongBank() throws Exception {
        // 128 bytes of USR make a reply parameter of more than 127 bytes
        StringBuilder usr = new StringBuilder();
        // 128 values each written as two hex digits give 256 characters, which is 128 bytes of
        // USR.
        for (int i = 0; i < 128; i++) usr.append(String.format("%02X", i));
        initReader("M100", "Reader#type='M100'", EPC1 + "/" + TID1 + "/" + usr + "@1");
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", EPC1) > 0, 5000));
        module.rfidSystemStop();
        // Reads all 128 bytes in one call, so the long reply has to be parsed whole.
        module.rfidSystemRead(json("{\"epc\":\"" + EPC1 + "\",\"bank\":\"usr\",\"pos\":0,\"len\":128}"), callback("read"));
        assertTrue(reader.commands + " " + find("read", null, null),
                waitFor(() -> count("read", "usr", usr.toString()) > 0, 5000));
    }

    @Test
    public void j2000Inventory() throws Exception {
        Map<String, Object> tag = inventory("J2000");
        assertEquals(80, tag.get("rssi"));
        assertEquals(1, tag.get("ant"));
    }

    @Test
    public void j2000Read() throws Exception {
        inventory("J2000");
        readTid();
    }

    @Test
    public void g2000Inventory() throws Exception {
        Map<String, Object> tag = inventory("G2000");
        assertEquals(80 - 128, tag.get("rssi"));
        assertEquals(1, tag.get("ant"));
    }

    @Test
    public void g2000Read() throws Exception {
        inventory("G2000");
        readTid();
    }

    @Test
    public void slr1200Inventory() throws Exception {
        Map<String, Object> tag = inventory("SLR1200");
        assertEquals(80, tag.get("rssi"));
        assertEquals(1, tag.get("ant"));
    }

    @Test
    public void slr1200Read() throws Exception {
        inventory("SLR1200");
        readTid();
    }

    @Test
    public void slr1200WriteReadsBackAndKilledTagLeavesInventory() throws Exception {
        inventory("SLR1200");
        module.rfidSystemWrite(json("{\"epc\":\"" + EPC2 + "\",\"bank\":\"usr\",\"pos\":0,\"dat\":\"Hi!!\"}"), callback("write"));
        assertTrue(waitFor(() -> count("OnRfidResponse", "cmd", "CMD_WRITE") > 0, 3000));
        module.rfidSystemRead(json("{\"epc\":\"" + EPC2 + "\",\"bank\":\"usr\",\"pos\":0,\"len\":4}"), callback("read"));
        // "Hi!!" is the bytes 48 69 21 21, and it reads back reversed as "21216948".
        assertTrue(reader.commands + " " + find("read", null, null), waitFor(() -> count("read", "usr", "21216948") > 0, 5000));

        // Kills tag 0, EPC1, and then checks that a new inventory reports EPC2 only.
        killLeavesInventory(0, EPC1, EPC2);
    }

    @Test
    public void slr1200SubCommandAnswerLeavesTheReaderWorking() throws Exception {
        inventory("SLR1200");
        // stopping flags a reset that empties the command queue once more
        pump(700);
        RfidModule.rfidSystem.portWrite(RfidSLR1200Cmd.cmd_spec_tag_cmd((short) 100, (byte) 0, (short) 0, (byte) 1, (short) 0));
        assertTrue(reader.commands.toString(), waitFor(() -> commands(0x2D) == 1, 3000));
        seen.clear();
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", EPC2) > 0, 5000));
    }
}
