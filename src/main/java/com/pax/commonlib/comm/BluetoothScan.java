/*
 * Runs a timed classic Bluetooth discovery and reports named devices to a listener. start()
 * registers one receiver for found-device and discovery-finished broadcasts, then a worker thread
 * runs doDiscovery(), which starts the adapter and polls until stop() sets scanFinished, the
 * timeout passes or the adapter is turned off. The receiver keeps the device list, restarts
 * discovery when it ends early and calls stop() when little time is left. The worker then
 * unregisters the receiver, calls stop() and posts onFinished. Listener callbacks go through
 * handler, so they run on the looper thread that built the instance.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;

import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScan {
	private static final String TAG = "BluetoothScan";

	/**
	 * Name and address of a found device; the receiver only creates one when the broadcast carries
	 * a non-empty name.
	 */
	public static class BtDevice {
		private String name;
		private String address;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	/**
	 * onDiscovered is posted once per new address in a scan; onFinished is posted once per start()
	 * that is not ignored as already running, whether the adapter was off or the scan ran its
	 * course.
	 */
	public interface BtScanListener {
		void onDiscovered(BtDevice device);

		void onFinished();
	}

	private BluetoothScan(Context context, BtScanListener listener, long timeout) {
		this.context = context;
		this.listener = listener;
		this.timeout = timeout;
	}

	/**
	 * Filled by the receiver on the main thread and cleared by stop() on the scan thread.
	 */
	private CopyOnWriteArrayList<BtDevice> btDevicesArrayList;
	private Context context;
	private Thread scanningThread;
	private long timeout;
	private long timeEnd;

	private volatile boolean scanFinished;

	private BtScanListener listener;
	private BluetoothAdapter mBtAdapter;

	/**
	 * Bound to the looper of the thread that creates the instance, so the first getInstance call
	 * must come from a thread that has one; every listener callback is posted here.
	 */
	private Handler handler = new Handler();

	private static BluetoothScan instance;

	/**
	 * Only the first call builds the instance; later calls return it and ignore their context,
	 * listener and timeout, which is in seconds.
	 */
	public static synchronized BluetoothScan getInstance(Context context, BtScanListener listener, int timeout) {
		if (instance == null) {
			instance = new BluetoothScan(context, listener, timeout);
		}

		return instance;
	}

	/**
	 * Under the lock, a non-null scanningThread means a scan is running, so the call is ignored;
	 * the worker nulls the field itself when it ends.
	 */
	public synchronized void start() {
		if (scanningThread != null) {
			AppDebug.w(TAG, "Scanning is already in progress, ignore current operation!");
			return;
		}

		AppDebug.d(TAG, "start scanning...");

		// A fresh list per scan, so devices found by an earlier scan are reported again.
		btDevicesArrayList = new CopyOnWriteArrayList<BtDevice>();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBtAdapter.isEnabled()) {
			AppDebug.e(TAG, "please enable bt firstly!");
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinished();
					}
				});
			}
			// Nothing is registered and no thread is started, so scanningThread stays null and a
			// later start() can try again.
			return;
		}

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Both filters target the same receiver, so the single unregisterReceiver call in
		// doDiscovery removes both.
		context.registerReceiver(mReceiver, filter);

		// Cleared here, not in the thread, so a stop() right after start() is not lost.
		scanFinished = false;
		scanningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doDiscovery();
			}
		});
		scanningThread.start();
	}

	/**
	 * Called by callers, by the worker and by the receiver; setting scanFinished only matters
	 * while a worker exists, whose loop sees it within about 10 ms.
	 */
	public synchronized void stop() {
		if (btDevicesArrayList != null) {
			btDevicesArrayList.clear();
		}

		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		if (scanningThread != null) {
			scanFinished = true;
		}
	}

	/**
	 * Runs on the worker thread; mBtAdapter was set by start() before the thread began.
	 */
	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		mBtAdapter.startDiscovery();
		// timeout is in seconds; a timeout of 15 puts the end 15000 ms from now, and the receiver
		// reads this same value to decide on restarts.
		timeEnd = System.currentTimeMillis() + timeout * 1000;
		while (!scanFinished && System.currentTimeMillis() < timeEnd) {
			SystemClock.sleep(10);
			// Leaving early on a disabled adapter still goes through the cleanup and onFinished
			// below.
			if (!mBtAdapter.isEnabled()) {
				AppDebug.w(TAG, "bt adapter disabled, quit scanning!");
				break;
			}
		}

		// Unregister broadcast listeners
		AppDebug.d(TAG, "unregisterReceiver...");
		// Catches the exception unregisterReceiver throws when the receiver is no longer
		// registered.
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		stop();

		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished();
				}
			});
		}

		// Cleared last, after onFinished is queued, so start() accepts a new scan only from here
		// on.
		scanningThread = null;
	}

	// The BroadcastReceiver that listens for discovered devices and
	// restarts or stops the scan when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				AppDebug.d(TAG, "currentapiVersion=" + Build.VERSION.SDK_INT);

				// LE-only and unknown types return at once; only classic and dual-mode devices
				// reach the name check.
				int type = device.getType();
				if (type == BluetoothDevice.DEVICE_TYPE_LE) {
					AppDebug.w(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress() + " ignore it");
					return;
				} else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					AppDebug.d(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
				} else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
					AppDebug.d(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
				} else {
					AppDebug.d(TAG, "Unknow type");
					return;
				}

				// Nameless devices are skipped but not remembered, so a later broadcast for the
				// same address that carries a name is still reported.
				if (device.getName() == null || device.getName().isEmpty()) {
					AppDebug.w(TAG,
							"scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
				} else {
					// Duplicates are found by address among devices already added in this scan.
					for (BtDevice btDev : btDevicesArrayList) {
						if (btDev.getAddress().equals(device.getAddress())) {
							AppDebug.w(TAG, device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
							return;
						}
					}

					final BtDevice btDevice = new BtDevice();
					btDevice.setAddress(device.getAddress());
					btDevice.setName(device.getName());
					btDevicesArrayList.add(btDevice);
					if (listener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onDiscovered(btDevice);
							}
						});
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// When discovery is finished
				long t = timeEnd - System.currentTimeMillis();

				AppDebug.d(TAG, "ACTION_DISCOVERY_FINISHED, time left " + t);

				// A null scanningThread means the worker has already ended, so no restart then.
				if (t > 1000 && scanningThread != null) {
					if (mBtAdapter != null) {
						AppDebug.d(TAG, "restart scanning");
						mBtAdapter.cancelDiscovery();
						mBtAdapter.startDiscovery();
					} else {
						AppDebug.e(TAG, "should NOT happen!");
						stop();
					}
				} else {
					AppDebug.d(TAG, "stop scan");
					stop();
				}
			}
		}
	};
}
