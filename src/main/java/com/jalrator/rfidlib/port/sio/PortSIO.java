/*
 * Runs a port over caller-supplied input and output streams. Config wraps them in a ManagerSIO
 * once. connect starts a background thread that polls the input stream and hands each chunk to the
 * stream listener, and sendData writes to the output stream after notifying the same listener.
 * isConnected is true only while that read thread is alive. Config must run before init, connect
 * and sendData, since all of them do nothing or report failure without the manager. A separate
 * list of device names, deduplicated without regard to case, is kept for getDevices.
 */
package com.jalrator.rfidlib.port.sio;

import android.app.Activity;
import android.content.Context;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PortSIO
 */
public class PortSIO extends PortBase {
    /// 接口 ---------------------------------------------------------------------------------------
    private static final String TAG = "PortSIO";
    private static final boolean DEBUG = false;//调试模式：true/false
    private static final boolean DEBUG_THIS = false;//调试模式：true/false

    private ManagerSIO manager;

    /// 构/析 构函数 --------------------------------------------------------------------------------
    /**
     * 构造函数。
     * @param ctx
     */
    public PortSIO(Context ctx) {
        super(ctx);
        mType = EPortType.PORT_TYPE_STREAM;
        mName = "Stream";
    }

    /// 数据 - 类变量 ------------------------------------------------------------------------------
    private final List<String> devices = new ArrayList<>();
    private int port = 0;


    /**
     * Linear search comparing without regard to case, so "COM" and "com" count as the same name.
     */
    private  boolean findName(String type){
        for(String v : devices){
            if(v.equalsIgnoreCase(type)){
                return true;
            }
        }
        return false;
    }

    public void registerStream(String type){
        // Names are kept in first-seen order, and a repeat differing only in case is dropped.
        if(!findName(type)) {
            devices.add(type);
        }
    }

    @Override
    public void config(ParaBuilder builder) {
        // A non-null "type" text becomes the port path; the manager is not touched here, so the
        // streams must still come from Config.
        ParaItem item = builder.get("type");
        if(item != null) {
            String t = item.getTextValue();
            if (t != null) {
                setPath(t);
            }
        }
    }

    /**
     * 初始化配置。
     */
    public void Config(InputStream inputS, OutputStream outputS) {
        // The first pair of streams wins; later calls are ignored until Release clears the
        // manager.
        if (manager == null) {
            manager = new ManagerSIO(inputS, outputS);
        }
    }

    public ManagerSIO getManager() {
        return manager;
    }

    /**
     * 初始化。
     * @param act
     */
    @Override
    public void init(Activity act) {
        // If Config has not run yet, the manager is null and the listeners are not forwarded here.
        super.init(act);
        if(manager != null){
            manager.setEvent(mEvent);
            manager.setStream(mStream);
        }
    }

    private IOReadThread mReadThread = null; // I/O read thread

    /**
     * 打开端口
     * @return 是否成功。true:成功。false:失败。
     */
    public synchronized boolean connect() {
        boolean ret = false;
        //创建线程
        if (manager != null) {
            // Without an input stream nothing is started, no event fires and false is returned.
            if(manager.getInputStream() != null) {
                // A running read thread is kept; a missing or ended one is replaced and started.
                if (mReadThread == null || !mReadThread.isAlive()) {
                    mReadThread = new IOReadThread(manager.getInputStream());
                    mReadThread.start();
                }
                // The connected event fires on every successful call, even when a running thread
                // is kept.
                if (mEvent != null) {
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM, EPortEven.PORT_EVENT_CONNECTED, 0, null, "connected");
                }
                ret = true;
            }else{
                System.err.println("getInputStream() is (null)!");
            }
        }
        return ret;
    }

    /**
     * 关闭端口
     * @return 是否成功。true:成功。false:失败。
     */
    public synchronized boolean disconnect() {
        // 关闭读线程
        if (mReadThread != null) {
            // close nulls the thread's stream so its loop returns at the next check, and interrupt
            // ends the polling loop; the thread is not joined.
            mReadThread.close();
            if (mReadThread.isAlive()) {
                mReadThread.interrupt();
            }
            mReadThread = null;
        }

        // The disconnected event is raised and true returned even if no thread was running.
        if(mEvent != null){ //通知连接断开
            mEvent.OnPortEvent(EPortType.PORT_TYPE_STREAM,EPortEven.PORT_EVENT_DISCONNECTED,0,null,"disconnected");
        }

        return true;
    }

    // 端口状态 ---------------------------------------------------------------------------------

    public boolean isConnected() {
        // A thread that ended on its own, after a null stream or more than five I/O errors, also
        // makes this false.
        return mReadThread != null && mReadThread.isAlive();
    }

    public void sendData(byte[] data) {

        try {
            // The write happens only when both the manager and its output stream exist, and the
            // listener is notified before it.
            if(manager != null) {
                OutputStream os = manager.getOutputStream();
                if (os != null) {
                    if (mStream != null) {
                        mStream.OnSended(data);
                    }else{
                        System.err.println("mStream is (null)!\n");
                    }
                    os.write(data);
                } else {
                    System.err.println("OutputStream is (null)!\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mStream != null) {
                mStream.OnSended(data);
            }
        }
    }

    public void Release() {
        // disconnect runs first so its disconnected event reaches the listener before mEvent is
        // cleared.
        disconnect();
        mEvent = null;
        if(manager != null) {
            manager.Release();
            manager = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Finalization also releases, so a port that was never released is disconnected when it is
        // collected.
        Release();
        super.finalize();
    }

    @Override
    public void setupUpdate(boolean writing) {
        if(mContext != null) {
            SetupReadWrite sw = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
            OnSetupUpdate(sw);
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite sw) {
        // Entries go under "port_sio"; nothing is read or written before Config creates the
        // manager.
        if(manager != null){
            sw.push("port_sio");
            manager.OnSetupUpdate(sw);
            sw.pop();
        }
    }

    public synchronized String[] getDevices() {
        // Returns a new array in registration order, or null rather than an empty array when no
        // names are registered.
        if (devices != null && devices.size() > 0) {
            int size = devices.size();//获取队列信息
            String[] strArray = new String[size];
            for(int i = 0; i < size; i ++){
                strArray[i] = devices.get(i);
            }
            return strArray;
        }
        return null;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort(){
        return  port;
    }

    @Override
    public String toString() {
        return "PortUART{" +
                "," + "base=" + super.toString() +
                ",manager=" + manager +
                '}';
    }

    /**
     * I/O read thread
     */
    class IOReadThread extends Thread {
        /**
         * Set to null by close, which the run loop takes as the signal to stop.
         */
        private InputStream inputStream;

        /**
         * @param stream the stream to read
         */
        IOReadThread(InputStream stream) {
            inputStream = stream;
            setName("IOReadThread");
        }

        public void close() {
            inputStream = null;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            inputStream = null;
        }

        @Override
        public void run() {
            // Counts IOExceptions over the thread's whole life, with no reset after a good read,
            // so the sixth failure ends the thread.
            int errCount = 0;
            while (!isInterrupted()) {
                try {
                    if (inputStream != null) {
                        // available() gives the number of bytes readable without blocking; when it
                        // is zero the loop goes round again at once, without sleeping.
                        int avs = inputStream.available();
                        if (avs > 0) {
                            //读取数据
                            byte[] buffer = new byte[avs];
                            // The buffer is sized to the available count, so 12 waiting bytes give
                            // a 12-byte array, and that whole buffer is what the listener
                            // receives.
                            int sz = inputStream.read(buffer);
                            if (sz > 0 && buffer != null) {
                                if (mStream != null) {
                                    mStream.OnReceive(buffer);
                                }else{
                                    System.err.println("mStream is (null)!\n");
                                }
                            }
                        }
                    }else {
                        System.err.println("inputStream is (null)!\n");
                        return;
                    }
                } catch (IOException e) {
                    errCount ++;
                    if(errCount > 5) {
                        return;
                    }
                }
            }
            System.err.println("IOReadThread - 线程结束!\n");
        }
    }
}
