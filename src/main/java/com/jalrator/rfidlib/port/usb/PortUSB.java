/*
 * Exposes a USB HID port to the rest of the library by delegating to a ManagerUSB built from the
 * stored vendor and product ids. The manager is created in the constructor and rebuilt by
 * config(ParaBuilder); connect also builds one when Release has dropped it. Event and stream
 * listeners set here are passed on to the manager. Settings persist through setupUpdate, with the
 * manager's own keys stored under a nested scope.
 */
package com.jalrator.rfidlib.port.usb;

import android.app.Activity;
import android.content.Context;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUSB extends PortBase 
{
	private final static String TAG="PortUSB";
	private final static boolean DEBUG=false;

	private ManagerUSB manager;
	
	/**
	 * These defaults hold until config or stored settings replace them, and the constructor's
	 * manager is built from them.
	 */
	private int pid=0x1234;
	private int vid=0x5678;
	private int port = 0;
	private String path="/dev/usb/hiddev0";
	
	public PortUSB(Context context) 
	{
		super(context);
		
		this.mType  = EPortType.PORT_TYPE_USB;
		this.mName = "USB";
				
		// The manager tries to open the device right away, so a matching device can already be
		// connected once construction ends.
		manager = new ManagerUSB(context,vid,pid);
	}

	public String[] getDevices()
	{
		if (manager != null)
		{
			return manager.getDeviceList();
		}
		
		return null;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public ManagerUSB getManager()
	{
		return this.manager;
	}
	
	public void config(int vid,int pid)
	{
		// Only stores the ids; they take effect when a manager is next built, by
		// config(ParaBuilder) or by connect after Release.
		this.pid = pid;
		this.vid = vid;
	}
	
	public void config(ParaBuilder paras)
	{
		ParaItem item = paras.get("pid");
		if(item != null)
			pid = item.getIntValue();
		
		item = paras.get("vid");
		if(item != null)
			vid = item.getIntValue();
		
		item = paras.get("index");
		if(item != null)
			port = item.getIntValue();
		
		item = paras.get("sn");
		if(item!=null)
			{
				item.getTextValue();
			}
		
		item = paras.get("dev");
		if(item!=null)
		{
			path = item.getTextValue();			
		}
		
		// Read after dev, so when both keys are present, path wins.
		item = paras.get("path");
		if(item!=null)
		{
			path = item.getTextValue();
		}
		
		// The configured ids pick the device, so the manager is built again for them.
		manager = new ManagerUSB(mContext,vid,pid);
		if(manager != null)
		{
			manager.setPath(path);
		}
	}
	
	public void init(Activity activity)
	{
		super.init(activity);
		
		if(manager != null)
		{
			// Hands the listeners held after the base init to the constructor's manager, which has
			// none before this runs.
			manager.setEvent(mEvent);
			manager.setStream(mStream);
		}
	}
	
	public void Release()
	{
		disconnect();
		
		mEvent = null;
		
		// The manager is dropped, so a later connect builds a new one from the current ids.
		if(manager != null)
		{
			manager.Release();
			manager = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		Release();
		
		super.finalize();
	}
	
	public void setStream(IPortStream stream)
	{
		super.setStream(stream);
		this.mStream = stream;
		if(manager != null)
		{
			this.manager.setStream(stream);
		}
	}
	
	public boolean connect() 
	{
		if(manager == null)
		{
			// A manager built again after Release takes the port's path and listeners.
			manager = new ManagerUSB(mContext,vid,pid);
			manager.setPath(path);
			manager.setEvent(mEvent);
			manager.setStream(mStream);
		}
		
		return manager.connect();
	}


	public boolean disconnect() 
	{
		if(manager != null)
		{
			return manager.disconnect();
		}
		
		return false;
	}

	public boolean isConnected() 
	{
		if(manager != null)
		{
			return manager.isConnect();
		}
		
		return false;
	}


	/**
	 * Listeners see the data before it is written. The manager frames it into reports.
	 */
	public void sendData(byte[] data)
	{
		// Data sent while no manager exists is neither reported to the stream nor queued.
		if(manager != null )
		{
			if(mStream!=null)
			{
				mStream.OnSended(data);
			}
			
			manager.writeData(data);
		}		
	}

	
	public void setEvent(IPortEvent event) 
	{
		super.setEvent(event);
	}

	
	public void setupUpdate(boolean write) 
	{
		if(mContext != null)
		{
			// The storage name is this class's name plus mName, so the settings are kept under a
			// name of their own.
			SetupReadWrite setup = new SetupReadWrite(mContext, write, this.getClass().getName()+mName);
			this.OnSetupUpdate(setup);
		}
	}
	public void OnSetupUpdate(SetupReadWrite rw)
	{
		pid = rw.readWrite("pid",pid);
		vid = rw.readWrite("vid", vid);
		port = rw.readWrite("port", port);
		
		if(manager != null)
		{
			// The manager's keys are written inside the port_usb scope, and pop closes that scope
			// again.
			rw.push("port_usb");
			manager.OnSetupUpdate(rw);
			rw.pop();
		}	
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PortUSB{");
		sb.append("pid=");
		sb.append(pid);
		sb.append(",vid=");
		sb.append(vid);
		sb.append(",port=");
		sb.append(port);
		sb.append(",path=");
		sb.append(path);
		sb.append("}");
		return sb.toString();
	}
}
