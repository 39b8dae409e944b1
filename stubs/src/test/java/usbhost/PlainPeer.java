// Stand-in for a plain USB peripheral (a device): it keeps the bytes it is to send and the bytes
// it received, for the host side to fill and read.
package usbhost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PlainPeer implements UsbPeripheral {

    protected final ByteArrayOutputStream received = new ByteArrayOutputStream();

    protected byte[] toSend = new byte[0];

    /**
     * Queues data for the host's next reads.
     */
    public synchronized void send(byte[] data) {
        byte[] joined = Arrays.copyOf(toSend, toSend.length + data.length);
        System.arraycopy(data, 0, joined, toSend.length, data.length);
        toSend = joined;
        notifyAll();
    }

    /**
     * Every byte the host wrote so far.
     */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * How many queued bytes the host has not read yet.
     */
    public synchronized int pending() {
        return toSend.length;
    }

    @Override
    public synchronized int fromHost(byte[] data) {
        received.write(data, 0, data.length);
        notifyAll();
        return data.length;
    }

    @Override
    public synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        UsbPeripheral.await(this, () -> toSend.length > 0, timeoutMs);
        if (toSend.length == 0) {
            return -1;
        }
        int n = Math.min(length, toSend.length);
        System.arraycopy(toSend, 0, buffer, offset, n);
        toSend = Arrays.copyOfRange(toSend, n, toSend.length);
        return n;
    }
}
