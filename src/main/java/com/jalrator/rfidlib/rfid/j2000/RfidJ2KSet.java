/*
 * Keeps the J2000 times and freq_channel settings in static fields and loads or saves them
 * alongside the base settings.
 */
package com.jalrator.rfidlib.rfid.j2000;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidJ2KSet extends BaseSet {
    public static int freq_channel;
    public static int times = 50;
    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context,write);

        SetupReadWrite setup = new SetupReadWrite(context, write, BaseSet.class.getName());

        // The result is assigned back to each field. Their current values, 50 for times and 0 for
        // freq_channel unless changed, are passed in under the keys "times" and "freq".
        times = setup.readWrite("times", times);
        freq_channel = setup.readWrite("freq", freq_channel);
    }

}
