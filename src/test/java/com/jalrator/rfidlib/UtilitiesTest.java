/*
 * Runs under Robolectric against the shared application context, so the helpers get a real
 * Context, files, views and package manager. Each test builds its own objects and checks a round
 * trip or the exact output: tag trees and their export, saved view state, share intents, the
 * traffic log, scrambling and parameter text. The tag helper makes TagItems from readable EPC
 * text. readExport checks the export file's byte-order mark and decodes the rest.
 */
package com.jalrator.rfidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;


import com.jalrator.rfidlib.comm.ByteCrypto;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SettingUtils;
import com.jalrator.rfidlib.comm.ShareData;
import com.jalrator.rfidlib.data.DataInOutItem;
import com.jalrator.rfidlib.data.DataInOutList;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.types.EReaderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's helpers an app calls directly: tag tree, view settings, sharing, traffic log and
 * tag-data scrambling.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the text's UTF-8 bytes as the EPC and a CRC computed by makeCrc from the same PC and
     * EPC.
     */
    static TagItem tag(String epcText) {
        byte[] epc = epcText.getBytes(StandardCharsets.UTF_8);
        return new TagItem(-50, (short) 0x3000, epc, TagItem.makeCrc((short) 0x3000, epc), 1);
    }

    /**
     * The export starts with FF FE, the UTF-16 little-endian byte-order mark, so those two bytes
     * are checked and skipped before decoding; an empty file fails on data[0].
     */
    public static String readExport(String path) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xFE, data[1]);
        return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
    }

    @Test
    public void tagTreeGroupsCountsRemovesAndExports() throws Exception {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the later
        // tags.remove(2) would throw.
        List<TagItem> tags = new ArrayList<>(Arrays.asList(tag("AA-01-X"), tag("AA-01-Y"), tag("AA-02-Z")));
        TagTree tree = new TagTree();
        // Splits each EPC on "-", so "AA-01-X" becomes the path AA, 01, X, and each node counts
        // the tags below it: AA 3, 01 2, 02 1.
        tree.setSplite("-");
        assertTrue(tree.doImport(tags));
        assertEquals(3, tree.find("AA").getCount());
        assertEquals(2, tree.find("01").getCount());
        assertEquals(1, tree.find("02").getCount());

        // Drops "AA-02-Z". autoRemove takes it out of the tree, so AA falls to 2 and 02 to 0,
        // while find("02") still returns the node.
        tags.remove(2);
        tree.autoRemove(tags);
        assertEquals(2, tree.find("AA").getCount());
        assertEquals(0, tree.find("02").getCount());

        // The root and AA are expanded so that their children show up in the export.
        tree.find(tree.getRootName()).expan = true;
        tree.find("AA").expan = true;
        // The RfidManager is built only to reach exportToFile, which returns the path that
        // readExport opens.
        String text = readExport(new RfidManager(app, EReaderType.READER_TYPE_R2000, 1).exportToFile(app, tree));
        // Rows are split on CRLF and cells on tabs, each ending in a tab. A row holds the index,
        // one empty cell per level of depth, the name as ="..." and the count. For example, "01"
        // sits two levels deep, so its row is 3, two empty cells, ="01", 2.
        String[] rows = text.split("\r\n");
        assertEquals("IDX\tPC\tEPC\tCNT\t", rows[0]);
        assertEquals("1\t=\"" + tree.getRootName() + "\"\t2\t", rows[1]);
        assertEquals("2\t\t=\"AA\"\t2\t", rows[2]);
        assertEquals("3\t\t\t=\"01\"\t2\t", rows[3]);
    }

    @Test
    public void viewSettingsAreSavedAndRestored() {
        // setup() attaches the activity so that its views can be found by id. The loop gives the
        // four views ids 101 to 104.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Switch sw = new Switch(activity);
        EditText edit = new EditText(activity);
        CheckBox check = new CheckBox(activity);
        SeekBar seek = new SeekBar(activity);
        int id = 100;
        for (android.view.View v : new android.view.View[]{sw, edit, check, seek}) {
            v.setId(++id);
            layout.addView(v);
        }
        activity.setContentView(layout);

        // Only the switch and the text field are registered. update with true saves their state,
        // and with false restores it after the views were reset.
        SettingUtils settings = new SettingUtils();
        settings.add(sw.getId());
        settings.add(edit.getId());
        sw.setChecked(true);
        edit.setText("reader 1");
        settings.update(activity, true);
        sw.setChecked(false);
        edit.setText("");
        settings.update(activity, false);
        assertTrue(sw.isChecked());
        assertEquals("reader 1", edit.getText().toString());

        // viewsReadWrite saves and restores the listed ids under the same key 7 both times. The
        // text field is in the list, so "reader 1" is saved again and comes back after being
        // cleared.
        int[] items = {check.getId(), seek.getId(), edit.getId()};
        check.setChecked(true);
        seek.setProgress(42);
        SettingUtils.viewsReadWrite(activity, layout, 7, items, true);
        check.setChecked(false);
        seek.setProgress(0);
        edit.setText("");
        SettingUtils.viewsReadWrite(activity, layout, 7, items, false);
        assertTrue(check.isChecked());
        assertEquals(42, seek.getProgress());
        assertEquals("reader 1", edit.getText().toString());
    }

    @Test
    public void shareAttachesTheFileOrImage() throws Exception {
        // With the target app not installed, no activity starts and a toast with the expected text
        // is shown instead.
        ShareData share = new ShareData(app);
        File file = new File(app.getCacheDir(), "tags.csv");
        Files.write(file.toPath(), "EPC".getBytes(StandardCharsets.UTF_8));

        share.shareWeChatFile("tags", file);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("微信"));

        // Once that package is installed, the share goes out as an intent with a content URI from
        // the SDK.RFID_FILE_PROVIDER authority. Its path equals the file's absolute path, read
        // permission is granted, and the intent targets that package.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        share.shareWeChatFile("tags", file);
        Intent sent = shadowOf(app).getNextStartedActivity();
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(SDK.RFID_FILE_PROVIDER, uri.getAuthority());
        assertEquals(file.getAbsolutePath(), uri.getPath());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());

        share.shareWeChatFriend("tags", "2 tags", 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("image/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void trafficLogReportsEachItemAndTheClear() {
        // heard::add records every event. DataOut and DataIn each append one item and report it,
        // so after two calls the list and heard match. clear() then empties the list and reports
        // null, which becomes heard's third entry.
        List<DataInOutItem> heard = new ArrayList<>();
        DataInOutList log = new DataInOutList();
        log.setEvent(heard::add);
        log.DataOut(new byte[]{(byte) 0xA0, 0x03});
        log.DataIn("ok");
        assertEquals(2, log.list.size());
        assertEquals(log.list, heard);
        log.clear();
        assertTrue(log.list.isEmpty());
        assertNull(heard.get(2));
    }

    @Test
    public void scramblingRoundTripsEveryByte() {
        // All 256 byte values are used so every value goes through the round trip. The clone keeps
        // plain unchanged while doCrypto changes data in place.
        byte[] plain = new byte[256];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
        byte[] data = plain.clone();
        ByteCrypto.doCrypto(data);
        assertFalse(Arrays.equals(plain, data));
        assertArrayEquals(plain, ByteCrypto.unCrypto(data));

        // The first text is taken as scrambled and the one a character shorter is not.
        assertTrue(ByteCrypto.isCrypto("09-12345".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(ByteCrypto.isCrypto("09-1234".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void configWithABareFlagStillParses() {
        // The bare "fast" has no '=', yet type and ch still parse. Nothing is stored under "fast",
        // and toText writes it back as null=(ERROR), with the quotes around R2000 restored.
        ParaBuilder builder = new ParaBuilder("Reader#type='R2000',fast,ch=4");
        assertEquals("R2000", builder.get("type").getTextValue());
        assertEquals(4, builder.get("ch").getIntValue());
        assertNull(builder.get("fast"));
        assertEquals("Reader#type='R2000',null=(ERROR),ch=4", builder.toText());
    }
}
