/*
 * Runs a Bluetooth Low Energy link to a reader as a byte port. config obtains the adapter. scan
 * collects named devices and auto-connects to the saved address. connect opens GATT, and the
 * discovery callback matches the known service and characteristic UUIDs before portInit turns on
 * RX notifications and marks the port connected. Outgoing byte arrays are passed through the lock
 * table and written to TX in 20-byte chunks, each waiting briefly for its write callback. Incoming
 * values from reads, notifications and descriptor reads go through the unlock table, lose a 4-byte
 * header when one is present, and are handed to the stream and message listeners. The public calls
 * and the GATT callbacks share bleGatt, the found UUIDs and characteristics, mIsConnected and the
 * write-done flag.
 */
package com.jalrator.rfidlib.port.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortMessage;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ManagerBLE extends ManagerBase {
    /**
     * Also used as this manager's mName, which becomes part of the key that setupUpdate stores
     * settings under.
     */
    private static final String TAG = "ManagerBLE";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_BLE = false;
    //通讯缓存大小
    private static final int BUFFER_SIZE = 1024;
    //UUID后缀
    private static final String UUID_ENDFIX = "-0000-1000-8000-00805f9b34fb";
    //默认的描述UUID
    private static final String default_uuid_descript = "00002902-0000-1000-8000-00805f9b34fb";
    //已知的连接主服务
    private static final String[] array_uuid_service = {
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ae00-0000-1000-8000-00805f9b34fb",
            "0000aaaa-0000-1000-8000-00805f9b34fb",
            "00009999-0000-1000-8000-00805f9b34fb",
            "0000fff0-0000-1000-8000-00805f9b34fb",
    };
    //已知的特征值UUID_TX
    private static final String[] array_uuid_charact_tx = {
            "0000bbb0-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "0000ae01-0000-1000-8000-00805f9b34fb",
            "000099bb-0000-1000-8000-00805f9b34fb",
            "0000fff2-0000-1000-8000-00805f9b34fb",
    };
    //已知的特征值UUID_RX
    private static final String[] array_uuid_charact_rx = {
            "0000bbb1-0000-1000-8000-00805f9b34fb",
            "0000ffe1-0000-1000-8000-00805f9b34fb",
            "0000ae02-0000-1000-8000-00805f9b34fb",
            "000099aa-0000-1000-8000-00805f9b34fb",
            "0000fff1-0000-1000-8000-00805f9b34fb",
    };
    //已知的协议值
    public static final int REQUEST_ENABLE_BT = 10000;
    /**
     * Message ids posted through mMessage; the payload is deviceList for this one and the services
     * list for the service update.
     */
    public static final int MSG_BLE_DEVICE_UPDATE = 20003;
    public static final int MSG_BLE_SERVICE_UPDATE = 20004;
    /**
     * Both the characteristic and descriptor updates carry the decoded byte array just received.
     */
    public static final int MSG_BLE_CHARACTER_UPDATE = 20005;
    public static final int MSG_BLE_DESCRIPTOR_UPDATE = 20006;
    /**
     * First byte of a framed packet built by to_package and checked by from_package.
     */
    private static final int BLE_REPORT_HEAD = 0xAC;
    /**
     * Number of 1 ms polls flushWrite makes while waiting for a write callback before it moves on.
     */
    private static final int BLE_WRITE_DELAY = 120;//ms
    /**
     * Largest slice of a byte array that portWrite hands to one characteristic write.
     */
    private static final int BLE_DATA_SIZE = 20;
    /**
     * Largest payload the to_package and from_package framing accepts, checked against the
     * one-byte length field.
     */
    private static final int BLE_DATA_MAX = 200;
    private static final boolean USE_BLE_PACKAGE = false;//是否使用数据包的方式发送数据流

    /**
     * When true, received values are decoded through tab_unlock and outgoing byte arrays through
     * tab_dolock. String writes never pass through either table.
     */
    private static final boolean USE_BLE_LOCK_UNLOCK = true;//默认都是加锁表
    //<editor-fold desc="字典表">
    //加锁表
    private static final int[] tab_dolock = {
            0x9A, 0x04, 0x22, 0x62, 0xCA, 0x4D, 0xFF, 0xE9, 0x1C, 0xDC, 0x02, 0x12, 0x4B, 0x92, 0x58, 0xE7,
            0x86, 0xF1, 0x4C, 0x16, 0x2E, 0x0E, 0xA2, 0x40, 0x88, 0xB3, 0xD7, 0x6D, 0xD9, 0x7E, 0x83, 0x6B,
            0x5E, 0x63, 0xA8, 0x0C,
            0xB7, 0xEF, 0x65, 0xEB, 0xB2, 0x87, 0x5F, 0xC7, 0x46, 0x89, 0xCC, 0xA5, 0x01, 0xE6, 0xB9, 0x6C,
            0xC2, 0xA1, 0xCB, 0xF3, 0x9B, 0x7D, 0xFB, 0x03, 0x5C, 0x49, 0x90, 0xC1, 0x8E, 0xB5, 0x14, 0xBB,
            0x9F, 0xC4, 0xBA, 0x57, 0xF5, 0x07, 0x64, 0x2B, 0x6F, 0x4A, 0x77, 0xA3, 0x3C, 0x11, 0x25, 0x75,
            0xC8, 0x99, 0x85, 0x56, 0x1F, 0x96, 0x74, 0x2F, 0x9E, 0x3F, 0xE0, 0x20, 0xE3, 0xA7, 0xA9, 0xF0,
            0x68, 0x84, 0xF7, 0x8C, 0x54, 0x8B, 0x36, 0x95, 0x50, 0xB8, 0xA4, 0xAA, 0x24, 0x39, 0x09, 0xB1,
            0xCF, 0x47, 0x69, 0x8D, 0x21, 0x59, 0xB6, 0x00, 0xAE, 0x5B, 0x1D, 0xF9, 0x79, 0x52, 0xBF, 0x7A,
            0x76, 0x98, 0xD1, 0x81, 0xE8, 0x5A, 0xFC, 0x97, 0xDF, 0x8A, 0x31, 0x4E, 0x17, 0x60, 0xAC, 0x4F,
            0x6A, 0x51, 0x06, 0x2D, 0xED, 0x7F, 0x30, 0xB4, 0x5D, 0x0A, 0xD3, 0x3A, 0x2C, 0x71, 0x9C, 0x3B,
            0x0F, 0x33, 0x9D, 0x26, 0xC3, 0x05, 0x27, 0x15, 0xD2, 0x13, 0x38, 0xE2, 0x3E, 0xC0, 0x7C, 0xCE,
            0x41, 0xD6, 0x32, 0xC5, 0x70, 0x82, 0x78, 0x66, 0xFA, 0xFE, 0x19, 0xB0, 0xF6, 0xC6, 0x53, 0x45,
            0xD0, 0x73, 0x48, 0x80, 0xF8, 0xF4, 0x28, 0x34, 0x08, 0x0D, 0x1B, 0x1A, 0x23, 0x93, 0xCD, 0xE1,
            0xDE, 0x3D, 0x6E, 0xBD, 0x35, 0xDD, 0xEC, 0x8F, 0xEA, 0xD5, 0x43, 0xAF, 0x10, 0xBE, 0xD8, 0x18,
            0x29, 0x94, 0x7B, 0xAB, 0xE4, 0xAD, 0x91, 0xDA, 0xF2, 0xA0, 0xBC, 0x55, 0x2A, 0xA6, 0x37, 0xD4,
            0xDB, 0x72, 0x61, 0xFD, 0xEE, 0xE5, 0x42, 0x67, 0x1E, 0xC9, 0x44, 0x0B
    };

    //解锁表
    private static final int[] tab_unlock = {
            123, 48, 10, 59, 1, 169, 150, 73, 204, 114, 157, 255, 35, 205, 21, 164,
            224, 81, 11, 173, 66, 171, 19, 144, 227, 190, 207, 206, 8, 126, 252, 88,
            95, 120, 2, 208, 112, 82, 167, 170, 202, 228, 240, 75, 160, 151, 20, 91,
            154, 142, 182, 165, 203, 216, 106, 242, 174, 113, 159, 163, 80, 213, 176, 93,
            23, 180, 250, 222,
            254, 195, 44, 117, 198, 61, 77, 12, 18, 5, 143, 147,
            108, 149, 129, 194, 104, 239, 87, 71, 14, 121, 137, 125, 60, 156, 32, 42,
            145, 246, 3, 33, 74, 38, 187, 251, 100, 118, 148, 31, 51, 27, 214, 76,
            184, 161, 245, 197, 90, 83, 132, 78, 186, 128, 131, 230, 178, 57, 29, 153,
            199, 135, 185, 30, 101, 86, 16, 41, 24, 45, 141, 105, 103, 119, 64, 219,
            62, 234, 13, 209, 229, 107, 89, 139, 133, 85, 0, 56, 162, 166, 92, 68,
            237, 53, 22, 79, 110, 47, 241, 97, 34, 98, 111, 231, 146, 233, 124, 223,
            191, 115, 40, 25, 155, 65, 122, 36, 109, 50, 70, 67, 238, 215, 225, 130,
            177, 63, 52, 168, 69, 183, 193, 43, 84, 253, 4, 54, 46, 210, 179, 116,
            196, 134, 172, 158, 243, 221, 181, 26, 226, 28, 235, 244, 9, 217, 212, 140,
            94, 211, 175, 96, 232, 249, 49, 15, 136, 7, 220, 39, 218, 152, 248, 37,
            99, 17, 236, 55, 201, 72, 192, 102,
            200, 127, 188, 58, 138, 247, 189, 6
    };
    //</editor-fold>

    private byte[] arrayBuffer;
    /**
     * Set only by config; until then scan reports a failure and connect returns false.
     */
    private BluetoothAdapter adapter;

    /**
     * Rebuilt on every scan start; kept here so toString can show it.
     */
    private ScanSettings scanSets;
    /**
     * True from a successful scan start until scan(false) or close; both stop the scanner only
     * while it is set.
     */
    private boolean mScanning;
    /**
     * Set true only at the end of portInit once an RX characteristic is found. It is cleared by
     * connect, disconnect, a disconnected state and a failed write in flushWrite. Both portWrite
     * overloads return early while it is false.
     */
    private boolean mIsConnected;

    //接口设备号
    private String findUuidService = null;
    //发送接口
    private String findUuidCharactTx = null;
    //接收接口
    private String findUuidCharactRx = null;
    /**
     * The matched service, reused across calls; portInit and the byte-array portWrite refetch it
     * from bleGatt by findUuidService.
     */
    private BluetoothGattService mUartService;
    /**
     * TX characteristic that portWrite fills and writes; looked up inside mUartService by
     * findUuidCharactTx.
     */
    private BluetoothGattCharacteristic mUartCharactTx;
    /**
     * RX characteristic whose notifications carry incoming data; set by portInit.
     */
    private BluetoothGattCharacteristic mUartCharactRx;
    /**
     * Sized BUFFER_SIZE; only onCharacteristicRead feeds it, notifications do not.
     */
    private final DataPipe pipeInp;
    /**
     * Named devices seen by the current scan, in arrival order; cleared at each scan start.
     * setSelect and getDevice index it from 0, findItem counts from 1.
     */
    private final List<BluetoothDevice> deviceList;
    /**
     * Current GATT connection. connect and reconnect replace it; disconnect and close close it and
     * set it to null.
     */
    private BluetoothGatt bleGatt;
    /**
     * Caller-chosen service and characteristic, only stored and returned by the accessors below.
     */
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic mCharact;
    /**
     * Descriptor that writeDesc writes; it must be set through setDescript first.
     */
    private BluetoothGattDescriptor mDescript;

    /**
     * Device being connected; the disconnected callback and disconnect set it back to null.
     */
    private BluetoothDevice mDevice;
    /**
     * Optional listener for the MSG_BLE_* updates; every post checks it for null.
     */
    private IPortMessage mMessage;
    /**
     * Handshake flag: flushWrite clears it before a write and polls it, and the write callbacks
     * set it.
     */
    private boolean mIsCharWriteDone;
    /**
     * Refilled in place by onServicesDiscovered with clear and addAll, so a list given to
     * setListService is the one that later gets updated.
     */
    private List<BluetoothGattService> services = new ArrayList<>();
    private List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * Returns the live list, so the caller sees later discoveries without asking again.
     */
    public List<BluetoothGattService> getListService() {
        return services;
    }

    public void setListService(ArrayList<BluetoothGattService> list) {
        services = list;
    }

    public BluetoothGattCharacteristic getCharact() {
        return mCharact;
    }

    public BluetoothGattService getService() {
        return mService;
    }

    /**
     * Stores the device's address as mSelectPath and saves it at once. A later scan that sees this
     * address, in any letter case, then connects to it by itself. A null device is ignored.
     */
    public void setDevice(BluetoothDevice device) {
        if (device != null) {
            mDevice = device;
            mSelectPath = mDevice.getAddress();
            setupUpdate(true);
        }
    }

    public void setService(BluetoothGattService s) {
        mService = s;
    }

    public void setCharact(BluetoothGattCharacteristic c) {
        mCharact = c;
    }

    public void setDescript(BluetoothGattDescriptor d) {
        mDescript = d;
    }

    /**
     * Needs an open bleGatt, that is, a prior connect.
     */
    public void setCharactNotify(BluetoothGattCharacteristic c, boolean enable) {
        bleGatt.setCharacteristicNotification(c, enable);
    }

    /**
     * Turns on local notification for the characteristic, writes ENABLE_NOTIFICATION_VALUE to each
     * of its descriptors, then asks for a read. The value arrives in onCharacteristicRead.
     */
    public void readChar(BluetoothGattCharacteristic c) {
        bleGatt.setCharacteristicNotification(c, true);
        for (BluetoothGattDescriptor descriptor : c.getDescriptors()) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bleGatt.writeDescriptor(descriptor);
        }
        bleGatt.readCharacteristic(c);
    }

    /**
     * Returns only whether the write was queued; completion sets mIsCharWriteDone in the callback.
     */
    public boolean writeChar(BluetoothGattCharacteristic c) {
        return bleGatt.writeCharacteristic(c);
    }

    /**
     * Also enables notification on the descriptor's owning characteristic; the value arrives in
     * onDescriptorRead.
     */
    public boolean readDesc(BluetoothGattDescriptor d) {
        bleGatt.setCharacteristicNotification(d.getCharacteristic(), true);
        return bleGatt.readDescriptor(d);
    }

    /**
     * Writes to the descriptor chosen by setDescript.
     */
    public boolean writeDesc(byte[] data) {
        mDescript.setValue(data);
        return bleGatt.writeDescriptor(mDescript);
    }

    //扫描回调函数
    private final ScanCallback scanCallback = new ScanCallback() {
        // Each named device is added once, keyed by address through findItem, and the whole list
        // is posted to mMessage. If the new device's address equals mSelectPath, ignoring case,
        // connect runs, and connect stops the scan. Devices with a null or empty name are never
        // listed. A repeated address only logs.
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            if (scanResult == null) {
                System.err.println("result is (null)!");
                return;
            }
            BluetoothDevice device = scanResult.getDevice();
            if (device == null) {
                System.err.println("device is (null)!");
                return;
            }
            if (findItem(device.getAddress()) == 0) {
                if (device.getName() == null) {
                    return;
                }
                if (device.getName().length() == 0) {
                    return;
                }
                deviceList.add(device);
                if (mMessage != null) {
                    mMessage.OnPortMessage(MSG_BLE_DEVICE_UPDATE, deviceList);
                }

                if (device.getAddress().equalsIgnoreCase(mSelectPath)) {
                    System.out.println("设备地址相同,自动连接!:" + mSelectPath);
                    connect(device);
                } else {
                    System.err.println("设备地址不同:(" + mSelectPath + "," + device.getAddress() + "),不自动连接!");
                }
            } else {
                System.err.println("找不到设备!");
            }
        }

        // SCAN_FAILED_ALREADY_STARTED is passed over silently; any other code is reported with the
        // code as the event argument.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCAN_FAILED, errorCode, null, "mContext.getString(R.string.str_ble_scan_failed) (" + errorCode + ")");
                }
            }
        }
    };

    //连接回调函数
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Status 133 goes straight to reconnect, which closes the current handle and opens a new
        // one to the same device. On success, a connected state starts service discovery. The
        // services posted at that point are still the previous list; onServicesDiscovered posts
        // the new one. A disconnected state clears mIsConnected and mDevice and closes the handle.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == 133) {
                reconnect();
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED://已连接
                        if (mEvent != null) {
                            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_CONNECTED, 0, null, "mContext.getString(R.string.str_ble_connected)");
                        }

                        if (gatt != null) {
                            gatt.discoverServices();
                        }

                        if (mMessage != null) {
                            mMessage.OnPortMessage(MSG_BLE_SERVICE_UPDATE, services);
                        }
                        break;
                    case BluetoothGatt.STATE_CONNECTING:
                        if (mEvent != null) {
                            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_CONNECTING, 0, null, "mContext.getString(R.string.str_ble_connecting)");
                        }
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        mIsConnected = false;
                        gatt.close();
                        mDevice = null;
                        if (mEvent != null) {
                            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "mContext.getString(R.string.str_ble_disconnected)");
                        }
                        break;
                    case BluetoothGatt.STATE_DISCONNECTING:
                        if (mEvent != null) {
                            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_DISCONNECTING, 0, null, "mContext.getString(R.string.str_ble_disconnecting)");
                        }
                        break;
                    default:
                        break;
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A link lost with a failure status is closed; after a timeout (8) the scan looks
                // for the reader again.
                disconnect();
                if (status == 8) scan(true);
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "mContext.getString(R.string.str_ble_disconnected)");
                }
            }
        }

        // Scans every service and characteristic the device offers. A service whose UUID is in
        // array_uuid_service sets findUuidService, and characteristics found in the TX and RX
        // lists set their UUIDs, the last match winning in each case. The characteristic search
        // covers all services, while portInit later looks these UUIDs up inside the matched
        // service only. Because the ffe1 UUID is in both lists, one characteristic can serve as
        // both TX and RX. The found UUIDs are reset first, so an earlier connection's matches
        // never carry over.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println("ManagerBLE-发现服务成功!");

                findUuidService = null;
                findUuidCharactTx = null;
                findUuidCharactRx = null;

                List<BluetoothGattService> serviceList = gatt.getServices();
                for (BluetoothGattService s : serviceList) {
                    synchronized (this) { //检查服务
                        for (String service : array_uuid_service) {
                            if (s.getUuid().toString().equalsIgnoreCase(service)) {
                                findUuidService = service;
                                break;
                            }
                        }
                    }
                    // Characteristic matching runs for each service, not only for the one that
                    // matched a known service UUID.
                    List<BluetoothGattCharacteristic> charactList = s.getCharacteristics();
                    for (BluetoothGattCharacteristic c : charactList) {
                        synchronized (this) { //检查特征值
                            for (String characteristicTx : array_uuid_charact_tx) {
                                if (c.getUuid().toString().equalsIgnoreCase(characteristicTx)) {
                                    findUuidCharactTx = characteristicTx;
                                    break;
                                }
                            }
                            for (String characteristicRx : array_uuid_charact_rx) {
                                if (c.getUuid().toString().equalsIgnoreCase(characteristicRx)) {
                                    findUuidCharactRx = characteristicRx;
                                    break;
                                }
                            }
                        }
                        List<BluetoothGattDescriptor> descriptorList = c.getDescriptors();
                        for (BluetoothGattDescriptor d : descriptorList) {
                        }
                    }
                }
                // Copied into the shared list before portInit, so listeners get the full service
                // list even when no known service was found.
                services.clear();
                services.addAll(serviceList);
                if (mMessage != null) {
                    mMessage.OnPortMessage(MSG_BLE_SERVICE_UPDATE, services);
                }

                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_FIND_SEVICE, 0, null, "mContext.getString(R.string.str_ble_discover_service)");
                }
                portInit();

            } else {
                System.err.println("ManagerBLE-发现服务失败!");
                services.clear();
                if (mMessage != null) {
                    mMessage.OnPortMessage(MSG_BLE_SERVICE_UPDATE, services);
                }
            }
        }

        // The value is cloned, decoded in place, stripped of any header, then pushed into pipeInp
        // and given to the stream and to mMessage. A failed read leaves arrayBuffer null, so
        // toString shows no stale data.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                arrayBuffer = characteristic.getValue().clone();
                if (USE_BLE_LOCK_UNLOCK) {
                    make_unlock(arrayBuffer);
                }
                arrayBuffer = checkBmwDataStream(arrayBuffer);
                if (arrayBuffer != null) {
                    pipeInp.pipeIn(arrayBuffer);
                    if (mStream != null) {
                        mStream.OnReceive(arrayBuffer);
                    } else {
                        System.err.print("no defined Stream\n");
                    }
                    if (mMessage != null) {
                        mMessage.OnPortMessage(MSG_BLE_CHARACTER_UPDATE, arrayBuffer);
                    }
                }
            } else {
                arrayBuffer = null;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (this) {
                mIsCharWriteDone = true;
            }

        }

        // Same decode path as a read, except the value is not cloned or fed into pipeInp. Only a
        // null value is skipped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            arrayBuffer = characteristic.getValue();
            if (arrayBuffer != null) {
                if (USE_BLE_LOCK_UNLOCK) {
                    make_unlock(arrayBuffer);
                }

                arrayBuffer = checkBmwDataStream(arrayBuffer);

                if (mStream != null) {
                    mStream.OnReceive(arrayBuffer);
                } else {
                    System.err.println("ManagerBLE,mStream is (null)");
                }
                if (mMessage != null) {
                    mMessage.OnPortMessage(MSG_BLE_CHARACTER_UPDATE, arrayBuffer);
                }
            }
        }

        // Decodes the descriptor value the same way as a characteristic value and posts it under
        // MSG_BLE_DESCRIPTOR_UPDATE.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            arrayBuffer = descriptor.getValue();
            // A failed read, or one without a value, brings no data.
            if (status != BluetoothGatt.GATT_SUCCESS || arrayBuffer == null) {
                arrayBuffer = null;
                return;
            }
            if (USE_BLE_LOCK_UNLOCK) {
                make_unlock(arrayBuffer);
            }
            arrayBuffer = checkBmwDataStream(arrayBuffer);
            if (mStream != null) {
                mStream.OnReceive(arrayBuffer);
            } else {
                System.err.println("ManagerBLE,mStream is (null)");
            }
            if (mMessage != null) {
                mMessage.OnPortMessage(MSG_BLE_DESCRIPTOR_UPDATE, arrayBuffer);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        // Ends flushWrite's wait in the same way as an ordinary write callback.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            synchronized (this) {
                mIsCharWriteDone = true;
            }

        }
    };


    /**
     * Only the lists, pipe and flags are set here; config must run before scan or connect, since
     * the adapter stays null until then.
     */
    public ManagerBLE(Context context) {
        super();
        super.mName = TAG;
        mContext = context;
        mIsConnected = false;
        mScanning = false;
        mIsCharWriteDone = false;
        deviceList = new ArrayList<>();
        pipeInp = new DataPipe(BUFFER_SIZE);
    }

    //如果数据流以BMW头开始,去掉前4个字节
    public static byte[] checkBmwDataStream(byte[] data_stream) {
        byte[] bmw_header = new byte[]{0x7B, (byte) 0xBE, 0x00, 0x7B};
        int stream_len = data_stream.length;
        if (stream_len > bmw_header.length) {
            if ((data_stream[0] == bmw_header[0]) && (data_stream[1] == bmw_header[1]) && (data_stream[3] == bmw_header[3])) {
                byte[] subArray = new byte[stream_len - 4];
                System.arraycopy(data_stream, bmw_header.length, subArray, 0, stream_len - 4);
                return subArray;
            }
        }
        return data_stream;
    }

    //查找服务
    public synchronized void findServices() {
        if (bleGatt != null) {
            bleGatt.discoverServices();
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    //连接设备
    public synchronized boolean connect(BluetoothDevice device) {
        if (adapter == null) {
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (device == null) {
            return false;
        }

        try {
            if (bleGatt != null) {
                bleGatt.disconnect();
                bleGatt.close();
                bleGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDevice = device;
        mIsConnected = false;
        if ((adapter != null) && (mDevice.getAddress() != null)) {
            BluetoothDevice tdevice = adapter.getRemoteDevice(mDevice.getAddress());
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_CONNECTING, 0,
                        mDevice.getName(), "mContext.getString(R.string.str_ble_connecting) : " + mDevice.getName() + "...");
            }
            bleGatt = tdevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (bleGatt != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a device and an open handle; it reuses the adapter that connect already needed.
     */
    private void reconnect() {
        if (mDevice == null) {
            return;
        } else if (bleGatt == null) {
            return;
        }
        bleGatt.disconnect();
        bleGatt.close();
        BluetoothDevice tdevice = adapter.getRemoteDevice(mDevice.getAddress());
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_CONNECTING, 0,
                    mDevice.getName(), "mContext.getString(R.string.str_ble_connecting) : " + mDevice.getName() + "...");
        }
        bleGatt = tdevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    //断开连接
    public synchronized boolean disconnect() {
        mIsConnected = false;
        if (bleGatt != null) {
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
            if ((mEvent != null) && (mDevice != null)) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_DISCONNECTED, 0,
                        mDevice.getName(), "mContext.getString(R.string.str_ble_disconnecting) : " + mDevice.getName() + "...");
            }
            mDevice = null;
            return true;
        }
        return false;
    }

    //关闭设备
    public synchronized void close() {
        if (mScanning) {
            if (adapter == null) {
                System.out.println("ManagerBLE,adapter is (null)");
            } else {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                } else {
                    System.out.println("ManagerBLE,bluetoothLeScanner is (null)");
                }
            }
        }
        mScanning = false;
        if (bleGatt != null) {
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "mContext.getString(R.string.str_ble_disconnecting)");
            }
        }
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_POWER_OFF, 0, null, "mContext.getString(R.string.str_ble_closing)");
        }
    }

    //配置蓝牙设备
    public boolean config(Activity activity) {
        if (mContext == null) {
            return false;
        }
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }

        adapter = manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (activity != null) {
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        return true;
    }


    //是否正在扫描
    public boolean isScanning() {
        return mScanning;
    }

    //开始或停止扫描
    public synchronized void scan(boolean enable) {
        if (adapter == null) {
            //找不蓝牙设备，可能是系统没有启用蓝牙
            if (mEvent != null && mContext != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCAN_FAILED, 0, null, "ble not open");
            }
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            //找不蓝牙设备，可能是系统没有启用蓝牙
            if (mEvent != null && mContext != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCAN_FAILED, 0, null,
                        "mContext.getString(R.string.str_ble_not_open)");
            }
            return;
        }
        if (enable) {//开始扫描
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            if (adapter.isEnabled()) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                scanSets = builder.build();
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_POWER_ON, 0, null,
                            "mContext.getString(R.string.str_ble_opened)");
                }
                deviceList.clear();

                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCANNING, 0, null,
                            "mContext.getString(R.string.str_ble_scanning)");
                }
                scanner.startScan(null, scanSets, scanCallback);

                mScanning = true;
            } else {
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCAN_FAILED, 0, null,
                            "mContext.getString(R.string.str_ble_not_open)");
                }
            }
        } else {//停止扫描
            // Stopping is skipped when no scan was started, so no scan-off event is sent.
            if (mScanning) {
                scanner.stopScan(scanCallback);
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_SCAN_OFF, 0, null, " mContext.getString(R.string.str_ble_stop_scan)");
                }
                mScanning = false;
            }
        }
    }

    //查找设备在列表中的序号(从1开始),找不到返回0
    private int findItem(String addr) {
        int i = 1;
        for (BluetoothDevice device : deviceList) {
            String deviceAddr = device.getAddress();
            if (deviceAddr.equals(addr)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    //in_data,in_len,out_buf
    //返回得到数据的长度,如果为零，表示错误
    private int from_package(byte[] in_data, int in_len, byte[] out_buf) {
        int sum;
        int cks;
        int len;
        int head;
        int checksum;
        int i;
        head = in_data[0] & 0xff;
        if (head != BLE_REPORT_HEAD) {
            System.out.printf("数据头不对!(%02x!=%02x)\n", head, BLE_REPORT_HEAD);
            return 0;
        }
        len = in_data[1] & 0xff;
        if (len > BLE_DATA_MAX) {
            System.out.printf("数据长度不对!(%d!=%d)\n", len, BLE_DATA_MAX);
            return 0;
        }
        sum = make_checksum(in_data, len + 2);
        cks = (in_data[len + 2] & 0xff) | ((in_data[len + 2 + 1] & 0xff) << 8);
        sum &= 0xffff;
        cks &= 0xffff;
        if (sum != cks) {
            System.out.printf("校验码不对(%04x!=%04x)\n", sum, cks);
            return 0;
        }
        for (i = 0; i < len; i++) {
            out_buf[i] = in_data[i + 2];
        }
        return len;
    }

    /**
     * Adds the unsigned bytes and keeps the low 16 bits, so a running sum of 0x10005 comes out as
     * 0x0005.
     */
    private int make_checksum(byte[] data, int len) {
        int i;
        int sum = 0;
        for (i = 0; i < len; i++) {
            sum += data[i] & 0xff;
        }
        return 0xffff & sum;
    }

    //数据对象,数据长度,数据包(结果),返回打包后的长度
    private int to_package(byte[] in_data, int data_size, byte[] out_pack) {
        int sum;
        int i;
        if (in_data == null) {
            System.out.println("数据对象为空!\n");
            return 0;
        }
        if (out_pack == null) {
            System.out.print("数据包为空!\n");
            return 0;
        }
        if (data_size > BLE_DATA_MAX) {
            System.out.print("数据大小出超!\n");
            return 0;
        }
        int pack_size = 0;
        out_pack[0] = (byte) BLE_REPORT_HEAD;
        out_pack[1] = (byte) data_size;      //长度
        for (i = 0; i < data_size; i++) {
            out_pack[2 + i] = in_data[i];
        }
        sum = make_checksum(out_pack, 2 + data_size);
        out_pack[2 + data_size + 0] = (byte) ((sum >> 0) & 0xff);
        out_pack[2 + data_size + 1] = (byte) ((sum >> 8) & 0xff);

        pack_size = 2 + data_size + 2;
        return pack_size;
    }


    //加锁(加密)
    private static synchronized void make_dolock(byte[] data) {
        int i;
        int v;
        if (data == null) {
            return;
        }

        for (i = 0; i < data.length; i++) {
            v = data[i] & 0xff;
            v = tab_dolock[v];
            data[i] = (byte) v;
        }
    }

    //解锁(解密)
    private static synchronized void make_unlock(byte[] data) {
        int i;
        int v;
        if (data == null) {
            return;
        }
        for (i = 0; i < data.length; i++) {
            v = data[i] & 0xff;
            v = tab_unlock[v];
            data[i] = (byte) v;
        }
    }

    /**
     * The flag is cleared before the write so an earlier callback cannot end this wait. The loop
     * polls about every 1 ms, up to BLE_WRITE_DELAY times, then returns even without confirmation.
     * A refused write clears mIsConnected, and later portWrite calls return at once.
     */
    private void flushWrite(BluetoothGattCharacteristic c) {
        //写入
        int count;
        synchronized (this) {
            mIsCharWriteDone = false;
        }

        if (bleGatt == null) {
            return;
        }
        if (bleGatt.writeCharacteristic(c)) {
            //写入成功等待是否回调
            count = 0;
            while (!mIsCharWriteDone) {
                if (count++ >= BLE_WRITE_DELAY) {
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            if (count < BLE_WRITE_DELAY) {
                System.out.println("特征写入成功!" + count);
            }
        } else {
            System.err.println("特征写入失败!");
            mIsConnected = false;
        }
    }

    //查找接口后在初始化
    private synchronized void portInit() {
        if (bleGatt == null) {
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_NOFIND_DEVICE, 0, mDevice.getName(),
                        "mContext.getString(R.string.str_rfid_not_found)");
            }
            return;
        }

        if (findUuidService != null) {
            if (mUartService == null) {
                mUartService = bleGatt.getService(UUID.fromString(findUuidService));
            } else {
                if (!mUartService.getUuid().toString().equalsIgnoreCase(findUuidService)) {
                    mUartService = bleGatt.getService(UUID.fromString(findUuidService));
                }
            }
        }
        if (mUartService == null) {
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_NOFIND_DEVICE, 0, mDevice.getName(),
                        "mContext.getString(R.string.str_rfid_not_found)");
            }
            return;
        }

        if (findUuidCharactTx != null) {
            mUartCharactTx = mUartService.getCharacteristic(UUID.fromString(findUuidCharactTx));
        }
        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_FIND_DEVICE, 0, mDevice.getName(),
                    "mContext.getString(R.string.str_rfid_connected)");
        }

        if (findUuidCharactRx != null) {
            mUartCharactRx = mUartService.getCharacteristic(UUID.fromString(findUuidCharactRx));
        }

        if (mUartCharactRx != null) {
            bleGatt.setCharacteristicNotification(mUartCharactRx, true);

            BluetoothGattDescriptor descriptor = mUartCharactRx.getDescriptor(UUID.fromString(default_uuid_descript));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bleGatt.writeDescriptor(descriptor);
            } else {
                System.err.println("Descriptor is (null)");
            }
            //Read and Listen
            readChar(mUartCharactRx);
            mIsConnected = true;
        } else {
            if (mEvent != null) {
                mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_NOFIND_DEVICE, 0, mDevice.getName(),
                        "mContext.getString(R.string.str_rfid_not_found)");
            }
        }
    }

    //写入特征值(mUartCharactTx)
    public synchronized void portWrite(byte[] portbuf) {
        int write_size;
        int offset;
        int length;

        if (!mIsConnected) {
            return;
        }
        if (USE_BLE_LOCK_UNLOCK && portbuf != null) {
            // A copy is encoded, so the caller's buffer stays as it was given.
            portbuf = portbuf.clone();
            make_dolock(portbuf);
        }

        if (bleGatt == null) {
            return;
        }

        if (findUuidService != null) {
            mUartService = bleGatt.getService(UUID.fromString(findUuidService));
        }
        if (mUartService == null) {
            return;
        }

        if (findUuidCharactTx != null) {
            if (mUartCharactTx == null) {
                mUartCharactTx = mUartService.getCharacteristic(UUID.fromString(findUuidCharactTx));
            }
        }

        if (mUartCharactTx != null) {
            if (portbuf == null) {
                return;
            }
            //分配发送缓冲区
            length = portbuf.length;
            //分包发送
            offset = 0;
            do {
                write_size = length - offset > BLE_DATA_SIZE ? BLE_DATA_SIZE : length - offset;
                byte[] tbuf = new byte[write_size];
                System.arraycopy(portbuf, offset, tbuf, 0, write_size);
                mUartCharactTx.setValue(tbuf);
                flushWrite(mUartCharactTx);
                offset = offset + write_size;
            } while (offset < length);
        }
    }

    //写入指令字符串
    public synchronized boolean portWrite(String wcmd) {
        if (!mIsConnected) {
            return false;
        }
        if (bleGatt == null) {
            return false;
        }

        if (findUuidService != null) {
            if (mUartService == null) {
                mUartService = bleGatt.getService(UUID.fromString(findUuidService));
            }
        }
        if (mUartService == null) {
            return false;
        }

        if (findUuidCharactTx != null) {
            mUartCharactTx = mUartService.getCharacteristic(UUID.fromString(findUuidCharactTx));
        }

        if (mUartCharactTx != null) {
            mUartCharactTx.setValue(wcmd);
            bleGatt.writeCharacteristic(mUartCharactTx);
            return true;
        }
        return false;
    }

    /**
     * Falls back to the device at mSelectIndex in the scan list when none is set; may still return
     * null.
     */
    public BluetoothDevice getDevice() {
        if ((mDevice == null) && (mSelectIndex >= 0) && (mSelectIndex < deviceList.size())) {
            mDevice = deviceList.get(mSelectIndex);
        }
        return mDevice;
    }

    /**
     * An out-of-range index is stored but leaves mDevice unchanged.
     */
    @Override
    public void setSelect(int i) {
        mSelectIndex = i;
        if ((mSelectIndex >= 0) && (mSelectIndex < deviceList.size())) {
            mDevice = deviceList.get(mSelectIndex);
        }
    }

    /**
     * disconnect runs first, so close then finds no handle and only stops a running scan and sends
     * the power-off event.
     */
    @Override
    public void Release() {
        disconnect();
        close();
    }

    //保存并加载配置文件
    @Override
    public void setupUpdate(boolean writing) {
        if (mContext == null) {
            return;
        }
        SetupReadWrite rw_setup = new SetupReadWrite(mContext, writing, this.getClass().getName() + mName);
        mSelectPath = rw_setup.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = rw_setup.readWrite("mSelectIndex", mSelectIndex);
    }

    @Override
    public String toString() {
        return "ManagerBLE{" +
                "mScanning=" + mScanning +
                ",mIsConnected=" + mIsConnected +
                ",mIsCharWriteDone=" + mIsCharWriteDone +
                ",mScanSettings=" + scanSets +
                ",arrayBuffer=" + Arrays.toString(arrayBuffer) +
                ",mDeviceAddress='" + mSelectPath + '\'' +
                ",mMessage=" + mMessage +
                '}';
    }

    /**
     * Same two keys as setupUpdate, read or written through the SetupReadWrite the caller
     * supplies.
     */
    @Override
    public void OnSetupUpdate(SetupReadWrite r) {
        mSelectPath = r.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = r.readWrite("mSelectIndex", mSelectIndex);
    }

    public void setMessage(IPortMessage m) {
        mMessage = m;
    }

    /**
     * Appends one label per set permission bit (0x01, 0x02, 0x04, 0x10, 0x20, 0x40, 0x80) after a
     * leading "."; other bits add nothing. For example, 0x11 gives ".读写".
     */
    public static String getPermissinText(int perm) {
        StringBuilder str = new StringBuilder(".");
        if ((perm & 0x01) != 0) {
            str.append("读");
        }
        if ((perm & 0x02) != 0) {
            str.append("密读");
        }
        if ((perm & 0x04) != 0) {
            str.append("中读");
        }
        if ((perm & 0x10) != 0) {
            str.append("写");
        }
        if ((perm & 0x20) != 0) {
            str.append("密写");
        }
        if ((perm & 0x40) != 0) {
            str.append("中写");
        }
        if ((perm & 0x80) != 0) {
            str.append("标写");
        }
        return str.toString();
    }

    /**
     * Appends one label per set property bit, 0x01 through 0x80 in rising order, after a leading
     * ".". For example, 0x0A (read and write) gives ".读写", and 0 gives ".".
     */
    public static String getPropertyText(int property) {
        StringBuilder str = new StringBuilder(".");
        if ((property & 0x01) != 0) {
            str.append("广播");
        }
        if ((property & 0x02) != 0) {
            str.append("读");
        }
        if ((property & 0x04) != 0) {
            str.append("写无回");
        }
        if ((property & 0x08) != 0) {
            str.append("写");
        }
        if ((property & 0x10) != 0) {
            str.append("响应");
        }
        if ((property & 0x20) != 0) {
            str.append("指示");
        }
        if ((property & 0x40) != 0) {
            str.append("标写");
        }
        if ((property & 0x80) != 0) {
            str.append("扩展");
        }
        return str.toString();
    }
}
