/*
 * Holds the input and output streams that a stream port reads from and writes to, and stores the
 * selected path and index through SetupReadWrite. The streams come only from the package-private
 * constructor. close and Release drop the references but never call close on the streams, so
 * whoever created them still owns them.
 */
package com.jalrator.rfidlib.port.sio;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ManagerSIO
 */
public class ManagerSIO extends ManagerBase {
    /// 接口 ---------------------------------------------------------------------------------------
    private static final String TAG = "ManagerSIO";
    private static final boolean DEBUG = false;//调试模式：true/false

    /**构造函数：
     * @param inputS 输入流
     * @param outputS 输出流
     */
    // 构/析 构函数
    ManagerSIO(InputStream inputS,OutputStream outputS){
        mInputStream  = inputS;
        mOutputStream = outputS;
    }

    /// 数据 - 类变量 ------------------------------------------------------------------------------
    /// InputStream
    private InputStream mInputStream  = null; /*数据 - 输入流*/
    /// OutputStream
    private OutputStream   mOutputStream = null; /*数据 - 输出流*/

    /// 数据 - 封装变量 ----------------------------------------------------------------------------
    public InputStream getInputStream(){
        return mInputStream;
    }

    public OutputStream getOutputStream(){
        return mOutputStream;
    }
    /// 方法 - 内部函数 ----------------------------------------------------------------------------

    public void close(){
        mInputStream = null;
        mOutputStream = null;
    }

    @Override
    public void Release() {
        // Release clears the streams and the event listener; the stream listener is left as it is.
        close();
        mEvent = null;
    }


    @Override
    public void setupUpdate(boolean writing) {
        // A standalone update builds its own SetupReadWrite, keyed by class name plus mName, and
        // handles the same two entries as OnSetupUpdate, assigning each readWrite result back to
        // its field.
        SetupReadWrite sw = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
        mSelectPath = sw.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = sw.readWrite("mSelectIndex", mSelectIndex);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite sw) {
        // PortSIO calls this inside its pushed "port_sio" section, so these keys are nested under
        // that prefix.
        mSelectPath = sw.readWrite("mSelectPath", mSelectPath);
        mSelectIndex = sw.readWrite("mSelectIndex", mSelectIndex);
    }

}
