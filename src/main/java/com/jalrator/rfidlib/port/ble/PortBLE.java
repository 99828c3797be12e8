/*
 * Adapts the generic port interface to a Bluetooth Low Energy link by handing almost every
 * operation to a ManagerBLE created in the constructor. The device address comes from the "dev"
 * parameter and goes to both the port and the manager. Event and stream listeners are forwarded to
 * the manager whenever they are set, and again in init. init then applies the settings and, if the
 * manager's config with the activity succeeds, drops any link and starts a scan; connect uses the
 * device chosen through setIndex.
 */
package com.jalrator.rfidlib.port.ble;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

/**
 * BLE:Bluetooth Low Energy.
 * 具体的BLE终端/端口。
 * 1, ManagerBLE - Manager of BLE.
 * 2，BLEGattCallback -  BLE Gatt Callback.
 * 3，BLEScanCallback - BLE Scan Callback
 */
public class PortBLE extends PortBase {
    /// 接口 ---------------------------------------------------------------------------------------
    private static final String TAG = "PortBLE";
    private static final boolean DEBUG = false;//调试模式：true/false

    private ManagerBLE manager;

    /// 构/析 构函数 --------------------------------------------------------------------------------
    public PortBLE(Context ctx) {
        super(ctx);
        mContext = ctx;
        mType = EPortType.PORT_TYPE_BLE;
        mName = "BLE";
        // The manager is created once, here, and only Release sets it back to null; config calls
        // it without a null check, so config requires a port that has not been released.
        manager = new ManagerBLE(ctx);
    }

    /// 实现 ---------------------------------------------------------------------------------------

    @Override
    public void config(ParaBuilder builder) {
        // Only a non-null "dev" text value changes anything; a missing item or null text keeps the
        // previous path on both the port and the manager.
        ParaItem item = builder.get("dev");
        if(item != null) {
            String addr = item.getTextValue();
            if (addr != null) {
                setPath(addr);
                manager.setPath(addr);
            }
        }
    }

    /**
     * 获取manager
     */
    public ManagerBLE getManager(){
        return manager;
    }


    /**
     * 设置事件监听。覆盖 PortBase.setEvent
     * @param event
     */
    public void setEvent(IPortEvent event){
        // Both the base copy and the manager copy are set, so events raised by the manager reach
        // the same listener the port holds.
        super.setEvent(event);
        manager.setEvent(event);
    }

    /**
     * 设置数据流监听。
     * @param stream
     */
    @Override
    public void setStream(IPortStream stream) {
        super.setStream(stream);
        manager.setStream(stream);
    }

    @Override
    public void init(Activity act) {
        // Listeners are applied again first so the scan below reports through the current ones;
        // setupUpdate(false) then passes the settings to the manager under the "port_ble" prefix.
        if(manager != null) {
            manager.setEvent(mEvent);
            manager.setStream(mStream);
            setupUpdate(false);
            // Any existing link is dropped before scanning begins, and neither step runs if
            // manager.config(act) returns false.
            if(manager.config(act)){
                manager.disconnect();
                manager.scan(true);
            }
        }
    }

    @Override
    public void setIndex(int index) {
        // The index is stored on the port and passed to the manager as its selection, which
        // connect later turns into a device through getDevice.
        mIndex = index;
        if(manager != null) {
            manager.setSelect(index);
        }
    }

    @Override
    public boolean connect() {
        // Below Android M (API 23) no connection is attempted and false is returned.
        if(manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return manager.connect(manager.getDevice());
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        if(manager != null)
            return manager.disconnect();
        return false;
    }

    @Override
    public boolean isConnected() {
        if(manager != null)
            return manager.isConnected();
        return false;
    }

    @Override
    public void Release() {
        // disconnect runs while the manager still exists; the manager is then released and
        // dropped, so later calls see a null manager and return false or do nothing.
        disconnect();
        mEvent = null;
        if(manager != null) {
            manager.Release();
            manager = null;
        }
    }

    @Override
    public void sendData(byte[] data) {
        if(manager != null) {
            if(mStream != null){
                mStream.OnSended(data);
            }
            manager.portWrite(data);
        }
    }

    @Override
    public void setupUpdate(boolean writing) {
        if(mContext != null) {
            // Settings are keyed by this class's full name plus mName ("BLE"), and the writing
            // flag is passed straight to SetupReadWrite.
            SetupReadWrite sw = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
            OnSetupUpdate(sw);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite sw) {
        if(manager != null){
            // The push and pop pair scopes the manager's entries under "port_ble"; once the
            // manager is released the whole step is skipped.
            sw.push("port_ble");
            manager.OnSetupUpdate(sw);
            sw.pop();
        }
    }

    @Override
    public String toString() {
        return "PortBLE{" +
                "manager=" + manager +
                '}';
    }
}
