/*
 * Tests TreatmentData's frame codec. A frame is 0x16, then the Base64 of the JSON, then a two-byte
 * CRC16-CCITT of that Base64, then 0x17. The payload and frame helpers build such frames and are
 * reused by UsbHandlerPinTest. The tests check that a response keeps its JSON intact, that a
 * request is framed the same way, and that a bad CRC or an incomplete frame gives null.
 */
package com.fenvotec.sammiauto;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvotec.sammiauto.model.TransactionRequest;
import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentDataTest {

    /** Base64 of json followed by its CRC, as the terminal sends it between 0x16 and 0x17. */
    static byte[] payload(String json) {
        // The CRC covers the Base64 text, not the raw JSON bytes.
        byte[] b64 = java.util.Base64.getEncoder().encode(json.getBytes());
        byte[] crc = CRC16CCITT.computeChecksum(b64);
        byte[] payload = Arrays.copyOf(b64, b64.length + 2);
        payload[b64.length] = crc[0];
        payload[b64.length + 1] = crc[1];
        return payload;
    }

    /** The whole frame: 0x16, payload(json), 0x17. */
    static byte[] frame(String json) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte and back, so the binary CRC bytes
        // pass through the String unchanged.
        return ("\u0016" + new String(payload(json), ISO_8859_1) + "\u0017").getBytes(ISO_8859_1);
    }

    private static final String APPROVED = "{\"status\":\"APPROVED\"}";

    @Test
    public void responseKeepsEveryFieldAndNumberUnchanged() {
        String json = "{\"status\":\"APPROVED\",\"amount\":1050,\"rate\":1.25,\"terminalOnly\":{\"id\":7}}";
        TransactionResponse response = TreatmentData.parsePayload(payload(json));
        // Gson must write back the exact input: the field order, the integer 1050, 1.25 and the
        // nested object all survive.
        assertEquals(json, new Gson().toJson(response));
    }

    @Test
    public void requestFrameIsTheJsonPayloadBetween0x16And0x17() {
        TransactionRequest request = new TransactionRequest("CREDIT", 1050L, "A_VISTA", null, 1, false, false, null, true);
        assertArrayEquals(frame(new Gson().toJson(request)), TreatmentData.sendMsgDirectPin(request));
    }

    @Test
    public void bufferGivesUpItsFirstCompleteFrameAndKeepsTheRest() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The bytes 0x01 and 0x15 before the frame are skipped; the trailing 0x16 'Q' starts a
        // frame that is not finished and stays in the buffer.
        buffer.write(new byte[] {0x01, 0x15});
        buffer.write(frame(APPROVED));
        buffer.write(new byte[] {0x16, 'Q'});
        assertEquals(APPROVED, new Gson().toJson(TreatmentData.findAndProcessPacket(buffer)));
        assertArrayEquals(new byte[] {0x16, 'Q'}, buffer.toByteArray());
        // An unfinished frame gives null and is left in the buffer to wait for more bytes.
        assertNull(TreatmentData.findAndProcessPacket(buffer));
        assertArrayEquals(new byte[] {0x16, 'Q'}, buffer.toByteArray());

        byte[] bad = frame(APPROVED);
        // Flipping a bit in the first Base64 byte breaks the CRC, so the frame gives null and is
        // dropped from the buffer.
        bad[1] ^= 1;
        buffer.reset();
        buffer.write(bad);
        assertNull(TreatmentData.findAndProcessPacket(buffer));
        assertEquals(0, buffer.size());
    }

    @Test
    public void receiveTransactionInfoReadsTheFrameAfterLeadingBytesUpTo0x17() {
        byte[] frame = frame(APPROVED);
        // 99 bytes: a leading 0x15, then the frame, then zeros after its 0x17.
        byte[] input = new byte[99];
        input[0] = 0x15;
        System.arraycopy(frame, 0, input, 1, frame.length);
        assertEquals(APPROVED, new Gson().toJson(TreatmentData.receiveTransactionInfo(input, 99)));
        // Corrupting the frame, or passing only the 0x15, gives null.
        frame[2] ^= 1;
        assertNull(TreatmentData.receiveTransactionInfo(frame, frame.length));
        assertNull(TreatmentData.receiveTransactionInfo(new byte[] {0x15}, 1));
    }
}
