/*
 * Acts as the USB peripheral itself: every write is accepted whole, and each read returns the next
 * queued chunk, or -1 when the queue is empty. The test splits one response frame into two chunks
 * with a lone 0x15 between them, and checks that UsbHandlerPin still reassembles the JSON.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import usbhost.CardTerminal;
import usbhost.ShadowHostUsbManager;
import usbhost.UsbPeripheral;

@RunWith(RobolectricTestRunner.class)
public class UsbHandlerPinTest implements UsbPeripheral {

    private final Deque<byte[]> reads = new ArrayDeque<>();

    /** UsbHandlerPin's state is static: what this test changes is put back for the other tests. */
    private final boolean wasConnected = ReflectionHelpers.getStaticField(UsbHandlerPin.class, "isConnected");
    private final String lastMessage = UsbHandlerPin.getLastResponse();

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(UsbHandlerPin.class, "isConnected", wasConnected);
        ReflectionHelpers.setStaticField(UsbHandlerPin.class, "lastMessage", lastMessage);
    }

    public int fromHost(byte[] data) {
        return data.length;
    }

    public synchronized int toHost(byte[] buffer, int offset, int length, int timeoutMs) {
        byte[] read = reads.poll();
        if (read == null) {
            return -1;
        }
        // Copies the whole chunk to offset; the chunks here are never longer than one frame.
        System.arraycopy(read, 0, buffer, offset, read.length);
        return read.length;
    }

    @Test
    public void aLoneWaitByteBetweenTheFramesPartsIsSkipped() throws Exception {
        String json = "{\"status\":\"OK\"}";
        byte[] frame = TreatmentDataTest.frame(json);
        // The frame is cut after its first 5 bytes, so the 0x15 arrives in the middle of the
        // frame.
        reads.addAll(Arrays.asList(Arrays.copyOf(frame, 5), new byte[] {0x15}, Arrays.copyOfRange(frame, 5, frame.length)));
        ShadowHostUsbManager.get().attach(CardTerminal.device("/dev/bus/usb/001/020"), this, true);
        UsbHandlerPin.init(RuntimeEnvironment.getApplication());
        UsbHandlerPin.sendTransaction(new JSONObject().put("type", "CREDIT"));
        // Waits up to 100 rounds of 50 ms for the reply to replace "sem resposta".
        for (int i = 0; i < 100 && UsbHandlerPin.getLastResponse().equals("sem resposta"); i++) {
            Thread.sleep(50);
        }
        assertEquals(json, UsbHandlerPin.getLastResponse());
    }
}
