/*
 * Unity player activity that owns an AstraAndroidContext for its lifetime and publishes itself
 * through the static Instance field. onCreate builds the context with an inner listener that
 * forwards each device event to an optional outer listener. When all devices are open, that inner
 * listener initializes the context before passing the event on. openAllDevices starts opening
 * devices, optionally installing the outer listener first, and onDestroy terminates the context.
 */
package com.selvalix.astra.android.unity3d;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.selvalix.astra.android.AndroidCamera;
import com.selvalix.astra.android.AstraAndroidContext;
import com.selvalix.astra.android.AstraDeviceManagerListener;
import com.unity3d.player.UnityPlayerActivity;

public class AstraUnityPlayerActivity extends UnityPlayerActivity {

    private static final String LOG_TAG = "AstraUnityPlayerActivit";

    /**
     * Set in onCreate; other code reaches this activity through this static field.
     */
    public static AstraUnityPlayerActivity Instance;

    private AstraAndroidContext context;

    /**
     * Null until openAllDevices(listener) runs; each forwarding callback checks for null, so
     * events raised before then are dropped.
     */
    private AstraDeviceManagerListener listener;

    /**
     * Reads the context, so onCreate must have run first or this throws NullPointerException.
     */
    public int getAvailableDevicesSize() {
        return context.getAvailableDevicesSize();
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate begin");
        Instance = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = new AstraAndroidContext(getApplication(), new AstraDeviceManagerListener() {
            @Override
            public void onOpenDeviceCompleted(UsbDevice usbDevice, boolean result) {
                if (null != listener) {
                    listener.onOpenDeviceCompleted(usbDevice, result);
                }
            }

            @Override
            public void onOpenAllDevicesCompleted(Iterable<UsbDevice> usbDevices, Iterable<UsbDeviceConnection> usbDeviceConnections) {
                // The context is initialized here, before the outer listener is notified of
                // completion.
                context.initialize();
                if (null != listener) {
                    listener.onOpenAllDevicesCompleted(usbDevices, usbDeviceConnections);
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice usbDevice) {
                if (null != listener) {
                    listener.onPermissionDenied(usbDevice);
                }
            }

            @Override
            public void onNoDevice() {
                if (null != listener) {
                    listener.onNoDevice();
                }
            }
        });
        Log.d(LOG_TAG, "onCreate end");
        // The context and its listener exist before UnityPlayerActivity.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy begin");
        // The context is terminated before the superclass tears the activity down.
        context.terminate();
        Log.d(LOG_TAG, "onDestroy End");
        super.onDestroy();
    }

    public void openAllDevices() {
        Log.d(LOG_TAG, "openAllDevices begin");
        context.openAllDevices();
        Log.d(LOG_TAG, "openAllDevices End");
    }

    public void openAllDevices(AstraDeviceManagerListener listener) {
        Log.d(LOG_TAG, "openAllDevices begin");
        // Replaces any earlier listener, so later events from the context go only to this one.
        this.listener = listener;
        context.openAllDevices();
        Log.d(LOG_TAG, "openAllDevices End");
    }

    public boolean setCamera(int index) {
        return AndroidCamera.getInstance().setCamera(index);
    }
}
