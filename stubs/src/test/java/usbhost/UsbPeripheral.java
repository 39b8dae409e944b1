// Stand-in for a USB peripheral (a device) on Robolectric's USB host: the device side of the bulk
// transfers that ShadowPeripheralConnection hands over by endpoint direction.
package usbhost;

import java.util.function.BooleanSupplier;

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

    /**
     * Waits on device, whose lock the caller holds, until ready or timeoutMs have passed.
     */
    static void await(Object device, BooleanSupplier ready, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!ready.getAsBoolean() && System.currentTimeMillis() < end) {
                device.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
