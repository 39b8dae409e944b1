// Stand-in for the paxusb library (outside code not to be had): a USB host link over
// android.hardware.usb, bulk IN and OUT on the first interface that has both.
package paxusb;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

public class paxusb_2 {

    private static final String VERSION = "paxusb_2 1.0";

    private static final int TIMEOUT_MS = 100;

    public static final int ERR_NO_DEVICE = -1;

    public static final int ERR_NO_PERMISSION = -2;

    public static final int ERR_OPEN = -3;

    public static final int ERR_NO_INTERFACE = -4;

    public static final int ERR_NOT_CONNECTED = -5;

    private final UsbManager manager;

    private Handler debugHandler;

    private UsbDeviceConnection connection;

    private UsbInterface usbInterface;

    private UsbEndpoint endpointIn;

    private UsbEndpoint endpointOut;

    public paxusb_2(UsbManager manager) {
        this.manager = manager;
    }

    /**
     * Debug lines go to handler as Message what=1 with the text in obj.
     */
    public void set_debug(Handler handler) {
        debugHandler = handler;
    }

    public String getver() {
        return VERSION;
    }

    public int requestPermission(UsbDevice device, PendingIntent permissionIntent) {
        if (device == null) {
            return ERR_NO_DEVICE;
        }
        manager.requestPermission(device, permissionIntent);
        return 0;
    }

    /**
     * Opens device and claims its first interface with a bulk IN and a bulk OUT endpoint.
     */
    public synchronized int connect(UsbDevice device) {
        if (device == null) {
            return ERR_NO_DEVICE;
        }
        if (!manager.hasPermission(device)) {
            debug("no permission for " + device.getDeviceName());
            return ERR_NO_PERMISSION;
        }
        disconnect();
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            debug("open " + device.getDeviceName() + " failed");
            return ERR_OPEN;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = ep;
                    } else {
                        out = ep;
                    }
                }
            }
            if (in != null && out != null && conn.claimInterface(intf, true)) {
                connection = conn;
                usbInterface = intf;
                endpointIn = in;
                endpointOut = out;
                debug("connected to " + device.getDeviceName());
                return 0;
            }
        }
        conn.close();
        debug("no bulk interface on " + device.getDeviceName());
        return ERR_NO_INTERFACE;
    }

    public synchronized int disconnect() {
        if (connection == null) {
            return ERR_NOT_CONNECTED;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        usbInterface = null;
        endpointIn = null;
        endpointOut = null;
        debug("disconnected");
        return 0;
    }

    /**
     * Reads up to len bytes into buffer; the count read, 0 or less when nothing came.
     */
    public int read(byte[] buffer, int len) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return ERR_NOT_CONNECTED;
        }
        return conn.bulkTransfer(endpointIn, buffer, len, TIMEOUT_MS);
    }

    /**
     * Writes the first len bytes of buffer; the count written, or a negative code.
     */
    public int write(byte[] buffer, int len) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return ERR_NOT_CONNECTED;
        }
        return conn.bulkTransfer(endpointOut, buffer, len, TIMEOUT_MS);
    }

    private void debug(String text) {
        if (debugHandler != null) {
            Message.obtain(debugHandler, 1, "paxusb: " + text + "\n").sendToTarget();
        }
    }
}
