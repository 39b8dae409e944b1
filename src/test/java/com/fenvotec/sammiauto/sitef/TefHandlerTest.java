/*
 * Exercises TefHandler against the CliSiTef client, with the test itself as the callback that
 * records actions, success data and errors. Each test queues prompts and results on the client,
 * starts a transaction, then runs the main looper so the handler works through the queue. Prompts
 * the handler can answer alone get replies at once. Others are reported through
 * onTefRequiresAction and wait for continueTransaction or abortTransaction. The client's received
 * replies, the recorded actions and the final callback are then compared with each case's
 * expectations.
 */
package com.fenvotec.sammiauto.sitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.softwareexpress.sitef.android.CliSiTef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TefHandlerTest implements TefHandler.TefCallback {

    /** "command:buffer" of each onActionRequired. */
    private final List<String> actions = new ArrayList<>();
    private Map<String, String> success;
    private String error;
    private TefHandler tef;
    private CliSiTef sitef;

    @Before
    public void configure() {
        tef = new TefHandler(RuntimeEnvironment.getApplication(), this);
        // Taken right after the handler is built; the assertions below rely on this client
        // receiving that handler's prompts and replies.
        sitef = CliSiTef.lastInstance;
        // The otp-1 and uuid-1 values configured here come back later as the replies to prompts
        // 29/4090 and 29/4094.
        tef.configure("127.0.0.1", "0001", "T1", "", "3", "otp-1", "uuid-1", "SAMMI");
    }

    public void onTefDisplay(Map<String, String> data) {
    }

    public void onTefRequiresAction(Map<String, String> data) {
        actions.add(data.get("command") + ":" + data.get("buffer"));
    }

    public void onTefSuccess(Map<String, String> data) {
        success = data;
    }

    public void onTefError(int errorCode, String errorMessage) {
        error = errorCode + " " + errorMessage;
    }

    private void start() {
        // idle drains every task posted to the main looper, so the queued prompts run until the
        // end or until one waits for the caller.
        tef.startTransaction(3, "10,50", "1", "20240101", "1200", "OP1", "");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsAreAnsweredAtOnceOrWaitForTheCaller() {
        // These eleven commands are answered without asking the caller, each with "0", which is
        // why only the waiting commands appear in actions.
        for (int command : new int[] {1, 2, 3, 4, 11, 12, 13, 14, 15, 16, 19}) {
            sitef.queuePrompt(command, 0, "M");
        }
        // Command 29 replies with the configured value for fields 4090 and 4094 and with an empty
        // string for any other field, as does command 99.
        sitef.queuePrompt(29, 4090, "");
        sitef.queuePrompt(29, 4094, "");
        sitef.queuePrompt(29, 1, "");
        sitef.queuePrompt(99, 0, "");
        int[] waiting = {20, 21, 22, 30, 34, 35};
        for (int command : waiting) {
            sitef.queuePrompt(command, 0, "Q");
        }
        start();
        // Each waiting command must be the last action reported before its answer;
        // continueTransaction sends the answer and idle lets the handler reach the next prompt.
        for (int command : waiting) {
            assertEquals(command + ":Q", actions.get(actions.size() - 1));
            tef.continueTransaction("r" + command);
            idle();
        }
        assertEquals(waiting.length, actions.size());
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "otp-1", "uuid-1", "", "",
                "r20", "r21", "r22", "r30", "r34", "r35"), sitef.getReplies());
    }

    @Test
    public void resultFieldsEndInTheSuccessMapAndRefusalsInErrors() {
        // Command 0 prompts carry result fields; 999 has no mapping, so the map ends with nine
        // named entries plus resultCode, and every prompt is answered with an empty string.
        int[] fields = {156, 158, 121, 122, 134, 135, 2021, 950, 2, 999};
        for (int field : fields) {
            sitef.queuePrompt(0, field, "F" + field);
        }
        sitef.queueResult(1, 0);
        start();
        // qrCode is present with an empty value even without a QR prompt, so it is removed before
        // the rest is compared.
        assertEquals("", success.remove("qrCode"));
        assertEquals(Map.of("resultCode", "0", "bandeira", "F156", "codigoRede", "F158", "viaCliente", "F121",
                "viaEstabelecimento", "F122", "nsu", "F134", "autorizacao", "F135", "numeroCartaoMascarado", "F2021",
                "cnpj", "F950", "tipoCartao", "F2"), success);
        assertEquals(Collections.nCopies(fields.length, ""), sitef.getReplies());

        // A second run on the same handler with a negative result must end in onTefError, not
        // onTefSuccess.
        sitef.queueResult(1, -5);
        start();
        assertEquals("-5 Transação negada ou cancelada.", error);
    }

    @Test
    public void abortDuringQrIsAnsweredAtTheNextPrompt() {
        // The repeated QR-A must be reported only once, and command 51 is answered without
        // reaching the caller.
        sitef.queuePrompt(50, 0, "QR-A");
        sitef.queuePrompt(50, 0, "QR-A");
        sitef.queuePrompt(50, 0, "QR-B");
        sitef.queuePrompt(51, 0, "");
        sitef.queuePrompt(50, 0, "QR-C");
        sitef.queueResult(1, 0);
        tef.startTransaction(3, "10,50", "1", "20240101", "1200", "OP1", "");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // runOneTask steps one prompt at a time so each abort lands between known prompts; while a
        // QR code is shown, an abort is not passed to the client but answered with -1 at the next
        // prompt, and the transaction still succeeds.
        looper.runOneTask();
        tef.abortTransaction();
        looper.runOneTask();
        looper.runOneTask();
        tef.abortTransaction();
        idle();
        assertEquals(Arrays.asList("", "-1", "", "-1", ""), sitef.getReplies());
        assertEquals(Arrays.asList("50:QR-A", "50:QR-B", "50:QR-C"), actions);
        assertEquals("QR-C", success.get("qrCode"));
        assertNull(sitef.getAbortCode());

        // An abort while the handler waits for the caller on command 20 goes to the client
        // instead, with abort code 1, and ends in the error callback.
        sitef.queuePrompt(20, 0, "CONFIRMA?");
        start();
        tef.abortTransaction();
        idle();
        assertEquals(Integer.valueOf(1), sitef.getAbortCode());
        assertEquals(CliSiTef.ABORTED + " Transação negada ou cancelada.", error);
    }
}
