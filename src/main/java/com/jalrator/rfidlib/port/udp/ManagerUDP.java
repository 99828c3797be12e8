/*
 * Runs a UDP link to a reader device. connect() binds a DatagramSocket on the configured port and
 * starts a low-priority reader thread that polls it. sendData() scrambles each outgoing command
 * with a byte substitution table and sends it on a short-lived writer thread. Each received
 * datagram is copied out, restored with the reverse table and passed to the stream callback, while
 * connect and disconnect report through the event callback. The reader overwrites the target host
 * and port with each datagram's sender, so later sends go to whoever replied last.
 */
package com.jalrator.rfidlib.port.udp;

import android.content.Context;

import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.ManagerBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ManagerUDP extends ManagerBase {
	private static final String TAG = "ManagerUDP";
	private static final boolean DEBUG_THIS = false;
	private static final boolean DEBUG = false;

	/**
	 * When true, sendData scrambles outgoing bytes in place with tab_dolock, and the reader
	 * restores received bytes with tab_unlock.
	 */
	private static final boolean USE_UDP_LOCK_UNLOCK = true;
	/**
	 * When true, the reader overwrites mHost and mPort with the sender of each received datagram.
	 */
	private static final boolean USE_UDP_AUTO_PORT = true;

	private String mHost = DEFAULT_UDP_HOST;
	private int mPort = DEFAULT_UDP_PORT;
	/**
	 * Shared by the caller, reader and writer threads; connect replaces it and disconnect sets it
	 * to null.
	 */
	private DatagramSocket mUdpSocket;
	/**
	 * Used for the receive array and both socket buffer sizes; DatagramSocket truncates a longer
	 * datagram to the packet's length.
	 */
	private static final int UDP_BUFFER_SIZE = 32768;

	private static final String DEFAULT_UDP_HOST = "192.168.1.100";
	private static final int DEFAULT_UDP_PORT = 7000;

	private UdpReadThread mUdpReadThread;
	private UdpWriteThread mUdpWriteThread;

	public ManagerUDP(Context context) {
		super();
		mContext = context;
	}

	public void setHost(String host) {
		this.mHost = host;
	}

	public String getHost() {
		return this.mHost;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public int getPort() {
		return this.mPort;
	}

	@Override
	public void setEvent(IPortEvent ev) {
		mEvent = ev;
	}

	public boolean isConnected() {
		// Counts a socket that is only bound as connected, because connect() binds a local port
		// and never calls DatagramSocket.connect.
		return mUdpSocket != null && (mUdpSocket.isConnected() || mUdpSocket.isBound());
	}

	@Override
	public void Release() {
		// Runs before mEvent is cleared so the DISCONNECTED event still reaches the listener.
		disconnect();

		mEvent = null;
		mStream = null;

		if (mUdpReadThread != null) {
			mUdpReadThread.interrupt();
			mUdpReadThread = null;
		}

		if (mUdpWriteThread != null) {
			mUdpWriteThread.interrupt();
			mUdpWriteThread = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Release();
		super.finalize();
	}

	/**
	 * Returns false only when the socket cannot be created or configured. The old reader is
	 * interrupted and the old socket is closed first, so a second call rebinds the port instead of
	 * colliding with this object's own socket.
	 */
	public boolean connect() {
		// Exit any running tasks
		if (mUdpReadThread != null) {
			if (mUdpReadThread.isAlive()) {
				mUdpReadThread.interrupt();
			}
			mUdpReadThread = null;
		}

		if (mUdpSocket != null) {
			if (!mUdpSocket.isClosed()) {
				mUdpSocket.close();
			}
			mUdpSocket = null;
		}
		try {
			// Binds local port mPort, the same number sendData uses as the destination port.
			mUdpSocket = new DatagramSocket(mPort);
			mUdpSocket.setReceiveBufferSize(UDP_BUFFER_SIZE);
			mUdpSocket.setSendBufferSize(UDP_BUFFER_SIZE);
			// The 100 ms timeout makes receive() return regularly so the reader loop can notice an
			// interrupt, which alone does not unblock a DatagramSocket receive.
			mUdpSocket.setSoTimeout(100);
			// Lets mHost be a broadcast address.
			mUdpSocket.setBroadcast(true);
			mUdpSocket.setTrafficClass(8);
			if (mEvent == null) {
				System.err.println("mEvent is (null)");
			} else {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_CONNECTED, 0, null,
						"connected");
			}
		} catch (SocketException e) {
			// Any SocketException, such as the port already being bound, ends here without
			// starting a reader.
			return false;
		}

		// A new thread is always built here because any earlier one was cleared above, and a
		// Thread can be started only once.
		if (mUdpReadThread == null) {
			mUdpReadThread = new UdpReadThread();
			mUdpReadThread.setName("UDP Reader");
			mUdpReadThread.setPriority(Thread.MIN_PRIORITY);
		}

		if (mUdpReadThread != null) {
			if (!mUdpReadThread.isAlive()) {
				mUdpReadThread.start();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns true. The DISCONNECTED event fires only when a socket existed, so a second
	 * call sends no event.
	 */
	public boolean disconnect() {
		if (mUdpReadThread != null) {
			if (mUdpReadThread.isAlive()) {
				mUdpReadThread.interrupt();
			}
			mUdpReadThread = null;
		}

		if (mUdpSocket != null) {
			if (!mUdpSocket.isClosed() || mUdpSocket.isBound()) {
				mUdpSocket.close();
			}
			mUdpSocket.disconnect();
			mUdpSocket = null;

			if (mEvent != null) {
				mEvent.OnPortEvent(EPortType.PORT_TYPE_UDP, EPortEven.PORT_EVENT_DISCONNECTED, 0, null,
						"mContext.getString(R.string.str_disconnected)");
			}
		}

		return true;
	}

	/**
	 * Scrambles data in place, so the caller's array no longer holds the plain command afterwards.
	 * A null host falls back to DEFAULT_UDP_HOST, and an unresolvable name is only printed.
	 */
	public void sendData(byte[] data) {
		if (USE_UDP_LOCK_UNLOCK) {
			make_dolock(data);
		}
		try {
			if (mHost != null) {
				send(InetAddress.getByName(mHost), mPort, data);
			} else {
				send(InetAddress.getByName(DEFAULT_UDP_HOST), mPort, data);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so concurrent sends go one at a time. Joining the writer makes the socket call
	 * run off the caller's thread, which Android requires for network calls on the main thread,
	 * while the caller still waits for the send to finish.
	 */
	private synchronized void send(InetAddress address, int port, byte[] data) {
		if (mUdpWriteThread != null) {
			mUdpWriteThread.interrupt();
			mUdpWriteThread = null;
		}

		mUdpWriteThread = new UdpWriteThread(address, port, data);
		mUdpWriteThread.start();
		try {
			mUdpWriteThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class UdpWriteThread extends Thread {

		private final DatagramPacket mWritePacket;

		UdpWriteThread(InetAddress address, int port, byte[] data) {
			// The packet wraps the caller's array without copying it.
			mWritePacket = new DatagramPacket(data, data.length, address, port);
		}

		@Override
		public void run() {
			// If disconnect has cleared the socket in the meantime, nothing is sent and no
			// callback fires.
			if (mWritePacket != null && mUdpSocket != null) {
				try {
					mUdpSocket.send(mWritePacket);
					/* callback */
					if (mStream != null) {
						// Reports the scrambled array exactly as it went on the wire.
						mStream.OnSended(mWritePacket.getData());
					} else {
						System.err.println("ManagerUDP mStream is (null)");
					}

				} catch (IOException e) {
					// send failures are ignored
				}
			}
		}
	}

	private class UdpReadThread extends Thread {
		private final boolean DEBUG_UDP = false;

		@Override
		public void run() {
			polling();
		}

		/**
		 * Reuses one packet for every receive; the loop ends only when the thread is interrupted.
		 */
		void polling() {
			byte[] buffer = new byte[UDP_BUFFER_SIZE];

			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			while (!isInterrupted()) {
				if (mUdpSocket == null) {
					if (!isInterrupted()) {
						// If the socket is gone and no interrupt has arrived, the reader reopens
						// it through connect(), which also starts a new reader thread.
						connect();
					}
					continue;
				}

				if (mUdpSocket.isClosed()) {
					continue;
				}

				try {
					mUdpSocket.receive(packet);
				} catch (IOException e) {
					// receive timeout or socket error, checked again below
				}

				/* Auto port and IP detection */
				if (USE_UDP_AUTO_PORT && packet.getPort() > 0) {
					// getPort() is -1 until a datagram has arrived, so early timeouts leave the
					// configured target alone. After that, every pass rewrites the target from the
					// last sender, and getHostName may do a reverse lookup.
					mPort = packet.getPort();
					mHost = packet.getAddress().getHostName();
				}

				int length = packet.getLength();

				if (length > 0) {
					// A zero first byte marks a packet that was already consumed. The copy loop
					// zeroes the bytes, but after a timeout the packet keeps its old length, so
					// this check stops one datagram from being delivered twice. A datagram that
					// really starts with 0x00 is skipped as well.
					if (packet.getData()[0] != 0) {
						// With no event listener, the data stays in the packet and is not
						// delivered.
						if (mEvent != null) {
							// For a 10-byte datagram, bytes 0..9 are copied and zeroed, then
							// unscrambled in the copy before OnReceive.
							byte[] receiveData = new byte[length];
							int i;
							for (i = 0; i < length; i++) {
								receiveData[i] = packet.getData()[i];
								packet.getData()[i] = 0;
							}

							if (USE_UDP_LOCK_UNLOCK) {
								make_unlock(receiveData);
							}
							/* callback */
							if (mStream != null) {
								mStream.OnReceive(receiveData);
							} else {
								System.err.println("ManagerUDPmStream is (null)");
							}
						}
					}
				} else {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						// ignored
					}
				}
			}
		}
	}

	@Override
	public void setupUpdate(boolean writing) {
		// The storage key is the class name followed by mName.
		SetupReadWrite setup = new SetupReadWrite(mContext, writing, getClass().getName() + mName);
		OnSetupUpdate(setup);
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite setup) {
		// Host and port are passed to setup.readWrite and replaced by whatever it returns.
		mHost = setup.readWrite("Host", mHost);
		mPort = setup.readWrite("Port", mPort);
	}

	private static final int[] tab_dolock = { 0x9A, 0x04, 0x22, 0x62, 0xCA, 0x4D, 0xFF, 0xE9, 0x1C, 0xDC, 0x02, 0x12,
			0x4B, 0x92, 0x58, 0xE7, 0x86, 0xF1, 0x4C, 0x16, 0x2E, 0x0E, 0xA2, 0x40, 0x88, 0xB3, 0xD7, 0x6D, 0xD9, 0x7E,
			0x83, 0x6B, 0x5E, 0x63, 0xA8, 0x0C, 0xB7, 0xEF, 0x65, 0xEB, 0xB2, 0x87, 0x5F, 0xC7, 0x46, 0x89, 0xCC, 0xA5,
			0x01, 0xE6, 0xB9, 0x6C, 0xC2, 0xA1, 0xCB, 0xF3, 0x9B, 0x7D, 0xFB, 0x03, 0x5C, 0x49, 0x90, 0xC1, 0x8E, 0xB5,
			0x14, 0xBB, 0x9F, 0xC4, 0xBA, 0x57, 0xF5, 0x07, 0x64, 0x2B, 0x6F, 0x4A, 0x77, 0xA3, 0x3C, 0x11, 0x25, 0x75,
			0xC8, 0x99, 0x85, 0x56, 0x1F, 0x96, 0x74, 0x2F, 0x9E, 0x3F, 0xE0, 0x20, 0xE3, 0xA7, 0xA9, 0xF0, 0x68, 0x84,
			0xF7, 0x8C, 0x54, 0x8B, 0x36, 0x95, 0x50, 0xB8, 0xA4, 0xAA, 0x24, 0x39, 0x09, 0xB1, 0xCF, 0x47, 0x69, 0x8D,
			0x21, 0x59, 0xB6, 0x00, 0xAE, 0x5B, 0x1D, 0xF9, 0x79, 0x52, 0xBF, 0x7A, 0x76, 0x98, 0xD1, 0x81, 0xE8, 0x5A,
			0xFC, 0x97, 0xDF, 0x8A, 0x31, 0x4E, 0x17, 0x60, 0xAC, 0x4F, 0x6A, 0x51, 0x06, 0x2D, 0xED, 0x7F, 0x30, 0xB4,
			0x5D, 0x0A, 0xD3, 0x3A, 0x2C, 0x71, 0x9C, 0x3B, 0x0F, 0x33, 0x9D, 0x26, 0xC3, 0x05, 0x27, 0x15, 0xD2, 0x13,
			0x38, 0xE2, 0x3E, 0xC0, 0x7C, 0xCE, 0x41, 0xD6, 0x32, 0xC5, 0x70, 0x82, 0x78, 0x66, 0xFA, 0xFE, 0x19, 0xB0,
			0xF6, 0xC6, 0x53, 0x45, 0xD0, 0x73, 0x48, 0x80, 0xF8, 0xF4, 0x28, 0x34, 0x08, 0x0D, 0x1B, 0x1A, 0x23, 0x93,
			0xCD, 0xE1, 0xDE, 0x3D, 0x6E, 0xBD, 0x35, 0xDD, 0xEC, 0x8F, 0xEA, 0xD5, 0x43, 0xAF, 0x10, 0xBE, 0xD8, 0x18,
			0x29, 0x94, 0x7B, 0xAB, 0xE4, 0xAD, 0x91, 0xDA, 0xF2, 0xA0, 0xBC, 0x55, 0x2A, 0xA6, 0x37, 0xD4, 0xDB, 0x72,
			0x61, 0xFD, 0xEE, 0xE5, 0x42, 0x67, 0x1E, 0xC9, 0x44, 0x0B };
	private static final int[] tab_unlock = { 0x7B, 0x30, 0x0A, 0x3B, 0x01, 0xA9, 0x96, 0x49, 0xCC, 0x72, 0x9D, 0xFF,
			0x23, 0xCD, 0x15, 0xA4, 0xE0, 0x51, 0x0B, 0xAD, 0x42, 0xAB, 0x13, 0x90, 0xE3, 0xBE, 0xCF, 0xCE, 0x08, 0x7E,
			0xFC, 0x58, 0x5F, 0x78, 0x02, 0xD0, 0x70, 0x52, 0xA7, 0xAA, 0xCA, 0xE4, 0xF0, 0x4B, 0xA0, 0x97, 0x14, 0x5B,
			0x9A, 0x8E, 0xB6, 0xA5, 0xCB, 0xD8, 0x6A, 0xF2, 0xAE, 0x71, 0x9F, 0xA3, 0x50, 0xD5, 0xB0, 0x5D, 0x17, 0xB4,
			0xFA, 0xDE, 0xFE, 0xC3, 0x2C, 0x75, 0xC6, 0x3D, 0x4D, 0x0C, 0x12, 0x05, 0x8F, 0x93, 0x6C, 0x95, 0x81, 0xC2,
			0x68, 0xEF, 0x57, 0x47, 0x0E, 0x79, 0x89, 0x7D, 0x3C, 0x9C, 0x20, 0x2A, 0x91, 0xF6, 0x03, 0x21, 0x4A, 0x26,
			0xBB, 0xFB, 0x64, 0x76, 0x94, 0x1F, 0x33, 0x1B, 0xD6, 0x4C, 0xB8, 0xA1, 0xF5, 0xC5, 0x5A, 0x53, 0x84, 0x4E,
			0xBA, 0x80, 0x83, 0xE6, 0xB2, 0x39, 0x1D, 0x99, 0xC7, 0x87, 0xB9, 0x1E, 0x65, 0x56, 0x10, 0x29, 0x18, 0x2D,
			0x8D, 0x69, 0x67, 0x77, 0x40, 0xDB, 0x3E, 0xEA, 0x0D, 0xD1, 0xE5, 0x6B, 0x59, 0x8B, 0x85, 0x55, 0x00, 0x38,
			0xA2, 0xA6, 0x5C, 0x44, 0xED, 0x35, 0x16, 0x4F, 0x6E, 0x2F, 0xF1, 0x61, 0x22, 0x62, 0x6F, 0xE7, 0x92, 0xE9,
			0x7C, 0xDF, 0xBF, 0x73, 0x28, 0x19, 0x9B, 0x41, 0x7A, 0x24, 0x6D, 0x32, 0x46, 0x43, 0xEE, 0xD7, 0xE1, 0x82,
			0xB1, 0x3F, 0x34, 0xA8, 0x45, 0xB7, 0xC1, 0x2B, 0x54, 0xFD, 0x04, 0x36, 0x2E, 0xD2, 0xB3, 0x74, 0xC4, 0x86,
			0xAC, 0x9E, 0xF3, 0xDD, 0xB5, 0x1A, 0xE2, 0x1C, 0xEB, 0xF4, 0x09, 0xD9, 0xD4, 0x8C, 0x5E, 0xD3, 0xAF, 0x60,
			0xE8, 0xF9, 0x31, 0x0F, 0x88, 0x07, 0xDC, 0x27, 0xDA, 0x98, 0xF8, 0x25, 0x63, 0x11, 0xEC, 0x37, 0xC9, 0x48,
			0xC0, 0x66, 0xC8, 0x7F, 0xBC, 0x3A, 0x8A, 0xF7, 0xBD, 0x06 };

	/** Scrambles the bytes in place with the tab_dolock substitution table */
	private static void make_dolock(byte[] command) {
		if (command == null)
			return;

		for (int i = 0; i < command.length; i++) {
			// The & 0xFF turns a signed byte into an index from 0 to 255, so the byte -1 picks
			// entry 255 instead of a negative index.
			command[i] = (byte) tab_dolock[command[i] & 0xFF];
		}
	}

	/** Restores scrambled bytes in place with the tab_unlock substitution table */
	private static void make_unlock(byte[] command) {
		if (command == null)
			return;

		for (int i = 0; i < command.length; i++) {
			// Works on the copied array in the reader, so the zeroed packet buffer is left as it
			// is.
			command[i] = (byte) tab_unlock[command[i] & 0xFF];
		}
	}
}
