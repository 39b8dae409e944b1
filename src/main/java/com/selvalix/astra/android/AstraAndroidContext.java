/*
 * Opens every attached USB device, asking permission for those that lack it, and reports each open
 * and the final set through the listener. openAllDevices opens the devices it already may open and
 * requests permission for the rest, keeping their names in pendingDevices. The receiver then opens
 * or reports each answered device, and completeIfSettled calls onOpenAllDevicesCompleted whenever
 * nothing is pending. initialize takes the count of opened devices, and terminate closes the
 * connections, clears every list and unregisters the receiver.
 */
package com.selvalix.astra.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens the attached depth cameras over USB, asking permission where it is missing, and keeps
 * their connections until terminate.
 */
public class AstraAndroidContext {

    private static final String LOG_TAG = "AstraAndroidContext";

    private static final String ACTION_USB_PERMISSION = "com.selvalix.astra.android.USB_PERMISSION";

    private final Context context;

    private final AstraDeviceManagerListener listener;

    private final UsbManager usbManager;

    /**
     * Grows together with connections in openDevice, so index i of each list refers to the same
     * device.
     */
    private final List<UsbDevice> openedDevices = new ArrayList<>();

    private final List<UsbDeviceConnection> connections = new ArrayList<>();

    /**
     * Names of the devices whose permission answer has not come yet.
     */
    private final Set<String> pendingDevices = new HashSet<>();

    /**
     * Keeps repeated openAllDevices calls from registering twice, and lets terminate unregister
     * only what was registered.
     */
    private boolean receiverRegistered;

    /**
     * Snapshot of openedDevices.size() taken by initialize; it does not follow later opens.
     */
    private int availableDevicesSize;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Answers for devices that are not pending are ignored: ones already answered, never
            // asked, or cleared by terminate. The remove also marks this device as answered.
            if (device == null || !pendingDevices.remove(device.getDeviceName())) {
                return;
            }
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openDevice(device);
            } else {
                Log.w(LOG_TAG, "permission denied for " + device.getDeviceName());
                listener.onPermissionDenied(device);
            }
            // Runs after every answer, so completion is reported once the last pending device has
            // answered.
            completeIfSettled();
        }
    };

    public AstraAndroidContext(Context context, AstraDeviceManagerListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens every attached device that is not open yet; the ones without permission are opened
     * once it is granted.
     */
    public void openAllDevices() {
        // With no device attached the listener gets only onNoDevice; no receiver is registered and
        // no completion is reported.
        if (usbManager.getDeviceList().isEmpty()) {
            listener.onNoDevice();
            return;
        }
        if (!receiverRegistered) {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            receiverRegistered = true;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Skips devices that are open or awaiting an answer, so a repeated call neither opens
            // twice nor asks twice.
            if (openedDevices.contains(device) || pendingDevices.contains(device.getDeviceName())) {
                continue;
            }
            if (usbManager.hasPermission(device)) {
                openDevice(device);
            } else {
                pendingDevices.add(device.getDeviceName());
                // Every request uses request code 0 and the one action the receiver filters on;
                // the device comes back in the intent's EXTRA_DEVICE extra.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, permissionIntent);
            }
        }
        // When every device already had permission, nothing is pending and completion is reported
        // here at once.
        completeIfSettled();
    }

    private void openDevice(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            openedDevices.add(device);
            connections.add(connection);
        }
        // Failures are reported too: a null connection gives false and the device is not recorded,
        // so a later openAllDevices tries it again.
        listener.onOpenDeviceCompleted(device, connection != null);
    }

    private void completeIfSettled() {
        if (pendingDevices.isEmpty()) {
            listener.onOpenAllDevicesCompleted(new ArrayList<>(openedDevices), new ArrayList<>(connections));
        }
    }

    /**
     * Makes the opened devices available.
     */
    public void initialize() {
        availableDevicesSize = openedDevices.size();
    }

    public int getAvailableDevicesSize() {
        return availableDevicesSize;
    }

    /**
     * Closes every connection and stops listening for permission answers.
     */
    public void terminate() {
        for (UsbDeviceConnection connection : connections) {
            connection.close();
        }
        connections.clear();
        openedDevices.clear();
        pendingDevices.clear();
        availableDevicesSize = 0;
        if (receiverRegistered) {
            context.unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }
}
