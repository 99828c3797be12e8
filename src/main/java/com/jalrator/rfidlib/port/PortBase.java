/*
 * Base for one communication port, holding its index, path, type, name, context and the event and
 * stream listeners. Unless a subclass overrides them, connect and disconnect return false,
 * isConnected returns true and sendData does nothing. Subclasses must supply config, getManager
 * and Release. PortManager finds ports by getType and matches configuration text against getName,
 * so each subclass's mType and mName decide how it is found.
 */
package com.jalrator.rfidlib.port;

import android.app.Activity;
import android.content.Context;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;

public abstract class PortBase implements ISettingEven {

    protected PortBase(Context context) {
        this.mContext = context;
        // 默认串口
        this.mType = EPortType.PORT_TYPE_UART;
    }

    // 顺序
    protected int mIndex;
    public int getIndex(){
        return mIndex;
    }

    public void setIndex(int index){
        this.mIndex = index;
    }

    private String mPath;
    public String getPath(){
        return mPath;
    }

    public void setPath(String path){
        mPath = path;
    }

    /**
     * Set to UART in the constructor, so a subclass that never assigns it is found as a UART port.
     */
    protected EPortType mType;

    public EPortType getType() {
        return mType;
    }

    /**
     * PortManager compares the configuration head with this name, ignoring case.
     */
    protected String mName = "PortBase";

    public String getName() {
        return mName;
    }

    protected IPortEvent mEvent;
    protected IPortStream mStream;

    protected Context mContext;

    public void setupUpdate(boolean save) {
    }

    public void setEvent(IPortEvent event) {
        this.mEvent = event;
    }

    public IPortEvent getEvent() {return mEvent;}

    public IPortStream getStream(){return mStream;}
    public void setStream(IPortStream stream){
        mStream = stream;
    }

    public void init(Activity activity) {
    }

    public boolean connect() {
        return false;
    }

    public abstract void config(ParaBuilder builder);

    public boolean isConnected() {
        // Reports connected by default, even before connect is called.
        return true;
    }

    public boolean disconnect() {
        return false;
    }

    public void sendData(byte[] data) {
    }

    public abstract ManagerBase getManager();

    public abstract void Release();

    @Override
    public String toString() {
        return "PortBase{" +
                "mType=" + mType +
                ",mName='" + mName +
                "',mEvent=" + mEvent +
                ",mStream=" + mStream +
                ",mContext=" + mContext +
                '}';
    }

}
