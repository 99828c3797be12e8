/*
 * Builds an RFID reader and a communication port, links them, and runs a self-rescheduling
 * inventory loop on a main-looper Handler that queues reader commands through RfidManager. Each
 * constructor picks the reader type and port type, from a device model or from explicit types or
 * names, then sets up the reader, connects the port, attaches it to the manager and posts the
 * first loop tick. The first tick queues reset and init; later ticks queue inventory commands,
 * switching antennas now and then, while the manager reports it is running. Tag operations call
 * pause, queue a stop, repeat select-by-EPC plus the operation, queue a select with a null EPC,
 * then call resume. The fields isPause and isInit are shared between the loop and the public
 * methods, and Release must come last because it nulls the managers and the handler.
 */
package com.jalrator.rfidlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.hf.NfcCmd;
import com.jalrator.rfidlib.hf.NfcTag;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseCmd;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.EReaderType;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RfidSystem  implements  ISettingEven {

    private static final String TAG = "RfidSystem";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_RFID_LOOP = false;
    private static final int REQUEST_GET_PERMITS = 20000;                //动态权限
    /**
     * Only iterated by requestRights; nothing in the shown code passes these to a permission
     * request.
     */
    private static final String[] arrayPermission = {                    //动态权限
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH
    };

    /**
     * Callback given to the last constructor; checkRightDone calls it once, with this RfidSystem
     * as the source, after the port has been initialised with the activity.
     */
    public interface OnEventCall {
        void WhenEventDone(Object source);
    }

    /**
     * Tick counter for antenna switching. It is read and incremented only when switching is
     * enabled, so the switch falls on its 0th, 8th, 16th… use.
     */
    private int antennaDelay = 0;

    /**
     * The what code for one loop tick. Each tick queues at most one reader command (reset and init
     * count as the start-up pair) and then schedules the next tick.
     */
    private final int MSG_CMD_INVENTOR = 1000;
    /**
     * Handled in the loop's switch, where it reposts itself every 1000 ms and fires an immediate
     * tick.
     */
    private final int MSG_CMD_TIMEOUT = 2000;

    private RfidManager rfidManager;
    private PortManager portManager;

    /**
     * Set by pause and cleared by resume. A tick that sees it set returns before rescheduling, so
     * the loop stays stopped until resume posts a new tick.
     */
    private boolean isPause = false;

    private OnEventCall mOnEventCall;

    private Handler handler;

    /**
     * False until the first tick has queued reset and init. Setting it back to false through
     * setInit makes the next tick send them again.
     */
    private boolean isInit = false;

    public RfidSystem(Context context, EDeviceType deviceType, IRfidEvent rfidEvent) {

        // The loop runs on the main looper, so every tick, and every command it queues, is issued
        // from the UI thread whatever thread built this object.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CMD_INVENTOR:

                        // Returns early on purpose: skipping the reschedule at the end is what
                        // actually halts the loop while paused.
                        if (isPause) {
                            return;
                        }
                        BaseReader reader = rfidManager.getReader();

                        BaseCmd cmd = reader.getCmd();
                        // Runs on every tick before scan_times, inventory_times and the antenna
                        // settings are read below.
                        reader.getSet().checkData();

                        if (!isInit) {
                            isInit = true;

                            // The reset goes with isFirst set to true and the init with the plain
                            // overload. The init is queued on the same tick, right after the
                            // reset.
                            portWrite(cmd.rfid_reset(), true);
                            portWrite(cmd.rfid_init());
                        } else {
                            // Only the running state of the manager gates inventory. After
                            // start-up, a tick while it is not running queues nothing but still
                            // reschedules itself.
                            if (rfidManager.isRunning) {

                                // Antenna rotation only happens when the settings ask for a switch
                                // and the reader reports it needs one. Otherwise every tick is a
                                // plain inventory.
                                if(reader.set.antennas_switch_times > 0 && reader.isNeedSwitchAnt){
                                    // 定时发送轮询,定时换天线
                                    if(antennaDelay++ % 8 != 0){
                                        portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                    } else {
                                        int channels = reader.getChannels();
                                        // On a single-channel reader the switch tick queues
                                        // nothing, so one in eight ticks is idle.
                                        if(channels > 1){
                                            portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                                        }
                                    }
                                }else{
                                    portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                }
                            }
                        }

                        // Drops any tick already queued, for example by start or resume, so that
                        // only one tick is ever pending after this one reschedules.
                        removeMessages(MSG_CMD_INVENTOR);

                        // The period is 1000 / scan_times ms in integer math. For example, 4 gives
                        // 250 ms and 3 gives 333 ms, and values above 1000 give 0 ms. Zero or
                        // negative values fall back to 20 ms, which also avoids dividing by zero.
                        if (reader.getSet().scan_times >= 1) {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000 / reader.getSet().scan_times);
                        } else {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
                        }

                        break;

                    case MSG_CMD_TIMEOUT:
                        // Reposts itself every second, so once started this message keeps firing
                        // ticks until Release clears the handler's queue.
                        sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                        sendEmptyMessage(MSG_CMD_INVENTOR);
                        break;
                }
            }
        };

        EReaderType reader_type;
        EPortType port_type;
        int readerChannels = 1;

        // Maps the device model to a port type, a reader chip and an antenna count. readerChannels
        // stays 1 unless a case sets 4, 8 or 16.
        switch (deviceType) {
            case DEV_TYPE_H3:
                port_type = EPortType.PORT_TYPE_BLE;
                reader_type = EReaderType.READER_TYPE_R2000;
                break;

            case DEV_TYPE_H5:

                port_type = EPortType.PORT_TYPE_STREAM;
                reader_type = EReaderType.READER_TYPE_M100;

                break;

            case DEV_TYPE_H10:
            case DEV_TYPE_H6:

            case DEV_TYPE_H8:
            case DEV_TYPE_H9:

            case DEV_TYPE_R1:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_R2000;
                break;
            case DEV_TYPE_R4:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_R2000;
                readerChannels = 4;
                break;
            case DEV_TYPE_R8:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_R2000;
                readerChannels = 8;
                break;
            case DEV_TYPE_R16:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_R2000;
                readerChannels = 16;
                break;

            case DEV_TYPE_J4:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_J2000;
                readerChannels = 4;
                break;
            case DEV_TYPE_J8:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_J2000;
                readerChannels = 8;
                break;
            case DEV_TYPE_J16:
                port_type = EPortType.PORT_TYPE_UART;
                reader_type = EReaderType.READER_TYPE_J2000;
                readerChannels = 16;
                break;
            case DEV_TYPE_D1:
            case DEV_TYPE_D2:
                reader_type = EReaderType.READER_TYPE_R2000;
                port_type = EPortType.PORT_TYPE_UART;
                readerChannels = 4;
                break;
            case DEV_TYPE_T1:
                reader_type = EReaderType.READER_TYPE_M100;
                port_type = EPortType.PORT_TYPE_UART;
                break;

            // Any model not listed here gets an M100 reader over BLE with one channel.
            default:
                reader_type = EReaderType.READER_TYPE_M100;
                port_type = EPortType.PORT_TYPE_BLE;
                break;
        }

        // The channel count is given both to the RfidManager constructor and, below, to the reader
        // through setChannels.
        this.rfidManager = new RfidManager(context, reader_type, readerChannels);
        this.portManager = new PortManager(context, port_type);
        BaseReader reader = this.rfidManager.getReader();
        // The channel count and the event sink are set on the reader before the port connects and
        // is attached to the manager.
        reader.setChannels(readerChannels);
        reader.setEvent(rfidEvent);
        PortBase port = this.portManager.getPort();
        port.connect();
        this.rfidManager.setPort(port);

        // Queues the first tick. It runs on the main looper after the current main-thread work,
        // and it sends reset and init because isInit is still false.
        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    /**
     * Same set-up as the device-model constructor, except that the caller chooses the reader type,
     * port type and channel count directly.
     */
    public RfidSystem(Context context, EReaderType readerType, EPortType portType, int readerChannels, IRfidEvent rfidEvent) {

        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CMD_INVENTOR:

                        if (isPause) {
                            return;
                        }
                        BaseReader reader = rfidManager.getReader();

                        BaseCmd cmd = reader.getCmd();
                        reader.getSet().checkData();

                        if (!isInit) {
                            isInit = true;

                            portWrite(cmd.rfid_reset(), true);
                            portWrite(cmd.rfid_init());
                        } else {
                            if (rfidManager.isRunning) {

                                if(reader.set.antennas_switch_times > 0 && reader.isNeedSwitchAnt){
                                    // 定时发送轮询,定时换天线
                                    if(antennaDelay++ % 8 != 0){
                                        portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                    } else {
                                        int channels = reader.getChannels();
                                        if(channels > 1){
                                            portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                                        }
                                    }
                                }else{
                                    portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                }
                            }
                        }

                        removeMessages(MSG_CMD_INVENTOR);

                        if (reader.getSet().scan_times >= 1) {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000 / reader.getSet().scan_times);
                        } else {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
                        }

                        break;

                    case MSG_CMD_TIMEOUT:
                        sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                        sendEmptyMessage(MSG_CMD_INVENTOR);
                        break;
                }
            }
        };

        this.rfidManager = new RfidManager(context, readerType, readerChannels);
        this.portManager = new PortManager(context, portType);

        BaseReader reader = rfidManager.getReader();
        reader.setChannels(readerChannels);

        reader.setEvent(rfidEvent);
        PortBase port = portManager.getPort();
        port.connect();
        rfidManager.setPort(port);

        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    /**
     * Same as the previous constructor, except that portEvent is given to the PortManager once the
     * port has connected and been attached.
     */
    public RfidSystem(Context context, EReaderType readerType, EPortType portType, int readerChannels, IRfidEvent rfidEvent,  IPortEvent portEvent) {

        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CMD_INVENTOR:

                        if (isPause) {
                            return;
                        }
                        BaseReader reader = rfidManager.getReader();

                        BaseCmd cmd = reader.getCmd();
                        reader.getSet().checkData();

                        if (!isInit) {
                            isInit = true;

                            portWrite(cmd.rfid_reset(), true);
                            portWrite(cmd.rfid_init());
                        } else {
                            if (rfidManager.isRunning) {

                                if(reader.set.antennas_switch_times > 0 && reader.isNeedSwitchAnt){
                                    // 定时发送轮询,定时换天线
                                    if(antennaDelay++ % 8 != 0){
                                        portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                    } else {
                                        int channels = reader.getChannels();
                                        if(channels > 1){
                                            portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                                        }
                                    }
                                }else{
                                    portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                }
                            }
                        }

                        removeMessages(MSG_CMD_INVENTOR);

                        if (reader.getSet().scan_times >= 1) {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000 / reader.getSet().scan_times);
                        } else {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
                        }

                        break;

                    case MSG_CMD_TIMEOUT:
                        sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                        sendEmptyMessage(MSG_CMD_INVENTOR);
                        break;
                }
            }
        };

        this.rfidManager = new RfidManager(context,readerType, readerChannels);
        this.portManager = new PortManager(context, portType);


        BaseReader reader = rfidManager.getReader();
        reader.setChannels(readerChannels);

        reader.setEvent(rfidEvent);
        PortBase port = portManager.getPort();
        port.connect();
        rfidManager.setPort(port);
        // Here the port event is set only after connect() has been called.
        portManager.setPortEvent(portEvent);

        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    /**
     * Chooses the reader and port by name through RfidManager and PortManager. No channel count is
     * set on the reader here.
     */
    public RfidSystem(Context context,  String reader_name, String port_name, IRfidEvent rfidEvent,  IPortEvent portEvent) {

        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CMD_INVENTOR:

                        if (isPause) {
                            return;
                        }
                        BaseReader reader = rfidManager.getReader();

                        BaseCmd cmd = reader.getCmd();
                        reader.getSet().checkData();

                        if (!isInit) {
                            isInit = true;

                            portWrite(cmd.rfid_reset(), true);
                            portWrite(cmd.rfid_init());
                        } else {
                            if (rfidManager.isRunning) {

                                if(reader.set.antennas_switch_times > 0 && reader.isNeedSwitchAnt){
                                    // 定时发送轮询,定时换天线
                                    if(antennaDelay++ % 8 != 0){
                                        portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                    } else {
                                        int channels = reader.getChannels();
                                        if(channels > 1){
                                            portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                                        }
                                    }
                                }else{
                                    portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                }
                            }
                        }

                        removeMessages(MSG_CMD_INVENTOR);

                        if (reader.getSet().scan_times >= 1) {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000 / reader.getSet().scan_times);
                        } else {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
                        }

                        break;

                    case MSG_CMD_TIMEOUT:
                        sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                        sendEmptyMessage(MSG_CMD_INVENTOR);
                        break;
                }
            }
        };

        this.rfidManager = new RfidManager(context, reader_name);
        this.portManager = new PortManager(context, port_name);

        BaseReader reader = this.rfidManager.getReader();
        reader.setEvent(rfidEvent);

        // The port event goes to the manager and to the port itself, and both happen before
        // connect().
        this.portManager.setPortEvent(portEvent);
        PortBase port = this.portManager.getPort();
        port.setEvent(portEvent);

        port.connect();
        this.rfidManager.setPort(port);

        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    /**
     * Name-based set-up that also initialises the port with an Activity and reports completion
     * through onEventCall before the first tick is posted.
     */
    public RfidSystem(Context context,  String reader_name, String port_name, IRfidEvent rfidEvent,  IPortEvent portEvent, Activity activity, OnEventCall onEventCall) {

        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CMD_INVENTOR:

                        if (isPause) {
                            return;
                        }
                        BaseReader reader = rfidManager.getReader();

                        BaseCmd cmd = reader.getCmd();
                        reader.getSet().checkData();

                        if (!isInit) {
                            isInit = true;

                            portWrite(cmd.rfid_reset(), true);
                            portWrite(cmd.rfid_init());
                        } else {
                            if (rfidManager.isRunning) {

                                if(reader.set.antennas_switch_times > 0 && reader.isNeedSwitchAnt){
                                    // 定时发送轮询,定时换天线
                                    if(antennaDelay++ % 8 != 0){
                                        portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                    } else {
                                        int channels = reader.getChannels();
                                        if(channels > 1){
                                            portWrite(cmd.rfid_set_antenna(reader.getNextAntenna()));
                                        }
                                    }
                                }else{
                                    portWrite(cmd.rfid_ninventory(reader.getSet().inventory_times));
                                }
                            }
                        }

                        removeMessages(MSG_CMD_INVENTOR);

                        if (reader.getSet().scan_times >= 1) {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000 / reader.getSet().scan_times);
                        } else {
                            sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
                        }

                        break;

                    case MSG_CMD_TIMEOUT:
                        sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
                        sendEmptyMessage(MSG_CMD_INVENTOR);
                        break;
                }
            }
        };

        this.rfidManager = new RfidManager(context, reader_name);
        this.portManager = new PortManager(context, port_name);

        BaseReader reader = this.rfidManager.getReader();
        reader.setEvent(rfidEvent);

        this.portManager.setPortEvent(portEvent);
        PortBase port = this.portManager.getPort();

        port.connect();
        this.rfidManager.setPort(port);

        // Stored before requestRights, because checkRightDone reads it to fire the callback.
        this.mOnEventCall = onEventCall;
        requestRights(activity);

        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    public boolean getInit() {
        return this.isInit;
    }

    /**
     * Passing false makes the next loop tick queue reset and init again instead of inventory.
     */
    public void setInit(boolean is_init) {
        this.isInit = is_init;
    }

    public PortManager getPortManager()
    {
        return this.portManager;
    }

    public RfidManager getRfidManager()
    {
        return this.rfidManager;
    }

    /**
     * On every API level this ends in checkRightDone, so the port init and the callback always run
     * inside the constructor.
     */
    private void  requestRights(Activity activity)
    {
        if (Build.VERSION.SDK_INT > 23) {
            for (String strPermission : arrayPermission) {
            }
        }
        checkRightDone(activity);
    }

    private void  checkRightDone(Activity activity)
    {
        // Goes through getPortManager, which is non-null here since the constructor set it before
        // calling requestRights.
        this.getPortManager().getPort().init(activity);
        if(mOnEventCall != null){
            mOnEventCall.WhenEventDone(this);
        }
    }

    /**
     * Forwards the hook straight to RfidManager.setStreamHook; this class keeps no reference to
     * it.
     */
    public void  setHook(IPortStream streamHook)
    {
        this.rfidManager.setStreamHook(streamHook);
    }


    /**
     * After this, start, stop, resume and the tag methods would dereference null managers or a
     * null handler, so this must be the last call. Each field is checked, so calling Release twice
     * does nothing the second time.
     */
    public void Release() {
        if (this.portManager != null) {
            this.portManager.Release();
            this.portManager = null;
        }

        if (this.rfidManager != null) {
            this.rfidManager.Release();
            this.rfidManager = null;
        }

        if(this.handler != null){
            // stop the self-rescheduling inventory loop before dropping the handler
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }


    //--------------------------------------------------------------
    public void portWrite(@NonNull final byte[] cmd) {
        if (cmd == null) {
            return;
        }

        if (cmd.length == 0) {
            return;
        }

        this.rfidManager.putCmd(cmd);
    }

    /**
     * Passes the array to realPutCmd with none of the null or length checks the portWrite
     * overloads make.
     */
    public void portRealWrite(@NonNull final byte[] cmd) {
        this.rfidManager.realPutCmd(cmd);
    }

    /**
     * Queues each array in list order with the plain putCmd. A null or empty list queues nothing,
     * but the entries themselves are not checked.
     */
    public void portWrite(final List<byte[]> cmd) {
        if (cmd == null) {
            return;
        }

        if (cmd.size() == 0) {
            return;
        }

        for (byte[] item : cmd) {
            this.rfidManager.putCmd(item);
        }
    }

    /**
     * Same checks as portWrite(byte[]), with isFirst passed on to putCmd. Every tag operation
     * below queues its commands with true.
     */
    public void portWrite(@NonNull final byte[] cmd, boolean isFirst) {
        if (cmd == null) {
            return;
        }

        if (cmd.length == 0) {
            return;
        }

        this.rfidManager.putCmd(cmd, isFirst);
    }

    /**
     * Same checks, with delay passed on to putCmd. How the delay is applied is up to RfidManager.
     */
    public void portWrite(@NonNull final byte[] cmd, int delay) {
        if (cmd == null) {
            return;
        }

        if (cmd.length == 0) {
            return;
        }

        this.rfidManager.putCmd(cmd, delay);
    }


    /**
     * The string goes through StringUtils.String2Array before queueing; null or empty strings are
     * dropped before the conversion.
     */
    public void portWriteText(@NonNull final String cmd) {
        if (cmd == null) {
            return;
        }

        if (cmd.isEmpty()) {
            return;
        }

        this.rfidManager.putCmd(StringUtils.String2Array(cmd));
    }

    public void portWriteText(@NonNull final String cmd, int delay) {
        if (cmd == null) {
            return;
        }

        if (cmd.isEmpty()) {
            return;
        }

        this.rfidManager.putCmd(StringUtils.String2Array(cmd), delay);
    }

    /**
     * Posts a tick and starts the manager. isPause is not cleared, so while paused the tick
     * returns at once and only resume restarts the loop.
     */
    public void start() {
        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
        this.rfidManager.start();
    }

    /**
     * Removing the pending tick ends the loop, because only a running tick reschedules the next
     * one. isPause is left as it is.
     */
    public void stop() {
        this.handler.removeMessages(MSG_CMD_INVENTOR);
        this.rfidManager.stop();
    }

    /**
     * The flag stops the loop at its next tick, and cleanCache is called on the manager at once.
     * Tag operations call this while holding the same monitor, which is re-entrant.
     */
    public synchronized void pause() {
        this.isPause = true;
        this.rfidManager.cleanCache();
    }

    /**
     * Posting a tick restarts the loop. If a tick is still pending, the handler's removeMessages
     * keeps only one scheduled afterwards.
     */
    public synchronized void resume() {
        this.isPause = false;
        this.handler.sendEmptyMessage(MSG_CMD_INVENTOR);
    }

    /**
     * Looks the command builder up on every call through the manager's current reader.
     */
    private BaseCmd getCmd(){
        return getRfidManager().getReader().getCmd();
    }
    //-------------------- NFC --------------------

    public synchronized void RfidNfcRead(@NonNull NfcTag tag, @NonNull byte[] pwd, int userSize) {

        BaseCmd cmd = getCmd();
        pause();

        portWrite(cmd.rfid_stop(), true);

        portWrite(NfcCmd.cmd_read(tag.uid, (byte) (userSize & 0xFF), pwd), true);

        resume();
    }

    /**
     * Same flow as RfidNfcRead; u8_type is cut to its low byte, and both passwords are handed to
     * NfcCmd.cmd_write as given.
     */
    public synchronized void RfidNfcWrite(@NonNull NfcTag tag, @NonNull byte[] pwd, int u8_type, @NonNull byte[] newPwd) {

        BaseCmd cmd = getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        portWrite(NfcCmd.cmd_write(tag.uid, (byte) (u8_type & 0xFF), pwd, newPwd), true);

        resume();
    }

    private static final int TAG_TID_SIZE = 6*2;
    /**
     * Largest number of bytes per EPC-bank write in tagChangeMoreEPC. A 40-byte EPC is sent as a
     * 32-byte block and an 8-byte block.
     */
    private static final int BLOCK_SIZE = 32;
    /**
     * Number of times each tag method repeats the select and its operation.
     */
    private static final int MAX_COUNT = 3;

    //-------------------- RFID - start --------------------
    public synchronized void RfidRead(@NonNull TagItem tag, int password, @NonNull EBank membank, int address, int userSize) {

        BaseCmd cmd = getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        // The select is sent again before every repeat of the read, so each repeat targets this
        // tag's EPC.
        for(int i = 0; i < MAX_COUNT; i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_read(password, membank, address, userSize), true);
        }

        // Queued after the repeats and before resume, so the last select the reader gets before
        // inventory restarts carries a null EPC instead of this tag's.
        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * The data goes through SDK.checkArrayLen with 60 before the loop is paused. The queue order
     * is the same as in RfidRead, with a write in place of the read.
     */
    public synchronized void RfidWrite(@NonNull TagItem tag, int password, @NonNull EBank membank, int address, @NonNull byte[] data) {

        BaseCmd cmd = getCmd();

        data = SDK.checkArrayLen(data, 60);

        pause();

        portWrite(cmd.rfid_stop(), true);

        for(int i = 0; i < MAX_COUNT; i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_write(password, membank, address, data), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * The string is not parsed as hex digits: its characters are encoded, so "12" becomes the
     * bytes 0x31 0x32. The platform default charset is used only if the UTF-8 lookup throws.
     */
    public synchronized void RfidWrite(@NonNull TagItem tag, int password, @NonNull EBank membank, int address, @NonNull String hex) {

        BaseCmd cmd = getCmd();
        byte[] data = null;
        try {
            data = hex.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(data == null) {
            data = hex.getBytes();
        }

        data = SDK.checkArrayLen(data, 60);

        pause();

        portWrite(cmd.rfid_stop(), true);

        for(int i = 0; i < MAX_COUNT; i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_write(password, membank, address, data), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * The queue order follows RfidRead, with a lock for the chosen area and lock type using the
     * given access password.
     */
    public synchronized void RfidLock(@NonNull TagItem tag, int password, @NonNull ELockArea area, @NonNull ELockType type) {

        BaseCmd cmd = getCmd();
        pause();

        portWrite(cmd.rfid_stop(), true);

       for(int i = 0; i < MAX_COUNT;i++){
           portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
           portWrite(cmd.rfid_lock(password, area, type), true);
       }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * Kills the tag with pwd inside the usual pause/stop/select/resume frame, then removes the tag
     * from the manager. The removal happens when the commands are queued, not when any reply comes
     * back.
     */
    public synchronized void RfidKill(@NonNull TagItem tag, int pwd) {

        RfidManager manager = getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        pause();
        portWrite(cmd.rfid_stop(), true);

        for(int i = 0; i < MAX_COUNT;i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_kill(pwd), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);
        manager.remove(tag);

        resume();
    }

    /**
     * Packs newPwd and then checkPwd, each most significant byte first, into one buffer. It is
     * written to address 0 of the RFU bank with access password 0, three times, and the tag is
     * then removed from the manager.
     */
    public synchronized void RfidSetPassword(@NonNull TagItem tag, int newPwd, int checkPwd) {

        ByteStream cmdData = new ByteStream(0);
        cmdData.putMsb(newPwd);
        cmdData.putMsb(checkPwd);

        RfidManager manager = getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        for(int i = 0; i < MAX_COUNT;i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_write(0x00, EBank.BANK_RFU, 0x00, cmdData.getData()), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        manager.remove(tag);

        resume();
    }

    /**
     * Replaces the EPC with the encoded bytes of newEpc, after SDK.checkArrayLen with 60, as a
     * single EPC-bank write at address 0xffffffff. An extra select is queued once before the
     * repeats, and the tag is removed from the manager afterwards.
     */
    public synchronized void tagChangeEPC(@NonNull TagItem tag, @NonNull String newEpc) {

        RfidManager manager = getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);

        byte[] data = null;

        try {
            data = newEpc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(data == null) {
            data = newEpc.getBytes();
        }

        data = SDK.checkArrayLen(data, 60);

        for(int i = 0;i < MAX_COUNT;i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_write(0x00, EBank.BANK_EPC, 0xffffffff, data), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        manager.remove(tag);

        resume();
    }

    /**
     * Rewrites the EPC in pieces. The data is padded to an even length, then each repeat writes a
     * new PC word at word address 2 and the EPC bytes in blocks of at most BLOCK_SIZE. It always
     * returns true, since nothing waits for tag replies.
     */
    public synchronized boolean tagChangeMoreEPC(@NonNull TagItem tag, @NonNull String newEPC ) {

        RfidManager manager = getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        pause();

        // The cache is cleared here and again at the start of every repeat.
        manager.cleanCache();

        portWrite(cmd.rfid_stop(), true);

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);

        byte[] data = null;
        try {
            data = newEPC.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(data == null){
            data = newEPC.getBytes();
        }
        data = SDK.checkArrayLen(data, 60);

        // Pads with a zero byte so the data fills whole 16-bit words. For example, 15 bytes become
        // 16.
        if((data.length % 2) != 0)
        {
            byte[] temp = new byte[data.length + 1];
            System.arraycopy(data, 0, temp, 0, data.length);
            data = temp;
        }
        for (int i = 0; i < MAX_COUNT; i++) {
            manager.cleanCache();
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);

            int temp_index = data.length;
            byte[] pc = new byte[2];
            // The PC word's low byte is the EPC length in 16-bit words shifted into bits 3 and up,
            // ORed with the flag bits 0-2 of the old PC's high byte, so the old length does not mix
            // in. For example, a 16-byte EPC with pc 0x3000 gives (17 / 2) << 3 = 0x40, and
            // 0x40 | 0x00 = 0x40. pc[0] stays 0.
            int temp = (((data.length + 1) / 2) << 3) | ((tag.pc >> 8) & 0x07);
            pc[1] = (byte)temp;

            portWrite(cmd.rfid_write(0, EBank.BANK_EPC, 2, pc), true);

            // blocks are taken from the end of the data backwards
            while (temp_index > 0) {
                int size = temp_index > BLOCK_SIZE ? BLOCK_SIZE : temp_index;
                byte[] block = new byte[size];
                temp_index -= block.length;
                System.arraycopy(data, temp_index, block, 0, block.length);

               // The address is data.length − temp_index − size + 4. For 40 bytes, the first block
               // holds bytes 8–39 and goes to 40−8−32+4 = 4, and the second holds bytes 0–7 and
               // goes to 40−0−8+4 = 36.
               portWrite(cmd.rfid_write(0x00, EBank.BANK_EPC, data.length - temp_index - size + 4, block), true);
            }
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);
        manager.remove(tag);

        resume();

        return true;
    }

    /**
     * Each repeat queues three commands: select, a write of 01 01 01 01 to RFU address 0 using
     * cmd.mAccessPassword, and a kill with 0x01010101. That kill value is the same four bytes read
     * most significant first.
     */
    public synchronized void tagKillTag(@NonNull TagItem tag) {

        byte[] pwd = new byte[]{(byte)1, (byte)1, (byte)1, (byte)1};
        ByteStream cmdData = new ByteStream(pwd);

        BaseCmd cmd = getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        for(int i = 0;i < MAX_COUNT;i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_write(cmd.mAccessPassword, EBank.BANK_RFU, 0x00, cmdData.getData()), true);
            portWrite(cmd.rfid_kill(0x01010101), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * Locks the EPC area with the OTP lock type using cmd.mAccessPassword, repeated MAX_COUNT
     * times. Unlike the kill and EPC changes, this does not remove the tag from the manager.
     */
    public synchronized void tagLockTag(@NonNull TagItem tag) {

        BaseCmd cmd = getCmd();

        pause();

        portWrite(cmd.rfid_stop(), true);

        for(int i = 0; i < MAX_COUNT;i++){
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);
            portWrite(cmd.rfid_lock(cmd.mAccessPassword, ELockArea.LOCK_AREA_EPC, ELockType.LOCK_TYPE_OTP_LOCK), true);
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);

        resume();
    }

    /**
     * Like tagChangeMoreEPC, but the caller sets the repeat count and block size, and no
     * SDK.checkArrayLen call is made. With u8RepeatCount 0, only the stop and the selects are
     * queued. It always returns true.
     */
    public synchronized boolean tagChangeEPC(@NonNull TagItem tag, @NonNull String new_epc, int u8RepeatCount, int sendLength) {
        RfidManager manager = getRfidManager();
        BaseReader reader = manager.getReader();
        BaseCmd cmd = reader.getCmd();

        pause();

        manager.cleanCache();

        portWrite(cmd.rfid_stop(), true);

        // 1. 选择指定标签
        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);

        byte[] data = null;
        try {
            data = new_epc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(data == null) {
            data = new_epc.getBytes();
        }

        // Pads odd lengths with one zero byte; for example, a 5-byte string becomes 6 bytes.
        if ((data.length & 1) != 0) {
            byte[] temp = new byte[data.length + 1];
            System.arraycopy(data, 0, temp, 0, data.length);
            data = temp;
        }

        for (int i = 0; i < u8RepeatCount; i++) {
            // 1. 重复选择目标
            portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, tag.epc), true);

            // Data that fits in one block goes as a single write at 0xFFFFFFFF, the same as the
            // simpler tagChangeEPC, with no PC update.
            if ((data.length) <= sendLength){
                portWrite(cmd.rfid_write(0x00, EBank.BANK_EPC, 0xFFFFFFFF, data), true);
                continue;
            }

            // update the PC length field
            byte[] pc = new byte[2];
            // For 20 bytes, (23 / 2) = 11, and 11 << 3 = 0x58, which ORed with 0x04 gives 0x5C.
            // Bits 0–2 are fixed at 0x04 here, not taken from the tag's old PC.
            int temp = (((data.length + 3) / 2) << 3) | 0x04;

            pc[1] = (byte)temp;
            portWrite(cmd.rfid_write(0, EBank.BANK_EPC, 0x02, pc), true);
            int length = data.length;
            // sendLength must be positive here. With 0, size is always 0, length never drops, and
            // the loop never ends.
            while (length > 0)
            {
                int size = Math.min(length, sendLength);
                byte[] block = new byte[size];
                length -= size;
                System.arraycopy(data, length, block, 0, size);
                // For 20 bytes with sendLength 8, the blocks are bytes 12–19 at address 4, bytes
                // 4–11 at address 12, and bytes 0–3 at address 20.
                portWrite(cmd.rfid_write(0x00, EBank.BANK_EPC, data.length - length - size + 4, block), true);
            }
        }

        portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0x00, null), true);
        manager.remove(tag);

        resume();

        return true;
    }

    /**
     * Names the store by the class name joined with TAG, and passes this object as the
     * ISettingEven under the key "rfidSystem". The writing flag is handed to SetupReadWrite
     * unchanged.
     */
    public void setupUpdate(Context context, boolean writing)
    {
        SetupReadWrite setupReadWrite = new SetupReadWrite(context, writing, this.getClass().getName() + TAG);
        setupReadWrite.readWrite("rfidSystem", this);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite setupReadWrite)
    {
        // Each push is paired with a pop, so the manager's keys sit under "rfidManager", and the
        // port manager's under "portManager" at the same level. Both managers must be non-null, so
        // this cannot run after Release.
        setupReadWrite.push("rfidManager");
        rfidManager.OnSetupUpdate(setupReadWrite);
        setupReadWrite.pop();

        setupReadWrite.push("portManager");
        portManager.OnSetupUpdate(setupReadWrite);
        setupReadWrite.pop();
    }
}
