// Stand-in for a USB device of the comm library's vendor (vendor 0x1234, product 0x101): the device
// side of CommUsbHost's pax_send/pax_recv framing. Each frame is a sequence number (low nibble of
// byte 0), an id (low nibble of byte 1), a little-endian payload length (bytes 2 and 3) and the
// payload; the high nibbles of bytes 0 and 1 hold the checksum of set_checksum/verify_checksum.
// Host frames: id 0 carries data, id 1 asks for up to the length in its payload, id 2 asks for the
// status. Replies echo the sequence number: id 1 carries data, id 2 is the status, whose bytes 16
// to 19 give the room left in the device's receive buffer.
package usbhost;

import java.util.ArrayDeque;
import java.util.Arrays;

public class FramedPeer extends PlainPeer {

    /**
     * Size of the device's receive buffer; what the host sent stays in it.
     */
    public static final int CAPACITY = 4096;

    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    @Override
    public synchronized int fromHost(byte[] data) {
        if (data.length < 4 || data.length < length(data) + 4 || checksum(data) != ((data[0] & 0xf0) | (data[1] >> 4 & 0xf))) {
            return data.length;
        }
        int seq = data[0] & 0xf;
        int id = data[1] & 0xf;
        if (id == 0) {
            received.write(data, 4, length(data));
        } else if (id == 1 && toSend.length > 0) {
            int n = Math.min(toSend.length, (data[4] & 0xff) | (data[5] & 0xff) << 8);
            byte[] reply = new byte[n + 4];
            reply[1] = 1;
            reply[2] = (byte) n;
            reply[3] = (byte) (n >> 8);
            System.arraycopy(toSend, 0, reply, 4, n);
            toSend = Arrays.copyOfRange(toSend, n, toSend.length);
            replies.add(frame(seq, reply));
            notifyAll();
            return data.length;
        }
        if (id <= 2) {
            int room = CAPACITY - received.size();
            byte[] status = new byte[20];
            status[1] = 2;
            status[2] = 16;
            for (int i = 0; i < 4; i++) {
                status[16 + i] = (byte) (room >> (8 * i));
            }
            replies.add(frame(seq, status));
            notifyAll();
        }
        return data.length;
    }

    @Override
    public synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        UsbPeripheral.await(this, () -> !replies.isEmpty(), timeoutMs);
        byte[] reply = replies.poll();
        // A reply longer than the transfer overflows it, as on the bus: the reply is lost.
        if (reply == null || reply.length > length) {
            return -1;
        }
        System.arraycopy(reply, 0, buffer, offset, reply.length);
        return reply.length;
    }

    private static int length(byte[] frame) {
        return (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
    }

    /**
     * The byte set_checksum spreads over the high nibbles: the XOR of the length and payload bytes
     * and of the sequence and id nibbles.
     */
    private static int checksum(byte[] frame) {
        int crc = (frame[0] & 0xf) ^ (frame[1] & 0xf);
        for (int i = 2; i < length(frame) + 4; i++) {
            crc ^= frame[i];
        }
        return crc & 0xff;
    }

    private static byte[] frame(int seq, byte[] reply) {
        reply[0] = (byte) seq;
        int crc = checksum(reply);
        reply[0] |= (byte) (crc & 0xf0);
        reply[1] |= (byte) (crc << 4);
        return reply;
    }
}
