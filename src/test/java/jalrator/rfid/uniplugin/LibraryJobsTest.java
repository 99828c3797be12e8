package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.UtilitiesTest;
import com.jalrator.rfidlib.hf.NfcCmd;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.rfid.RfidConfig;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.EReaderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.reader.NfcModule;
import standin.reader.ReaderStandIn;

/**
 * Jobs of the library an app calls directly, on the RfidSystem the plugin builds.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends ModuleHarness {

    static final String EPC1 = RfidModuleTcpTest.EPC1;
    static final String EPC2 = RfidModuleTcpTest.EPC2;

    /**
     * Polls for up to 5 s until inventory has reported the EPC text, fails the test otherwise,
     * then looks the tag up again and returns it for the library call that needs it.
     */
    private TagItem listed(String text) throws Exception {
        assertTrue(waitFor(() -> module.findTag(text) != null, 5000));
        return module.findTag(text);
    }

    private static String ascii(String text) {
        return ReaderStandIn.toHex(new StringBuilder(text).reverse().toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void tagHelpersChangeTheTagAndInventoryGoesOn() throws Exception {
        // The third tag is only there to be killed at the end, so killing it cannot affect the
        // other two.
        initTcp("Reader#type='R2000'", EPC1, EPC2, "E20000172211014418900003");
        RfidSystem system = RfidModule.rfidSystem;
        // Inventory has to keep running so that renamed tags are reported again under their new
        // EPC.
        module.rfidSystemStart(callback("start"));

        // This return value is not checked; the wait below on tag 0's memory is the check.
        system.tagChangeEPC(listed(EPC1), "NEWEPC000001");
        assertTrue(waitFor(() -> ascii("NEWEPC000001").equals(reader.tags.get(0).epcHex()), 3000));
        listed("NEWEPC000001");

        // The overload with the extra arguments 3 and 32 must return true as well as change tag 1.
        assertTrue(system.tagChangeEPC(listed(EPC2), "NEWEPC000002", 3, 32));
        assertTrue(waitFor(() -> ascii("NEWEPC000002").equals(reader.tags.get(1).epcHex()), 3000));
        listed("NEWEPC000002");

        assertTrue(system.tagChangeMoreEPC(listed("NEWEPC000001"), "MOREPC000001"));
        assertTrue(waitFor(() -> ascii("MOREPC000001").equals(reader.tags.get(0).epcHex()), 3000));
        listed("MOREPC000001");
        // a longer EPC gets its own length in the PC word
        assertTrue(system.tagChangeMoreEPC(listed("MOREPC000001"), "MOREPC0000000001"));
        assertTrue(waitFor(() -> ascii("MOREPC0000000001").equals(reader.tags.get(0).epcHex()), 3000));
        // The PC word keeps the EPC length in words in bits 15 to 11: 16 ASCII bytes are 8 words,
        // and (pc >> 11) & 0x1F picks out those five bits, giving 8.
        assertEquals(8, (reader.tags.get(0).pc() >> 11) & 0x1F);
        listed("MOREPC0000000001");

        // The four bytes go to offset 0 of BANK_USR and are read back from bank 3 of tag 1, so
        // "04030201" shows their reversed order.
        system.RfidWrite(listed("NEWEPC000002"), 0, EBank.BANK_USR, 0, new byte[]{1, 2, 3, 4});
        assertTrue(waitFor(() -> "04030201".equals(ReaderStandIn.toHex(reader.tags.get(1).read(3, 0, 4))), 3000));

        // The two ints as eight bytes 11 22 33 44 55 66 77 88 end up in tag 1's bank 0 as 88 77 66
        // 55 44 33 22 11.
        system.RfidSetPassword(listed("NEWEPC000002"), 0x11223344, 0x55667788);
        // the library sends an array's bytes last first
        assertTrue(waitFor(() -> "8877665544332211".equals(ReaderStandIn.toHex(reader.tags.get(1).banks[0])), 3000));

        system.tagLockTag(listed("MOREPC0000000001"));
        assertTrue(waitFor(() -> reader.tags.get(0).locks.get(ELockArea.LOCK_AREA_EPC) == ELockType.LOCK_TYPE_OTP_LOCK, 3000));
        // the select is cleared again, so every tag answers the next rounds
        assertTrue(waitFor(() -> reader.selectMask == null, 3000));

        // Kills the third tag, then clears the manager's list, so the two listed() calls after it
        // can only pass when inventory reports those tags again.
        system.tagKillTag(listed("E20000172211014418900003"));
        assertTrue(waitFor(() -> reader.tags.get(2).killed, 3000));
        system.getRfidManager().clear();
        listed("MOREPC0000000001");
        listed("NEWEPC000002");
    }

    @Test
    public void nfcCardIsFoundReadAndWritten() throws Exception {
        // No UHF tags, only an NFC card: a UID followed by 16-byte blocks 0, 1 and 2, as the reads
        // below show.
        reader = new ReaderStandIn("R2000", new ArrayList<String>());
        reader.nfc = new NfcModule("04A1B2C3/00000000000000000000000000000000/00112233445566778899AABBCCDDEEFF/00000000000000000000000000000000");
        // init is called directly because the reader was built by hand and is not made by initTcp.
        init("Reader#type='R2000'", "TCP#ip='127.0.0.1',port=" + reader.listenTcp(0));
        RfidSystem system = RfidModule.rfidSystem;
        // The manager's live list, so the waits below see tags as they are added.
        List<TagItem> list = system.getRfidManager().getList();

        // Asks the module for a card; the answer becomes a TagItem marked isHF whose EPC text is
        // the UID.
        system.portWrite(NfcCmd.cmd_qid());
        assertTrue(waitFor(() -> list.size() == 1, 3000));
        TagItem card = list.get(0);
        assertTrue(card.isHF);
        assertEquals("04A1B2C3", card.getTextEpcMsb());

        // Reads block 1 with a six-byte all-zero array as key; the result is stored in card.nfc
        // and found by block number.
        system.RfidNfcRead(card.nfc, new byte[6], 1);
        assertTrue(waitFor(() -> card.nfc.FindMem(1) != null, 3000));
        // the library reads a block's bytes last first
        assertEquals("FFEEDDCC BBAA9988 77665544 33221100 ", card.nfc.FindMem(1).getText());

        // Writes four bytes to block 2; only the first four bytes of that block are checked.
        system.RfidNfcWrite(card.nfc, new byte[6], 2, new byte[]{9, 8, 7, 6});
        assertTrue(waitFor(() -> reader.nfc.blocks.get(2)[0] == 9, 3000));
        assertEquals("09080706", ReaderStandIn.toHex(reader.nfc.blocks.get(2)).substring(0, 8));

        // with no card on the module the answer is an error, and no tag is added
        reader.nfc = new NfcModule("");
        // Clearing both the list and the recorded events means the error count and the empty list
        // can only come from this one query.
        system.getRfidManager().clear();
        seen.clear();
        system.portWrite(NfcCmd.cmd_qid());
        assertTrue(waitFor(() -> count("OnRfidResponse", "response", "RESPONSE_TYPE_ERROR") > 0, 3000));
        assertEquals(0, list.size());
    }

    @Test
    public void streamPortConnectsAgain() throws Exception {
        newModule();
        // A "Stream" port config yields a PortSIO, which the test then feeds its own streams.
        module.rfidSystemInit(json("{\"rfid\":\"Reader#type='R2000'\",\"port\":\"Stream#type='pipe'\"}"), callback("init"));
        PortSIO port = (PortSIO) RfidModule.rfidSystem.getPortManager().getPort();
        // The piped input is connected to a writer that never writes, so it yields no data but
        // does not end either.
        port.Config(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream());
        assertTrue(port.connect());
        assertTrue(port.connect());
        // Each of the two connect calls reports PORT_EVENT_CONNECTED again, so the count is 2.
        assertEquals(2, count("OnPortEvent", "portEven", "PORT_EVENT_CONNECTED"));
    }

    @Test
    public void exportWritesEachEnabledColumn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A manager on its own, with no module or port, is enough for export and for saving the
        // list.
        RfidManager manager = new RfidManager(context, EReaderType.READER_TYPE_R2000, 1);
        // The expected row shows where these values go: -48 in RSSI, 0xBEEF in CRC and 2 in ANT.
        TagItem tag = new TagItem(-48, (short) 0x3000, ReaderStandIn.hex("0002030405060708090A0B0C"), 0xBEEF, 2);
        tag.tid = ReaderStandIn.hex("E2003412");
        tag.user = ReaderStandIn.hex("CAFE");
        tag.count = 5;
        List<TagItem> tags = new ArrayList<>();
        tags.add(tag);
        manager.exportConfig.EXPORT_FILE_TID = true;
        manager.exportConfig.EXPORT_FILE_USR = true;
        manager.exportConfig.EXPORT_FILE_CRC = true;
        manager.exportConfig.EXPORT_FILE_ANT = true;
        manager.exportConfig.EXPORT_FILE_RSSI = true;
        // Rows end in CRLF, and each column ends with a tab, the last one included. EPC, TID and
        // USR bytes come out reversed and wrapped as ="…": 00 02 … 0C becomes 0C0B…0200, E2003412
        // becomes 123400E2 and CAFE becomes FECA. PC and CRC are plain hex, and IDX counts from 1.
        String[] rows = UtilitiesTest.readExport(manager.exportToFile(context, tags)).split("\r\n");
        assertEquals("IDX\tPC\tEPC\tTID\tUSR\tCRC\tANT\tRSSI\tCNT\t", rows[0]);
        assertEquals("1\t3000\t=\"0C0B0A090807060504030200\"\t=\"123400E2\"\t=\"FECA\"\tBEEF\t2\t-48\t5\t", rows[1]);
    }

    @Test
    public void settingsComeBackOnAFreshSystem() throws Exception {
        // Nothing listens on port 6010; init only waits for a connect or a connect-failed event,
        // so the saved settings do not depend on a live reader.
        init("Reader#type='J2000',ch=4", "TCP#ip='127.0.0.1',port=6010");
        RfidSystem first = RfidModule.rfidSystem;
        first.getRfidManager().exportConfig.EXPORT_FILE_TID = true;
        first.getRfidManager().getReader().setAntennas(0b1010);
        // true saves the system's settings; the call with false further down loads them.
        first.setupUpdate(activity, true);
        release();

        // Type, port and address all differ from the first system, so each assert below proves the
        // value came from the saved settings and not from this init.
        init("Reader#type='M100'", "UDP#ip='127.0.0.1',port=7010");
        RfidSystem second = RfidModule.rfidSystem;
        second.setupUpdate(activity, false);
        RfidManager manager = second.getRfidManager();
        assertEquals(EReaderType.READER_TYPE_J2000, manager.getType());
        assertTrue(manager.exportConfig.EXPORT_FILE_TID);
        assertEquals(4, manager.getReader().getChannels());
        assertEquals(0b1010, manager.getReader().getAntennas());
        assertEquals(EPortType.PORT_TYPE_TCP, second.getPortManager().getType());
        assertEquals(6010, second.getPortManager().getTcpManager().getPort());
    }

    @Test
    public void tagListIsSavedAndRestored() {
        Context context = RuntimeEnvironment.getApplication();
        RfidManager manager = new RfidManager(context, EReaderType.READER_TYPE_R2000, 1);
        TagItem tag = new TagItem(-48, (short) 0x3000, ReaderStandIn.hex("0102030405060708"), 0x1234, 1);
        tag.tid = ReaderStandIn.hex("E2003412");
        tag.rfu = ReaderStandIn.hex("0000000011223344");
        manager.getList().add(tag);
        // true saves the list and false restores it; the list is cleared in between, so the
        // element found afterwards can only come from storage.
        manager.dataUpdate(context, true);
        manager.getList().clear();
        manager.dataUpdate(context, false);
        TagItem back = manager.getList().get(0);
        assertArrayEquals(tag.epc, back.epc);
        assertArrayEquals(tag.tid, back.tid);
        assertArrayEquals(tag.rfu, back.rfu);
        assertEquals(tag.pc, back.pc);
    }

    @Test
    public void readerNoticesReachTheListeners() throws Exception {
        newModule();
        module.rfidSystemInit(json("{\"rfid\":\"Reader#type='R2000'\",\"port\":\"TCP#ip='127.0.0.1',port=6011\"}"), callback("init"));
        RfidManager manager = RfidModule.rfidSystem.getRfidManager();
        List<Object[]> configs = Collections.synchronizedList(new ArrayList<Object[]>());
        // Records each config notice as its type, code and payload.
        manager.config.setEven((config, type, code, payload) -> configs.add(new Object[]{type, code, payload}));

        // Notice type 0x01 carries the battery value 87 and raises one CMD_UPDATE_VOLATILE
        // response.
        manager.OnReceive(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xFE, (byte) 0xEF, 0x01, 87, 0, (byte) 0xFF});
        assertEquals(1, count("OnRfidResponse", "cmd", ECmd.CMD_UPDATE_VOLATILE));
        assertEquals(87, manager.getReader().battery);
        // 25.5 degrees and 60.0 percent, in tenths
        manager.OnReceive(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xFE, (byte) 0xEF, 0x02, 0, 0, 0, (byte) 0xFF, 0, 0, 0x02, 0x58, (byte) 0xFF});
        assertEquals(1, count("OnRfidResponse", "cmd", ECmd.CMD_UPDATE_TEMP_HUMI));
        assertEquals(255, manager.getReader().temperature);
        assertEquals(600, manager.getReader().humidity);

        // A frame built by mkSend and fed in as received goes through the same parser as a
        // reader's answer; payload byte 2 becomes set_mode.
        manager.OnReceive(manager.config.mkSend(RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_MODE, 0, new byte[]{2}));
        assertEquals(1, configs.size());
        // The listener gets the type as a byte, so the flags are cast before comparing.
        assertEquals((byte) (RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_MODE), configs.get(0)[0]);
        assertEquals(2, manager.getReader().set.set_mode);
        assertNotNull(configs.get(0)[2]);

        // a type-2 notice of 8 bytes is no temperature notice and passes on
        manager.OnReceive(new byte[]{(byte) 0xFF, (byte) 0xEE, (byte) 0xFE, (byte) 0xEF, 0x02, 0, 0, (byte) 0xFF});
        // a config payload of 128 bytes or more is taken
        manager.OnReceive(manager.config.mkSend(RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_SSID, 0, new byte[130]));
        // Only the SSID frame counted, so the total went from 1 to 2.
        assertEquals(2, configs.size());

        // a frame behind a stray byte is taken once, when its last byte (here 0) has arrived
        byte[] frame = null;
        // Tries payload {3, p} for p = 1, 2, … until the built frame ends in 0; the loop runs at
        // least once because frame starts as null.
        for (int p = 1; frame == null || frame[frame.length - 1] != 0; p++) {
            frame = manager.config.mkSend(RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_MODE, 0, new byte[]{3, (byte) p});
        }
        byte[] head = new byte[frame.length];
        // head is the frame moved one place right behind a zero byte, with its final zero cut off,
        // so it holds a stray byte and an unfinished frame.
        System.arraycopy(frame, 0, head, 1, frame.length - 1);
        manager.OnReceive(head);
        pump(300);
        // After 300 ms of pumping there is still no third config, so the unfinished frame was kept
        // rather than taken.
        assertEquals(2, configs.size());
        manager.OnReceive(new byte[]{0});
        assertTrue(waitFor(() -> configs.size() == 3, 3000));
        pump(300);
        // Pumping again leaves the count at 3, so the finished frame was taken just once; payload
        // byte 3 became set_mode.
        assertEquals(3, configs.size());
        assertEquals(3, manager.getReader().set.set_mode);
    }
}
