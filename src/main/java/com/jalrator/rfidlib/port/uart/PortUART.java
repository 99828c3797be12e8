/*
 * Android port adapter that drives one serial device. connect() picks a device path, either the
 * configured path or an index into the UartFinder path list, opens it through ManagerUART and
 * starts a UartReadThread. That thread polls the input stream and hands each chunk to
 * mStream.OnReceive. sendData() writes through the manager's output stream, disconnect()
 * interrupts the reader and closes the manager, and isConnected() reports whether the reader
 * thread is alive. Settings come from config(), the setters, or the SetupReadWrite store in
 * OnSetupUpdate, and two lookup tables support in-place substitution of each byte.
 */
package com.jalrator.rfidlib.port.uart;

import android.app.Activity;
import android.content.Context;

import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.comm.ParaItem;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PortUART extends PortBase{
	private static final String TAG = "PortUART";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_UART = false;


	
	private ManagerUART manager;
	private UartReadThread mReadThread;
	private int mPort;
	private int mBaudrate;
	private static final int DEFAULT_BAUDRATE = 115200;
	private String mPath;
	

	
	//////////////////////////////////////////////////
	private static final boolean USE_UART_LOCK_UNLOCK = false;
	
	/**
	 * make_dolock indexes this table by unsigned byte value and writes each entry back as a byte.
	 */
	private static final int tab_dolock[] = { 154, 4, 34, 98, 202, 77, 255, 233, 28, 220, 2, 18, 75, 146, 88, 231, 134,
			241, 76, 22, 46, 14, 162, 64, 136, 179, 215, 109, 217, 126, 131, 107, 94, 99, 168, 12, 183, 239, 101, 235,
			178, 135, 95, 199, 70, 137, 204, 165, 1, 230, 185, 108, 194, 161, 203, 243, 155, 125, 251, 3, 92, 73, 144,
			193, 142, 181, 20, 187, 159, 196, 186, 87, 245, 7, 100, 43, 111, 74, 119, 163, 60, 17, 37, 117, 200, 153, 133,
			86, 31, 150, 116, 47, 158, 63, 224, 32, 227, 167, 169, 240, 104, 132, 247, 140, 84, 139, 54, 149, 80, 184,
			164, 170, 36, 57, 9, 177, 207, 71, 105, 141, 33, 89, 182, 0, 174, 91, 29, 249, 121, 82, 191, 122, 118, 152,
			209, 129, 232, 90, 252, 151, 223, 138, 49, 78, 23, 96, 172, 79, 106, 81, 6, 45, 237, 127, 48, 180, 93, 10,
			211, 58, 44, 113, 156, 59, 15, 51, 157, 38, 195, 5, 39, 21, 210, 19, 56, 226, 62, 192, 124, 206, 65, 214,
			50, 197, 112, 130, 120, 102, 250, 254, 25, 176, 246, 198, 83, 69, 208, 115, 72, 128, 248, 244, 40, 52, 8, 13,
			27, 26, 35, 147, 205, 225, 222, 61, 110, 189, 53, 221, 236, 143, 234, 213, 67, 175, 16, 190, 216, 24, 41, 148,
			123, 171, 228, 173, 145, 218, 242, 160, 188, 85, 42, 166, 55, 212, 219, 114, 97, 253, 238, 229, 66, 103, 30,
			201, 68, 11 };
	//////////////////////////////////////////////////
	
	
	
	////////////////////////////////////////////////////////////////
    private final static int tab_unlock[] = {123,48,10,59,1,169,150,73,204,114,157,255,35,205,21,164,224,81,11,173,66,171,19,144,227,190,207,206,8,126,252,88,95,120,2,208,112,82,167,170,202,228,240,75,160,151,20,91,154,142,182,165,203,216,106,242,174,113,159,163,80,213,176,93,23,180,250,222,254,195,44,117,198,61,77,12,18,5,143,147,108,149,129,194,104,239,87,71,14,121,137,125,60,156,32,42,145,246,3,33,74,38,187,251,100,118,148,31,51,27,214,76,184,161,245,197,90,83,132,78,186,128,131,230,178,57,29,153,199,135,185,30,101,86,16,41,24,45,141,105,103,119,64,219,62,234,13,209,229,107,89,139,133,85,0,56,162,166,92,68,237,53,22,79,110,47,241,97,34,98,111,231,146,233,124,223,191,115,40,25,155,65,122,36,109,50,70,67,238,215,225,130,177,63,52,168,69,183,193,43,84,253,4,54,46,210,179,116,196,134,172,158,243,221,181,26,226,28,235,244,9,217,212,140,94,211,175,96,232,249,49,15,136,7,220,39,218,152,248,37,99,17,236,55,201,72,192,102,200,127,188,58,138,247,189,6};
	/**
	 * Replaces each byte of in_buf in place with the tab_dolock entry at its unsigned value; b &
	 * 0xFF turns byte -1 into index 255. A null buffer is ignored.
	 */
	private synchronized void make_dolock(byte[] in_buf)
	{
		if(in_buf == null) return;
		for(int i = 0; i < in_buf.length; i++){
			in_buf[i] = (byte)tab_dolock[in_buf[i]&0xFF];
		}
	}
	/**
	 * Does the same in-place substitution using tab_unlock.
	 */
	private synchronized void make_unlock(byte[] in_buf)
	{
		if(in_buf == null) return;
		for(int i = 0; i < in_buf.length; i++){
			in_buf[i] = (byte)tab_unlock[in_buf[i]&0xFF];
		}
	}
	////////////////////////////////////////////////////////////////



	/**
	 * setPort
	 * */
	public void setPort(int port)
	{
		// connect() reads mPort only when no explicit path is set.
		mPort = port;
	}
	
	public int getPort()
	{
		return mPort;
	}

	/**
	 * The index chosen by the caller (RfidModule's rfidConnect) picks the device when no path is set.
	 */
	@Override
	public void setIndex(int index)
	{
		super.setIndex(index);
		// Copies the index into mPort, the value connect() uses to pick from the device path list.
		mPort = index;
	}
	
	public void setBaudrate(int baudrate)
	{
		mBaudrate = baudrate;
	}
	
	public int getBaudrate()
	{
		return mBaudrate;
	}

	
	public PortUART(Context context)
	{
		super(context);
        mType = EPortType.PORT_TYPE_UART;
        mName = "UART";
        
        // With these defaults (115200 baud, index 0, no path), a connect() with no other settings
        // opens the first listed device path.
        mBaudrate = DEFAULT_BAUDRATE;
        mPort = 0;
        mPath = null;
	}
	
	/**
	 * Returns labels in the same order as the paths that connect() indexes.
	 */
	public String[] getDevices()
	{
		return ManagerUART.UartFinder.getInstance().getAllDevices();
	}
	
	String[] getDevicePath()
	{
		return ManagerUART.UartFinder.getInstance().getAllDevicesPath();
	}
	
	/**
	 * get uart manager
	 */
	@Override
	public ManagerUART getManager()
	{
		return manager;
	}
	
	public void config(int port, int baudrate)
	{
		mPort = port;
		mBaudrate = baudrate;
	}
	
	/**
	 * Only keys present in para change a field. Once "path" is set, connect() ignores the index.
	 */
	@Override
	public void config(ParaBuilder para)
	{
		ParaItem item;
		item = para.get("path");
		if(item!=null) mPath = item.getTextValue();
		
		item = para.get("baud");
		if(item!=null) mBaudrate = item.getIntValue();
		
		item = para.get("index");
		if(item!=null) mPort = item.getIntValue();
		
	}

	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}

	/**
	 * connect to device!
	 */
	@Override
	public synchronized boolean connect() {

		// The range check runs only when no path is set, and it runs before disconnect(), so an
		// out-of-range index returns false and leaves any current connection in place.
		String[] path = getDevicePath();
		if(mPath==null)
		{
			if(mPort<0||mPort>=path.length)
			{
				return false;
			}
		}

		// Shuts down any earlier reader and manager first. This also fires a DISCONNECTED event
		// even when nothing was connected.
		disconnect();

		File device;
		// The index was already checked against path.length, so the modulo leaves it unchanged:
		// index 1 of 3 paths stays 1.
		if(mPath==null) device = new File(path[mPort%path.length]);
		else device = new File(mPath);

		System.err.println("PortUART,端口(port:"+mPort+",len:"+path.length+")!");
		System.err.println("PortUART,路径(path:"+device.getAbsolutePath()+",len:"+path.length+")!");

		if (!device.exists()) {
			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED, 0, manager, "connected failed");
			}
			return false;
		}
		else
		{
			// The manager signals a failed open only through a null input stream, which is what
			// the check below tests.
			manager = new ManagerUART(device, mBaudrate, 0);
			if (manager.getInputStream() ==null) {
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECT_FAILED, 0, manager, "connected failed");
				}
				return false;
			}
			else {
				// The reader takes the stream directly and runs until disconnect() interrupts it.
				mReadThread = new UartReadThread(manager.getInputStream());
				mReadThread.start();
				if (mEvent != null) {
					mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_CONNECTED, 0, manager, "CONNECTED");
				}
			}
		}
		
		return true;
	}

	@Override
	public synchronized boolean disconnect() {
		// The interrupt stops the polling loop at its next isInterrupted() check. The thread is
		// not joined, so it may still deliver one chunk after this method returns.
		if (mReadThread != null) {
			if (mReadThread.isAlive())
				mReadThread.interrupt();
			mReadThread = null;
		}

		if (manager != null) {
			manager.close();
			manager = null;
		}
		if (mEvent != null) {
			// manager is already null at this point, so the event carries no manager.
			mEvent.OnPortEvent(EPortType.PORT_TYPE_UART, EPortEven.PORT_EVENT_DISCONNECTED, 0, manager, "disconnected");
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		// Connection state comes from whether the reader thread is alive, not from the descriptor.
		if (mReadThread != null) {
			if(mReadThread.isAlive())
				return true;
		}
		return false;
	}

	@Override
	public void init(Activity activity) {
		super.init(activity);
		
		//for event and stream!
		if(manager!=null)
		{
			// Only a manager that exists at this moment receives the listener and stream; a
			// manager created by a later connect() does not get them here.
			manager.setEvent(mEvent);
			manager.setStream(mStream);
		}
	}
	
	@Override
	public void sendData(byte[] data) {
		try {
			if(manager!=null)
			{
				OutputStream output = manager.getOutputStream();
				if (output != null) {
					// OnSended is reported before the write and again with the same data if the
					// write throws. With no manager, the data is dropped without notice.
					if(mStream!=null) mStream.OnSended(data);
					
					output.write(data);
				}
				else
				{
					System.err.println("OutputStream is (null)!\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			if(mStream!=null) mStream.OnSended(data);
		}
	}

	@Override
	public void Release() {
		//close port!
		disconnect();
		
		// mEvent is cleared only after disconnect(), so the DISCONNECTED event still reaches the
		// listener.
		mEvent = null;
		
		//delete
		if(manager!=null)
		{
			manager.Release();
			manager = null;
		}
	}

	@Override
	public void setupUpdate(boolean writing) {
		if(mContext!=null){
			// The store name is the class name plus mName, for example
			// "com.jalrator.rfidlib.port.uart.PortUART" followed by "UART".
			SetupReadWrite mem = new SetupReadWrite(mContext, writing, this.getClass().getName()+mName);
			OnSetupUpdate(mem);
		}
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite mem) {
		// The keys are uart_index, uart_path and uart_baud. The manager's own values are nested
		// under the port_uart scope, and each push needs its pop so that later keys are not
		// scoped.
		mPort=mem.readWrite("uart_index", mPort);
		mPath = mem.readWrite("uart_path", mPath);
		mBaudrate=mem.readWrite("uart_baud", mBaudrate);
		if(manager!=null){
			mem.push("port_uart");
			manager.OnSetupUpdate(mem);
			mem.pop();
		}
	}
	
	@Override
	public String toString() {
		return "PortUART{" +
				"," +
				"base=" + super.toString() +
				","+
				"manager=" + manager +
				","+
				"port=" + mPort +
				","+
				"baudrate=" + mBaudrate +
				'}';
	}


	//////////////////////////////////////////////////////////////////
	//read thread for receive data!
	class UartReadThread extends Thread {
		private final InputStream inputStream;
		UartReadThread(InputStream inputStream) { this.inputStream = inputStream; }
		@Override
		public void run() {
			// Polls available() without sleeping. When bytes are waiting, it reads that many into
			// a new buffer and delivers them. mStream is read for each chunk, so replacing it
			// takes effect on the next chunk.
			while(!this.isInterrupted()) {
				// An IOException is ignored and polling goes on, so the loop keeps running on a
				// failing stream until it is interrupted.
				try {
					int size = inputStream.available();
					if(size > 0) {
						byte[] buffer = new byte[size];
						if(inputStream.read(buffer) > 0){
							if(mStream!=null){
								mStream.OnReceive(buffer);
							}
							else
							{
								System.err.println("mStream is (null)!\n");
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}
	}



}
