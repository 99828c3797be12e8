package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.reader.ReaderStandIn;

/**
 * The plugin's jobs through RfidModule, against the reader stand-in over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidModuleTcpTest extends ModuleHarness {

    static final String EPC1 = "E20000172211014418900001";
    static final String EPC2 = "E20000172211014418900002";
    /**
     * The TID given to a tag after a '/'; read results are compared against it or a slice of it.
     */
    static final String TID1 = "E2003412B802011234567890";

    /**
     * Starts inventory and waits until both EPCs have come back in the start callback, then stops,
     * leaving both tags listed for the access calls that follow.
     */
    private void inventory() throws Exception {
        module.rfidSystemStart(callback("start"));
        assertTrue(waitFor(() -> count("start", "epc", EPC1) > 0 && count("start", "epc", EPC2) > 0, 5000));
        module.rfidSystemStop();
    }

    @Test
    public void initConnectsAndReportsThePortEvent() throws Exception {
        // initTcp returns the init result; its code is checked here and again in the recorded init
        // callback below.
        assertEquals("success", initTcp("Reader#type='R2000'", EPC1).getString("code"));
        Map<String, Object> event = find("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED").get(0);
        assertEquals("PORT_TYPE_TCP", event.get("portType"));
        assertEquals("success", find("init", null, null).get(0).get("code"));
    }

    @Test
    public void inventoryReportsEachTagUntilStopped() throws Exception {
        initTcp("Reader#type='R2000'", EPC1 + "/" + TID1, EPC2);
        module.rfidSystemStart(callback("start"));
        // a tag seen again is reported with how often it was seen
        assertTrue(waitFor(() -> find("start", "epc", EPC1).stream().anyMatch(m -> (int) m.get("count") >= 2)
                && count("start", "epc", EPC2) > 0, 5000));
        module.rfidSystemStop();
        Map<String, Object> tag = find("OnRfidResponse", "epc", EPC1).get(0);
        assertEquals(EPC1, tag.get("txt"));
        // The expected rssi is written as 80 - 128 = -48, a raw reading of 80 offset by 128.
        assertEquals(80 - 128, tag.get("rssi"));
        // On this one-channel reader the antenna is 0; the four-channel test below gets the '@'
        // antennas back instead.
        assertEquals(0, tag.get("ant"));

        pump(300);
        int sent = commands(0x8B);
        pump(1000);
        assertEquals(sent, commands(0x8B));
    }

    @Test
    public void fourChannelReaderReportsTheAntenna() throws Exception {
        // ',ch=4' makes a four-channel reader, and '@2' and '@3' put each tag on an antenna, which
        // the start callback must report.
        initTcp("Reader#type='R2000',ch=4", EPC1 + "@2", EPC2 + "@3");
        inventory();
        assertEquals(2, find("start", "epc", EPC1).get(0).get("ant"));
        assertEquals(3, find("start", "epc", EPC2).get(0).get("ant"));
        assertTrue(commands(0x8A) > 0);
    }

    @Test
    public void readReturnsTheBankAsked() throws Exception {
        initTcp("Reader#type='R2000'", EPC1 + "/" + TID1, EPC2);
        inventory();
        // pos and len count bytes here: pos 2 and len 8 give TID bytes 2 to 9, which are hex
        // characters 4 to 19, hence TID1.substring(4, 20).
        module.rfidSystemRead(json("{\"epc\":\"" + EPC1 + "\",\"bank\":\"tid\",\"pos\":2,\"len\":8}"), callback("read"));
        assertTrue(waitFor(() -> count("read", "tid", TID1.substring(4, 20)) > 0, 3000));
    }

    @Test
    public void readOutsideTheTagsMemoryReportsTheError() throws Exception {
        initTcp("Reader#type='R2000'", EPC1, EPC2);
        inventory();
        // EPC1 has no TID, so the reader answers the read with its one-byte error code
        module.rfidSystemRead(json("{\"epc\":\"" + EPC1 + "\",\"bank\":\"tid\",\"pos\":0,\"len\":12}"), callback("read"));
        assertTrue(waitFor(() -> count("read", "response", "RESPONSE_TYPE_ERROR") > 0, 3000));
        // The failed read must yield only the error response, never a plain one as well.
        assertEquals(0, count("read", "response", "RESPONSE_TYPE_RESPONSE"));
    }

    @Test
    public void writeStoresIntoTheTagAndReadsBack() throws Exception {
        // EPC2 gets a TID and, as the third '/' part, a 10-byte user bank of zeros, so the write
        // below has room at byte 2.
        initTcp("Reader#type='R2000'", EPC1, EPC2 + "/" + TID1 + "/00000000000000000000");
        inventory();
        // dat "ABCD" is the character codes 41 42 43 44; reversed and written from byte 2, the
        // bank becomes 0000 44434241 00000000.
        module.rfidSystemWrite(json("{\"epc\":\"" + EPC2 + "\",\"bank\":\"usr\",\"pos\":2,\"dat\":\"ABCD\"}"), callback("write"));
        // tags.get(1) is the second tag given to initTcp, EPC2.
        ReaderStandIn.Tag tag = reader.tags.get(1);
        // the library sends an array's bytes last first
        assertTrue(waitFor(() -> "00004443424100000000".equals(ReaderStandIn.toHex(tag.banks[3])), 3000));
        // A finished write also fires a global OnRfidResponse with cmd CMD_WRITE.
        assertTrue(waitFor(() -> count("OnRfidResponse", "cmd", "CMD_WRITE") > 0, 3000));

        module.rfidSystemRead(json("{\"epc\":\"" + EPC2 + "\",\"bank\":\"usr\",\"pos\":2,\"len\":4}"), callback("read"));
        // Reading 4 bytes from pos 2 gives the bytes as the bank holds them, 44434241, not the
        // ABCD order sent.
        assertTrue(waitFor(() -> count("read", "usr", "44434241") > 0, 3000));
    }

    @Test
    public void lockAndKillReachTheTag() throws Exception {
        initTcp("Reader#type='R2000'", EPC1, EPC2);
        inventory();
        module.rfidSystemLock(json("{\"epc\":\"" + EPC1 + "\",\"area\":\"usr\",\"type\":\"otp lock\"}"), callback("lock"));
        assertTrue(waitFor(() -> "LOCK_TYPE_OTP_LOCK".equals(String.valueOf(reader.tags.get(0).locks.get(com.jalrator.rfidlib.rfid.types.ELockArea.LOCK_AREA_USR))), 3000));
        assertTrue(waitFor(() -> count("OnRfidResponse", "cmd", "CMD_LOCK") > 0, 3000));

        killLeavesInventory(1, EPC2, EPC1);
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        initTcp("Reader#type='R2000'", EPC1, EPC2);
        inventory();
        assertEquals("success", module.rfidSystemClear().getString("code"));
        // The list is read through the static rfidSystem, the same object the module's calls work
        // on.
        assertEquals(0, RfidModule.rfidSystem.getRfidManager().getList().size());
        // a tag no longer listed cannot be chosen
        assertEquals(null, module.findTag(EPC1));
    }

    @Test
    public void connectAgainReportsConnected() throws Exception {
        initTcp("Reader#type='R2000'", EPC1);
        module.rfidConnect(json("{\"sel\":0}"), callback("connect"));
        // init fired the first CONNECTED event, so connecting again by sel must bring the count to
        // 2, and by index to 3.
        assertTrue(waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED") == 2, 5000));
        module.rfidConnectByIdx(0);
        assertTrue(waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED") == 3, 5000));
    }

    @Test
    public void aSecondPageTakesOverTheSystem() throws Exception {
        initTcp("Reader#type='R2000'", EPC1);
        List<String> page = Collections.synchronizedList(new ArrayList<String>());
        RfidModule second = new RfidModule();
        // The second page's instance gives the test's activity as context and records each global
        // event as its name and epc.
        second.mUniSDKInstance = new UniSDKInstance() {
            public Context getContext() {
                return activity;
            }

            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                page.add(eventName + " " + params.get("epc"));
            }
        };
        // no callback given: the result only comes back
        assertEquals("success", second.rfidSystemInit(json("{}"), null).getString("code"));
        second.rfidSystemStart(callback("start"));
        // The tag event must reach the second page's own fireGlobalEventCallback.
        assertTrue(waitFor(() -> page.contains("OnRfidResponse " + EPC1), 5000));
    }

    @Test
    public void readerClosingTheLinkIsReported() throws Exception {
        initTcp("Reader#type='R2000'", EPC1);
        reader.close();
        assertTrue(waitFor(() -> count("OnPortEvent", "portEven", "PORT_EVENT_DISCONNECTED") > 0, 3000));
    }

    @Test
    public void callsWithoutASystemFail() throws Exception {
        // A fresh module with no system behind it: start and read both return failed.
        newModule();
        assertEquals("failed", module.rfidSystemStart(callback("start")).getString("code"));
        assertEquals("failed", module.rfidSystemRead(json("{}"), callback("read")).getString("code"));
        // All init records so far; the check below needs exactly one more failed record than
        // these, so a description with a reader but no port fails init and reports it once.
        List<Map<String, Object>> none = find("init", null, null);
        assertEquals("failed", module.rfidSystemInit(json("{\"rfid\":\"Reader#type='R2000'\"}"), callback("init")).getString("code"));
        assertEquals(none.size() + 1, find("init", "code", "failed").size());
    }
}
