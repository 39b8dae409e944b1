/*
 * Tests CommUsbHost with the host-side USB shadow from the usbhost package, which attaches devices
 * with a simulated peer and a permission flag. attach also points the channel at the device's
 * vendor-specific bulk interface with a 500 ms transfer timeout, so each test can then connect and
 * exchange bytes with the peer. The cases cover listing devices, a plain peer up to detach, a
 * framed peer for the vendor's own device IDs, and connecting without permission.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbhost.FramedPeer;
import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;
import usbhost.UsbPeripheral;

@RunWith(RobolectricTestRunner.class)
public class CommUsbHostTest {

    Application app = RuntimeEnvironment.getApplication();
    CommUsbHost comm = new CommUsbHost(app);

    UsbDevice attach(UsbDevice device, UsbPeripheral peer, boolean permitted) {
        ShadowHostUsbManager.get().attach(device, peer, permitted);
        // Selects interface class 0xff, subclass 0, protocol 0 and bulk endpoints, which is what
        // bulkDevice's interface reports in the listing test.
        comm.setTobeConnectedUSBDevice(device, 0xff, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK);
        comm.setTransTimeout(500);
        return device;
    }

    UsbDevice bulkDevice(int vendor, int product) {
        // The low three bits of the vendor ID pick the path's last digit, e.g. 0x1111 gives
        // /dev/bus/usb/001/001 and 0x3333 gives /dev/bus/usb/001/003, so the two devices in one
        // test get distinct paths.
        return ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/00" + (vendor & 7), vendor, product);
    }

    @Test
    public void listsDevicesWithTheirInterfaces() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        attach(bulkDevice(0x1111, 0x2222), new PlainPeer(), true);
        // A device without permission is still listed.
        attach(bulkDevice(0x3333, 0x4444), new PlainPeer(), false);
        ArrayList<String> found = new ArrayList<>();
        for (CommUsbHost.UsbDeviceInfo info : comm.GetPeerDevice()) {
            for (CommUsbHost.UsbDeviceInterface i : info.getDeviceInterfaces()) {
                // Vendor IDs print in decimal, 0x1111 as 4369 and 0x3333 as 13107, and sorting as
                // strings puts 13107 first.
                found.add(info.getDevice().getVendorId() + ":" + i.interfaceClass + "/" + i.interfaceSubclass + "/" + i.interfaceProtocol);
            }
        }
        found.sort(null);
        assertEquals("[13107:255/0/0, 4369:255/0/0]", found.toString());

        // Without the USB host feature the list is empty even though devices are attached.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertEquals(0, comm.GetPeerDevice().size());
    }

    @Test
    public void exchangesDataWithAGenericDeviceUntilDetached() throws Exception {
        PlainPeer peer = new PlainPeer();
        UsbDevice device = attach(bulkDevice(0x1111, 0x2222), peer, true);
        comm.connect();
        comm.send("ping".getBytes());
        assertArrayEquals("ping".getBytes(), peer.received());
        peer.send("pong".getBytes());
        assertArrayEquals("pong".getBytes(), comm.recv(4));
        // Detached while another thread waits in recv: that recv ends, with no NullPointerException.
        FutureTask<byte[]> recv = new FutureTask<>(() -> comm.recv(4));
        new Thread(recv).start();
        // The 200 ms pause lets the recv thread reach its wait before the detach broadcast is
        // sent.
        Thread.sleep(200);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
        // Either outcome passes: the waiting recv returns an empty array or throws a
        // CommException.
        try {
            assertEquals(0, recv.get().length);
        } catch (ExecutionException e) {
            assertEquals(CommException.class, e.getCause().getClass());
        }
        comm.disconnect();
    }

    @Test
    public void exchangesFramedDataWithAVendorDevice() throws Exception {
        FramedPeer peer = new FramedPeer();
        // setPaxSpecialUSBDevice must return 0 for a device with these IDs, whose peer exchanges
        // framed data.
        assertEquals(0, comm.setPaxSpecialUSBDevice(attach(bulkDevice(CommUsbHost.PAX_VID, CommUsbHost.PAX_PID), peer, true)));
        comm.connect();
        // Three frames of random bytes each way.
        byte[] data = new byte[1200];
        new Random(5).nextBytes(data);
        comm.send(data);
        assertArrayEquals(data, peer.received());
        // The device has room for only part of this.
        assertEquals(-131074, CommTcpTest.code(() -> comm.send(new byte[FramedPeer.CAPACITY])));
        peer.send(data);
        // The extra byte must stay buffered: recv takes exactly data.length bytes and
        // recvNonBlocking returns the rest.
        peer.send("!".getBytes());
        assertArrayEquals(data, comm.recv(data.length));
        assertArrayEquals("!".getBytes(), comm.recvNonBlocking());
        assertEquals(0, comm.recvNonBlocking().length);
        peer.send("stale".getBytes());
        // reset must leave the peer with nothing pending, so the stale bytes it sent are consumed
        // rather than left for a later recv.
        comm.reset();
        assertEquals(0, peer.pending());
        comm.disconnect();
    }

    @Test
    public void connectWithoutPermissionFails() {
        UsbDevice device = attach(bulkDevice(0x1111, 0x2222), new PlainPeer(), false);
        // A short connect timeout keeps the wait for a permission that never comes brief; the
        // failure is -131073, and a permission request for the device must have been made.
        comm.setConnectTimeout(100);
        assertEquals(-131073, CommTcpTest.code(comm::connect));
        assertNotNull(ShadowHostUsbManager.get().permissionRequest(device));
    }
}
