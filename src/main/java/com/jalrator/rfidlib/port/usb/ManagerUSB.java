/*
 * Connects to one USB HID device chosen by vendor and product id and moves framed data over its
 * interrupt endpoints. The constructor runs enumerateDevice, findInterface, openDevice and
 * assignEndpoint in that order, and connect runs the last two when no connection is open; once
 * endpoints are assigned, one read thread and one write thread start on the new connection.
 * writeData queues bytes in pipeOut, and the write thread drains them in chunks wrapped by
 * toPackage. The read thread unwraps each 64-byte report with fromPackage and passes the payload
 * to mStream. disconnect and close interrupt both threads before closing the connection.
 */
package com.jalrator.rfidlib.port.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ManagerUSB extends ManagerBase 
{
	private static final String TAG = "ManagerUSB";
	private static final boolean DEBUG = false;
	
	private UsbManager manager;	
	private UsbInterface usbInterface;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbReadThread usbReadThread;
	private UsbWriteThread usbWriteThread;
	
	/**
	 * Shared queue between writeData and the write thread; it is created once and outlives
	 * reconnects, so bytes still queued at a disconnect are drained by the next connection's write
	 * thread.
	 */
	private final DataPipe pipeOut = new DataPipe(1000);
	private static final int HID_PACK_DATA_HEAD = 0xAB;
	/**
	 * Every report sent or accepted is exactly this long; four bytes go to the head, length and
	 * two checksum bytes, leaving at most 60 for payload.
	 */
	private static final int HID_REPORT_SIZE = 64;
	/**
	 * Milliseconds each bulkTransfer may block, which also bounds how long a quiet read thread
	 * waits before it checks for an interrupt again.
	 */
	private static final int HID_TIME_OUT = 1000;
	
	
	public IPortEvent getEvent() {
		return mEvent;
	}

	public void setEvent(IPortEvent event) {
		this.mEvent = event;
	}	
	
	/**
	 * Keeps only interrupt endpoints; if an interface has several in one direction, the last one
	 * found wins. Returns true only when both an IN and an OUT endpoint are set; with a null
	 * interface the previous endpoints are left in place and decide the result.
	 */
	private boolean assignEndpoint(UsbInterface ui){
		boolean bRet = false;
		if(ui != null){
			epIn = null;
			epOut = null;
			UsbEndpoint ue = null;
			int count = ui.getEndpointCount();
			for(int i=0; i<count; i++){
				ue = ui.getEndpoint(i);
				if(ue.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ){
					if(ue.getDirection() == UsbConstants.USB_DIR_OUT){
						epOut = ue;
					}else{
						epIn = ue;
					}
				}
			}
		}else{
			System.err.print("\u63a5\u53e3\u5bf9\u8c61\u4e3a\u7a7a!\n");
		}
		if(epOut != null && epIn != null){
			bRet = true;
		}
		return bRet;
	}
	
	private UsbDeviceConnection openDevice(UsbManager manager, UsbDevice device,UsbInterface ui){
		UsbDeviceConnection con = null;
		
		if(ui != null){
			// Without permission no connection is opened, so the null check below returns null.
			if(manager.hasPermission(device)){
				con = manager.openDevice(device);
			}else{
				System.err.print("\u6253\u5f00\u8bbe\u5907\u5931\u8d25!\n");
			}
						
			if(con == null){
				System.err.print("\u6253\u5f00\u8bbe\u5907\u5931\u8d25!\n");
				return null;
			}else{
				// Passing true lets the claim take the interface from a kernel driver; if the
				// claim still fails, the connection is closed before returning null.
				if(con.claimInterface(ui, true)){
					return con;
				}else{
					con.close();
				}
			}
		}
		
		return null;
	}

	
	private UsbInterface findInterface(UsbDevice device){
		if(device != null && device.getInterfaceCount() > 0) {
			// Only interface 0 is examined, so a device whose matching HID interface sits at
			// another index is rejected.
			UsbInterface ui = device.getInterface(0);
			if(ui.getInterfaceClass() == UsbConstants.USB_CLASS_HID && ui.getInterfaceSubclass() == 6 && ui.getInterfaceProtocol() == 0x50)
			{
				return ui;
			}
		}
		
		return null;
	}
	
	private UsbDevice enumerateDevice(UsbManager manager,int vid,int pid){
		UsbDevice device=null; 
		
		if (manager == null) 
		{
			return null;
		}
			
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList(); 
		if(!deviceList.isEmpty()){
			// Returns the first device whose ids both match, in the map's iteration order, so with
			// two identical devices either one may be chosen.
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); 
			while(deviceIterator.hasNext()){
				device = deviceIterator.next();
				if(device.getVendorId()==vid && device.getProductId()==pid)
				{				
					return device; 
				}
			}
		}
		return null;
	}
	
	/**
	 * Queues the data for the write thread, which sends it in toPackage reports.
	 */
	void writeData(byte[] data)
	{
		// Data written while no connection or OUT endpoint exists is dropped, not queued.
		if(connection != null && epOut != null)
		{
			pipeOut.pipeIn(data);
		}
	}
	
	class UsbWriteThread extends Thread
	{
		private final UsbDeviceConnection connection;
		private final DataPipe pipe;
		
		UsbWriteThread(UsbDeviceConnection connection,DataPipe pipe)
		{
			this.connection = connection;
			this.pipe = pipe;
		}
		
		@Override
		public void run()
		{
			try 
			{
				// Polls the pipe until interrupted, moving at most 60 bytes per pass; a queue of
				// 100 bytes goes out as a 60-byte report followed by a 40-byte one.
				while (!this.isInterrupted()) 
				{
					{
						if (pipe.size() > 0) {
							// At most one report payload (report size minus head, length and checksum bytes)
							byte[] buffer = new byte[(pipe.size() <= (HID_REPORT_SIZE - 4) ? pipe.size() : (HID_REPORT_SIZE - 4))];

							pipe.pipeOut(buffer);

							// toPackage always yields a full 64-byte report, zero-padded after the
							// checksum; the transfer result is not checked.
							connection.bulkTransfer(epOut, toPackage(buffer),HID_REPORT_SIZE, HID_TIME_OUT);
						}						
					}
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}		
		}
	}
	
	public byte[] readData()
	{
		// Performs one blocking read on the IN endpoint and returns null when not connected, when
		// nothing arrives within the timeout, or when fromPackage rejects the report.
		if (connection != null && epIn != null) 
		{
			byte[] revBytes = new byte[HID_REPORT_SIZE];
			if (connection.bulkTransfer(epIn, revBytes, HID_REPORT_SIZE, HID_TIME_OUT) > 0) 
			{
				return fromPackage(revBytes);
			}
		}
		return null;
	}
	
	class UsbReadThread extends Thread
	{
		private final UsbDeviceConnection connection;
		
		UsbReadThread(UsbDeviceConnection connection)
		{
			this.connection = connection;
		}
		
		@Override
		public void run()
		{
			// The buffer is reused across reads; fromPackage copies each report's data to its own
			// array before delivery, and drops reports that fail its checks.
			byte[] revBytes = new byte[HID_REPORT_SIZE];
			int len = 0;
			try 
			{
				while (!this.isInterrupted()) 
				{
					// A negative result means nothing arrived within the timeout, and the loop
					// returns to its interrupt check.
					len = connection.bulkTransfer(epIn, revBytes, HID_REPORT_SIZE, HID_TIME_OUT);
					if (len > 0) 
					{
						byte[] rcvBytes = fromPackage(revBytes);
						if (rcvBytes == null)
						{
							// A rejected report is skipped and reading goes on.
							continue;
						}

						if (mStream != null)
						{
							mStream.OnReceive(rcvBytes);
						} else
						{
							System.err.print("mStream is null");
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Lists the names of every attached USB device, not only the one matching vid and pid; the
	 * array is empty when none are attached, and null is returned when no UsbManager was obtained.
	 */
	public String[] getDeviceList()
	{
		if (manager != null)
		{
			List<String> list = new ArrayList<String>();

			HashMap<String, UsbDevice> devicelist = manager.getDeviceList();

			List<UsbDevice> devs = new ArrayList<UsbDevice>(devicelist.values());

			for (int i = 0; i < devs.size(); i++)
			{
				list.add(devs.get(i).getDeviceName());
			}

			String[] arrays = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				arrays[i] = list.get(i);
			}

			return arrays;
		}
		
		return null;
	}
	/**
	 * The device is opened here, at construction; any failure leaves connection null, and connect
	 * can retry later with whatever device and interface were found. Exceptions from the chain are
	 * caught and ignored, leaving the fields as far as they got.
	 */
	public ManagerUSB(Context context, int vid, int pid)
	{
		this.mContext = context;
				
		if(mContext != null)
		{
			try{
				manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
				if(manager != null)
				{
					device = enumerateDevice(manager,vid,pid);
					if(device != null)
					{
						usbInterface = findInterface(device);
						if(usbInterface != null)
						{
							connection = openDevice(manager, device, usbInterface);
							if(connection != null)
							{
								if(assignEndpoint(usbInterface))
								{
									usbReadThread=new UsbReadThread(connection);
									usbReadThread.start();
									usbWriteThread = new UsbWriteThread(connection,pipeOut);
									usbWriteThread.start();
								}else
								{
									System.err.print("\u8bbe\u5907\u7aef\u70b9\u83b7\u53d6\u5931\u8d25!\n");
								}
							}else{								
								System.err.print("\u8bbe\u5907\u8fde\u63a5\u5931\u8d25!\n");
							}
						}else{
							System.err.print("\u8bbe\u5907\u63a5\u53e3\u83b7\u53d6\u5931\u8d25!\n");
						}
					}else{
						System.err.print("\u8bbe\u5907\u83b7\u53d6\u5931\u8d25!\n");
					}
				}else{
					System.err.print("\u7ba1\u7406\u5668\u83b7\u53d6\u5931\u8d25!\n");
				}
			}catch(Exception e)
			{
			}
		}else{
			System.err.print("\u4e0a\u4e0b\u6587\u4e3a\u7a7a!\n");
		}			
	}

	public boolean connect() 
	{
		// Does nothing if a connection already exists, so repeated calls start no extra threads.
		// The CONNECTED event is sent only when both endpoints were assigned, and true is returned
		// in every case; isConnect reports whether a connection is open.
		if(connection == null)
		{
			connection = openDevice(manager, device, usbInterface);
			if(connection != null)
			{
				if(assignEndpoint(usbInterface))
				{
					usbReadThread=new UsbReadThread(connection);
					usbReadThread.start();
					usbWriteThread = new UsbWriteThread(connection,pipeOut);
					usbWriteThread.start();
					if(mEvent != null)
					{
						mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_CONNECTED, 0, null, "mContext.getString(R.string.str_connected)");
					}
				}else{
					System.err.print("\u8bbe\u5907\u7aef\u70b9\u83b7\u53d6\u5931\u8d25!\n");
				}
			}else
			{
				System.err.print("\u8bbe\u5907\u8fde\u63a5\u5931\u8d25!\n");
			}
		}
		
		return true;
	}


	public boolean disconnect()
	{
		if(connection != null)
		{
			// Threads are interrupted before the connection closes, but they are not waited for.
			stopThreads();
			connection.close();
			connection = null;
		
		}
		
		// The DISCONNECTED event is sent even when no connection was open.
		if(mEvent != null)
		{
			mEvent.OnPortEvent(EPortType.PORT_TYPE_USB, EPortEven.PORT_EVENT_DISCONNECTED, 0, null, "mContext.getString(R.string.str_disconnected)");
		}
		
		return true;
	}

	public boolean isConnect() 
	{
		if(connection != null)
		{
			return true;
		}
		
		return false;
	}
	
	public void close()
	{
		// Same teardown as disconnect, but no event is sent.
		if(connection != null)
		{
			stopThreads();
			connection.close();
			connection = null;
		}
	}
	
	/**
	 * Ends the read and write threads of the connection being closed.
	 */
	private void stopThreads()
	{
		// The thread fields are cleared so that the next connect starts a fresh pair.
		if(usbReadThread != null)
		{
			usbReadThread.interrupt();
			usbReadThread = null;
		}
		if(usbWriteThread != null)
		{
			usbWriteThread.interrupt();
			usbWriteThread = null;
		}
	}

	@Override
	public void setupUpdate(boolean write) 
	{		
		
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite rw) 
	{
		mSelectPath = rw.readWrite("mSelectPath", mSelectPath);
		mSelectIndex = rw.readWrite("mSelectIndex", mSelectIndex);
	}
	
	@Override
	public void Release()
	{
		// disconnect runs first, so its event still reaches mEvent before the listeners are
		// cleared.
		disconnect();
		mEvent = null;
		mStream = null;		
	}
		
	@Override
	protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}
	
	/**
	 * Sums nLength bytes from nOffset, stopping early at the array end, and keeps the low 16 bits.
	 * Each byte is sign-extended and then masked with 0x0FFFF, so a byte below 0x80 adds its plain
	 * value and a byte of 0x80 adds 0xFF80.
	 */
	private static int makeChecksum(byte[] pData, int nOffset, int nLength)
	{
		int nSum = 0;

		for (int i = 0; i < nLength; i++)
		{
			if (i + nOffset < pData.length)
			{
				nSum += pData[i + nOffset] & 0x0FFFF;
			} else
			{
				break;
			}
		}

		return nSum & 0xffff;
	}
	
	// Packet layout: head byte, payload length, payload, 16-bit little-endian checksum
	private static byte[] fromPackage(byte[] pack)
	{	
		// The report is accepted only if it is 64 bytes long, starts with 0xAB, declares a length
		// from 0 to 60 and carries a matching checksum. For a 3-byte payload the checksum covers
		// bytes 0 to 4 and is read from byte 5 (low) and byte 6 (high).
		if (pack.length != HID_REPORT_SIZE)
		{
			System.err.printf("\u6570\u636e\u5305\u957f\u5ea6\u4e0d\u5bf9!(%d)\n", pack.length);
			return null;
		}

		int head = pack[0]&0x0ff;
		if (head != HID_PACK_DATA_HEAD)
		{
			System.err.printf("\u6570\u636e\u5934\u4e0d\u5bf9!(%02x!=%02x)\n", head, HID_PACK_DATA_HEAD);
			return null;
		}

		byte len = pack[1];
		if (len < 0 || len > HID_REPORT_SIZE - 4)
		{
			System.err.printf("\u6570\u636e\u5305\u957f\u5ea6\u4e0d\u5bf9!(%d)\n", len);
			return null;
		}

		int sum1 = makeChecksum(pack, 0, len + 2);
		int sum2 = (pack[len + 2 + 0] & 0x0FF) | ((pack[len + 2 + 1] & 0x0FF) << 8);

		sum1 &= 0x0ffff;
		sum2 &= 0x0ffff;

		if (sum1 != sum2)
		{
			System.err.printf("\u6821\u9a8c\u7801\u4e0d\u5bf9(%04x!=%04x)\n", sum1, sum2);
			return null;
		}

		// A declared length of 0 yields an empty array rather than null.
		byte[] data = new byte[len];
		System.arraycopy(pack, 2, data, 0, len);

		return data;
	}
	
	private static byte[] toPackage(byte[] data) 
	{
		if (data == null) 
		{
			System.err.print("\u6570\u636e\u5bf9\u8c61\u4e3a\u7a7a!\n");
			return null;
		}
		
		// Payloads over 60 bytes are refused with null, which is why the write thread never takes
		// more than 60 bytes at once.
		if (data.length > HID_REPORT_SIZE - 4)
		{
			System.err.print("\u6570\u636e\u5bf9\u8c61\u4e3a\u7a7a!\n");
			return null;
		}
		
		int len = data.length;

		byte[] pack = new byte[(HID_REPORT_SIZE)];

		pack[0] = (byte) HID_PACK_DATA_HEAD;
		pack[1] = (byte) len;

		System.arraycopy(data, 0, pack, 2, len);

		// For data 01 02 03, bytes 0 to 4 are AB 03 01 02 03 and sum to 0xB4, so pack[5] is 0xB4
		// and pack[6] is 0x00; bytes 7 to 63 stay zero.
		int sum = makeChecksum(pack, 0, len + 2);

		pack[len + 2 + 0] = (byte) ((sum) & 0x0FF);
		pack[len + 2 + 1] = (byte) ((sum >> 8) & 0x0FF);

		return pack;
	}
	
}
