/*
 * Drives the Flutter activity the way the Dart side does. Calls go to the Card method channel
 * through the engine's binary messenger, and the answers come back to this class as a
 * MethodChannel.Result. Events arriving on the TefEvents channel are collected in order. The tests
 * cover SiTef configuration, a scripted transaction session, a USB card terminal answering
 * requests, the TecToy LED and printer below API 31, and the copying of the CliSiTef asset files.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;

import br.com.itfast.tectoy.CorLed;
import br.com.softwareexpress.sitef.android.CliSiTef;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import usbhost.CardTerminal;
import usbhost.ShadowHostUsbManager;

/** Each job as the Dart side runs it through the Flutter channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements MethodChannel.Result {

    private static final String EVENTS = "samples.flutter.sammi/TefEvents";
    /**
     * Every event map received since start, in arrival order; lastEvent reads the newest one.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    private MainActivity activity;
    private BinaryMessenger dart;
    /**
     * Set by whichever of success, error or notImplemented the last call triggered.
     */
    private Object answer;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.listen(EVENTS, null, event -> events.add((Map<?, ?>) event));
    }

    /** The method's result, "error CODE" or "notImplemented". */
    private Object call(String method, Object arguments) {
        // Idling lets the handler run and reply before answer is read. answer is never cleared, so
        // a call that does not reply returns the previous answer.
        dart.invokeMethod("samples.flutter.sammi/Card", method, arguments, this);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    public void success(Object result) {
        answer = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer = "error " + errorCode;
    }

    public void notImplemented() {
        answer = "notImplemented";
    }

    /**
     * comExterna picks the communication settings that configure writes; the other values are
     * fixed test data.
     */
    private static Map<String, Object> config(String comExterna) {
        return Map.of("ip", "127.0.0.1", "empresa", "0001", "terminal", "T1", "vpn", "", "comExterna", comExterna,
                "otp", "", "uuid", "", "msg", "SAMMI");
    }

    private static Map<String, Object> sale() {
        return Map.of("modalidade", 3, "valor", "10,50", "docFiscal", "1", "dataFiscal", "20240101", "horaFiscal", "1200",
                "operador", "OP1", "restricoes", "");
    }

    /** Arguments nested under "args", as the Dart side sends led and imp. */
    private static Map<String, Object> args(String key, Object value) {
        return Map.of("args", new HashMap<>(Map.of(key, value)));
    }

    private Object lastEvent(String name) {
        // Fails if the newest event has another name; on an empty list get(-1) throws.
        Map<?, ?> event = events.get(events.size() - 1);
        assertEquals(name, event.get("eventName"));
        return event.get("data");
    }

    @Test
    public void configureSetsTheParametersChosenByComExterna() {
        start();
        // Taken before configure, because the later getConfiguration checks expect configure to
        // set up this same instance.
        CliSiTef sitef = CliSiTef.lastInstance;
        call("configure", config("3"));
        // comExterna 3 gives GSURF.SSL over ANDROID_USB and 7 gives COMNECT. 0 drops the external
        // setting, switches the pin pad to ANDROID_AUTO and turns debug on.
        assertArrayEquals(new String[] {"127.0.0.1", "0001", "T1",
                "[TipoPinPad=ANDROID_USB;TipoComunicacaoExterna=GSURF.SSL;DevolveStringQRCode=0;]"}, sitef.getConfiguration());
        assertEquals("SAMMI", sitef.pinpad.getDisplayMessage());
        call("configure", config("7"));
        assertEquals("[TipoPinPad=ANDROID_USB;TipoComunicacaoExterna=COMNECT;DevolveStringQRCode=0;]", sitef.getConfiguration()[3]);
        assertFalse(sitef.isDebug());
        call("configure", config("0"));
        assertEquals("[TipoPinPad=ANDROID_AUTO;DevolveStringQRCode=0;]", sitef.getConfiguration()[3]);
        assertTrue(sitef.isDebug());
    }

    @Test
    public void sessionRelaysPromptsAndResultsUntilTheListenerCancels() {
        start();
        call("configure", config("3"));
        CliSiTef sitef = CliSiTef.lastInstance;
        // The prompts run in queue order: two commands with field 0, then five result fields whose
        // buffers are their own keys, then a final result.
        sitef.queuePrompt(1, 0, "AGUARDE");
        sitef.queuePrompt(20, 0, "CONFIRMA?");
        int[] fields = {134, 135, 156, 121, 122};
        String[] keys = {"nsu", "autorizacao", "bandeira", "viaCliente", "viaEstabelecimento"};
        for (int i = 0; i < fields.length; i++) {
            sitef.queuePrompt(0, fields[i], keys[i]);
        }
        sitef.queueResult(1, 0);
        // startTransaction answers 0 and runs the prompts until CONFIRMA? needs input; AGUARDE
        // goes out as the first event.
        assertEquals(0, call("startTransaction", sale()));
        assertEquals(Map.of("command", "1", "fieldId", "0", "buffer", "AGUARDE"), events.get(0).get("data"));
        assertEquals(Map.of("command", "20", "fieldId", "0", "buffer", "CONFIRMA?"), lastEvent("onActionRequired"));
        // At this point one reply, "0", has gone back to SiTef.
        assertEquals(List.of("0"), sitef.getReplies());
        // The Dart reply "1" answers CONFIRMA?, each of the five field prompts then gets an empty
        // reply, and onSuccess carries every field's buffer under its key.
        call("continueTransaction", Map.of("data", "1"));
        Map<?, ?> result = (Map<?, ?>) lastEvent("onSuccess");
        for (String key : keys) {
            assertEquals(key, result.get(key));
        }
        assertEquals(Arrays.asList("0", "1", "", "", "", "", ""), sitef.getReplies());
        // The confirm value reaches SiTef's finish unchanged.
        call("finishTransaction", Map.of("confirm", 1));
        assertEquals(Integer.valueOf(1), sitef.getFinishConfirmation());

        // After Dart cancels the event stream, a new session sends no events, and an unknown
        // method reports notImplemented.
        dart.cancel(EVENTS, null);
        int seen = events.size();
        sitef.queuePrompt(20, 0, "CONFIRMA?");
        call("startTransaction", sale());
        assertEquals(seen, events.size());
        assertEquals("notImplemented", call("refund", null));
    }

    private Object response() throws InterruptedException {
        // Asks up to 100 times, 50 ms apart, while the answer is "sem resposta". The last answer
        // is returned, so a timeout shows up as that text.
        for (int i = 0; i < 100 && "sem resposta".equals(call("getResponse", null)); i++) {
            Thread.sleep(50);
        }
        return answer;
    }

    @Test
    public void terminalConnectsOnPermissionAndAnswersTheSentRequest() throws Exception {
        ShadowHostUsbManager usbHost = ShadowHostUsbManager.get();
        CardTerminal terminal = new CardTerminal();
        UsbDevice device = CardTerminal.device("/dev/bus/usb/001/010");
        usbHost.attach(device, terminal, false);
        start();
        // Before any connection the answer is "Sem resposta" with a capital S, unlike the "sem
        // resposta" seen once a request is pending.
        assertEquals("Sem resposta", call("getResponse", null));
        call("initConnection", null);
        Map<String, Object> credit = Map.of("type", "CREDIT", "amount", 1050);
        call("sendTransaction", credit);
        // Without permission initConnection cannot connect, so the terminal never gets the
        // request.
        assertNull(terminal.request());
        assertEquals("Sem resposta", call("getResponse", null));

        // The grant connects the terminal; the request is sent again because the first one was
        // never delivered.
        usbHost.answerPermission(device, true);
        shadowOf(Looper.getMainLooper()).idle();
        call("sendTransaction", credit);
        assertEquals("sem resposta", call("getResponse", null));
        terminal.presentCard();
        // The answer is the request's fields with an APPROVED status, once a card is presented.
        assertEquals("{\"type\":\"CREDIT\",\"amount\":1050,\"status\":\"APPROVED\"}", response());

        // Another terminal, attached with permission, is connected at once.
        usbHost.removeUsbDevice(device);
        CardTerminal other = new CardTerminal();
        usbHost.attach(CardTerminal.device("/dev/bus/usb/001/011"), other, true);
        call("initConnection", null);
        call("sendTransaction", Map.of("type", "DEBIT", "amount", 700));
        other.presentCard();
        assertEquals("{\"type\":\"DEBIT\",\"amount\":700,\"status\":\"APPROVED\"}", response());
    }

    @Test
    public void ledAndPrinterReachTecToyOnlyBelowApi31() {
        start();
        // On the default SDK both calls fail with TECTOY_UNAVAILABLE; SDK_INT is then forced to 30
        // and a new activity is started so that TecToy is used.
        assertEquals("error TECTOY_UNAVAILABLE", call("led", args("color", "VERDE")));
        assertEquals("error TECTOY_UNAVAILABLE", call("imp", args("impBody", new byte[] {1})));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            start();
            for (CorLed colour : CorLed.values()) {
                call("led", args("color", colour.name()));
                assertEquals(colour, MainActivity.tectoy.getLedStatus());
            }
            // An unknown colour name clears the LED status, and so does a call without arguments.
            call("led", args("color", "ROXO"));
            assertNull(MainActivity.tectoy.getLedStatus());
            call("led", args("color", "AZUL"));
            call("led", null);
            assertNull(MainActivity.tectoy.getLedStatus());
            // imp without arguments fails with IMP_INVALID; otherwise its bytes reach the printer
            // unchanged.
            assertEquals("error IMP_INVALID", call("imp", null));
            call("imp", args("impBody", new byte[] {0x1b, 'A'}));
            assertArrayEquals(new byte[] {0x1b, 'A'}, MainActivity.tectoy.getImpresso());
        } finally {
            // Restored in finally, so a failed assertion cannot leave SDK_INT at 30 for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private boolean assetsCopied() {
        return new File(activity.getFilesDir(), "CLSIT").exists() && new File(activity.getFilesDir(), "Mens.txt").exists();
    }

    @Test
    public void cliSiTefAssetsAreCopiedWhateverTheStorageAnswer() {
        start();
        assertTrue(assetsCopied());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Whether storage permission is denied or granted, the asset files stay in place.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(assetsCopied());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(assetsCopied());

        // The files are deleted and the permission is granted before the next start, so that start
        // must copy the files again without asking.
        for (File file : activity.getFilesDir().listFiles()) {
            file.delete();
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertTrue(assetsCopied());
    }
}
