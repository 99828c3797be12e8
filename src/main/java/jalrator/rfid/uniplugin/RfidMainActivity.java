/*
 * Polls RfidModule's static rfidSystem on the main looper while the screen is resumed, and
 * rebuilds both the tag list and the adapter rows on each pass. onResume starts inventory and
 * posts the first refresh; onPause removes the refresh and stops inventory. The tags list and the
 * adapter rows are filled in the same order, and the click handler relies on that.
 */
package jalrator.rfid.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin's native screen for reading tags. It runs inventory on RfidModule's system while it
 * is shown and lists the tags found; a tap on a tag returns it to RfidModule.onActivityResult.
 */
public class RfidMainActivity extends Activity {

    /**
     * Delay in milliseconds between two rebuilds of the list.
     */
    private static final int REFRESH_MS = 300;

    /**
     * Snapshot of the manager's list from the last refresh, kept at the same index as the
     * adapter's row, so a tap at a position maps to tags.get(position).
     */
    private final List<TagItem> tags = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Both are cleared together so the list and the rows never get out of step.
            tags.clear();
            adapter.clear();
            // With no system the screen shows an empty list, and polling carries on.
            if (RfidModule.rfidSystem != null) {
                tags.addAll(RfidModule.rfidSystem.getRfidManager().getList());
            }
            for (TagItem item : tags) {
                adapter.add(item.getTextEpc() + "  ant:" + item.ant + "  rssi:" + item.rssi + "  x" + item.count);
            }
            // The runnable reschedules itself, so the loop runs until removeCallbacks in onPause.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TagItem item = tags.get(position);
            Intent data = new Intent();
            data.putExtra("respond", "success");
            // The cast stores the PC as an int extra rather than a short one.
            data.putExtra("pc", (int) item.pc);
            data.putExtra("epc", item.getTextEpcMsb());
            data.putExtra("tid", item.getTextTidMsb());
            data.putExtra("rfu", item.getTextRfuMsb());
            data.putExtra("usr", item.getTextUsrMsb());
            data.putExtra("rssi", item.rssi);
            data.putExtra("ant", item.ant);
            data.putExtra("count", item.count);
            // finish() leads to onPause, which stops inventory once the result is set.
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (RfidModule.rfidSystem != null) {
            RfidModule.rfidSystem.start();
        }
        // Queues the first refresh at once; each later one follows REFRESH_MS after the previous
        // one.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the polling loop; onResume posts it again.
        handler.removeCallbacks(refresh);
        if (RfidModule.rfidSystem != null) {
            RfidModule.rfidSystem.stop();
        }
    }
}
