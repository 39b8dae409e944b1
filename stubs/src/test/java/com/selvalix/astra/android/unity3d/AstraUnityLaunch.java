// Host side: starts the Astra Unity plug-in activity under Robolectric with two depth cameras on
// USB (one permitted, one not) and a camera, then calls it as Unity's scripts would.
package com.selvalix.astra.android.unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import com.selvalix.astra.android.AstraDeviceManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;

@RunWith(RobolectricTestRunner.class)
public class AstraUnityLaunch {

    @Test
    public void start() throws Exception {
        ShadowHostUsbManager usbHost = ShadowHostUsbManager.get();
        UsbDevice permitted = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x2bc5, 0x0401);
        UsbDevice asking = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/003", 0x2bc5, 0x0401);
        usbHost.attach(permitted, new PlainPeer(), true);
        usbHost.attach(asking, new PlainPeer(), false);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        Robolectric.buildActivity(AstraUnityPlayerActivity.class).setup();
        AstraUnityPlayerActivity unity = AstraUnityPlayerActivity.Instance;
        unity.openAllDevices(new AstraDeviceManagerListener() {
            @Override
            public void onOpenDeviceCompleted(UsbDevice usbDevice, boolean result) {
                System.out.println("onOpenDeviceCompleted " + usbDevice.getDeviceName() + " " + result);
            }

            @Override
            public void onOpenAllDevicesCompleted(Iterable<UsbDevice> usbDevices, Iterable<UsbDeviceConnection> usbDeviceConnections) {
                System.out.println("onOpenAllDevicesCompleted, available: " + unity.getAvailableDevicesSize());
            }

            @Override
            public void onPermissionDenied(UsbDevice usbDevice) {
                System.out.println("onPermissionDenied " + usbDevice.getDeviceName());
            }

            @Override
            public void onNoDevice() {
                System.out.println("onNoDevice");
            }
        });
        System.out.println("granting " + asking.getDeviceName());
        usbHost.answerPermission(asking, true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getAvailableDevicesSize: " + unity.getAvailableDevicesSize());
        System.out.println("setCamera(0): " + unity.setCamera(0));
    }
}
