/*
 * Connects a uni-app JavaScript page to an RFID reader library through one static RfidSystem.
 * rfidSystemInit creates or reuses that system, and the other JS methods use it to scan BLE
 * devices, connect a port, run inventory, and send read, write, lock or kill commands to a tag
 * picked from the manager's list by EPC or TID. Each JS method returns only a success or failed
 * code. Reader, port and scan results arrive later through OnRfidResponse, OnPortEvent and
 * OnPortMessage, which pass maps on as global events and to callbacks kept in static fields. After
 * a system is created, a permission check runs, and checkRightDone then initialises the port and
 * registers this module as its listener.
 */
package jalrator.rfid.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalrator.rfidlib.RfidSystem;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortMessage;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.based.BaseReader;
import com.jalrator.rfidlib.rfid.types.EBank;
import com.jalrator.rfidlib.rfid.types.ECmd;
import com.jalrator.rfidlib.rfid.types.ELockArea;
import com.jalrator.rfidlib.rfid.types.ELockType;
import com.jalrator.rfidlib.rfid.types.EResponseType;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three interfaces let the library call back into this module, and each call to rfidSystemInit
 * or checkRightDone registers the current instance. The system and callbacks are static and shared
 * by all instances, while cmdIndex belongs to each instance.
 */
public class RfidModule extends UniModule implements IRfidEvent, IPortEvent, IPortMessage {

    private static final String TAG = "RfidModule";
    static final int REQUEST_CODE = 11000;

    /**
     * Each JS method stores its own callback here, and the events fire it with invokeAndKeepAlive.
     * No method resets these to null, so a stored callback keeps getting events until the next
     * call of the same method replaces it.
     */
    private static UniJSCallback callbackFoundTag;
    private static UniJSCallback callbackFoundDevice;
    private static UniJSCallback callbackReadTag;
    private static UniJSCallback callbackWriteTag;
    private static UniJSCallback callbackLockTag;
    private static UniJSCallback callbackKillTag;

    /**
     * Every JS method returns a JSONObject whose "code" key holds one of these two values.
     */
    private final static String CODE = "code";
    private final static String R_SUCCESS = "success";
    private final static String R_FAILED = "failed";

    /**
     * RT_GET_PERMITS tags the permission request so onRequestPermissionsResult can match it, and
     * REQUEST_CODE above does the same for the activity result from rfidSystemToGui.
     */
    static final int RT_GET_PERMITS = 2000;
    private static final boolean DEBUG = true;
    /**
     * Only rfidSystemInit assigns this field, and only while it is null, so one system outlives
     * page changes. Every command method checks it before use.
     */
    static RfidSystem rfidSystem;
    /**
     * requestRights asks for this whole array as soon as any one entry is not granted.
     */
    private static final String[] arrayPermission = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
    };

    public RfidModule() {
        if (DEBUG) Log.d(TAG, "===>Rfid Module is loaded");
    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidScanStart(UniJSCallback callbackBleNotify) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidScanStart()\n");
        if( rfidSystem != null) {
            PortManager portManager = rfidSystem.getPortManager();
            System.err.println("rfidScanStart() - port type:" + portManager.getType());
            if( portManager.getType() == EPortType.PORT_TYPE_BLE) {
                ManagerBLE managerBLE = portManager.getBleManager();
                // Registers this instance as the message listener, so the device lists from this
                // scan reach this instance's OnPortMessage.
                managerBLE.setMessage(this);
                managerBLE.scan(true);
            }else {
                System.err.println("port type:" + portManager.getType());
            }

            // OnPortMessage sends each scanned device to this callback as a map holding index,
            // name and addr.
            callbackFoundDevice = callbackBleNotify;
            result.put( CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);

        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject rfidScanStop() {
        JSONObject result = new JSONObject();
        if( rfidSystem != null) {
            PortManager portManager = rfidSystem.getPortManager();
            System.err.println("rfidScanStop() - port type:" + portManager.getType());
            if( portManager.getType() == EPortType.PORT_TYPE_BLE) {
                ManagerBLE managerBLE = portManager.getBleManager();
                managerBLE.setMessage(this);
                managerBLE.scan(false);
            }
            result.put(CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }


    @UniJSMethod(uiThread = false)
    public JSONObject rfidConnectByIdx(int sel) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidConnectByIdx(sel:" + sel + ")");
        if( rfidSystem != null) {
            PortBase port = rfidSystem.getPortManager().getPort();
            port.setIndex(sel);
            port.connect();
            result.put( CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject rfidConnect(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        int sel;

        if (options.containsKey("sel")) {
            sel = options.getInteger("sel");
        }else
            sel = 0;
        Log.d(TAG, "rfidConnect(sel:" + sel + ")");

        if( rfidSystem != null) {
            PortBase port = rfidSystem.getPortManager().getPort();
            port.setIndex(sel);
            port.connect();
            result.put( CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;

    }

    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemInit(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();

        String rfidConfig = options.getString("rfid");
        String portConfig = options.getString("port");

        if (DEBUG) Log.d(TAG, "rfidSystemInit(" + options + "," + callback + ")");
        if (DEBUG) Log.d(TAG, "rfid config:" + rfidConfig);
        if (DEBUG) Log.d(TAG, "port config:" + portConfig);
        if( rfidSystem == null) {

            if( rfidConfig != null && portConfig != null) {
                rfidSystem = new RfidSystem(mUniSDKInstance.getContext(), rfidConfig, portConfig, this, this);
                requestRights((Activity) mUniSDKInstance.getContext());
                result.put(CODE, R_SUCCESS);
            }else
                result.put(CODE, R_FAILED);
        }else {
            // A later page keeps the system and takes over its reader and port events.
            rfidSystem.getRfidManager().getReader().setEvent(this);
            rfidSystem.getPortManager().setPortEvent(this);
            result.put(CODE, R_SUCCESS);
        }

        if (rfidSystem == null) {
            result.put(CODE, R_FAILED);
        }

        // The same result is both passed to the callback, when one is given, and returned.
        if (callback != null) callback.invoke(result);
        return result;

    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemStart(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemStart()");
        if (rfidSystem != null) {
            rfidSystem.start();
            result.put(CODE, R_SUCCESS);
        } else {
            result.put(CODE, R_FAILED);
        }
        RfidModule.callbackFoundTag = callback;

        return result;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemStop() {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemStop()");
        if( rfidSystem != null) {
            rfidSystem.stop();
            result.put( CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }
    /**
     * Searches linearly and returns the first tag whose getTextEpc equals epc. OnRfidResponse
     * sends that value as "txt", not as "epc". Returns null when epc is null or nothing matches.
     * It reads rfidSystem without a null check, so callers must test it first.
     */
    public TagItem findTag(String epc) {
        if( epc != null) {
            List<TagItem> list = rfidSystem.getRfidManager().getList();
            // The reader's thread adds to the list under the manager's lock.
            synchronized (rfidSystem.getRfidManager()) {
                for (TagItem item : list) {
                    if (item.getTextEpc().equals(epc))
                        return item;
                }
            }
        }
        return null;
    }
    /**
     * Compares against the MSB text of the TID, which is the value OnRfidResponse sends as "tid",
     * so a page can pass an event's tid straight back in.
     */
    public TagItem findTagByTid(String tid) {
        if( tid != null) {
            List<TagItem> list = rfidSystem.getRfidManager().getList();
            // The reader's thread adds to the list under the manager's lock.
            synchronized (rfidSystem.getRfidManager()) {
                for (TagItem item : list) {
                    if (item.getTextTidMsb().equals(tid))
                        return item;
                }
            }
        }
        return null;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemRead(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemRead()");
        if (rfidSystem != null) {
            rfidSystem.stop();
            TagItem selectedTag = null;
            if ( options.containsKey("epc")) {
                String epc = options.getString("epc");
                selectedTag = findTag( epc);
            }

            // The TID lookup runs after the EPC lookup and overwrites its result. If both keys are
            // given, the TID decides, and a TID that matches nothing leaves the tag null even when
            // the EPC matched.
            if ( options.containsKey("tid")) {
                String tid = options.getString("tid");
                selectedTag = findTagByTid(tid);
            }

            int pass = 0;
            if ( options.containsKey("pass")) {
                pass = options.getInteger("pass");
            }
            // Bank names match without regard to case, and an unknown name leaves the EPC bank in
            // place. For example, {"bank":"USR","pos":2} reads the user bank from position 2 with
            // the default length of 12.
            EBank bank = EBank.BANK_EPC;
            if ( options.containsKey("bank")) {
                String bankStr = options.getString("bank");
                if( bankStr.equalsIgnoreCase("epc"))
                    bank = EBank.BANK_EPC;
                else if( bankStr.equalsIgnoreCase("tid"))
                    bank = EBank.BANK_TID;
                else if( bankStr.equalsIgnoreCase("rfu"))
                    bank = EBank.BANK_RFU;
                else if( bankStr.equalsIgnoreCase("usr"))
                    bank = EBank.BANK_USR;
            }
            int pos = 0;
            if ( options.containsKey("pos")) {
                pos = options.getInteger("pos");
            }
            int len = 12;
            if ( options.containsKey("len")) {
                len = options.getInteger("len");
            }

            // The callback is stored before the command is issued, as replies arrive while it runs.
            // OnRfidResponse routes replies to it by command type.
            RfidModule.callbackReadTag = callback;
            rfidSystem.RfidRead(selectedTag, pass, bank, pos, len);
            result.put(CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemWrite(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemWrite()");
        if (rfidSystem != null) {
            rfidSystem.stop();
            TagItem selectedTag = null;
            if ( options.containsKey("epc")) {
                String epc = options.getString("epc");
                selectedTag = findTag( epc);
            }

            if ( options.containsKey("tid")) {
                String tid = options.getString("tid");
                selectedTag = findTagByTid(tid);
            }

            int pass = 0;
            if ( options.containsKey("pass")) {
                pass = options.getInteger("pass");
            }
            EBank bank = EBank.BANK_EPC;
            if ( options.containsKey("bank")) {
                String bankStr = options.getString("bank");
                if( bankStr.equalsIgnoreCase("epc"))
                    bank = EBank.BANK_EPC;
                else if( bankStr.equalsIgnoreCase("tid"))
                    bank = EBank.BANK_TID;
                else if( bankStr.equalsIgnoreCase("rfu"))
                    bank = EBank.BANK_RFU;
                else if( bankStr.equalsIgnoreCase("usr"))
                    bank = EBank.BANK_USR;
            }
            int pos = 0;
            if ( options.containsKey("pos")) {
                pos = options.getInteger("pos");
            }
            String dat = "";
            if ( options.containsKey("dat")) {
                dat= options.getString("dat");
            }

            // Set before RfidWrite so that a reply arriving during the call finds the new
            // callback.
            RfidModule.callbackWriteTag = callback;
            rfidSystem.RfidWrite(selectedTag, pass, bank, pos, dat);
            result.put(CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemLock(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemLock()");
        if (rfidSystem != null) {
            rfidSystem.stop();
            TagItem selectedTag = null;
            if ( options.containsKey("epc")) {
                String epc = options.getString("epc");
                selectedTag = findTag( epc);
            }

            if ( options.containsKey("tid")) {
                String tid = options.getString("tid");
                selectedTag = findTagByTid(tid);
            }

            int pass = 0;
            if ( options.containsKey("pass")) {
                pass = options.getInteger("pass");
            }
            ELockArea area = ELockArea.LOCK_AREA_EPC;
            if ( options.containsKey("area")) {
                // "rfu" maps to LOCK_AREA_UNKNOW, and "access" and "kill" choose the two password
                // areas. Matching ignores case.
                String areaStr = options.getString("area");
                if( areaStr.equalsIgnoreCase("epc"))
                    area = ELockArea.LOCK_AREA_EPC;
                else if( areaStr.equalsIgnoreCase("tid"))
                    area = ELockArea.LOCK_AREA_TID;
                else if( areaStr.equalsIgnoreCase("rfu"))
                    area = ELockArea.LOCK_AREA_UNKNOW;
                else if( areaStr.equalsIgnoreCase("usr"))
                    area = ELockArea.LOCK_AREA_USR;
                else if( areaStr.equalsIgnoreCase("access"))
                    area = ELockArea.LOCK_AREA_ACCESS_PWD;
                else if( areaStr.equalsIgnoreCase("kill"))
                    area = ELockArea.LOCK_AREA_KILL_PWD;
            }

            ELockType type = ELockType.LOCK_TYPE_FLASH_LOCK;
            if ( options.containsKey("type")) {
                // Type names must include the space, as in "otp lock". "opt open" is taken as a
                // second spelling of OTP open.
                String typeStr = options.getString("type");
                if (typeStr.equalsIgnoreCase("flash lock"))
                    type = ELockType.LOCK_TYPE_FLASH_LOCK;
                else if (typeStr.equalsIgnoreCase("flash open"))
                    type = ELockType.LOCK_TYPE_FLASH_OPEN;
                else if (typeStr.equalsIgnoreCase("otp lock"))
                    type = ELockType.LOCK_TYPE_OTP_LOCK;
                else if (typeStr.equalsIgnoreCase("otp open") || typeStr.equalsIgnoreCase("opt open"))
                    type = ELockType.LOCK_TYPE_OTP_OPEN;
            }

            RfidModule.callbackLockTag = callback;
            rfidSystem.RfidLock(selectedTag, pass, area, type);
            result.put(CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemKill(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemKill()");
        if (rfidSystem != null) {
            rfidSystem.stop();
            TagItem selectedTag = null;
            if ( options.containsKey("epc")) {
                String epc = options.getString("epc");
                selectedTag = findTag( epc);
            }

            if ( options.containsKey("tid")) {
                String tid = options.getString("tid");
                selectedTag = findTagByTid(tid);
            }

            int pass = 0;
            if ( options.containsKey("pass")) {
                pass = options.getInteger("pass");
            }

            RfidModule.callbackKillTag = callback;
            rfidSystem.RfidKill(selectedTag, pass);
            result.put(CODE, R_SUCCESS);
        }else
            result.put( CODE, R_FAILED);
        return result;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject rfidSystemClear() {
        JSONObject result = new JSONObject();
        Log.d(TAG, "rfidSystemClear()");
        if (rfidSystem != null) {
            rfidSystem.getRfidManager().clear();
            result.put(CODE, R_SUCCESS);
        } else {
            result.put(CODE, R_FAILED);
        }
        return result;
    }
    @UniJSMethod(uiThread = true)
    public JSONObject rfidSystemToGui() {
        JSONObject result = new JSONObject();

        Log.d(TAG, "跳转到原生界面读取标签()");
        if (mUniSDKInstance != null) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), RfidMainActivity.class);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            result.put(CODE, R_SUCCESS);
        }else
            result.put(CODE, R_FAILED);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only replies for REQUEST_CODE that carry a "respond" extra, and passes any other
        // result to the superclass. Missing int extras become 0 in the event map.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e(TAG, "原生页面返回-->" + data.getStringExtra("respond"));
            if (mUniSDKInstance != null) {
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("respond", data.getStringExtra("respond"));
                resultMap.put("pc", data.getIntExtra("pc",0));
                resultMap.put("epc", data.getStringExtra("epc"));
                resultMap.put("tid", data.getStringExtra("tid"));
                resultMap.put("rfu", data.getStringExtra("rfu"));
                resultMap.put("usr", data.getStringExtra("usr"));
                resultMap.put("rssi", data.getIntExtra("rssi",0));
                resultMap.put("ant", data.getIntExtra("ant",0));
                resultMap.put("count", data.getIntExtra("count",0));
                // Sends the returned tag fields to the page as the global event
                // "onActivityResult"; no stored callback is used.
                mUniSDKInstance.fireGlobalEventCallback("onActivityResult", resultMap);
            }
        }else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnPortEvent(EPortType type, EPortEven even, int cmd, Object obj, String txt) {
        HashMap<String, Object> map = new HashMap<>();
        Log.d(TAG, "OnPortEvent(type:" + type + ",even:" + even + ",cmd:" + cmd + ",txt:" + txt);
        if( mUniSDKInstance != null) {
            map.put("portType", type.toString());
            map.put("portEven", even.toString());
            map.put("pos", cmd);
            map.put("text", txt);
            mUniSDKInstance.fireGlobalEventCallback("OnPortEvent", map);
        }
    }

    /**
     * A sequence number for each instance, sent as "index" and increased by one per response. A
     * new module instance starts again at 0, unlike the static callbacks.
     */
    private int cmdIndex = 0;

    @Override
    public void OnRfidResponse(BaseReader reader, EResponseType response, ECmd cmd, byte[] data, Object extra) {
        HashMap<String, Object> map = new HashMap<>();
        Log.d(TAG, "OnRfidResponse(" + reader + "," + response + ",cmd:" + cmd);
        map.put("reader", reader.toString());
        map.put("response", response.toString());
        map.put("cmd", cmd.toString());
        map.put("index", cmdIndex++);

        // When the response carries a TagItem, its fields fill the map. Otherwise zeros and empty
        // strings stand in, so the page always finds the same keys except "rfu".
        if( extra instanceof TagItem) {
            TagItem item = (TagItem) extra;
            map.put("pc", item.pc);
            map.put("txt", item.getTextEpc());
            map.put("epc", item.getTextEpcMsb());
            map.put("tid", item.getTextTidMsb());
            map.put("rfu", item.getTextRfuMsb());
            map.put("usr", item.getTextUsrMsb());
            map.put("ant", item.ant);
            map.put("rssi", item.rssi);
            map.put("count", item.count);


        }else {
            map.put("pc", 0);
            map.put("txt", "");
            map.put("epc", "");
            map.put("tid", "");
            map.put("usr", "");
            map.put("ant", 0);
            map.put("rssi", 0);
            map.put("count", 0);
        }

        if( mUniSDKInstance != null)
            mUniSDKInstance.fireGlobalEventCallback("OnRfidResponse", map);

        // This callback from rfidSystemStart sees every response, including the replies to read,
        // write, lock and kill.
        if( RfidModule.callbackFoundTag != null)
            RfidModule.callbackFoundTag.invokeAndKeepAlive(map);

        if( cmd == ECmd.CMD_READ) {
            if (RfidModule.callbackReadTag != null)
                RfidModule.callbackReadTag.invokeAndKeepAlive(map);
        }else if( cmd == ECmd.CMD_WRITE) {
            if (RfidModule.callbackWriteTag != null)
                RfidModule.callbackWriteTag.invokeAndKeepAlive(map);
        }else if( cmd == ECmd.CMD_LOCK) {
            if (RfidModule.callbackLockTag != null)
                RfidModule.callbackLockTag.invokeAndKeepAlive(map);
        }else if( cmd == ECmd.CMD_KILL) {
            if (RfidModule.callbackKillTag != null)
                RfidModule.callbackKillTag.invokeAndKeepAlive(map);
        }
    }

    @Override
    public void OnPortMessage(int even, Object obj) {
        // the list of scanned BLE devices
        if( even == ManagerBLE.MSG_BLE_DEVICE_UPDATE && obj instanceof List) {
            List<BluetoothDevice> list = SDK.castList(obj, BluetoothDevice.class);
            if( list != null) {
                // Sends one event and one callback call per device, and "index" is the device's
                // position in this list. That position is the value rfidConnectByIdx and
                // rfidConnect expect.
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, Object> param = new HashMap<>();
                    BluetoothDevice device = list.get(i);
                    param.put("index", i);
                    param.put("name", device.getName());
                    param.put("addr", device.getAddress());
                    mUniSDKInstance.fireGlobalEventCallback("OnPortMessage", param);
                    if (callbackFoundDevice != null)
                        callbackFoundDevice.invokeAndKeepAlive(param);
                    Log.d(TAG, "Item(index:" + i + ",param:" + param + ")");
                }
            }
        }
    }

    /**
     * If any permission is missing, it asks for the whole set and returns, and checkRightDone then
     * runs from onRequestPermissionsResult. If all are granted, it calls checkRightDone directly,
     * so the port is set up on both paths.
     */
    private void requestRights(Activity act) {
        for (int i = 0; i < arrayPermission.length; i++) {
            if (act.checkSelfPermission(arrayPermission[i]) != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(arrayPermission, RT_GET_PERMITS);
                act.shouldShowRequestPermissionRationale(arrayPermission[i]);
                return;
            }
        }
        checkRightDone();
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
        super.onRequestPermissionsResult(request_code, permissions, grant_results);
        Log.d(TAG, "权限返回结果");
        if (request_code == RT_GET_PERMITS) {
            checkRightDone();
        }
    }

    /**
     * Does nothing until rfidSystem exists. It initialises the port, and for BLE it registers this
     * instance for events and messages and drops any existing link, so the page must connect again
     * through rfidConnect or rfidConnectByIdx.
     */
    private void checkRightDone() {
        Log.d(TAG, "checkRightDone");
        if (rfidSystem != null) {
            PortManager portManager = rfidSystem.getPortManager();
            PortBase port = portManager.getPort();
            port.init(null);
            if (port.getType() == EPortType.PORT_TYPE_BLE) {
                ManagerBLE managerBLE = portManager.getBleManager();
                managerBLE.setEvent(this);
                managerBLE.setMessage(this);
                managerBLE.disconnect();
            }

            // Set last so port events from the init and disconnect steps above go to the listener
            // this path registered.
            portManager.setPortEvent(this);
        }
    }
}
