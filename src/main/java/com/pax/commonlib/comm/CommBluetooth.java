/*
 * Implements IComm over an RFCOMM socket to the one remote device given by its address. connect()
 * bonds the device first when it is unpaired, waiting on btBondStateSynchronizer, which the
 * receiver releases on bond broadcasts, then opens a secure socket and falls back to insecure ones
 * until connectTimeout runs out. Once connected, the receiver watches ACL disconnects for that
 * address and calls disconnect(). recv() starts a BTReadThread on first use that copies socket
 * input into btRingBuffer, then drains that buffer against a deadline; recvNonBlocking() and
 * reset() act on the same buffer.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CommBluetooth implements IComm {

	private static final String TAG = "CommBluetooth";

	private static final int TRANS_TIMEOUT_DEFAULT = 20000;
	private static final int CONN_TIMEOUT_DEFAULT = 20000;
	private static final int BOND_TIMEOUT_DEFAULT = 60000;

	private Context context;
	private int connectTimeout;
	private int transTimeout;

	private String btLastConnectedAddr = null;
	private String btConnectingAddr = null;

	private BluetoothDevice btDev = null;
	/**
	 * Fixed service UUID passed to both socket factories in connect().
	 */
	private UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket btsock = null;
	private BluetoothAdapter btAdapter = null;

	private String BT_PAIR_PIN = "0000";

	private BtBondStateSynchronizer btBondStateSynchronizer = new BtBondStateSynchronizer();

	private boolean isConnected = false;

	/**
	 * Registered by connect(), first for bond broadcasts while pairing and later for disconnects;
	 * BOND_NONE and BOND_BONDED both end the wait in connect(), which then reads the bond state
	 * itself.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				switch (btDevice.getBondState()) {
					case BluetoothDevice.BOND_NONE:
						AppDebug.d(TAG, "state bond_none");
						btBondStateSynchronizer.setResultKnown();
						break;
					case BluetoothDevice.BOND_BONDING:
						AppDebug.d(TAG, "state bonding");
						break;
					case BluetoothDevice.BOND_BONDED:
						AppDebug.d(TAG, "state bonded");
						btBondStateSynchronizer.setResultKnown();
						break;

					default:
						break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				AppDebug.i(TAG, "received paring request");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				AppDebug.i(TAG, "bluetootch disconnected broadcast received for " + btDevice.getAddress());
				AppDebug.i(TAG, "btLastConnectedAddr is " + btLastConnectedAddr + ", btConnectingAddr is " + btConnectingAddr);
				// A disconnect broadcast for the connected address, or for one still being tried
				// in the insecure loop, tears the link down; broadcasts for other devices are
				// ignored.
				if (btDevice.getAddress().equals(btLastConnectedAddr) || btDevice.getAddress().equals(btConnectingAddr)) {
					try {
						disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					AppDebug.i(TAG, "ignored, i'm " + btLastConnectedAddr);
				}

			}

		}
	};

	private InputStream inputStream;
	private OutputStream outputStream;

	private BTReadThread btReadThread = null;

	/**
	 * Written by the reader thread when it stops; recv() throws it and the next recv() discards
	 * the reader so a new one starts.
	 */
	private IOException btIoException = null;

	private RingBuffer btRingBuffer;

	private String bluetoothIdentifier;

	/**
	 * volatile because cancelRecv() runs on a different thread from the recv() loop that polls it.
	 */
	private volatile boolean cancelRecvFlag;


	public CommBluetooth(Context context, String bluetoothIdentifier) {
		// The application context is the one the receiver is registered on and unregistered from.
		this.context = context.getApplicationContext();
		this.connectTimeout = CONN_TIMEOUT_DEFAULT;
		this.transTimeout = TRANS_TIMEOUT_DEFAULT;
		this.bluetoothIdentifier = bluetoothIdentifier;
	}

	/**
	 * Asks for pairing through BtAutoBond; true only means the request was made, and connect()
	 * learns the outcome from the bond broadcasts.
	 */
	private boolean BtPair(String mac, String pin) throws Exception {
		AppDebug.d(TAG, "try to bond to " + mac);
		if(!BtAutoBond.createBond(btDev.getClass(), btDev)){
			AppDebug.d(TAG, "createBond failed");
			return false;
		}

		return true;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	@Override
	public void setTransTimeout(int timeout) {
		transTimeout = timeout;
	}

	/**
	 * With a live link to the same address this returns at once; a different address drops the old
	 * link first, ignoring any failure. Every failure below surfaces as CommException -131073.
	 */
	@Override
	public void connect() throws CommException {
		if (isConnected) {
			if (bluetoothIdentifier.equals(btLastConnectedAddr)) {
				return;
			} else {
				AppDebug.i(TAG, btLastConnectedAddr + "-->" + bluetoothIdentifier + ", close previous link with: " + btLastConnectedAddr);
				try {
					disconnect();
				} catch (Exception e) {
					AppDebug.i(TAG, "ignoring disconnect exception!");
				}
			}
		}

		try {
			IntentFilter filter = new IntentFilter();

			AppDebug.i(TAG, "connecting bt mac :" + bluetoothIdentifier);

			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				throw new IOException("No bluetooth available!");
			}

			if (!btAdapter.isEnabled()) {
				throw new IOException("bluttooth is not enabled!");
			}

			btDev = btAdapter.getRemoteDevice(bluetoothIdentifier);
			/* cancel discovery before connecting */
			btAdapter.cancelDiscovery();
			// Pairing runs only for an unbonded device; bonded or bonding devices go straight to
			// opening the socket.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
				context.registerReceiver(mReceiver, filter);

				AppDebug.i(TAG, "try bond...");
				int i = 0;
				boolean isBonded = true;
				// only a BOND_NONE result counts as a failed attempt
				while (i < 5) {
					try {
						btBondStateSynchronizer.setResultUnKnown();
						isBonded = BtPair(bluetoothIdentifier, BT_PAIR_PIN);
					} catch (Exception e) {
						e.printStackTrace();
						// isBonded still holds true here, so the finally below does not unregister
						context.unregisterReceiver(mReceiver);
						throw new IOException("bluetooth bond exception");
					} finally {
						// A false from BtPair ends bonding at once, with the receiver unregistered
						// first.
						if (!isBonded) {
							context.unregisterReceiver(mReceiver);
							throw new IOException("bluetooth bond failed");
						}
					}
					try {
						AppDebug.i(TAG, "waiting for bond result....");
						// The wait is given BOND_TIMEOUT_DEFAULT, 60000 ms; an interrupt only
						// logs, and the bond state is checked below either way.
						btBondStateSynchronizer.waitForResult(BOND_TIMEOUT_DEFAULT, btDev);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// BONDED leaves the loop; BOND_NONE counts a failure and fetches the device
					// again; any other state goes round again without counting.
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) { // bonded
						break;
					} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) { // not bonded
						i++;
						AppDebug.w(TAG, "bt bond none,try again : " + i);
						btAdapter = BluetoothAdapter.getDefaultAdapter();
						btDev = btAdapter.getRemoteDevice(bluetoothIdentifier);
					}
				}
				AppDebug.i(TAG, "waked up...");
				// The bond receiver is dropped here and registered again after the socket
				// connects.
				context.unregisterReceiver(mReceiver);
				if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
					AppDebug.w(TAG, "bt not bonded");
					throw new IOException("bluetooth not bonded");
				} else {
					// A pause after a new bond, before the socket is opened.
					SystemClock.sleep(5000);
				}
			}

			boolean sockConnected = false;

			try {
				AppDebug.i(TAG, "trying createRfcommSocketToServiceRecord...");
				btsock = btDev.createRfcommSocketToServiceRecord(BT_UUID);
				btsock.connect();
				sockConnected = true;
			} catch (Exception e) {
				AppDebug.e(TAG, "createRfcommSocketToServiceRecord connect failed!");
				// The failed secure socket is closed before the insecure retries replace it.
				closeSocket();
				// Retries last connectTimeout ms, sleeping one second longer after each failure;
				// ignoring time spent inside connect(), 20000 ms gives attempts starting near 0,
				// 1, 3, 6, 10 and 15 s.
				long timeEnd = System.currentTimeMillis() + connectTimeout;
				int triedCnt = 0;

				while (System.currentTimeMillis() < timeEnd) {
					triedCnt++;
					try {
						AppDebug.w(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + triedCnt);
						// Marks the address as in progress, so an ACL disconnect broadcast during
						// these attempts calls disconnect().
						btConnectingAddr = bluetoothIdentifier;
						btsock = btDev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
						btsock.connect();
						sockConnected = true;
						AppDebug.d(TAG, "createInsecureRfcommSocketToServiceRecord success");
						break;
					} catch (Exception e1) {
						AppDebug.e(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
						closeSocket();
						SystemClock.sleep(triedCnt * 1000);
					}
				}

				if (!sockConnected) {
					// Caught by the outer catch below, which throws the same code again.
					throw new CommException(-131073);
				}
			}

			// Reached on either path once a socket is connected.
			btConnectingAddr = null;

			inputStream = btsock.getInputStream();
			outputStream = btsock.getOutputStream();

			isConnected = true;
			btLastConnectedAddr = bluetoothIdentifier;

			AppDebug.i(TAG, "BT connected.");

			// Register for broadcasts when the link is disconnected
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context.registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
			btConnectingAddr = null;
			throw new CommException(-131073);
		}
	}

	@Override
	public ConnectStatus getConnectStatus() {
		if (isConnected) {
			return ConnectStatus.CONNECTED;
		} else {
			return ConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public void disconnect() throws CommException {
		try {
			if (null != btsock) {
				btsock.close();
				btsock = null;
				AppDebug.i(TAG, "bt closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			inputStream = null;
			outputStream = null;
			isConnected = false;
			btLastConnectedAddr = null;
			try {
				// registered by connect for ACL disconnects
				context.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				AppDebug.d(TAG, "receiver was not registered");
			}
			AppDebug.i(TAG, "close finally");
		}
	}

	/** Closes the socket of a failed connect attempt, which the next attempt replaces. */
	private void closeSocket() {
		try {
			if (btsock != null) {
				btsock.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void send(byte[] data) throws CommException {
		try {
			outputStream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131074);
		}
	}

	@Override
	public byte[] recv(int expectedLen) throws CommException {
		if (expectedLen <= 0)
			return new byte[0];

		if (btIoException != null) {
			btReadThread = null;
			btIoException = null;
		}

		if (btReadThread == null) {
			// The new reader replaces btRingBuffer in its constructor, so bytes left over from a
			// failed reader are dropped.
			btReadThread = new BTReadThread();
			btReadThread.start();
		}

		int recvLen = 0;
		byte[] recvBuf = new byte[expectedLen];
		try {
			long timeEnd = System.currentTimeMillis() + transTimeout;
			// Reset on each call, so a cancelRecv() made before this point has no effect on this
			// call.
			cancelRecvFlag = false;

			while (recvLen < expectedLen) {
				if (System.currentTimeMillis() >= timeEnd)
					break;

				if (cancelRecvFlag) {
					AppDebug.w(TAG, "recv cancelled! currently recved " + recvLen);
					throw new CommException(-131079);
				}

				// Asks for at most the missing count at the current offset; with expectedLen 100
				// and 40 bytes held, up to 60 bytes go in at offset 40.
				int len = btRingBuffer.read(recvBuf, recvLen, expectedLen - recvLen);
				recvLen += len;

				Thread.yield();

				// The reader's error is checked after each drain and ends the call even if bytes
				// are still buffered; it is reported as -131075.
				if (btIoException != null) {
					throw btIoException;
				}
			}

			if (recvLen == 0) {
				AppDebug.w(TAG, "recv nothing");
			}

			byte[] res = new byte[recvLen];
			System.arraycopy(recvBuf, 0, res, 0, recvLen);
			return res;
		} catch (CommException e) {
			e.printStackTrace();
			// Only the cancel code -131079 reaches the caller unchanged; every other failure
			// becomes -131075.
			if (e.getExceptionCode() == -131079) {
				throw e;
			} else {
				throw new CommException(-131075);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131075);
		}
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		// btRingBuffer exists only once recv() has started a reader; before that this returns an
		// empty array.
		if (btRingBuffer != null) {
			return btRingBuffer.read();
		} else {
			return new byte[0];
		}
	}

	@Override
	public void reset() {
		if (btRingBuffer != null) {
			btRingBuffer.reset();
		}
	}

	@Override
	public void cancelRecv() {
		cancelRecvFlag = true;
	}

	/**
	 * Copies socket input into btRingBuffer until the stream fails or ends, then stores the error
	 * for recv().
	 */
	class BTReadThread extends Thread {
		private byte[] tmpBuffer = new byte[10240];

		public BTReadThread() {
			// Runs on the caller's thread, so the buffer exists before the thread runs.
			btRingBuffer = new RingBuffer(10240);
		}

		@Override
		public void run() {
			Looper.prepare();
			// disconnect() nulls the field, so a reader started after it stops as on a read error.
			InputStream in = inputStream;

			while (true) {
				try {
					if (in == null) {
						throw new IOException("not connected");
					}
					int len = in.read(tmpBuffer);
					// A count of zero writes nothing; -1, end of stream, becomes an error so the
					// thread stops.
					if (len >= 0) {
						btRingBuffer.write(tmpBuffer, len);
					} else {
						throw new IOException("input stream read error: " + len);
					}
				} catch (IOException e) {
					e.printStackTrace();
					btIoException = e;
					break;
				}
			}
		}
	}
}
