/*
 * Owns one instance of each of six port kinds and tracks which type is active, so getPort()
 * returns the port in use. The configuration-text constructor parses text with ParaBuilder, and
 * the text's head, matched case-insensitively against port names, both selects the active type and
 * configures that port. OnSetupUpdate keeps the active type as an enum ordinal, then lets each
 * port keep its own settings inside a scope named after it. Release releases every port and
 * empties the list.
 */
package com.jalrator.rfidlib.port;

import android.content.Context;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.port.ble.PortBLE;
import com.jalrator.rfidlib.port.sio.ManagerSIO;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.port.tcp.ManagerTCP;
import com.jalrator.rfidlib.port.tcp.PortTCP;
import com.jalrator.rfidlib.port.uart.ManagerUART;
import com.jalrator.rfidlib.port.uart.PortUART;
import com.jalrator.rfidlib.port.udp.ManagerUDP;
import com.jalrator.rfidlib.port.udp.PortUDP;
import com.jalrator.rfidlib.port.usb.ManagerUSB;
import com.jalrator.rfidlib.port.usb.PortUSB;

import java.util.ArrayList;
import java.util.List;

public class PortManager extends ManagerBase implements ISettingEven {

    private static final boolean DEBUG = false;

    private final List<PortBase> list = new ArrayList<PortBase>();

    private EPortType portType;

    private final ParaBuilder paraBuilder = new ParaBuilder();

    public PortManager(Context context, EPortType type){
        mName = "PortManager";
        portType = type;
        mContext = context;
        // Order matters: getPort falls back to list.get(0), so the UART port is returned when no
        // port has the requested type.
        list.add(new PortUART(context));
        list.add(new PortBLE(context));
        list.add(new PortUSB(context));
        list.add(new PortUDP(context));
        list.add(new PortTCP(context));
        list.add(new PortSIO(context));
    }

    public PortManager(Context context, String config){
        mName = "PortManager";
        this.mContext = context;
        // 默认串口
        portType = EPortType.PORT_TYPE_UART;
        list.add(new PortUART(context));
        list.add(new PortBLE(context));
        list.add(new PortUSB(context));
        list.add(new PortUDP(context));
        list.add(new PortTCP(context));
        list.add(new PortSIO(context));

        // Parsing runs only after every port is in the list; if no name matches the head, the type
        // stays UART.
        parser(config);
    }

    public void setType(EPortType type){
        portType = type;
        System.out.println(">>>端口类型 : " + portType);
    }

    public EPortType getType(){
        return portType;
    }

    public PortBase getPort(){
        return getPort(portType);
    }

    public PortBase getPort(EPortType type){
        for(PortBase port : list){
            if(port.getType() == type) return port;
        }
        // After Release has emptied the list, this fallback throws IndexOutOfBoundsException.
        return list.get(0);
    }
    public void setPortEvent(IPortEvent event){
        for(PortBase port : list){
            port.setEvent(event);
        }
    }

    public PortBase parser(String config){
        paraBuilder.fromText(config);

        final String head = paraBuilder.getHead();
        for(PortBase port : list){
            if(head.equalsIgnoreCase(port.getName())){
                // The type is switched before configuration, so getPort() afterwards returns this
                // same port.
                setType(port.mType);
                // 配置端口参数
                port.config(paraBuilder);
                return port;
            }
        }
        // Returns null when no port name matches, leaving the current type unchanged.
        return null;
    }

    public void setPortStream(IPortStream stream){
        for(PortBase port : list){
            port.setStream(stream);
        }
    }

    public ManagerBLE getBleManager(){
        // The cast relies on the port whose type is BLE being a PortBLE; the other typed getters
        // below rely on the same rule.
        PortBLE ble = (PortBLE) getPort(EPortType.PORT_TYPE_BLE);
        return ble.getManager();
    }

    public ManagerUDP getUdpManager(){
        PortUDP udp = (PortUDP) getPort(EPortType.PORT_TYPE_UDP);
        return udp.getManager();
    }

    public ManagerTCP getTcpManager(){
        PortTCP tcp = (PortTCP) getPort(EPortType.PORT_TYPE_TCP);
        return tcp.getManager();
    }

    public ManagerUART getUartManager(){
        PortUART uart = (PortUART) getPort(EPortType.PORT_TYPE_UART);
        return uart.getManager();
    }

    public ManagerUSB getUsbManager(){
        PortUSB usb = (PortUSB) getPort(EPortType.PORT_TYPE_USB);
        return usb.getManager();
    }

    public ManagerSIO getSioManager(){
        // The STREAM type is served by the SIO port.
        PortSIO sio = (PortSIO) getPort(EPortType.PORT_TYPE_STREAM);
        return sio.getManager();
    }

    @Override
    public void setupUpdate(boolean save) {
        if(mContext != null){
            // Creates a SetupReadWrite with the save flag and this manager's name, then runs the
            // shared OnSetupUpdate.
            OnSetupUpdate(new SetupReadWrite(mContext, save, mName));
        }
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite rw) {
        // The value that comes back is used to index values() directly, so it must be a valid
        // ordinal from 0 to 5.
        int v = rw.readWrite("portType", portType.ordinal());
        portType = EPortType.values()[v];

        for(PortBase port: list){
            // Each push is matched by a pop after the port's own update, so every port writes its
            // settings under its own "port_" + name scope.
            rw.push("port_" + port.mName);
            port.OnSetupUpdate(rw);
            rw.pop();
        }
    }

    @Override
    public void Release() {
        for(PortBase port: list){
            port.Release();
        }
        // After clearing, getPort and the typed manager getters cannot find any port.
        list.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases again on finalization; if Release already ran, the list is empty and this loop
        // does nothing.
        Release();
    }
}
