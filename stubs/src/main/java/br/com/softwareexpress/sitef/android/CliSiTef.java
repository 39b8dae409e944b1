// Stand-in for the CliSiTef payment client with its SiTef server and pinpad (a billing service,
// not rebuilt here). The host side queues the SiTef side's dialogue: prompts and a final result.
// startTransaction posts the first prompt on the message Handler, each continueTransaction
// records the reply and posts the next, and after the last prompt the result follows.
package br.com.softwareexpress.sitef.android;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class CliSiTef {

    /**
     * Answered to startTransaction before configure.
     */
    public static final int NOT_CONFIGURED = -1;

    /**
     * The result that ends a dialogue cut short by abortTransaction.
     */
    public static final int ABORTED = -2;

    /**
     * The instance built last, for the host side to queue the dialogue on and read what the app
     * sent.
     */
    public static CliSiTef lastInstance;

    public final PinPad pinpad = new PinPad();

    private Handler messageHandler;

    private boolean debug;

    private String[] configuration;

    private ICliSiTefListener listener;

    private Object[] transaction;

    private final Deque<Step> steps = new ArrayDeque<>();

    private String buffer = "";

    private final List<String> replies = new ArrayList<>();

    private Integer finishConfirmation;

    private Integer abortCode;

    public CliSiTef(Context context) {
        lastInstance = this;
    }

    public void setMessageHandler(Handler handler) {
        messageHandler = handler;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int configure(String ip, String storeId, String terminalId, String parameters) {
        configuration = new String[] {ip, storeId, terminalId, parameters};
        return 0;
    }

    public String getBuffer() {
        return buffer;
    }

    public int startTransaction(ICliSiTefListener listener, int functionId, String trnAmount, String taxInvoiceNumber,
                                String taxInvoiceDate, String taxInvoiceTime, String cashierOperator, String trnParams) {
        if (configuration == null) {
            return NOT_CONFIGURED;
        }
        this.listener = listener;
        transaction = new Object[] {functionId, trnAmount, taxInvoiceNumber, taxInvoiceDate, taxInvoiceTime,
                cashierOperator, trnParams};
        postNextStep();
        return 0;
    }

    public int continueTransaction(String data) {
        replies.add(data);
        postNextStep();
        return 0;
    }

    public int finishTransaction(int confirm) {
        finishConfirmation = confirm;
        return 0;
    }

    public int abortTransaction(int continua) {
        abortCode = continua;
        steps.clear();
        queueResult(1, ABORTED);
        postNextStep();
        return 0;
    }

    private void postNextStep() {
        messageHandler.post(() -> {
            Step step = steps.poll();
            if (step == null || listener == null) {
                return;
            }
            if (step.text == null) {
                ICliSiTefListener finished = listener;
                listener = null;
                finished.onTransactionResult(step.first, step.second);
            } else {
                buffer = step.text;
                listener.onData(1, step.first, step.second, 0, 0, buffer.getBytes());
            }
        });
    }

    // The SiTef side, played by the host.

    /**
     * Queues a prompt: its command, the field it is about and the text in the buffer.
     */
    public void queuePrompt(int command, int fieldId, String text) {
        steps.add(new Step(command, fieldId, text));
    }

    /**
     * Queues the result that ends the dialogue: its stage and code (0 approved).
     */
    public void queueResult(int stage, int resultCode) {
        steps.add(new Step(stage, resultCode, null));
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * ip, store, terminal and parameters as configured, or null before configure.
     */
    public String[] getConfiguration() {
        return configuration;
    }

    /**
     * startTransaction's function, amount, tax invoice number, date and time, operator and
     * restrictions.
     */
    public Object[] getTransaction() {
        return transaction;
    }

    public List<String> getReplies() {
        return replies;
    }

    public Integer getFinishConfirmation() {
        return finishConfirmation;
    }

    public Integer getAbortCode() {
        return abortCode;
    }

    /**
     * A prompt (command, field id and text) or, without text, the result (stage and code).
     */
    private static class Step {
        final int first;
        final int second;
        final String text;

        Step(int first, int second, String text) {
            this.first = first;
            this.second = second;
            this.text = text;
        }
    }
}
