/*
 * Runs BaseSet's setupReadWrite, then constructs a SetupReadWrite from the context, the write flag
 * and BaseSet's class name.
 */
package com.jalrator.rfidlib.hf;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class NfcSet extends BaseSet {

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);

        new SetupReadWrite(context, write, BaseSet.class.getName());
    }
}
