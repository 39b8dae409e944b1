package com.fenvotec.sammiauto;

import static org.junit.Assert.assertEquals;

import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;
import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentDataTest {

    /** Base64 of json followed by its CRC, as the terminal sends it between 0x16 and 0x17. */
    static byte[] payload(String json) {
        byte[] b64 = java.util.Base64.getEncoder().encode(json.getBytes());
        byte[] crc = CRC16CCITT.computeChecksum(b64);
        byte[] payload = Arrays.copyOf(b64, b64.length + 2);
        payload[b64.length] = crc[0];
        payload[b64.length + 1] = crc[1];
        return payload;
    }

    @Test
    public void responseKeepsEveryFieldAndNumberUnchanged() {
        String json = "{\"status\":\"APPROVED\",\"amount\":1050,\"rate\":1.25,\"terminalOnly\":{\"id\":7}}";
        TransactionResponse response = TreatmentData.parsePayload(payload(json));
        assertEquals(json, new Gson().toJson(response));
    }
}
