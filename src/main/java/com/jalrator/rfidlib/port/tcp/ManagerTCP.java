/*
 * Manages a TCP client socket for a port. Host and port are set directly or restored through
 * SetupReadWrite. connect replaces any previous socket and read thread and starts a ConnectThread
 * that opens the socket with a five-second timeout; on success a low-priority TcpReadThread
 * forwards received bytes to the stream listener. Outcomes reach the event listener as connected,
 * connect-failed and disconnected events. The socket and both thread fields are shared between the
 * caller and the worker threads: connect and disconnect are synchronized on this manager, while
 * the workers read the fields directly.
 */
package com.jalrator.rfidlib.port.tcp;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * ManagerTCP
 */
public class ManagerTCP extends ManagerBase {
    /// 数据 --------------------------------------------------------------------------------------
    private static final String TAG = "ManagerTCP";
    private static final boolean DEBUG = false;//调试模式：true/false

    private static final String DEFAULT_TCP_HOST = "192.168.1.200";

    private static final int DEFAULT_TCP_PORT = 6000;
    private ConnectThread mConnectThread;// ConnectThread for connecting tcp.

    /// 数据 ---------------------------------------------------------------------------------------
    private String mHost = DEFAULT_TCP_HOST;// tcp ip
    private int mPort = DEFAULT_TCP_PORT;// tcp port

    /// 数据 - 封装变量 ----------------------------------------------------------------------------
    public ManagerTCP(Context ctx) {
        mContext = ctx;
    }
    /**
     * @param address the host to connect
     */
    public void setHost(InetAddress address) {
        // getHostName stores a name rather than the numeric address and may do a reverse lookup to
        // get it.
        mHost = address.getHostName();
    }
    /**
     * @param value the host to connect
     */
    public void setHost(String value) {
        mHost = value;
    }
    /**
     * @return the ip for connect
     */
    public String getHost(){
        return mHost;
    }

    /**
     * @param value set port num for connect
     */
    public void setPort(int value) {
        mPort = value;
    }
    /**
     * @return  port num for connect
     */
    public int getPort(){
        return  mPort;
    }


    public void setEvent(IPortEvent event){
        mEvent = event;
    }

    public void setStream(IPortStream stream){
        mStream = stream;
    }

    /// 数据 - 内部变量 ----------------------------------------------------------------------------
    private TcpReadThread mTcpReadThread;// ReadThread for receiving data.
    private Socket mTcpSocket;

    /**
     * to check if connected
     * @return true if connected
     */
    public boolean isConnected() {
        if (mTcpSocket != null) {
            // Socket.isConnected stays true after a successful connect even once the socket is
            // closed, so this tells whether a connect ever succeeded on the current socket; it is
            // false while ConnectThread is still trying.
            return mTcpSocket.isConnected();
        } else {
            System.err.println("mTcpSocket is (null)");
            return false;
        }
    }

    /// 方法 ---------------------------------------------------------------------------------------

    /**
     * Usage: connect to tcp after configs...
     */
    public  synchronized boolean connect() {
        // The old reader is interrupted but not joined; closing the socket next also ends a reader
        // blocked in read, because read then throws.
        if (mTcpReadThread != null) {
            if (mTcpReadThread.isAlive()) {
                mTcpReadThread.interrupt();
            }
            mTcpReadThread = null;
        }

        if (mTcpSocket != null) {
            if (!mTcpSocket.isClosed()) {
                try {
                    mTcpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mTcpSocket = null;
        }

        // A fresh, unconnected socket is made here on the caller's thread, and ConnectThread
        // connects this same object later.
        mTcpSocket = new Socket();

        if (mConnectThread != null) {
            if (mConnectThread.isAlive()) {
                mConnectThread.interrupt();
            }
            mConnectThread = null;
        }
        // true is returned as soon as the attempt starts; the outcome arrives later as a CONNECTED
        // or CONNECT_FAILED event.
        mConnectThread = new ConnectThread();
        mConnectThread.start();
        return true;
    }

    /**
     * disconnect tcp connection
     */
    public synchronized boolean disconnect() {
        if (mTcpReadThread != null) {
            if (mTcpReadThread.isAlive()) {
                mTcpReadThread.interrupt();
            }
            mTcpReadThread = null;
        }

        if (mConnectThread != null) {
            if (mConnectThread.isAlive()) {
                mConnectThread.interrupt();
            }
            mConnectThread = null;
        }

        if (mTcpSocket != null) {
            // The socket is closed if it is still open or was ever connected; a close failure is
            // only printed, and the reference is dropped either way.
            if (!mTcpSocket.isClosed() || mTcpSocket.isConnected()) {
                try {
                    mTcpSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mTcpSocket = null;
        }

        // A disconnected event is sent on every call, whether or not anything was open.
        if(mEvent != null){
            mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP, EPortEven.PORT_EVENT_DISCONNECTED,0,null, "mContext.getString(R.string.str_disconnected)");
        }

        return true;
    }

    /**
     * send data to remote tcp server.
     * @param data
     */
    public void sendData(byte[] data) {
        // Writes go straight to the socket's output stream on the caller's thread; on a socket
        // that is not yet connected getOutputStream throws, and that exception is only printed.
        if (mTcpSocket != null) {
            if (!mTcpSocket.isClosed()) {
                try {
                    mTcpSocket.getOutputStream().write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                System.err.println("mTcpSocket is closed!");
            }
        } else {
            System.err.println("mTcpSocket is (null)!");
        }

    }

    @Override
    public void Release() {
        // disconnect runs before the listeners are cleared, so its disconnected event still
        // reaches the listener.
        disconnect();
        mEvent = null;
        mStream = null;
        if(mTcpSocket != null){
            mTcpSocket = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    /**
     * 更新设置信息。
     * @param writing
     */
    public void setupUpdate(boolean writing) {
        if(mContext != null) {
            // The Host and Port keys live under a name built from the class name plus mName.
            SetupReadWrite sw = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
            OnSetupUpdate(sw);
        }else{
            System.err.println("mContext is (null)");
        }
    }


    public void OnSetupUpdate(SetupReadWrite sw) {
        // PortTCP calls this inside its "port_tcp" section, so these keys are nested there; each
        // readWrite result replaces its field.
        mHost = sw.readWrite("Host", mHost);
        mPort = sw.readWrite("Port", mPort);
    }

    @Override
    public String toString() {
        return "ManagerTCP{" +
                "mHost='" + mHost + '\'' +
                ",mPort=" + mPort +
                '}';
    }

    /// 线程 ---------------------------------------------------------------------------------------
    private class ConnectThread extends Thread {

        ConnectThread() {
            setName("ConnectThread");
        }

        @Override
        public synchronized void run() {
            try {
                // socket connecting
                InetSocketAddress socketAddress = new InetSocketAddress(mHost, mPort);
                // connect blocks this worker for up to 5000 ms; a timeout comes back as an
                // IOException and is reported as CONNECT_FAILED.
                int connTimeout = 5000;// set 5000ms timeout
                mTcpSocket.connect(socketAddress, connTimeout);
                if (mTcpSocket.isConnected()) {
                    // create read thread
                    if (mTcpReadThread == null) {
                        mTcpReadThread = new TcpReadThread();
                        mTcpReadThread.setName("TCP Reader");
                        mTcpReadThread.setPriority(Thread.MIN_PRIORITY);
                    }
                    // read thread start
                    if (mTcpReadThread != null) {
                        mTcpReadThread.start();
                    }
                    if(mEvent != null){
                        mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECTED,0,null,"mContext.getString(R.string.str_connected)");
                    }
                    System.err.println("连接成功!");
                } else {
                    System.err.println("连接失败!");
                    if(mEvent != null){
                        mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECT_FAILED,0,null,"mContext.getString(R.string.str_connected_filed)");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(mEvent != null){
                    mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP,EPortEven.PORT_EVENT_CONNECT_FAILED,0,null,"mContext.getString(R.string.str_connected_filed)");
                }
            }
        }
    }

    private class TcpReadThread extends Thread {

        TcpReadThread() {
            setName("TcpReadThread");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    if (isInterrupted()) {
                        break;
                    }
                    // The loop ends on interrupt, on -1 from read, or on any IOException, such as
                    // the one read throws when disconnect closes the socket.
                    if (mTcpSocket != null) {
                        if (mTcpSocket.isConnected()) {
                            InputStream inputStream = mTcpSocket.getInputStream();
                            // read waits for data; -1 is the end of the stream, when the reader
                            // has closed the connection
                            byte[] buffer = new byte[Math.max(inputStream.available(), 1024)];
                            // The buffer is the larger of the available count and 1024, so 3000
                            // waiting bytes give a 3000-byte buffer; read may still return fewer.
                            int size = inputStream.read(buffer);
                            if (size < 0) {
                                if(mEvent != null){
                                    mEvent.OnPortEvent(EPortType.PORT_TYPE_TCP, EPortEven.PORT_EVENT_DISCONNECTED,0,null, "mContext.getString(R.string.str_disconnected)");
                                }
                                break;
                            }
                            // Only the bytes actually read are copied out: with a 1024-byte buffer
                            // and 200 bytes arriving, the listener gets a 200-byte array.
                            if (size > 0 && buffer != null) {
                                if(mStream != null){
                                    mStream.OnReceive(Arrays.copyOf(buffer, size));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.err.println("ManagerTCP." + this.getName() + " 线程结束!");
        }
    }
}
