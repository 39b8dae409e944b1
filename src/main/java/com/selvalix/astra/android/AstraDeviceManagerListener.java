/*
 * Callbacks for USB device opening: one device's outcome, all opened devices with their
 * connections, a denied permission, or no device.
 */
package com.selvalix.astra.android;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public interface AstraDeviceManagerListener {

    void onOpenDeviceCompleted(UsbDevice usbDevice, boolean result);

    void onOpenAllDevicesCompleted(Iterable<UsbDevice> usbDevices, Iterable<UsbDeviceConnection> usbDeviceConnections);

    void onPermissionDenied(UsbDevice usbDevice);

    void onNoDevice();
}
