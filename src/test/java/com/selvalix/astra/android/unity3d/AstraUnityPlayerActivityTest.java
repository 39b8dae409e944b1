/*
 * Runs the Unity plug-in activity under Robolectric and checks how it opens USB devices. Devices
 * are attached to the shadow USB host, each either already permitted or waiting for a permission
 * answer. The activity reports each device opened or denied, and finally the whole set, through an
 * AstraDeviceManagerListener. The test listener records these as text and keeps the connections it
 * was given, so that they can be checked as closed after destroy. It also checks the static
 * Instance, the keep-screen-on flag and camera selection.
 */
package com.selvalix.astra.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.view.WindowManager;

import com.selvalix.astra.android.AstraDeviceManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;
import usbhost.ShadowPeripheralConnection;

@RunWith(RobolectricTestRunner.class)
public class AstraUnityPlayerActivityTest {

    private final ShadowHostUsbManager usbHost = ShadowHostUsbManager.get();
    private final UsbDevice first = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x2bc5, 0x0401);
    private final UsbDevice second = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/003", 0x2bc5, 0x0401);
    /**
     * JUnit builds a new test object for each test, so each test gets its own activity, already
     * created, started and resumed by setup().
     */
    private final ActivityController<AstraUnityPlayerActivity> controller = Robolectric.buildActivity(AstraUnityPlayerActivity.class).setup();
    private final AstraUnityPlayerActivity activity = controller.get();
    private final List<String> events = new ArrayList<>();
    /**
     * Filled from onOpenAllDevicesCompleted so that destroy can later be shown to close every
     * connection the listener was handed.
     */
    private final List<UsbDeviceConnection> connections = new ArrayList<>();

    /** Records each callback as Unity's script would see it. */
    private final AstraDeviceManagerListener listener = new AstraDeviceManagerListener() {
        public void onOpenDeviceCompleted(UsbDevice usbDevice, boolean result) {
            events.add("opened " + usbDevice.getDeviceName() + " " + result);
        }

        public void onOpenAllDevicesCompleted(Iterable<UsbDevice> usbDevices, Iterable<UsbDeviceConnection> usbDeviceConnections) {
            usbDeviceConnections.forEach(connections::add);
            // The count is read at completion time, so the "all" event shows how many devices were
            // open when the last one was settled.
            events.add("all " + activity.getAvailableDevicesSize());
        }

        public void onPermissionDenied(UsbDevice usbDevice) {
            events.add("denied " + usbDevice.getDeviceName());
        }

        public void onNoDevice() {
            events.add("none");
        }
    };

    @Test
    public void onCreateSetsInstanceAndKeepsTheScreenOn() {
        assertSame(activity, AstraUnityPlayerActivity.Instance);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, activity.getAvailableDevicesSize());
    }

    @Test
    public void openAllDevicesOpensThePermittedOneAtOnceAndTheOtherOnTheGrant() throws Exception {
        usbHost.attach(first, new PlainPeer(), true);
        // false leaves this device waiting for a permission answer, while the first device is
        // opened at once.
        usbHost.attach(second, new PlainPeer(), false);
        activity.openAllDevices(listener);
        assertEquals(List.of("opened /dev/bus/usb/001/002 true"), events);

        usbHost.answerPermission(second, true);
        // The grant reaches the activity only when the main looper runs its queued work, so
        // nothing about the second device appears before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened /dev/bus/usb/001/002 true", "opened /dev/bus/usb/001/003 true", "all 2"), events);
        assertEquals(2, activity.getAvailableDevicesSize());

        // Destroy empties the device list and is expected to close every connection handed to the
        // listener.
        controller.destroy();
        assertEquals(0, activity.getAvailableDevicesSize());
        for (UsbDeviceConnection connection : connections) {
            assertTrue(((ShadowPeripheralConnection) Shadow.extract(connection)).isClosed());
        }
    }

    @Test
    public void aRefusedDeviceIsReportedAndTheRestComplete() throws Exception {
        usbHost.attach(first, new PlainPeer(), true);
        usbHost.attach(second, new PlainPeer(), false);
        activity.openAllDevices(listener);
        // A refusal still lets the run complete, and the completion counts only the one opened
        // device.
        usbHost.answerPermission(second, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened /dev/bus/usb/001/002 true", "denied /dev/bus/usb/001/003", "all 1"), events);
    }

    @Test
    public void withoutDevicesOnlyOnNoDeviceComesAndTheListenerIsKept() {
        activity.openAllDevices(listener);
        // The call without a listener still reports, so the activity keeps the listener from the
        // previous call.
        activity.openAllDevices();
        assertEquals(List.of("none", "none"), events);
    }

    @Test
    public void setCameraOpensAnExistingCameraOnly() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(activity.setCamera(0));
        // Opening the same camera index a second time also succeeds.
        assertTrue(activity.setCamera(0));
        assertFalse(activity.setCamera(1));
        // Index 1 has no registered camera info and -1 is out of range, so both fail.
        assertFalse(activity.setCamera(-1));
    }
}
