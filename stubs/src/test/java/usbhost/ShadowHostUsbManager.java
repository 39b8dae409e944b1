// Stand-in for the user and the USB devices plugged into Robolectric's USB host: a shadow of
// UsbManager that keeps each permission request's PendingIntent, answers it as the user does,
// and builds and attaches devices with a UsbPeripheral behind them.
package usbhost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowHostUsbManager extends ShadowUsbManager {

    private static final Map<String, PendingIntent> permissionRequests = new ConcurrentHashMap<>();

    /**
     * The application's UsbManager shadow.
     */
    public static ShadowHostUsbManager get() {
        Context context = RuntimeEnvironment.getApplication();
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * A device with one interface whose endpoints have the given addresses (0x80 set: IN) and
     * transfer type.
     */
    public static UsbDevice device(String name, int vendorId, int productId, int interfaceClass, int interfaceSubclass,
                                   int interfaceProtocol, int endpointType, int... endpointAddresses) {
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], endpointType, 512, 0);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", interfaceClass, interfaceSubclass, interfaceProtocol);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /**
     * A device with one interface of class 0xff holding a bulk IN (0x81) and a bulk OUT (0x01)
     * endpoint.
     */
    public static UsbDevice bulkDevice(String name, int vendorId, int productId) {
        return device(name, vendorId, productId, 0xff, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK, 0x81, 0x01);
    }

    /**
     * Plugs device in with peripheral behind it, with or without the app's permission.
     */
    public void attach(UsbDevice device, UsbPeripheral peripheral, boolean permitted) {
        ShadowPeripheralConnection.attach(device, peripheral);
        addOrUpdateUsbDevice(device, permitted);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionRequests.put(device.getDeviceName(), pi);
    }

    /**
     * The PendingIntent of the app's last permission request for device, or null.
     */
    public PendingIntent permissionRequest(UsbDevice device) {
        return permissionRequests.get(device.getDeviceName());
    }

    /**
     * Answers the app's permission request for device as the user does: the answer is kept and
     * the request's PendingIntent is sent with the device and the answer.
     */
    public void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent pi = permissionRequests.remove(device.getDeviceName());
        addOrUpdateUsbDevice(device, granted);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
