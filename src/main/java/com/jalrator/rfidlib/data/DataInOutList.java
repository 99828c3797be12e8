/*
 * Keeps an ordered log of sent and received messages as DataInOutItem entries and notifies one
 * optional listener. Each DataOut/DataIn overload builds an item with the matching direction,
 * appends it, then passes it to the listener if one is set; clear empties the log and reports that
 * with a null item.
 */
package com.jalrator.rfidlib.data;

import java.util.ArrayList;
import java.util.List;

public class DataInOutList {
    private IDataInOutEvent event;
    public final List<DataInOutItem> list = new ArrayList<>();

    public void setEvent(IDataInOutEvent event) {
        this.event = event;
    }

    public DataInOutList() {
        list.clear();
    }

    public void clear() {
        list.clear();
        if (event != null) {
            // A null item tells the listener that the log was emptied, not that an entry arrived.
            event.OnDataInOut(null);
        }
    }

    public void DataOut(String msg) {
        DataInOutItem item = new DataInOutItem(true, msg);
        list.add(item);
        if (event != null) {
            event.OnDataInOut(item);
        }
    }
    public void DataOut(byte []array) {
        DataInOutItem item = new DataInOutItem(true, array);
        list.add(item);
        if (event != null) {
            event.OnDataInOut(item);
        }
    }
    public void DataIn(String msg) {
        DataInOutItem item = new DataInOutItem(false, msg);
        list.add(item);
        if (event != null) {
            event.OnDataInOut(item);
        }
    }

    public void DataIn(byte[] array) {
        DataInOutItem item = new DataInOutItem(false, array);
        list.add(item);
        if (event != null) {
            event.OnDataInOut(item);
        }
    }
}
