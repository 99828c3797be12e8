/*
 * Holds one logged message of a data exchange: its direction, a timestamp, a source label and the
 * text. The two shorter constructors stamp the current time and pick the label from the direction;
 * the byte-array one also keeps the array and builds its text with SDK.dumpArray.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.comm.SDK;

public class DataInOutItem {
    public final boolean me;//发送或接收
    public final long time;
    public final String from;
    public final String message;
    private byte []array;

    public DataInOutItem(boolean me, long time, String from, String message) {
        this.me = me;
        this.time = time;
        this.from = from;
        this.message = message;
    }

    public DataInOutItem(boolean me, String message) {
        this.me = me;
        this.time = System.currentTimeMillis();
        if(me) {
            this.from = "发出";
        }else{
            this.from = "收到";
        }
        this.message = message;
        array=null;
    }

    public DataInOutItem(boolean me, byte  []array) {
        this.me = me;
        this.time = System.currentTimeMillis();
        if(me) {
            this.from = "发出";
        }else{
            this.from = "收到";
        }
        this.message = SDK.dumpArray(array);
        // Stores the caller's array reference, not a copy.
        this.array=array;
    }

}
