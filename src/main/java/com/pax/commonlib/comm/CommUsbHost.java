/*
 * Drives one USB device in Android host mode behind the IComm interface. A caller picks the device
 * with setPaxSpecialUSBDevice or setTobeConnectedUSBDevice, then calls connect(), which gets
 * permission, finds the matching interface, opens and claims it, and picks the endpoints. After
 * that, send, recv, reset and recvNonBlocking move bytes. They use plain bulk transfers, or, when
 * isPaxDev is set, a framed protocol. In that protocol each packet carries a 4-bit sequence, a
 * command id, a length and split checksum nibbles, and status replies report rx_left. A detach
 * receiver registered in the constructor calls disconnect() for the chosen device.
 */
package com.pax.commonlib.comm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.log.AppDebug;

import java.util.ArrayList;
import java.util.HashMap;

public class CommUsbHost implements IComm {
	/**
	 * Interface claimed by setInterface; disconnect and setInterface release it before closing the
	 * connection.
	 */
	private UsbInterface mInterface = null;
	/**
	 * Created anew by each permission request and signalled by that request's own broadcast
	 * receiver.
	 */
	private UsbSynchronizer mUsbSynchronizer;
	private UsbManager mUsbManager;
	/**
	 * Chosen by findEndpoints; either one can stay null when the interface has only one matching
	 * direction.
	 */
	private UsbEndpoint mEndpointIn, mEndpointOut;
	/**
	 * Non-null only between a successful setInterface and the next disconnect; send, recv, reset
	 * and recvNonBlocking test it first.
	 */
	private UsbDeviceConnection mDeviceConnection = null;
	private UsbDevice mDevice;
	/**
	 * Selects the framed protocol path in send, recv, reset and recvNonBlocking; only
	 * setPaxSpecialUSBDevice sets it true.
	 */
	private boolean isPaxDev = false;
	/**
	 * Loop flag for recv and reset; cancelRecv clears it to end either loop early.
	 */
	private boolean isRecving = false;
	private boolean isConnected = false;
	/**
	 * Class, subclass and protocol that findSpecialInterface must match exactly, plus the endpoint
	 * type findEndpoints keeps.
	 */
	private int mInterfaceClass;
	private int mInterfaceSubclass;
	private int mInterfaceProtocol;
	private int mEndPointXfer;
	/**
	 * A device must match both of these ids for setPaxSpecialUSBDevice to accept it.
	 */
	public static final int PAX_VID = 0x1234;
	public static final int PAX_PID = 0x101;
	private final int PAX_INTERFACECLASS = 0xff;
	private final int PAX_INTERFACESUBCLASS = 0;
	private final int PAX_INTERFACEPROTOCOL = 0;
	private final int PAX_ENDPOINT_XFER_BULK = 2;

	private Context context;
	private static final String TAG = "CommUsbHost";
	/**
	 * Action string of the private broadcast that requestPermission's PendingIntent fires and its
	 * temporary receiver listens for.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
	private static final int TRANS_TIMEOUT_DEFAULT = 10 * 1000; //default timeout for bulk transfer set to 10s
	private static final int CONN_TIMEOUT_DEFAULT = 20 * 1000; //default timeout for usb connect set to 20s
	private int connectTimeout;//usb连接大超时时间(单位:ms)
	private int transTimeout;//usb连接数据交换时大超时时间(单位:ms)
	
	/**
	 * Pairs one attached device with the class/subclass/protocol triples of all its interfaces, as
	 * built by GetPeerDevice.
	 */
	public class UsbDeviceInfo{
		private UsbDevice device;
		private ArrayList<UsbDeviceInterface> deviceInterfaces;
		
		public UsbDevice getDevice() {
			return device;
		}
		public void setDevice(UsbDevice device) {
			this.device = device;
		}
		public ArrayList<UsbDeviceInterface> getDeviceInterfaces() {
			return deviceInterfaces;
		}
		public void setDeviceInferfaces(ArrayList<UsbDeviceInterface> deviceInterfaces) {
			this.deviceInterfaces = deviceInterfaces;
		}
	}
	
	/**
	 * Plain holder for one interface's class, subclass and protocol, filled by findAllInterface.
	 */
	public class UsbDeviceInterface{
		public int interfaceClass;
		public int interfaceSubclass;
		public int interfaceProtocol;
	}
	
	/**
	 * USB 插撥监听 
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device != null){
				AppDebug.d(TAG, "vid=" + device.getVendorId());
				AppDebug.d(TAG, "pid=" + device.getProductId());
				
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					AppDebug.d(TAG, "ACTION_USB_DEVICE_ATTACHED");
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					AppDebug.w(TAG, ">>>ACTION_USB_DEVICE_DETACHED");
					
					// Matches by vendor and product id, not by object identity, and only against
					// the device chosen for connection; attach events are only logged.
					if(mDevice != null && device.getVendorId()==mDevice.getVendorId() && device.getProductId()==mDevice.getProductId()){
						AppDebug.w(TAG, ">>>call disconnect");
						disconnect();
					}
				}

			}
		}
	};
	
	/**
	 * Writes the AppDebug flags through the class, so they apply to every user of AppDebug: errors
	 * and warnings stay on whatever is passed.
	 */
	private void setDebugInfo(boolean on){
		AppDebug.DEBUG_D = on;
		AppDebug.DEBUG_E = true;
		AppDebug.DEBUG_I = on;
		AppDebug.DEBUG_V = on;
		AppDebug.DEBUG_W = true;
	}
	
	/**
	 * Registers the detach receiver once here; disconnect() unregisters it, so it is active from
	 * construction until the first disconnect.
	 */
	public CommUsbHost(Context context){
		this.context = context;
		setDebugInfo(false);
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		isPaxDev = false;
		
		connectTimeout = CONN_TIMEOUT_DEFAULT;
		transTimeout = TRANS_TIMEOUT_DEFAULT;
		
		//usb attach detach broadcast
    	IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, mIntentFilter);
	}
	
	/**
	 * Returns an empty list on hardware without the USB host feature; otherwise one entry per
	 * attached device, each with every interface listed by findAllInterface.
	 */
	public ArrayList<UsbDeviceInfo> GetPeerDevice() {
		AppDebug.d(TAG, ">>>GetPeerDevice");
		ArrayList<UsbDeviceInfo> deviceInfos = new ArrayList<UsbDeviceInfo>();
		
		if (context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			AppDebug.d(TAG, "SUPPORT USB HOST!");
		} else {
			AppDebug.e(TAG, "NOT SUPPORT USB HOST!");
			return deviceInfos;
		}

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		AppDebug.d(TAG, "device count: " + deviceList.size());
		for (UsbDevice device : deviceList.values()) {
			AppDebug.d(TAG, "name: " + device.getDeviceName());
			AppDebug.d(TAG, "vid: " + device.getVendorId());
			AppDebug.d(TAG, "pid: " + device.getProductId());
			UsbDeviceInfo deviceinfo = new UsbDeviceInfo();
			deviceinfo.setDevice(device);
			deviceinfo.setDeviceInferfaces(findAllInterface(device));
			deviceInfos.add(deviceinfo);
		}

		return deviceInfos;
	}
	
	/**
	 * 设置正在被连接的PAX设备
	 * @param device
	 */
	public int setPaxSpecialUSBDevice(UsbDevice device) {
		// Both ids must match; on mismatch it returns -1 and leaves the previously chosen device
		// and settings unchanged.
		if(device.getVendorId()==PAX_VID && device.getProductId()==PAX_PID){
			mDevice = device;
			isPaxDev = true;
			// Fixes the interface triple and endpoint type used by connect() for this device, so
			// connect() works without further setup.
			mInterfaceClass = PAX_INTERFACECLASS;
			mInterfaceSubclass = PAX_INTERFACESUBCLASS;
			mInterfaceProtocol = PAX_INTERFACEPROTOCOL;
			mEndPointXfer = PAX_ENDPOINT_XFER_BULK;
			return 0;
		}else{
			AppDebug.e(TAG, "device vid & pid not pax");
			return -1;
		}
	}
	
	/**
	 * 设置正在被连接的非PAX设备,也可以适配PAX设备
	 * @param device
	 */
	public void setTobeConnectedUSBDevice(UsbDevice device, int interfaceClass, int interfaceSubclass, int interfaceProtocol, int endPointXfer) {
		// Takes any device with caller-given matching rules and turns the framed protocol off, so
		// all transfers go through plain bulkTransfer.
		mDevice = device;
		isPaxDev = false;
		mInterfaceClass = interfaceClass;
		mInterfaceSubclass = interfaceSubclass;
		mInterfaceProtocol = interfaceProtocol;
		mEndPointXfer = endPointXfer;
	}
	
	/**
	 * Steps must run in this order: openDevice in setInterface needs the permission from
	 * requestPermission, and findEndpoints reads the mInterface that setInterface stores. Each
	 * failing step throws the same code, and isConnected is set only when all steps pass.
	 */
	@Override
	public void connect() throws CommException {
		AppDebug.d(TAG, ">>>connect");
		if(mDevice==null){
			AppDebug.e(TAG, "not set device to be connected");
			throw new CommException(-131073);
		}

		// Waits up to connectTimeout for the user's answer; a timeout counts as a refusal.
		if(requestPermission(mDevice, connectTimeout) < 0){
			AppDebug.e(TAG, "requestPermission error");
			throw new CommException(-131073);
		}

		UsbInterface usbInterface = findSpecialInterface(mDevice);
		if(usbInterface == null) {
			AppDebug.e(TAG, "findInterface error");
			throw new CommException(-131073);
		}
		
		if(!setInterface(mDevice, usbInterface)){
			AppDebug.e(TAG, "setInterface error");
			throw new CommException(-131073);
		}
		
		if(!findEndpoints()) {
			AppDebug.e(TAG, "findEndpoints error");
			throw new CommException(-131073);
		}
		
		isConnected = true;
		AppDebug.d(TAG, ">>>connect success");
	}

	@Override
	public void disconnect() {
		AppDebug.d(TAG, ">>>disconnect");
		// Clearing the device means connect() fails until a set…Device method is called again.
		mDevice = null;
		if(mDeviceConnection != null){
			if(mInterface != null){
				// The interface is released before the connection is closed, mirroring
				// setInterface's cleanup.
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
				AppDebug.d(TAG, "release inteface");
			}
			mDeviceConnection.close();
			mDeviceConnection = null;
			AppDebug.d(TAG, "device connection close\n");
		}
		
		isConnected = false;
		// A second disconnect finds the receiver already gone; the exception is swallowed so the
		// call is repeatable.
		try {
			context.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			AppDebug.d(TAG, "usb receiver already unregistered by an earlier disconnect");
		}
	}

	/**
	 * Succeeds only when the whole array is accepted; a partial write or any error throws. With
	 * the framed path, an empty array sends nothing and returns 0, which equals its length, so it
	 * succeeds.
	 */
	@Override
	public void send(byte[] data) throws CommException {
		AppDebug.d(TAG, ">>>send");
		if(mDeviceConnection==null){
			AppDebug.e(TAG, "send error - mDeviceConnection==null");
			throw new CommException(-131074);
		}
		if(mEndpointOut==null){
			AppDebug.e(TAG, "send error -mEndpointOut==null");
			throw new CommException(-131074);
		}	
		AppDebug.d(TAG, "--------send data:-------");
		AppDebug.d(TAG, Convert.bcd2Str(data));
		AppDebug.d(TAG, "-------------------------");
		
		int ret;
		try {
			if (isPaxDev) {
				AppDebug.d(TAG, ">>>pax usb send");
				ret = pax_send(data);
			} else {
				ret = mDeviceConnection.bulkTransfer(mEndpointOut, data, data.length, transTimeout);
			}
		} catch (NullPointerException e) {
			// disconnect() (a detach) nulled the connection during the transfer
			ret = -1;
		}

		// pax_send returns the bytes the device took, which can be fewer than data when it fails
		if (ret != data.length) {
			AppDebug.e(TAG, "send error " + ret);
			throw new CommException(-131074);
		} else {
			AppDebug.d(TAG, "send success");
		}
	}

	/**
	 * 4-bit sequence shared by cmdBulkOut, cmdStatus and cmdBulkIn; each command bumps it once,
	 * and its retries reuse it.
	 */
	private byte seq;
	/**
	 * Free space the device last reported in bytes 16–19 of a status reply; it starts at 0, so the
	 * first framed send always calls cmdStatus first.
	 */
	private int rx_left;
	/**
	 * Shared result slot written by the framed helpers, recv, reset, recvNonBlocking and
	 * requestPermission, so its value is only meaningful right after the write that set it.
	 */
	int ret = -1;
	/**
	 * Splits the data into chunks of at most 508 bytes (512 minus the 4-byte header) and advances
	 * by what cmdBulkOut reports accepted. Example: 1000 bytes with rx_left 300 sends bytes 0–299,
	 * then copies again from position 300. The result is the byte count taken, or cmdBulkOut's
	 * zero or negative result if the first chunk failed.
	 */
	private int pax_send(byte[] in)
	{
	    byte new_in[] = new byte[512];
	    int in_max = 512 - 4;
	    int total = in.length;
	    int pos = 0;
	    int len = 0;
	    int sent;

	    while (pos < total) {
	        len = total - pos;
	        if (len > in_max) {
	            len = in_max;
	        }
	        for (int i = 0; i < len; i++)
	            new_in[i] = in[i + pos];

	        sent = cmdBulkOut(new_in, len);
	        if (sent <= 0) {
	            AppDebug.e(TAG, "cmdBulkOut ret:" + sent + "\n");
	            // A failure after some progress keeps the partial count, so send sees a short
	            // count and throws.
	            if (pos == 0) {
	                pos = sent;
	            }
	            break;
	        }

	        // advance by the amount the device actually accepted
	        pos += sent;
	    }

	    return pos;
	}

	/**
	 * Gathers up to maxLen bytes over repeated 300 ms reads until full, cancelled or past
	 * transTimeout. It returns a trimmed copy on a short read and an empty array when nothing
	 * came.
	 */
	@Override
	public byte[] recv(int maxLen) throws CommException {
		AppDebug.d(TAG, ">>>recv");
		if(mDeviceConnection==null){
			AppDebug.e(TAG, "recv error - mDeviceConnection==null");
			throw new CommException(-131075);
		}
		if(mEndpointIn==null){
			AppDebug.e(TAG, "recv error -mEndpointIn==null");
			throw new CommException(-131075);
		}

		byte[] tmpBuffer = null;
		byte[] recvBuffer = new byte[maxLen];
		int recved = 0;
		isRecving = true;
		// The deadline is checked only before each read, so the call can run up to 300 ms past
		// transTimeout; with the 10 s default that is about 34 reads when nothing arrives.
		long recvEndMs = System.currentTimeMillis() + transTimeout;
		while(isRecving && recved < maxLen && System.currentTimeMillis() < recvEndMs) {
			try {
				if (isPaxDev) {
					ret = _pax_recv(recvBuffer, recved, maxLen-recved, 300);
				} else {
					// Reads land at offset recved, so successive chunks build up in recvBuffer;
					// zero or negative results are ignored and the loop simply tries again.
					ret = mDeviceConnection.bulkTransfer(mEndpointIn, recvBuffer, recved, maxLen - recved, 300);
				}
			} catch (NullPointerException e) {
				// disconnect() (a detach) nulled the connection during the transfer
				break;
			}

			if (ret > 0) {
				recved += ret;
			}
		}
		isRecving = false;
		
		if(recved > 0) {
			if(recved < maxLen){
				AppDebug.w(TAG, "recv not enough data");
				tmpBuffer = new byte[recved];
				System.arraycopy(recvBuffer, 0, tmpBuffer, 0, recved);
				AppDebug.d(TAG, "--------recved data:-------");
				AppDebug.d(TAG, Convert.bcd2Str(tmpBuffer));
				AppDebug.d(TAG, "---------------------------");
				return tmpBuffer;
			}else{
				AppDebug.d(TAG, "recv success");
				AppDebug.d(TAG, "--------recved data:-------");
				AppDebug.d(TAG, Convert.bcd2Str(recvBuffer));
				AppDebug.d(TAG, "---------------------------");
				return recvBuffer;
			}
		} else {
			AppDebug.e(TAG, "recv nothing ");
			return new byte[0];
		}
	}

	@Override
	public ConnectStatus getConnectStatus() {
		if(isConnected) {
			return ConnectStatus.CONNECTED;
		} else {
			return ConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	/**
	 * Ends a recv or reset loop running on another thread at its next check, after the current
	 * read returns.
	 */
	@Override
	public void cancelRecv() {
		isRecving = false;
	}
	
	/**
	 * Drains bytes left from earlier traffic one byte at a time with 100 ms reads, stopping on the
	 * first empty or failed read or on cancelRecv.
	 */
	@Override
	public synchronized void reset() {
		AppDebug.d(TAG, ">>>reset");
		if(mDeviceConnection==null){
			AppDebug.e(TAG, "reset - mDeviceConnection==null");
			return;
		}
		if(mEndpointIn==null){
			AppDebug.e(TAG, "reset -mEndpointIn==null");
			return;
		}
		byte[] data = new byte[1];  
		isRecving = true;
		while(isRecving) {
			try {
				if (isPaxDev) {
					ret = _pax_recv(data, 0, data.length, 100);
				} else {
					ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, 0, data.length, 100);
				}
			} catch (NullPointerException e) {
				// disconnect() (a detach) nulled the connection during the transfer
				ret = 0;
			}

			if (ret <= 0) {
				isRecving = false;
				AppDebug.d(TAG, "clear cache buffer success");
				break;
			}
		}
	}

	@Override
	public void setConnectTimeout(int ms) {
		connectTimeout = ms;
	}

	@Override
	public void setTransTimeout(int ms) {
		transTimeout = ms;	
	}

	/**
	 * Makes a single one-byte read with a 10 ms timeout, returning that byte in a one-element
	 * array or an empty array; a missing connection also yields empty, not an exception.
	 */
	@Override
	public byte[] recvNonBlocking() throws CommException {
		AppDebug.d(TAG, ">>>recvNonBlocking");
		if(mDeviceConnection==null){
			AppDebug.e(TAG, "reset - mDeviceConnection==null");
			return new byte[0];
		}
		if(mEndpointIn==null){
			AppDebug.e(TAG, "reset -mEndpointIn==null");
			return new byte[0];
		}
		
		byte[] data = new byte[1];
		try {
			if (isPaxDev) {
				ret = _pax_recv(data, 0, data.length, 10);
			} else {
				ret = mDeviceConnection.bulkTransfer(mEndpointIn, data, 0, data.length, 10);
			}
		} catch (NullPointerException e) {
			// disconnect() (a detach) nulled the connection during the transfer
			ret = 0;
		}
		if(ret > 0){
			return data;
		}else{
			AppDebug.d(TAG, "clear cache buffer success");
		}
		
		return new byte[0];
	}

	/**
	 * Asks cmdBulkIn for chunks of at most 508 bytes and appends them to out from index 0. A chunk
	 * shorter than requested ends the loop. A zero or negative first result is returned as is; a
	 * later one keeps the bytes so far.
	 */
	private int pax_recv(byte[] out, int max_out, int timeout) {

	    int out_max = 512 - 4;
	    int total = max_out;
	    int pos = 0;
	    int len = 0;
	    int res = 0;
	    int recv_total = 0;
	    byte new_out[] = new byte[512];

	    while (pos < total) {

	        len = total - pos;
	        if (len > out_max) {
	            len = out_max;
	        }

	        res = cmdBulkIn(new_out, len, timeout);
	        if (res <= 0) {
	            if (pos != 0) {
	                break;
	            } else {
	            	recv_total = res;
	                break;
	            }
	        } else {
	            // Copies from the frame-free buffer that cmdBulkIn filled, since out itself is
	            // only as large as the caller asked.
	            for (int i = 0; i < res; i++) {
	                out[pos + i] = new_out[i];
	            }
	            pos += res;
	            recv_total += res;
	            // a short packet ends the transfer
	            if (res != len) {
	                break;
	            }
	        }
	    }
	    return recv_total;
	}
	
	/**
	 * Lets callers read into the middle of a buffer: pax_recv always writes from index 0 into a
	 * temporary array, and only the received count is copied to startOffset.
	 */
	private int _pax_recv(byte[] data, int startOffset, int expectLen, int timeout) {
		int ret = 0;
		byte[] tmpBuffer = new byte[expectLen];
		
		ret = pax_recv(tmpBuffer, expectLen, timeout);
		if(ret > 0){
			System.arraycopy(tmpBuffer, 0, data, startOffset, ret);
		}
		
		return ret;
	}

	/**
	 * Sends one data frame and waits for the device's acknowledgement. It returns the bytes
	 * accepted, 0 when the device reports no space, cmdStatus's error, or -1 after three failed
	 * attempts. The first attempt's error code is kept in out_len, but the last line returns -1.
	 */
	private int cmdBulkOut(byte[] in, int inlen) {
	    byte new_out[] = new byte[512];
	    int out_len = 0;
	    int i = 0;// try timers

	    byte id = 0;
	    int in_max = 512 - 4;

	    if (inlen > in_max)
	        inlen = in_max;
	    // The payload is capped by the device's free space; a stale rx_left is refreshed once
	    // through cmdStatus before cutting the length down.
	    if (inlen > rx_left) {
	        ret = cmdStatus();
	        if (ret != 0)
	            return ret;

	        if (inlen > rx_left)
	            inlen = rx_left;
	    }
	    if (inlen == 0) {
	        return out_len;
	    }
	    seq++;
	    seq &= 0xf;

	    // Up to three attempts with the same seq; transport and sequence errors also run cmdClear,
	    // while checksum and id errors only retry.
	    for (i = 0; i < 3; i++) {
	        new_out[0] = seq;

	        new_out[1] = 0;// BULK_OUT
	        // Header layout: byte 0 sequence, byte 1 command id, bytes 2–3 payload length
	        // little-endian, then the payload; the high nibbles of bytes 0–1 get filled by
	        // set_checksum.
	        new_out[2] = (byte) (inlen & 0xff);
	        new_out[3] = (byte) ((inlen >> 8) & 0xff);

	        for (int j = 0; j < inlen; j++) {
	            new_out[4 + j] = in[j];
	        }

	        set_checksum(new_out);

	        ret = mDeviceConnection.bulkTransfer(mEndpointOut, new_out, inlen + 4, 300);
	        if (ret != inlen + 4) {
	            AppDebug.e(TAG, "cmdBulkOut0 err:" + ret + " seq:" + seq + "\n");
	            if (out_len == 0)
	                out_len = -1;
	            cmdClear();
	            continue;
	        }

	        // The acknowledgement is read into the same buffer; up to 20 bytes, because rx_left
	        // sits at offsets 16–19.
	        ret = mDeviceConnection.bulkTransfer(mEndpointIn, new_out, 20, 300);
	        if (ret < 0) {
	            AppDebug.e(TAG, "cmdBulkOut1 err:" + ret + " seq:" + seq + "\n");
	            if (out_len == 0)
	                out_len = -2;
	            cmdClear();
	            continue;
	        }

	        ret = verify_checksum(new_out);
	        if (ret < 0) {
	            AppDebug.e(TAG, "cmdBulkOut verify err! seq:" + seq + "\n");
	            if (out_len == 0)
	                out_len = -3;
	            continue;
	        }

	        // Accepts only an id-2 reply, the same id cmdStatus expects for its status reply.
	        id = new_out[1];
	        if (id != 2) {
	            AppDebug.e(TAG, "cmdBulkOut id err:" + id + " seq:" + seq + "\n");
	            if (out_len == 0)
	                out_len = -4;
	            continue;
	        }

	        if (new_out[0] != seq) {
	            AppDebug.e(TAG, "cmdBulkOut id err:" + id + "\n");
	            if (out_len == 0)
	                out_len = -5;
	            cmdClear();
	            continue;
	        }

	        // Little-endian assembly; each byte is masked after shifting because Java bytes are
	        // signed. Example: bytes 00 02 00 00 give 512.
	        rx_left = (new_out[16] & 0xff);
	        rx_left |= ((new_out[17] << 8) & 0xff00);
	        rx_left |= ((new_out[18] << 16) & 0xff0000);
	        rx_left |= ((new_out[19] << 24) & 0xff000000);
	        AppDebug.d(TAG, new_out[16] + " " + new_out[17] + " " + new_out[18] + " " + new_out[19] + "\n");

	        return inlen;
	    }

	    return -1;
	}

	/**
	 * Sends an empty id-2 frame and expects an exactly 20-byte reply with a good checksum,
	 * matching seq and id 2. On success it stores rx_left and returns 0; otherwise it returns the
	 * first error code seen over three attempts.
	 */
	private int cmdStatus()
	 {
		 // 65 bytes leaves room for verify_checksum, which refuses a reply whose declared length
		 // plus 4 exceeds the array.
		 byte new_out[]=new byte[64+1];
	     int i=0;
	     byte id=0;
	     
	     seq++;
	     seq &= 0xf;
	     int err = 0;
	     
	     for(i=0; i<3; i++)
	     {
	         new_out[0] = seq;

	         new_out[1] = 2;// BULK_OUT_STATUS
	         new_out[2] = 0;
	         new_out[3] = 0;

	         set_checksum(new_out);

	         ret = mDeviceConnection.bulkTransfer(mEndpointOut,new_out,4,300);
	         if( ret != 4 )
	         {
	             AppDebug.e(TAG, "get status0 err:" + ret + " seq:" +seq+ "\n");
	             if(err == 0)
	                 err = -1;
	             cmdClear();
	             continue;
	         }

	         ret = mDeviceConnection.bulkTransfer(mEndpointIn,new_out,20,300);
	         if( ret != 20 )
	         {
	             AppDebug.e(TAG, "get status1 err:" + ret +  " seq:" +seq+"\n");
	             if(err == 0)
	                 err = -2;
	             cmdClear();
	             continue;
	         }

	         ret = verify_checksum(new_out);
	         
	         if( ret != 0 )
	         {
	             AppDebug.e(TAG, "status verfiy err seq:" + seq + "\n");
	             if(err == 0)
	                 err = -3;
	             continue;
	         }
	         
	         if( new_out[0] != seq )
	         {
	             AppDebug.e(TAG, "status seq err:" + seq + " " + new_out[0] + "\n");
	             if(err == 0)
	                 err = -4;
	             continue;
	         }
	        
	         id = new_out[1];
	        
	         if( id != 2 )
	         {
	             AppDebug.e(TAG, "status id err:" + id +"\n");
	             if(err == 0)
	                 err = -5;
	             continue;
	         }
	         
	         rx_left   = (new_out[16]&0xff);
	         rx_left  |= ((new_out[17]<<8)&0xff00);
	         rx_left  |= ((new_out[18]<<16)&0xff0000);
	         rx_left  |= ((new_out[19]<<24)&0xff000000);
	         AppDebug.d(TAG,"cmdStatus rx_left:"+rx_left+"\n");
	         
	         return 0;
	     }

	     return err;
	 }

	/**
	 * Requests up to out_len bytes (capped at 508) with an id-1 frame. An id-1 reply returns its
	 * payload length and copies it to out. An id-2 status reply updates rx_left and returns 0. A
	 * failed read returns its negative result at once, without retrying.
	 */
	private int cmdBulkIn(byte[] out, int out_len, int timeout)
	 {
		 byte new_out[]=new byte[64*8];
	     int in_max = 64*8-4;
	     int i=0;
	     byte id = 0;
	     int err = 0;
	     int tmp = 0;

	     if( out_len > in_max )
	         out_len = in_max;

	     seq++;
	     seq &= 0xf;

	     for(i=0; i<3; i++)
	     {        
	         new_out[0] = seq;

	         new_out[1] = 1;// BULK_IN
	         // Bytes 2–3 declare a 2-byte payload: the requested length in bytes 4–5. The frame is
	         // therefore 6 bytes, which the write below must accept completely.
	         new_out[2] = 2;
	         new_out[3] = 0;

	         // requested length
	         new_out[4] = (byte)(out_len&0xff);
	         new_out[5] = (byte)((out_len>>8)&0xff);

	         set_checksum(new_out);

	         ret = mDeviceConnection.bulkTransfer(mEndpointOut,new_out,0+2+4,timeout);
	         if(ret!=2+4)
	         {
	             AppDebug.e(TAG, "cmdBulkIn0 err:" + ret +  " seq:" +seq+"\n");
	             if(err == 0)
	                 err = -1;
	             cmdClear();
	             continue;
	         }

	         //start receive
	        
	         ret = mDeviceConnection.bulkTransfer(mEndpointIn,new_out,out_len+4,timeout);
	         // A negative read result, not a short one, is the only case that ends the attempts
	         // early.
	         if(ret < 0)
	         {
	             AppDebug.e(TAG, ">>>cmdBulkIn1 err:" + ret + " seq:" +seq+"\n");
	             cmdClear();
	             
	             return ret;
	         }

	         ret = verify_checksum(new_out);
	         if( ret < 0 )
	         {
	             AppDebug.e(TAG, "cmdBulkIn verify err! seq:" +seq+"\n");
	             if(err == 0)
	                 err = -3;
	             continue;
	         }

	         if( new_out[0] != seq )
	         {
	             AppDebug.e(TAG, "cmdBulkIn id err:" + new_out[0] + " seq:" + seq+"\n");
	             if(err == 0)
	                 err = -4;
	             cmdClear();
	             continue;
	         }

	         //return data
	         id =new_out[1];
	         if( id == 2 )
	         {
	             rx_left   = (new_out[16]&0xff);
	             rx_left  |= ((new_out[17]<<8)&0xff00);
	             rx_left  |= ((new_out[18]<<16)&0xff0000);
	             rx_left  |= ((new_out[19]<<24)&0xff000000);

	             AppDebug.d(TAG,"cmdBulkIn rx_left:"+rx_left+"\n");
	             
	             return 0;
	         }
	         else if( id == 1 )
	         {
	             // Payload length from bytes 2–3; it must fit both the requested size and the
	             // caller's array before anything is copied.
	             tmp = (new_out[2]&0xff);
	             tmp |= ((new_out[3]<<8)&0xff00);
	             if( tmp > out_len || tmp > out.length )
	             {
	                 AppDebug.e(TAG, "cmdBulkIn len err:" + tmp + " seq:" + seq+"\n");
	                 if(err == 0)
	                     err = -3;
	                 cmdClear();
	                 continue;
	             }
	             for( i=0; i<tmp; i++ )
	                 out[i] = new_out[4+i];
	             AppDebug.d(TAG,"cmdBulkIn tmp:"+tmp+" "+new_out[2]+" "+new_out[3]+"\n");
	             return tmp;
	         }
	         else
	         {
	             AppDebug.e(TAG, "cmdBulkIn seq err:" + new_out[1]+"\n");
	             if(err == 0)
	                 err = -5;
	             cmdClear();
	             continue;
	         }
	     }

	     // Holds the first failure code from the three attempts, or 0 if all three were skipped
	     // without one being recorded.
	     return err;
	 }

	/**
	 * XORs the length field, the payload and the low nibbles of bytes 0–1. It then puts the
	 * result's high nibble into byte 0's high nibble and its low nibble into byte 1's high nibble.
	 * Example: seq 1, id 0, length 1, payload 05: XOR of bytes 2–4 is 04, XOR with 1 and 0 gives
	 * 05. The frame becomes 01 50 01 00 05.
	 */
	private void set_checksum(byte[] array)
	 {
		 int crc = 0;
	 	// The declared payload length drives how many bytes are covered, so bytes 2–3 must already
	 	// be set before this call.
	 	int	len  = (array[3]<<8)&0xff00;
	 		len 			|=	(array[2]&0xff);
		
	     len += 4;
	 		 
	     for(int i=2; i<len; i++)
	     {
	         crc ^= array[i];
	     }

	     crc ^=array[0]&0xf;
	     crc ^=array[1]&0xf;

	     array[0] &=0xf;
	     array[1] &=0xf;

	     array[0] |=(byte)(crc&0xf0);
	     array[1] |=(byte)((crc<<4)&0xf0);
	 }

	private int verify_checksum(byte[] array)
	 {
		 int crc = 0;
	     int crc2;
	     byte crc_h;
	     byte crc_l;

	     int	len  	= 	(array[3]<<8)&0xff00;
	 			 len 			|=	(array[2]&0xff);			 
	     len += 4;

	     // Guards the loop below against a declared length larger than the buffer received into.
	     if(len > array.length)
	         return -1;

	     for(int i=2; i<len; i++)
	     {
	         crc ^= array[i];
	     }

	     crc ^=array[0]&0xf;
	     crc ^=array[1]&0xf;

	     // Rebuilds the stored value from the two high nibbles. For the frame 01 50 01 00 05 this
	     // gives 0x00 | 0x05 = 5, equal to the computed 5. Then bytes 0–1 are reduced to their low
	     // nibbles, so callers compare the plain seq and id.
	     crc_h = (byte)(array[0] &0xf0);
	     crc_l = (byte)(array[1] &0xf0);

	     crc_l = (byte)((crc_l>>4)&0xf);

	     crc2 = crc_h|crc_l;

	     if(crc == crc2)
	     {
	         array[0] &=0xf;
	         array[1] &=0xf;
	         return 0;
	     }
	     else
	         return -1;
	 }

	 /**
	  * Sends the same control request to the out endpoint's address, then to the in endpoint's
	  * address, ignoring both results; the framed helpers call it after transport or sequence
	  * errors before retrying.
	  */
	 private int cmdClear()
	 {
		mDeviceConnection.controlTransfer(0x02,1,0,mEndpointOut.getAddress(),null,0, 300);
		mDeviceConnection.controlTransfer(0x02,1,0,mEndpointIn.getAddress(),null,0, 300);
		 
	     return 0;
	 }

	/**
	 * 下发USB权限申请,并在等待时间内等待申请结果,
	 *  如果在等待时间内收到ACTION_USB_PERMISSION 广播并且允许打开USB设备，则返回0；
	 *      其他情况均返回-1
	 * @param device USB 设备
	 * @param waittime 等待时间(单位:ms)
	 */
	private int requestPermission(UsbDevice device, int waittime) {
		// ret starts at -1 so that a timeout with no broadcast returns failure.
		AppDebug.d(TAG, ">>>try request permission");
		ret = -1;

		mUsbSynchronizer = new UsbSynchronizer();
        // With permission already held, no receiver or dialog is involved and 0 is returned at
        // once.
        if (!mUsbManager.hasPermission(device)){
        	AppDebug.w(TAG, "No permission, request permission");
        	
            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
    		BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {  
    			@Override
    			public void onReceive(Context context, Intent intent) {  
    				AppDebug.d(TAG, "mUsbPermissionActionReceiver\n");
    				String action = intent.getAction();  
    				if (ACTION_USB_PERMISSION.equals(action)) {  
    					synchronized (this) {  
    						UsbDevice usbdev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    						// Only a granted answer that carries the device sets success; a denial
    						// or missing flag sets -1.
    						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {  
    							if(usbdev != null){  
    								AppDebug.d(TAG, "USB EXTRA_PERMISSION_GRANTED");
    								ret = 0;
    							}  
    						}else {  
    							AppDebug.d(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
    							ret = -1;
    						} 
    					}

    					// Signals whatever the answer, waking waitForResult before its deadline.
    					mUsbSynchronizer.setResultKnown();
    				}  
    			}  
    		};   

        	context.registerReceiver(mUsbPermissionActionReceiver, intentFilter);

    		// reset before the request, so an answer that comes at once is kept
    		mUsbSynchronizer.setResultUnKnown();
    		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);   
    		mUsbManager.requestPermission(device, mPermissionIntent);
    		AppDebug.d(TAG, "wait permation start....");

            try {
            	mUsbSynchronizer.waitForResult(waittime);//ms
            } catch (InterruptedException e) {
            	e.printStackTrace();
            	Thread.currentThread().interrupt();
            }
            // The temporary receiver is removed after the wait, whether the answer came, timed out
            // or was interrupted.
            context.unregisterReceiver(mUsbPermissionActionReceiver);
            AppDebug.d(TAG, "request permission end");
        }else {
        	ret = 0;
            AppDebug.d(TAG, "Has permission");
        }
		
		return ret;
	}

	/**
	 * 列出设备的所有Interface
	 * @param device
	 * @return
	 */
	private ArrayList<UsbDeviceInterface> findAllInterface(UsbDevice device) {
		//find the interface
		UsbInterface curInterface = null;
		// One entry per interface, in the device's own index order, with no filtering.
		ArrayList<UsbDeviceInterface> interfaces = new ArrayList<UsbDeviceInterface>();
		interfaces.clear();
		
		int interfaceCount = device.getInterfaceCount();
		AppDebug.d(TAG, "findInterface-count : "+interfaceCount);
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			curInterface = device.getInterface(i);
			AppDebug.d(TAG, "------------" + i + "------------");
			AppDebug.d(TAG, "usbInterface-getId : "+ curInterface.getId());

			UsbDeviceInterface deviceInterface = new UsbDeviceInterface();
			deviceInterface.interfaceClass = curInterface.getInterfaceClass();
			deviceInterface.interfaceSubclass = curInterface.getInterfaceSubclass();
			deviceInterface.interfaceProtocol = curInterface.getInterfaceProtocol();
			interfaces.add(deviceInterface);
			
			AppDebug.d(TAG, "usbInterface-getInterfaceClass : "+ curInterface.getInterfaceClass());
			AppDebug.d(TAG, "usbInterface-getInterfaceSubclass : "+ curInterface.getInterfaceSubclass());
			AppDebug.d(TAG, "usbInterface-getInterfaceProtocol : "+ curInterface.getInterfaceProtocol());
		}
		return interfaces;
	}
	
	/**
	 * Returns the first interface whose class, subclass and protocol all equal the chosen values,
	 * or null when none does.
	 */
	private UsbInterface findSpecialInterface(UsbDevice device) {
		//find the interface
		UsbInterface curInterface = null;
		
		AppDebug.d(TAG, "try find specilInterface");
		
		int interfaceCount = device.getInterfaceCount();
		AppDebug.d(TAG, "findInterface-count : "+interfaceCount);
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			curInterface = device.getInterface(i);
			if(curInterface.getInterfaceClass()==mInterfaceClass && curInterface.getInterfaceSubclass()==mInterfaceSubclass && curInterface.getInterfaceProtocol()==mInterfaceProtocol){
				AppDebug.d(TAG, "found sepcial interface" + 
						" <interfaceClass="+mInterfaceClass + " interfaceSubclass="+mInterfaceSubclass + " interfaceProtocol="+mInterfaceProtocol);
				return curInterface;
			}
		}
		
		AppDebug.e(TAG, "Not found sepcial interface" + 
				" <interfaceClass="+mInterfaceClass + " interfaceSubclass="+mInterfaceSubclass + " interfaceProtocol="+mInterfaceProtocol);
		return null;
	}

	/**
	 * Any earlier connection is closed first, so at most one stays open. On failure
	 * mDeviceConnection stays null and a newly opened but unclaimed connection is closed.
	 */
	private boolean setInterface(UsbDevice device, UsbInterface intf) {
		if(mDeviceConnection != null) {
			if(mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
				AppDebug.d(TAG, "release intf\n");
			}
			mDeviceConnection.close();
			mDeviceConnection = null;
			AppDebug.d(TAG, "DeviceCon close");
		}
		
		if(device!=null  && intf!=null){
			UsbDeviceConnection usbDevConnection = mUsbManager.openDevice(device);
			if(usbDevConnection != null) {
				// request exclusive access to interface
				if (usbDevConnection.claimInterface(intf, false)) {
					AppDebug.d(TAG, "claim interface succeeded");
					mDeviceConnection = usbDevConnection;
					mInterface = intf;
					return true;
				} else {
					AppDebug.e(TAG, "claim interface failed");
					usbDevConnection.close();
				}
			} else {
				AppDebug.e(TAG, "open usb device failed");
			}
		}

		return false;
	}


	/**
	 * Keeps endpoints whose type equals mEndPointXfer, one per direction; a later match in the
	 * same direction replaces an earlier one.
	 */
	private boolean findEndpoints(){
		AppDebug.d(TAG, "findEndpoints");
		AppDebug.d(TAG, "endpoint count = " + mInterface.getEndpointCount());
		UsbEndpoint usbEndOut = null,  usbEndIn = null;
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = mInterface.getEndpoint(i);

			// Stops scanning once both directions are found, checked only from the third endpoint
			// on.
			if(usbEndOut != null && usbEndIn != null && i>=2){
				break;
			}
			
			AppDebug.d(TAG, "############"+i+"###########");
			AppDebug.d(TAG, "ep type = " + ep.getType());
			AppDebug.d(TAG, "ep direction = " + ep.getDirection());
			AppDebug.d(TAG, "ep endpoint number = " + ep.getEndpointNumber());
			AppDebug.d(TAG, "ep endpoint addr = " + ep.getAddress());
			if (ep.getType() == mEndPointXfer) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					usbEndOut = ep;
					AppDebug.d(TAG, "find epOut endpoints success : "+ep.getAddress());
				} else {
					usbEndIn = ep;
					AppDebug.d(TAG, "find epIn endpoints success : "+ep.getAddress());
				}
			}
		}
		
		// Succeeds when at least one direction is found; send and recv each check their own
		// endpoint for null before use.
		if(usbEndOut == null && usbEndIn == null){
			AppDebug.e(TAG, "epOut & epIn Not found");
			return false;
		}else{
			mEndpointOut = usbEndOut;
			mEndpointIn = usbEndIn;			
		}

		return true;
	}
	
	/**
	 * usb 权限同步
	 *
	 */
	class UsbSynchronizer{
	    /**
	     * Set by the permission broadcast or by the timeout; setResultUnKnown must clear it before
	     * each request.
	     */
	    private boolean usbResultKnown=false;

	    public synchronized void setResultUnKnown() {
	        usbResultKnown=false;
	    }

	    public synchronized void setResultKnown() {
	        usbResultKnown=true;
	        notifyAll();
	    }

	    /**
	     * Returns once a result arrives or the deadline passes. The deadline is only checked after
	     * each wait, which lasts at most 1 s, so the return can come late. Example: a 2500 ms
	     * timeout with no answer returns after about 3000 ms.
	     */
	    public synchronized void waitForResult(int timeout) throws InterruptedException {
	        long now=System.currentTimeMillis();
	        long endTime=now+timeout;
	        while(!usbResultKnown) {
	            wait(1000);
	            now=System.currentTimeMillis();
	            if (endTime<=now) {
	                usbResultKnown = true;
	                break;
	            }
	        }
	    }
	}
}
