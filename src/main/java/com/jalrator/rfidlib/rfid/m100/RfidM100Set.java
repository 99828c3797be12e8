package com.jalrator.rfidlib.rfid.m100;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.based.BaseSet;

public class RfidM100Set extends BaseSet
{
    /**
     * Static fields, so all instances share one copy; setupReadWrite loads or stores them
     * according to write.
     */
    public static int times = 50;
    public static boolean auto_skip = true;
    public static int freq_channel;

	@Override
    public void setupReadWrite(Context context, boolean write)
    {
        super.setupReadWrite(context, write);
        // 读取或保存配置, 以 BaseSet 的类名作为配置名
        SetupReadWrite conf = new SetupReadWrite(context, write, BaseSet.class.getName());
        times = conf.readWrite("times", times);
        auto_skip = conf.readWrite("skip", auto_skip);
        freq_channel = conf.readWrite("freq", freq_channel);
    }
}
