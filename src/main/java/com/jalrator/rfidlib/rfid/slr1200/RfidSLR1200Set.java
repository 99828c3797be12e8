/*
 * Persists three SLR1200 settings alongside the base settings through `SetupReadWrite`, holding
 * them in static fields that every instance shares.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidSLR1200Set extends BaseSet {
    /**
     * These fields are static, so a load or save through any instance changes the values seen
     * everywhere.
     */
    public static int times = 50;
    public static int region = 0x0;
    public static int freq_channel;

    @Override
    public void setupReadWrite(Context cxt, boolean isWrite) {
        super.setupReadWrite(cxt, isWrite);

        // The store is keyed by the `BaseSet` class name, not this class.
        SetupReadWrite setup = new SetupReadWrite(cxt, isWrite, BaseSet.class.getName());
        // Each field is passed to `readWrite` and replaced by what it returns, so the current
        // value goes in under keys "times", "region" and "freq".
        times = setup.readWrite("times", times);
        region = setup.readWrite("region", region);
        freq_channel = setup.readWrite("freq", freq_channel);
    }
}
