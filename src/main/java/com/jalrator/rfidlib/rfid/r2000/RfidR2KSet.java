/*
 * Adds two settings to the base settings handling: a times count defaulting to 50 and a frequency
 * channel defaulting to 0.
 */
package com.jalrator.rfidlib.rfid.r2000;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidR2KSet extends BaseSet {
    /**
     * Static, so one value is shared by every RfidR2KSet instance.
     */
    public static int times = 50;
    public static int freq_channel = 0;

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);
        // Keyed by BaseSet's class name rather than this subclass's; each readWrite call receives
        // the current value, and its result replaces the field.
        SetupReadWrite readWrite = new SetupReadWrite(context, write, BaseSet.class.getName());
        times = readWrite.readWrite("times", times);
        freq_channel = readWrite.readWrite("freq", freq_channel);
    }
}
