/*
 * Base for the managers behind a port: it keeps a name, a selected index and path, the context,
 * and the event and stream listeners, and subclasses supply setupUpdate and Release.
 * getDeviceAddress returns the same value as getPath.
 */
package com.jalrator.rfidlib.port;

import android.content.Context;

import com.jalrator.rfidlib.comm.ISettingEven;

public abstract class ManagerBase implements ISettingEven {
    protected String mName;
    /**
     * Starts at -1 until setSelect is called.
     */
    protected int mSelectIndex = -1;
    protected String mSelectPath;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getSelect() {
        return mSelectIndex;
    }

    public void setSelect(int select) {
        this.mSelectIndex = select;
    }

    public String getPath() {
        return mSelectPath;
    }

    public void setPath(String select) {
        mSelectPath = select;
    }

    public String getDeviceAddress() {
        return mSelectPath;
    }

    protected Context mContext;

    protected IPortEvent mEvent;
    protected IPortStream mStream;

    public abstract void setupUpdate(boolean save);

    public void setEvent(IPortEvent event) {
        this.mEvent = event;
    }

    public void setStream(IPortStream stream) {
        this.mStream = stream;
    }

    public abstract void Release();


}
