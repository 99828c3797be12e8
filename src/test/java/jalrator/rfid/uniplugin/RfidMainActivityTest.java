/*
 * Checks that rfidSystemToGui starts RfidMainActivity for a result and that the screen lists the
 * inventoried tag. A tap on the row finishes the screen, and its result, passed to
 * module.onActivityResult, fires an onActivityResult event with the tag's EPC, PC, antenna and
 * RSSI.
 */
package jalrator.rfid.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * rfidSystemToGui opens the native screen; a tap on a listed tag comes back to JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidMainActivityTest extends ModuleHarness {

    @Test
    public void tappedTagReturnsToJavaScript() throws Exception {
        initTcp("Reader#type='R2000'", RfidModuleTcpTest.EPC1 + "/" + RfidModuleTcpTest.TID1 + "@1");
        assertEquals("success", module.rfidSystemToGui().getString("code"));
        // The screen is started from the harness activity, so the intent and request code are
        // taken from that activity's shadow.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RfidMainActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(RfidMainActivity.class, started.intent).setup().get();
        ListView list = (ListView) shadowOf(screen).getContentView();
        // The list fills from the running inventory, so the wait lasts until the one tag appears.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());

        ShadowActivity shadow = shadowOf(screen);
        Intent result = shadow.getResultIntent();
        // The result is passed on by hand because Robolectric does not send it back to the module
        // by itself.
        module.onActivityResult(started.requestCode, shadow.getResultCode(), result);
        Map<String, Object> event = find("onActivityResult", null, null).get(0);
        assertEquals("success", event.get("respond"));
        assertEquals(RfidModuleTcpTest.EPC1, event.get("epc"));
        assertEquals(0x3000, event.get("pc"));
        assertEquals(1, event.get("ant"));
        assertEquals(80 - 128, event.get("rssi"));
    }
}
