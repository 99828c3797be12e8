/*
 * Opens a serial device through the native library uart_port and wraps the returned descriptor in
 * one file input stream and one file output stream. It reports connect and disconnect results
 * through the inherited mEvent listener when one is set. PortUART uses the package-private File
 * constructor: if the device is not both readable and writable, it first feeds "chmod 666" to an
 * su binary and then opens the device. A null descriptor leaves both streams null, and callers
 * take that as failure. The nested UartFinder lists device paths by matching the serial entries of
 * /proc/tty/drivers against /dev, and a numeric port index selects from that path order.
 */
package com.jalrator.rfidlib.port.uart;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public class ManagerUART extends ManagerBase{
	private static final String TAG = "ManagerUART";
	private static final boolean DEBUG = false;
	
	//////////////////////////////////////////////////
	//INPUT and OUTPUT
	private FileDescriptor mFileHandler;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	
	
	/**
	 * Opens device_path with flags 0. On failure it reports CONNECT_FAILED and returns with both
	 * streams still null; on success it reports CONNECTED with the descriptor and builds both
	 * streams on that same descriptor.
	 */
	public ManagerUART(String device_path, int baud)
	{
		//open port!
		mFileHandler = open(device_path, baud, 0);
		if(mFileHandler==null)
		{
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED, 0, null, "connect failed");
			}
			return;
		}
		else
		{
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED, 0, mFileHandler, "");
			}
		}
		
        mFileInputStream = new FileInputStream(mFileHandler);
        
		mFileOutputStream = new FileOutputStream(mFileHandler);
	}
	
	/**
	 * Repeats the String constructor's steps on an existing instance. It assigns mFileHandler
	 * without closing a descriptor already held, so call close() before connecting again.
	 */
	public void connect(String device_path, int baud)
	{
		//open port!
		mFileHandler = open(device_path, baud, 0);
		if(mFileHandler==null)
		{
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED, 0, mFileHandler, "connect failed");
			}
			return;
		}
		else
		{
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED, 0, mFileHandler, "");
			}
		}
        mFileInputStream = new FileInputStream(mFileHandler);
        mFileOutputStream = new FileOutputStream(mFileHandler);
		
	}
	
	//constructor
	ManagerUART(File device, int baud, int flags) throws SecurityException {
		if (device == null) return;
		// su is tried only when a permission is missing, and /system/xbin/su is chosen before
		// /system/bin/su. With neither present, no chmod is attempted and the open below still
		// runs.
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				File su_xbin = new File("/system/xbin/su");
				if(su_xbin.exists()){
					//execute it!
					su = Runtime.getRuntime().exec(su_xbin.getAbsolutePath());
				}
				else{
					File su_bin = new File("/system/bin/su");
					if(su_bin.exists()){
						su = Runtime.getRuntime().exec(su_bin.getAbsolutePath());
					}
					else{
						su = null;
					}
				}
				// The trailing exit ends the su shell so that waitFor() can return. A non-zero
				// exit code or permissions that are still missing only print a message, and the
				// open is still attempted.
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				if(su!=null){
					su.getOutputStream().write(cmd.getBytes());
					if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
						System.err.print("权限不够!\n");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//open port!
		mFileHandler = open(device.getAbsolutePath(), baud, flags);
		// No event is sent on this failure path; PortUART reports the failure itself when it sees
		// a null input stream.
		if (mFileHandler == null) {
			System.err.print("ManagerUARTOpen Error for Device (null)\n");
			return;
		}
		else
		{
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED, 0, mFileHandler, "");
			}
		}

        mFileInputStream = new FileInputStream(mFileHandler);
        mFileOutputStream = new FileOutputStream(mFileHandler);
        
	}
	
	
	//external function!
	InputStream getInputStream()
	{
		return mFileInputStream;
	}
	
	OutputStream getOutputStream()
	{
		return mFileOutputStream;
	}
	
	
	public void close()
	{
		// The descriptor is cleared before the event, so DISCONNECTED always carries a null
		// descriptor, and the event fires even when nothing was open.
		if (mFileHandler != null) {
			close(mFileHandler);
			mFileHandler = null;
		}
		if (mEvent != null) {
			mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_DISCONNECTED, 0, mFileHandler, "");
		}
	}
	
	@Override
	public void Release()
	{
		//close port!
		close ();
		
		//delete
		mFileInputStream = null;
		mFileOutputStream = null;
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}
	
	
	
	//////////////////////////////////////////////////
	//open & close
	private static native FileDescriptor open(String path, int baudrate, int flags);
	private static native void close(FileDescriptor fd);
	private static final String LIBRARY_NAME = "uart_port";

	static {
		// The library loads once, when the class is first initialized, so the native open and
		// close are ready before any constructor runs. A missing library fails here with
		// UnsatisfiedLinkError.
		System.loadLibrary(LIBRARY_NAME);
	}
	
	
	/**
	 * Lazily created singleton. The driver list is read once and cached, and each Driver also
	 * caches its files, so devices that appear after the first lookup are not listed.
	 */
	static class UartFinder {
		private static final boolean DEBUG = false;
		private static final String TAG = "UartFinder";
		private Vector<Driver> mDrivers = null;
		private static UartFinder mInstance = null;

		static UartFinder getInstance() {
			if (mInstance == null) {
				mInstance = new UartFinder();
			}
			return mInstance;
		}

		private Vector<Driver> getDrivers() {
			if (this.mDrivers == null) {
				this.mDrivers = new Vector<Driver>();
				try {
					File tty = new File("/proc/tty/drivers");
					if (tty.exists()) {
						FileReader fr = new FileReader("/proc/tty/drivers");
						LineNumberReader br = new LineNumberReader(fr);
						String line = null;
						while ((line = br.readLine()) != null) {
							// driver name is the first 21 columns of the line
							String driverName = line.substring(0, 21).trim();
							// Lines are split on runs of spaces. A driver is kept only when the
							// line has at least five columns and the last one is "serial", and its
							// device root is the fourth column from the end: "serial /dev/ttyS 4
							// 64-111 serial" gives the root /dev/ttyS.
							String[] columns = line.split(" +");
							if ((columns.length >= 5)
									&& (columns[columns.length - 1].equals("serial"))) {
								this.mDrivers.add(new Driver(driverName, columns[columns.length - 4]));
							}
						}
						br.close();
					}
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return this.mDrivers;
		}

		String[] getAllDevices() {
			Vector<String> devices = new Vector<String>();
			Iterator<Driver> itdriv = getDrivers().iterator();
			while (itdriv.hasNext()) {
				Driver driver = itdriv.next();
				Iterator<File> itdev = driver.getDevices().iterator();
				while (itdev.hasNext()) {
					String device = itdev.next().getName();
					// Each label is the /dev entry name followed by its driver name, for example
					// "ttyS0 (serial)".
					String value = String.format("%s (%s)", device, driver.getName());
					devices.add(value);
				}
			}
			return devices.toArray(new String[0]);
		}

		/**
		 * Both this method and getAllDevices walk the same cached vectors in driver-then-file
		 * order, so index i means the same device in both arrays.
		 */
		String[] getAllDevicesPath() {
			Vector<String> devices = new Vector<String>();
			Iterator<Driver> itdriv = getDrivers().iterator();
			while (itdriv.hasNext()) {
				Driver driver = itdriv.next();
				Iterator<File> itdev = driver.getDevices().iterator();
				while (itdev.hasNext()) {
					String device = itdev.next().getAbsolutePath();
					devices.add(device);
				}
			}
			return devices.toArray(new String[0]);
		}

		private static class Driver {
			private final String mDriverName;
			private final String mDeviceRoot;
			private Vector<File> mDevices = null;

			Driver(String name, String root) {
				this.mDriverName = name;
				this.mDeviceRoot = root;
			}

			Vector<File> getDevices() {
				if (this.mDevices == null) {
					this.mDevices = new Vector<File>();
					File dev = new File("/dev");
					File[] files = dev.listFiles();
					if (files != null) {
						// A file belongs to this driver when its absolute path starts with the
						// root, so the root /dev/ttyS matches /dev/ttyS0 and /dev/ttyS1.
						for (File file : files) {
							if ((file != null)
									&& (file.getAbsolutePath().startsWith(
											this.mDeviceRoot))) {
								this.mDevices.add(file);
							}
						}
					}
				}
				return this.mDevices;
			}

			public String getName() {
				return this.mDriverName;
			}
		}
	}


	@Override
	public void setupUpdate(boolean writing) {
	}


	@Override
	public void OnSetupUpdate(SetupReadWrite mem) {
		// Each value goes through mem under its own field name, and the result is assigned back,
		// so a read replaces the field.
		mSelectPath=mem.readWrite("mSelectPath", mSelectPath);
		mSelectIndex=mem.readWrite("mSelectIndex", mSelectIndex);
	}
}
