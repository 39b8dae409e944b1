// Stand-in for the USB peripherals behind Robolectric's USB host: a shadow of
// UsbDeviceConnection that hands each bulk transfer to the UsbPeripheral attached for the
// connection's device, by the endpoint's direction. (Robolectric's own shadow writes every
// transfer to one pipe and never delivers bytes to a read.)
package usbhost;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowPeripheralConnection {

    private static final Map<String, UsbPeripheral> peripherals = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    private volatile boolean closed;

    /**
     * Puts peripheral behind every connection opened to device.
     */
    public static void attach(UsbDevice device, UsbPeripheral peripheral) {
        peripherals.put(device.getDeviceName(), peripheral);
    }

    public boolean isClosed() {
        return closed;
    }

    private UsbPeripheral peripheral() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : peripherals.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return length;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPeripheral peripheral = peripheral();
        if (peripheral == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return peripheral.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
        }
        return peripheral.toHost(buffer, offset, length, timeout);
    }
}
