/*
 * Loads or stores two static G2000 settings, times (default 50) and freq_channel (default 0),
 * through SetupReadWrite after the base settings.
 */
package com.jalrator.rfidlib.rfid.g2000;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidG2KSet extends BaseSet {

    public static int times = 50;
    public static int freq_channel;

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);
        // The store is named after BaseSet's class rather than RfidG2KSet's.
        String fileName = BaseSet.class.getName();
        SetupReadWrite setupReadWrite = new SetupReadWrite(context, write, fileName);

        times = setupReadWrite.readWrite("times", times);
        freq_channel = setupReadWrite.readWrite("freq", freq_channel);
    }
}
