// Stand-in for the payment app's USB card terminal (a device, vendor 12216, product 9070, one CDC
// data interface): it takes a request frame (0x16, Base64 of the JSON, CRC-16, 0x17), answers a
// 0x15 wait byte at once and, when the card is presented, a frame of the same layout approving
// the request's type and amount. A frame with a bad CRC gets no answer.
package usbhost;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;

public class CardTerminal implements UsbPeripheral {

    private final Deque<byte[]> toSend = new ArrayDeque<>();

    private byte[] answer;

    private String request;

    /**
     * A terminal device: one CDC data interface with a bulk IN (0x81) endpoint 0 and a bulk OUT
     * (0x01) endpoint 1.
     */
    public static UsbDevice device(String name) {
        return ShadowHostUsbManager.device(name, 12216, 9070, UsbConstants.USB_CLASS_CDC_DATA, 0, 0,
                UsbConstants.USB_ENDPOINT_XFER_BULK, 0x81, 0x01);
    }

    /**
     * The JSON of the last request with a good CRC, or null.
     */
    public synchronized String request() {
        return request;
    }

    /**
     * The cardholder presents the card: the answer to the pending request is sent.
     */
    public synchronized void presentCard() {
        if (answer != null) {
            toSend.add(answer);
            answer = null;
            notifyAll();
        }
    }

    @Override
    public synchronized int fromHost(byte[] data) {
        int start = 0;
        while (start < data.length && data[start] != 0x16) {
            start++;
        }
        int end = data.length - 1;
        while (end > start && data[end] != 0x17) {
            end--;
        }
        if (end - start < 3) {
            return data.length;
        }
        byte[] b64 = Arrays.copyOfRange(data, start + 1, end - 2);
        int crc = crc(b64);
        if (((data[end - 2] & 0xff) << 8 | data[end - 1] & 0xff) != crc) {
            return data.length;
        }
        request = new String(Base64.getDecoder().decode(b64));
        JsonObject json = JsonParser.parseString(request).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("type", json.get("type"));
        reply.add("amount", json.get("amount"));
        reply.addProperty("status", "APPROVED");
        answer = frame(Base64.getEncoder().encode(reply.toString().getBytes()));
        toSend.add(new byte[] {0x15});
        notifyAll();
        return data.length;
    }

    @Override
    public synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        UsbPeripheral.await(this, () -> !toSend.isEmpty(), timeoutMs);
        byte[] chunk = toSend.poll();
        if (chunk == null) {
            return -1;
        }
        int n = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, offset, n);
        if (n < chunk.length) {
            toSend.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
        }
        return n;
    }

    private static byte[] frame(byte[] b64) {
        int crc = crc(b64);
        byte[] frame = new byte[b64.length + 4];
        frame[0] = 0x16;
        System.arraycopy(b64, 0, frame, 1, b64.length);
        frame[b64.length + 1] = (byte) (crc >> 8);
        frame[b64.length + 2] = (byte) crc;
        frame[b64.length + 3] = 0x17;
        return frame;
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0, most significant bit first.
     */
    private static int crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
