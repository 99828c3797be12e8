/*
 * Holds one reader's parts: the reply parser, command builder, error formatter and settings. It
 * also holds status flags and antenna rotation. The channel count and the antenna bitmap determine
 * the list of enabled antenna indexes that getNextAntenna cycles through. Every change to either
 * one rebuilds that list and restarts the rotation. checkData and the event accessors forward to
 * ack, so ack must be assigned before they are used.
 */
package com.jalrator.rfidlib.rfid.based;

import android.content.Context;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.BlockLevel;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.types.EReaderType;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读器定义基类
 * 包含ack类、cmd类、err类、set类
 */
public class BaseReader implements ISettingEven {
    private static final String TAG = "BaseReader";
    private static final boolean DEBUG = false;

    protected EReaderType type;
    protected String name = "BaseReader";
    public boolean isReady = false;
    public BlockLevel blocks = new BlockLevel(0);
    public BaseAck ack;
    public BaseCmd cmd;
    public BaseErr err;
    public BaseSet set;
    public long lastInComing ;
    public boolean isHasBuffer = false;              /* 是否有缓冲 */
    public boolean isSetPower = false;                 /* 是否设置功率*/
    public boolean isSetProtocol = false;              /* 是否设置6C协议*/
    public boolean isNeedReset = false;                /* 是否需要软件重启 */
    public boolean isSetAnt = false;                   /* 是否设置天线*/
    public boolean isFastRead = false;                 /* 是否快速读取 */
    public boolean isNeedSwitchAnt = false;            /* 是否切换天线*/

    public int humidity=0;
    public int battery = 0;
    public int temperature = 0;       /* 读写器温度(摄氏度) */

    /** 天线和通道 */
    /* 天线开关位图，默认全开 */
    private long antennas = 0x0000FFFF;
    /* 当前天线 */
    private int antennaIndex = 0;
    /* 通道数量 */
    private int channels = 1;
    /* 当前天线 */
    private final int curAntenna = 0;
    /* 存储天线索引 */
    private final List<Integer> listAntenna = new ArrayList<>();

    /**
     * Assigns nothing. ack, cmd, err and set stay null until something assigns the public fields.
     */
    public BaseReader() { }

    public EReaderType getType() { return type;}
    public String getName() { return name; }
    /**
     * Returns the rotation counter used by getNextAntenna, not an antenna number.
     */
    public int GetCurAnt() { return antennaIndex; }
    public void SetCurAnt(int value) {antennaIndex= value;}
    public int getChannels() { return channels; }
    /**
     * Replaces the bitmap with the low channels bits set. For example, 4 gives 0xF. A value of 0
     * or below leaves no antenna enabled.
     */
    public void setChannels(int value) {
        channels = value;
        antennas = 0;
        for (int i = 0; i < channels; i++) { antennas |= (1L << i); }
        resetAntenna();
    }
    /**
     * Tests the bitmap bit directly, without checking it against channels.
     */
    public boolean checkAntennas(int ant) { return ((antennas & (1L << ant)) != 0L);       }
    public long getAntennas() { return antennas; }
    public void setAntennas(long antennas) {
        this.antennas = antennas;
        resetAntenna();
    }
    public void SetAntennas(int ant, boolean value) {
        antennas = value ? (antennas | (1L << ant)) : (antennas & ~(1L << ant));
        resetAntenna();
    }
    /**
     * For example, channels 4 with antennas 0b1010 give the list [1, 3] and restart rotation at 0.
     */
    private void resetAntenna() {
        antennaIndex = 0;
        listAntenna.clear();
        for (int i = 0; i < channels; i++) {
            if ((antennas & (1L << i)) != 0L) { listAntenna.add(i); }
        }
    }
    /**
     * Round-robin over the enabled list. With [1, 3], successive calls return 1, 3, 1, and so on.
     * An empty list returns 0.
     */
    public int getNextAntenna() {
        int ant =0;
        if (listAntenna.size()>0)
            ant= listAntenna.get((antennaIndex++) % listAntenna.size());
        return ant;
    }
    public int getAntennaCount(){
        return listAntenna.size();
    }
    public IRfidEvent getEvent() { return this.ack.getRfidEvent(); }
    public void setEvent(IRfidEvent event) {this.ack.setRfidEvent(event);}

    public boolean checkData(DataPipe pipe) { return ack.checkData(pipe); }
    /** get AckParser */
    public BaseAck getAck() { return ack; }
    /** get Cmd */
    public BaseCmd getCmd() { return cmd; }
    /** get Set */
    public BaseSet getSet() { return set; }
    /** get Error */
    public BaseErr getErr() { return err; }

    /**
     * set is processed first under its own store key. The reader's profile, keyed by class name
     * plus name, then processes set again under the nested "set" path. After that the rotation
     * list is rebuilt, because channels or antennas may have changed.
     */
    public void setupUpdate(Context context, boolean isWriteMode) {
        if (set != null)  set.setupReadWrite(context, isWriteMode);
        OnSetupUpdate(new SetupReadWrite(context, isWriteMode, getClass().getName() + name));
        resetAntenna();
    }
    @Override
    public void OnSetupUpdate(SetupReadWrite profile) {
        channels = profile.readWrite("channels", channels);
        antennas = profile.readWrite("antennas", antennas);
        if (set != null) {
            profile.push("set");
            set.OnSetupUpdate(profile);
            profile.pop();
        }
    }

    @Override
    public String toString() {
        return "Reader{" +
                "type=" + type +
                ",name='" + name + '\'' +
                ",ack=" + ack +
                ",cmd=" + cmd +
                ",err=" + err +
                ",ch=" + channels +
                '}';
    }
}
