// Stand-in for a USB peripheral (a device) on Robolectric's USB host: the device side of the bulk
// transfers that ShadowPeripheralConnection hands over by endpoint direction.
package usbhost;

public interface UsbPeripheral {

    /**
     * Takes the bytes the host wrote to an OUT endpoint; returns how many it accepted, or a
     * negative code.
     */
    int fromHost(byte[] data);

    /**
     * Puts up to length bytes for an IN endpoint into buffer at offset; returns how many, or a
     * negative code when it has none within timeoutMs, as a real timeout gives.
     */
    int toHost(byte[] buffer, int offset, int length, int timeoutMs);
}
