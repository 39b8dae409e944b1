// Host side: starts the payment app's MainActivity under Robolectric with the card terminal
// attached and permitted, plays a short Dart session on its channels against the CliSiTef and
// card terminal stand-ins, and prints each method's result and each event.
package com.fenvotec.sammiauto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.softwareexpress.sitef.android.CliSiTef;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import usbhost.CardTerminal;
import usbhost.ShadowHostUsbManager;

@RunWith(RobolectricTestRunner.class)
public class PaymentAppLaunch {

    /**
     * The Dart side's messenger. It is set in start before any call to answer, which dereferences
     * it.
     */
    private BinaryMessenger dart;

    /** Calls method as the Dart side does and gives back its answer as text. */
    private String answer(String method, Object arguments) {
        StringBuilder answer = new StringBuilder();
        dart.invokeMethod("samples.flutter.sammi/Card", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.append(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.append("error ").append(errorCode).append(": ").append(errorMessage);
            }

            @Override
            public void notImplemented() {
                answer.append("not implemented");
            }
        });
        return answer.toString();
    }

    /** Calls method, prints its answer, then lets the main looper run what the call posted. */
    private void call(String method, Object arguments) {
        System.out.println(method + " -> " + answer(method, arguments));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws InterruptedException {
        CardTerminal terminal = new CardTerminal();
        ShadowHostUsbManager.get().attach(CardTerminal.device("/dev/bus/usb/001/002"), terminal, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.listen("samples.flutter.sammi/TefEvents", null, event -> System.out.println("event " + event));

        call("configure", Map.of("ip", "127.0.0.1", "empresa", "00000000", "terminal", "SE000001", "vpn", "",
                "comExterna", "3", "otp", "123456", "uuid", "uuid-1", "msg", "SAMMI AUTO"));
        CliSiTef sitef = CliSiTef.lastInstance;
        // The steps must be queued before startTransaction is idled, because each posted step
        // takes the queue head when it runs. Any step still queued when the result ends the
        // dialogue is never delivered.
        sitef.queuePrompt(1, 0, "INSIRA OU PASSE O CARTAO");
        sitef.queuePrompt(20, 0, "CONFIRMA A VENDA?");
        sitef.queuePrompt(0, 134, "000123");
        sitef.queuePrompt(0, 135, "A1B2C3");
        sitef.queuePrompt(0, 156, "VISA");
        sitef.queuePrompt(0, 121, "VIA CLIENTE");
        sitef.queuePrompt(0, 122, "VIA ESTABELECIMENTO");
        sitef.queueResult(1, 0);
        call("startTransaction", Map.of("modalidade", 3, "valor", "10,50", "docFiscal", "1", "dataFiscal", "20240101",
                "horaFiscal", "120000", "operador", "OP1", "restricoes", ""));
        call("continueTransaction", Map.of("data", "0"));
        call("finishTransaction", Map.of("confirm", 1));
        System.out.println("CliSiTef: configuration " + String.join(" ", sitef.getConfiguration()) + ", replies "
                + sitef.getReplies() + ", finish " + sitef.getFinishConfirmation());

        call("initConnection", null);
        call("sendTransaction", Map.of("type", "CREDIT", "amount", 1050, "installment", 1));
        call("getResponse", null);
        System.out.println("terminal got " + terminal.request());
        terminal.presentCard();
        // The loop treats this text as "no answer yet" and keeps asking every 100 ms for up to 5
        // seconds. It never idles the main looper, so only work that does not wait on the main
        // looper can change the answer.
        String response = "sem resposta";
        long end = System.currentTimeMillis() + 5000;
        while (response.equals("sem resposta") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            response = answer("getResponse", null);
        }
        System.out.println("getResponse -> " + response);
    }
}
