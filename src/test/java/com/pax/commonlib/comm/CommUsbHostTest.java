package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbhost.FramedPeer;
import usbhost.PlainPeer;
import usbhost.ShadowHostUsbManager;

@RunWith(RobolectricTestRunner.class)
public class CommUsbHostTest {

    Application app = RuntimeEnvironment.getApplication();
    CommUsbHost comm;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        comm = new CommUsbHost(app);
        comm.setTransTimeout(500);
    }

    @Test
    public void listsDevicesWithTheirInterfaces() {
        UsbDevice bulk = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x1111, 0x2222);
        ShadowHostUsbManager.get().attach(bulk, new PlainPeer(), true);
        ShadowHostUsbManager.get().attach(ShadowHostUsbManager.device("/dev/bus/usb/001/003", 0x3333, 0x4444,
                UsbConstants.USB_CLASS_CDC_DATA, 1, 2, UsbConstants.USB_ENDPOINT_XFER_INT, 0x82), new PlainPeer(), false);
        ArrayList<String> found = new ArrayList<>();
        for (CommUsbHost.UsbDeviceInfo info : comm.GetPeerDevice()) {
            for (CommUsbHost.UsbDeviceInterface i : info.getDeviceInterfaces()) {
                found.add(info.getDevice().getDeviceName() + " " + i.interfaceClass + "/" + i.interfaceSubclass + "/" + i.interfaceProtocol);
            }
        }
        found.sort(null);
        assertEquals("[/dev/bus/usb/001/002 255/0/0, /dev/bus/usb/001/003 10/1/2]", found.toString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertEquals(0, comm.GetPeerDevice().size());
    }

    @Test
    public void exchangesDataWithAGenericDeviceUntilDetached() throws Exception {
        UsbDevice device = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x1111, 0x2222);
        PlainPeer peer = new PlainPeer();
        ShadowHostUsbManager.get().attach(device, peer, true);
        comm.setTobeConnectedUSBDevice(device, 0xff, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK);
        comm.connect();
        comm.send("ping".getBytes());
        assertArrayEquals("ping".getBytes(), peer.received());
        peer.send("pong!".getBytes());
        assertArrayEquals("pong".getBytes(), comm.recv(4));
        assertArrayEquals("!".getBytes(), comm.recvNonBlocking());
        assertEquals(0, comm.recvNonBlocking().length);
        peer.send("stale".getBytes());
        comm.reset();
        assertEquals(0, peer.pending());

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void exchangesFramedDataWithAVendorDevice() throws Exception {
        UsbDevice device = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/004", CommUsbHost.PAX_VID, CommUsbHost.PAX_PID);
        FramedPeer peer = new FramedPeer();
        ShadowHostUsbManager.get().attach(device, peer, true);
        assertEquals(0, comm.setPaxSpecialUSBDevice(device));
        comm.connect();
        byte[] big = new byte[1200];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        comm.send(big);
        assertArrayEquals(big, peer.received());
        peer.send(big);
        peer.send("!".getBytes());
        assertArrayEquals(big, comm.recv(big.length));
        assertArrayEquals("!".getBytes(), comm.recvNonBlocking());
        assertEquals(0, comm.recvNonBlocking().length);
        peer.send("stale".getBytes());
        comm.reset();
        assertEquals(0, peer.pending());
        comm.disconnect();
    }

    @Test
    public void connectWithoutPermissionFails() {
        UsbDevice device = ShadowHostUsbManager.bulkDevice("/dev/bus/usb/001/002", 0x1111, 0x2222);
        ShadowHostUsbManager.get().attach(device, new PlainPeer(), false);
        comm.setTobeConnectedUSBDevice(device, 0xff, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK);
        comm.setConnectTimeout(100);
        assertEquals(-131073, assertThrows(CommException.class, comm::connect).getExceptionCode());
        assertNotNull(ShadowHostUsbManager.get().permissionRequest(device));
    }
}
