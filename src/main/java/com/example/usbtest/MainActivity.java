/*
 * Connects to a USB device through a paxusb_2 wrapper, then lets the user echo data back to it or
 * push bulk writes. onCreate builds the wrapper and connects to the first already-attached device
 * that accepts. Devices attached later reach a connect by a different route: the attach broadcast
 * requests permission, and the permission broadcast connects. Detaching cancels the echo task and
 * disconnects. The isConnect flag gates the Start and Data buttons and handler message 2. All
 * logging goes through mHandler, so background code never touches the EditText directly.
 */
package com.example.usbtest;

import java.util.Iterator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import paxusb.paxusb_2;

public class MainActivity extends Activity {
	/**
	 * Created in onCreate; every receiver, button and task below uses it, so onCreate must have
	 * run first.
	 */
	paxusb_2  usb;
	private EditText mlog;
	private Button bStart, bStop,bClear,bData;
	/**
	 * True from a successful connect until a disconnect.
	 */
	private boolean isConnect;
	UsbManager manager;
	/**
	 * Shared result holder for the receiver and handler; LoopTask declares its own ret, which
	 * hides this one inside the task.
	 */
	int ret;
	/**
	 * The system sends this broadcast back after a permission request; its action matches the
	 * filter registered for mUsbPermissionActionReceiver.
	 */
	PendingIntent mPermissionIntent;
	/**
	 * Non-null while an echo task exists; Start only launches a task while this is null.
	 */
	LoopTask looptask=null;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; //设备权限请求常量
	
	/**
	 * Tries to connect to the device carried in the permission broadcast; a negative result is
	 * logged and leaves isConnect false.
	 */
	private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {  
	        public void onReceive(Context context, Intent intent) {
	              
	            log("mUsbPermissionActionReceiver\n");
	            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);  //得到usb设备对象  
	            int v_ret = usb.connect(usbDevice);
	        	if (v_ret < 0) {
	        		log("connect failed:"+v_ret+"\n");
	        		return;
	        	} else {
					isConnect = true;
	        		log("connect success!\n");
	        	}
	        }  
	};
	
	/**
	 * Hot-plug handling: an attach only asks for permission, and the actual connect happens later
	 * in mUsbPermissionActionReceiver.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (dev==null ){
						log("attached device==null\n");
					}
					
					ret = usb.requestPermission(dev, mPermissionIntent);
					if (ret < 0){
						log("no Permission\n");
						return;
					}					
			}
			else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals( action)){
					if ( looptask!=null){
						// cancel(true) interrupts the worker thread; if it is inside Thread.sleep,
						// that throws and the catch in doInBackground leaves the loop.
						looptask.cancel(true);
					}

					if (isConnect){
						ret = usb.disconnect();
						// Clearing the flag stops onDestroy from calling disconnect a second time.
						isConnect = false;
						log("disconnect\n");
					}
			}

		}
	};
	
	/**
	 * Created as a field, so it binds to the thread that constructs the activity. Message 1
	 * appends log text; message 2 writes 3000 blocks of 1024 bytes, or up to a refused one.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mlog.append( (String)msg.obj ); 
				break;
			case 2:
				byte[]buffer= new byte[4096];
				int i;
				if ( isConnect ==false )
					return;
				
				// Runs on the handler's own thread, so log messages queued meanwhile appear only
				// after the batch, up to 3000 × 1024 = 3,072,000 bytes.
				for (i=0; i<3000; i++){
					ret = usb.write(buffer, 1024);
					if (ret!=1024){
						// a refused write ends this batch and queues one new batch
						Message m = Message.obtain(mHandler, 2);
						mHandler.sendMessage(m);
						break;
					}
				}
				break;
			}
		};
	};

	/**
	 * Echo loop on a background thread: reads up to 508 bytes, then writes the same bytes back to
	 * the device.
	 */
	private class LoopTask extends AsyncTask<Void, Void, Void> {
		boolean  stop=false;
		int ret,len;
		/**
		 * Zero-filled by Java and larger than the 508-byte read request.
		 */
		byte[] buffer = new byte[2048];
		@Override
	    protected Void doInBackground(Void... param)
	    {
			log("doInBackgroud\n");
			try {
				while (!stop)  {
					ret = usb.read(buffer, 508);
					// Zero or negative means nothing was read; sleeping 1 ms before polling again
					// avoids a busy spin.
					if ( ret <= 0)  {
						Thread.sleep(1, 0);  
						continue;
					}
					// Keeps the read count before ret is reused; e.g. 300 bytes read means exactly
					// 300 bytes are written back.
					len = ret;
					ret = usb.write(buffer, len);
					publishProgress();
				}
			} catch (Exception ex)  {
				ex.printStackTrace();
			}
			log("exit\n");
			// Lets the Start button launch a fresh task once this one has ended.
			looptask =null;
			return null;
	    }		
		protected void onCancelled() {
			super.onCancelled();
			stop = true;
			log("onCancelled\n");
		}
		
		protected void onCancelled(Void result) {
			// AsyncTask's default onCancelled(Result) calls onCancelled(), so this super call also
			// runs the override above.
			super.onCancelled(result);
			stop = true;
			log("onCancelled\n");
		};
		
		/**
		 * Runs on the UI thread before doInBackground, resetting stop so a reused flag cannot end
		 * the new loop at once.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			log("onPreExecute\n");
			stop = false;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		mlog = findViewById(R.id.EditText1);		
		bStart = findViewById(R.id.button1);
		bStop = findViewById(R.id.button2);
		bClear = findViewById(R.id.button3);
		bData = findViewById(R.id.button4);
		isConnect = false;
		
		manager = (UsbManager)getSystemService( Context.USB_SERVICE );
		usb = new paxusb_2(manager);
		usb.set_debug(mHandler);		
		log("paxusb ver:"+usb.getver()+"\n");

		//注册USB设备申请权限广播  
		mPermissionIntent = PendingIntent.getBroadcast(this, 0,  new Intent(ACTION_USB_PERMISSION), 0);  
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);  
		// Registered before any requestPermission call, so a permission reply always has a
		// receiver waiting.
		registerReceiver(mUsbPermissionActionReceiver, filter);  
		
		// Stops at the first device whose connect returns 0; later devices use the broadcast path
		// instead.
		Iterator<UsbDevice> deviceIterator = manager.getDeviceList().values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
        	if ( usb.connect(device) == 0) {
        		log("connect success!\n");
        		isConnect = true;
        		break;
        	} 
		}
		

        //注册USB插拔事件广播监听
		IntentFilter filter1 = new IntentFilter();  
		filter1.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter1.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);		
		registerReceiver(mUsbReceiver, filter1);  

		bStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Allows one echo task at a time, and only while connected.
				if (looptask == null && isConnect ) {					
					looptask = new LoopTask();
					looptask.execute();
				}					
			}
		});
		bStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (looptask != null) {					
					looptask.cancel(true);
				}				
			}
		});
		
		bClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 mlog.setText("");
			}
		});
		bData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (isConnect==false)
					return;
				// Each tap queues one more batch; batches run one after another on the handler.
				Message m = Message.obtain(mHandler, 2);
				mHandler.sendMessage(m);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Stops the task and disconnects before unregistering the receivers that could otherwise
		// react during teardown.
		if (looptask!=null)
			looptask.cancel(true);
		if (isConnect){
			usb.disconnect();
		}
		unregisterReceiver(mUsbPermissionActionReceiver);
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}
	
	public void log(String txt)	{
		// Callable from any thread: the text travels in a message and is appended on the handler's
		// thread in call order.
		Message m = Message.obtain(mHandler, 1);  // 发送日志信息给
		m.obj = txt; 
		mHandler.sendMessage(m);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
