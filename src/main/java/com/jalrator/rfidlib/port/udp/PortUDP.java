/*
 * Adapts ManagerUDP to the generic port interface. It owns one manager and forwards the event and
 * stream callbacks, host and port settings, connect, disconnect and sends to it. Its setup storage
 * goes inside a "port_udp" scope. Static helpers hold a Wi-Fi multicast lock, which Android
 * requires before the device receives multicast packets.
 */
package com.jalrator.rfidlib.port.udp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.IPortStream;
import com.jalrator.rfidlib.port.PortBase;

public class PortUDP extends PortBase {

	private static final String TAG = "PortUDP";
	private static final boolean DEBUG_THIS = false;
	private static final boolean DEBUG = false;
	private ManagerUDP manager;

	public PortUDP(Context context) {
		super(context);
		mType = EPortType.PORT_TYPE_UDP;
		mName = "UDP";
		manager = new ManagerUDP(context);
	}

	/**
	 * Shared by all instances: each RightRequest stores a newly acquired lock, and RightRelease
	 * releases the last one stored.
	 */
	private static WifiManager.MulticastLock wifiLock;

	public static void RightRequest(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			return;
		}
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return;
		}
		// MulticastLock is reference-counted by default, so each acquire needs a matching release.
		wifiLock = wifiManager.createMulticastLock(TAG);
		if (wifiLock != null) {
			wifiLock.acquire();
		}
	}

	public static void RightRelease() {
		if (wifiLock != null) {
			wifiLock.release();
		}
	}

	@Override
	public ManagerUDP getManager() {
		return manager;
	}

	@Override
	public void setEvent(IPortEvent ev) {
		super.setEvent(ev);
		manager.setEvent(ev);
	}

	@Override
	public void setStream(IPortStream s) {
		super.setStream(s);
		mStream = s;
		manager.setStream(s);
	}

	@Override
	public void config(ParaBuilder builder) {
		// Only keys present in the builder change the manager; "ip" is read as text and "port" as
		// an integer.
		ParaItem itemText = builder.get("ip");
		if (itemText != null) {
			String text = itemText.getTextValue();
			manager.setHost(text);
		}

		ParaItem itemInt = builder.get("port");
		if (itemInt != null) {
			int port = itemInt.getIntValue();
			manager.setPort(port);
		}
	}

	public void config(String ip, int port) {
		manager.setHost(ip);
		manager.setPort(port);
		// Also pushes the current event listener, which may have been set after the constructor.
		manager.setEvent(mEvent);
	}

	@Override
	public void init(Activity activity) {
		super.init(activity);
		if (manager != null) {
			// Copies callbacks that were set before init into the manager.
			manager.setEvent(mEvent);
			manager.setStream(mStream);
		}
	}

	@Override
	public void Release() {
		// Runs while the manager still exists, because disconnect delegates to it.
		disconnect();

		mEvent = null;
		mStream = null;

		if (manager != null) {
			manager.Release();
			manager = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}

	@Override
	public boolean connect() {
		return manager.connect();
	}

	@Override
	public boolean disconnect() {
		return manager.disconnect();
	}

	@Override
	public void sendData(byte[] data) {
		if (manager != null) {
			if (mStream != null) {
				// The stream sees the plain bytes here, before the manager scrambles the same
				// array in place; the writer thread reports it again after sending.
				mStream.OnSended(data);
			}
			manager.sendData(data);
		}
	}

	@Override
	public boolean isConnected() {
		if (manager != null) {
			return manager.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public void setupUpdate(boolean writing) {
		if (mContext == null) {
			return;
		}
		SetupReadWrite setup = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
		OnSetupUpdate(setup);
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite setup) {
		if (manager != null) {
			// The push and pop around the manager's update keep its Host and Port keys inside the
			// "port_udp" scope, and keep later keys outside it.
			setup.push("port_udp");
			manager.OnSetupUpdate(setup);
			setup.pop();
		}
	}

	@Override
	public String toString() {
		return "PortUDP{" +
				"manager=" + manager +
				'}';
	}
}
