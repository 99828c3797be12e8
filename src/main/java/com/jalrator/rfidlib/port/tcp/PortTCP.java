/*
 * Exposes a TCP connection as a port by handing its work to a ManagerTCP made in the constructor.
 * Host and port come from the "ip" and "port" parameters, from config(ip, port), or from settings
 * kept under "port_tcp". Event and stream listeners are forwarded to the manager whenever they are
 * set, and again in init. connect only starts the manager's background attempt, so the real result
 * reaches the caller through the event listener. Release disconnects, releases and drops the
 * manager; after that the delegating methods return false or do nothing.
 */
package com.jalrator.rfidlib.port.tcp;

import android.app.Activity;
import android.content.Context;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * TCP端口。
 */
public class PortTCP extends PortBase {
    /// 接口 ---------------------------------------------------------------------------------------
    private static final String TAG = "PortTCP";
    private static final boolean DEBUG = false;//调试模式：true/false

    /// ManagerTCP
    private ManagerTCP manager;

    public PortTCP(Context ctx) {
        super(ctx);
        mType = EPortType.PORT_TYPE_TCP;
        mName = "TCP";
        manager = new ManagerTCP(ctx);
    }

    @Override
    public void config(ParaBuilder builder) {
        // Each parameter is applied on its own: a missing "ip" or null text keeps the current
        // host, and a missing "port" keeps the current port.
        ParaItem item = builder.get("ip");
        if(item != null){/// 地址
            String addr = item.getTextValue();
            if(addr != null) {
                manager.setHost(addr);
                System.out.println(">>>地址 : " + addr);
            }
        }
        item = builder.get("port");
        if(item != null){/// 端口
            int port = item.getIntValue();
            manager.setPort(port);
            System.out.println(">>>端口 : " + port);
        }
    }

    @Override
    public ManagerTCP getManager() {
        return manager;
    }

    @Override
    public void setEvent(IPortEvent event) {
        // The base setEvent is not called; the field is set directly and passed on to the manager.
        mEvent = event;
        manager.setEvent(event);
    }

    @Override
    public void setStream(IPortStream stream) {
        super.setStream(stream);
        mStream = stream;
        manager.setStream(stream);
    }


    /**
     * 初始化配置。
     *
     * @param ip   地址 -> 192.168.0.1
     * @param port 端口 -> 6000
     */
    public void config(String ip, int port) {
        try {
            // The name is resolved first, so an unknown host throws before the port and listener
            // calls; the exception is only printed and all three stay unchanged.
            manager.setHost(InetAddress.getByName(ip));
            manager.setPort(port);
            manager.setEvent(mEvent);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }

    /**
     * 析构函数。
     *
     * @throws Throwable
     */
    protected void finalize() throws Throwable {
        // Finalization also releases, so a port never released explicitly disconnects when it is
        // collected.
        Release();
        super.finalize();
    }

    /**
     * 打开端口
     * @return 是否成功。true:成功。false:失败。
     */
    public boolean connect() {
        boolean ret = false;
        if (manager != null) {
            // true means the attempt was started, not that the socket is connected.
            ret = manager.connect();
        }
        return ret;
    }

    /**
     * 关闭端口
     * @return 是否成功。true:成功。false:失败。
     */
    public boolean disconnect() {
        boolean ret = false;
        if (manager != null) {
            ret = manager.disconnect();
        }
        return ret;
    }

    /**
     * 连接状态。
     * @return 是否成功。true: 打开。false: 失败。
     */
    public boolean isConnected() {
        boolean ret = false;
        if (manager != null) {
            ret = manager.isConnected();
        }
        return ret;
    }

    /**
     * 发送数据 sendData
     *
     * @param data
     */
    public void sendData(byte[] data) {
        if (manager != null) {
            // The listener sees the outgoing bytes before the manager writes them.
            if(mStream != null){
                mStream.OnSended(data);
            }
            manager.sendData(data);
        }
    }

    @Override
    public void init(Activity act) {
        super.init(act);
        if(manager != null){
            manager.setEvent(mEvent);
            manager.setStream(mStream);
        }
    }

    /**
     * release
     */
    public void Release() {
        // disconnect sends its event before mEvent is cleared, and the manager's own Release then
        // clears its listeners.
        disconnect();
        mEvent = null;
        if (manager != null) {
            manager.Release();
            manager = null;
        }
    }

    @Override
    public void setupUpdate(boolean writing) {
        if(mContext != null) {
            SetupReadWrite sw = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
            OnSetupUpdate(sw);
        }else{
            System.err.println("mContext is (null)");
        }
    }


    @Override
    public void OnSetupUpdate(SetupReadWrite sw) {
        if(manager != null) {
            // Without a manager, nothing is read or written.
            sw.push("port_tcp");
            manager.OnSetupUpdate(sw);
            sw.pop();
        }
    }

    @Override
    public String toString() {
        return "PortTCP{" +
                "manager=" + manager +
                '}';
    }

}
