/*
 * Hosts the Flutter UI and connects it to card payment and device hardware: Dart calls on the
 * method channel are routed to a TefHandler, to the static USB PINPad helper, or to the TecToy
 * device for the status LED and printer. TEF results come back through the TefCallback overrides
 * and are pushed to Dart over the event channel as maps holding an eventName and data.
 * configureFlutterEngine must run first, since it creates the TecToy instance, copies the CliSiTef
 * assets and builds the TefHandler before any channel call can reach them. The eventSink field is
 * shared: the stream handler sets and clears it, and every event send reads it.
 */
package com.fenvotec.sammiauto;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.itfast.tectoy.CorLed;
import br.com.itfast.tectoy.Dispositivo;
import br.com.itfast.tectoy.TecToy;

import com.fenvotec.sammiauto.sitef.TefHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements TefHandler.TefCallback {
  
  /**
   * Both channel names must match the strings the Dart side uses, or calls and events never
   * arrive.
   */
  private static final String METHOD_CHANNEL_NAME = "samples.flutter.sammi/Card";
  private static final String EVENT_CHANNEL_NAME = "samples.flutter.sammi/TefEvents";
  private EventChannel.EventSink eventSink;
  private TefHandler tefHandler;
  /**
   * Static, so it outlives this activity; it stays null on SDK 31 and above, and the led and imp
   * cases check for that before use.
   */
  public static TecToy tectoy;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);

      if (Build.VERSION.SDK_INT >= 31) {
          Log.e("MainActivity", "TecToy SDK incompatível com Android 12+. Inicialização ignorada.");
          tectoy = null;
      } else {
          // Uses the application context because the instance is held in a static field that
          // outlives the activity.
          tectoy = new TecToy(Dispositivo.K2, getApplicationContext());
      }

      // Garante permissão de armazenamento para o CliSiTef salvar o log do PINPad
      requestStoragePermissionAndSetup();
      // This activity is passed twice; because it implements TefCallback, TEF output reaches Dart
      // through the four override methods at the end of the class.
      this.tefHandler = new TefHandler(this, this);

      new MethodChannel(
              flutterEngine.getDartExecutor().getBinaryMessenger(),
              METHOD_CHANNEL_NAME
      ).setMethodCallHandler((call, result) -> {
          // Unchecked cast; startTransaction, continueTransaction, finishTransaction and configure
          // read from this map, so Dart must send a map there, with Dart ints for the Integer
          // keys.
          Map<String, Object> args = (Map<String, Object>) call.arguments;

          switch (call.method) {
              case "startTransaction":
                  result.success(tefHandler.startTransaction(
                      (Integer) args.get("modalidade"),
                      (String) args.get("valor"),
                      (String) args.get("docFiscal"),
                      (String) args.get("dataFiscal"),
                      (String) args.get("horaFiscal"),
                      (String) args.get("operador"),
                      (String) args.get("restricoes")
                  ));
                  break;
              case "continueTransaction":
                  tefHandler.continueTransaction((String) args.get("data"));
                  result.success(null);
                  break;
              case "finishTransaction":
                  tefHandler.finishTransaction((Integer) args.get("confirm"));
                  result.success(null);
                  break;
              case "abortTransaction":
                  tefHandler.abortTransaction();
                  result.success(null);
                  break;
              case "configure":
                  tefHandler.configure(
                      (String) args.get("ip"),
                      (String) args.get("empresa"),
                      (String) args.get("terminal"),
                      (String) args.get("vpn"),
                      (String) args.get("comExterna"),
                      (String) args.get("otp"),
                      (String) args.get("uuid"),
                      (String) args.get("msg")
                  );
                  result.success(null);
                  break;
              // Looks up the PINPad by its fixed vendor and product IDs. If permission is still
              // missing, the connection is only made later in the USB permission receiver, so
              // success here does not mean the device is ready.
              case "initConnection":
                  UsbHandlerPin.init(this);
                  result.success(null);
                  break;
              case "sendTransaction":
                  try {
                      // The whole argument map becomes the JSON that UsbHandlerPin parses into a
                      // TransactionRequest. A missing connection or a failed send is logged inside
                      // UsbHandlerPin and not thrown, so SEND_ERROR mostly reports a bad argument
                      // shape.
                      JSONObject json = new JSONObject((Map<?, ?>) call.arguments);
                      UsbHandlerPin.sendTransaction(json);
                      result.success(null);
                  } catch (Exception e) {
                      result.error("SEND_ERROR", e.getMessage(), null);
                  }
                  break;
              // Returns whatever the background reader last stored: the reset placeholder until a
              // reply arrives, then the response JSON, a timeout text or a USB error text. Dart
              // has to poll this.
              case "getResponse":
                  result.success(UsbHandlerPin.getLastResponse());
                  break;
              case "led":
                if (tectoy == null) {
                    result.error("TECTOY_UNAVAILABLE", "TecToy não disponível neste Android (SDK incompatível com Android 12+).", null);
                    break;
                }
                HashMap<String, Object> argsLed = call.argument("args");
                    // The colour sits in a nested map under the key "args", not at the top level.
                    String color = argsLed == null ? null : (String) argsLed.get("color");

                    if ("VERDE".equals(color)) {
                        tectoy.ligarLedStatus(CorLed.VERDE);
                    } else if ("VERMELHO".equals(color)) {
                        tectoy.ligarLedStatus(CorLed.VERMELHO);
                    } else if ("AZUL".equals(color)) {
                        tectoy.ligarLedStatus(CorLed.AZUL);
                    } else {
                        // Anything other than the three exact uppercase names turns the LED off,
                        // including a missing map, a null colour or "verde" in lowercase.
                        tectoy.desligarLedStatus();
                    }

                result.success(null);
                break;
            case "imp":
                if (tectoy == null) {
                    result.error("TECTOY_UNAVAILABLE", "TecToy não disponível neste Android (SDK incompatível com Android 12+).", null);
                    break;
                }
                HashMap<String, Object> argsImp = call.argument("args");
                    // A Dart Uint8List arrives as byte[] through the standard message codec; any
                    // other type makes this cast throw.
                    byte[] impBody = argsImp == null ? null : (byte[]) argsImp.get("impBody");
                    if (impBody == null) {
                        result.error("IMP_INVALID", "impBody não informado.", null);
                        break;
                    }

                    tectoy.imprimir(impBody);
                result.success(null);
                break;
              default:
                  result.notImplemented();
                  break;
          }
      });

      // Events are only delivered while Dart listens; anything sent while eventSink is null is
      // dropped, not queued.
      new EventChannel(
              flutterEngine.getDartExecutor().getBinaryMessenger(),
              EVENT_CHANNEL_NAME
      ).setStreamHandler(new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
              eventSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
              eventSink = null;
          }
      });
  }

  // --- SOLICITAÇÃO DE PERMISSÃO ---

  private static final int REQ_STORAGE = 1001;

  /**
   * Copia os assets do CliSiTef para o armazenamento interno e pede a
   * permissão de WRITE_EXTERNAL_STORAGE, se ainda não concedida.
   */
  private void requestStoragePermissionAndSetup() {
      // The assets go to the app's own files dir, which needs no permission, so they are copied
      // now whatever the answer; the permission is for the PINPad log.
      copyCliSiTefAssets();
      // When the permission is already granted, no dialog is shown and setup ends here.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED) {
          return;
      }

      // The request is asynchronous; the answer arrives in onRequestPermissionsResult with the
      // same request code.
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Other request codes are left to the superclass call above.
      if (requestCode == REQ_STORAGE) {
          // The assets were already copied at setup; only the PINPad log depends on the answer. An
          // empty grantResults means the request was interrupted, and it is treated like a denial.
          if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
              Log.e("MainActivity", "Permissão WRITE_EXTERNAL_STORAGE negada — logs CliSiTef desabilitados.");
          }
      }
  }

  /**
   * Copia os arquivos CLSIT e Mens.txt da pasta assets/ para o diretório
   * interno do app (getFilesDir).
   */
  private void copyCliSiTefAssets() {
      // Both files are rewritten on every setup, replacing any earlier copies in the files
      // directory.
      String[] files = {"CLSIT", "Mens.txt"};
      File filesDir = getFilesDir();
      for (String name : files) {
          File out = new File(filesDir, name);
          try (InputStream in = getAssets().open(name);
               OutputStream os = new FileOutputStream(out)) {
              byte[] buf = new byte[4096];
              int len;
              // Copies in chunks of up to 4096 bytes; a 10000-byte asset is written as 4096, 4096
              // and then 1808 bytes.
              while ((len = in.read(buf)) != -1) {
                  os.write(buf, 0, len);
              }
          } catch (IOException e) {
              // A failure is only logged, and the loop still tries the next file.
              Log.e("MainActivity", "Falha ao copiar asset " + name + ": " + e.getMessage());
          }
      }
  }

  // --- CALLBACKS DA TELA DA MAQUININHA ---

  private void sendEventToFlutter(String eventName, Object data) {
      if (eventSink != null) {
          // Every event has the same shape, so Dart can switch on eventName and then read data.
          Map<String, Object> eventData = new HashMap<>();
          eventData.put("eventName", eventName);
          eventData.put("data", data);
          // EventSink must be called on the main thread, while TEF callbacks may come from other
          // threads. The listener may cancel before the runnable runs, so it checks again there.
          runOnUiThread(() -> {
              if (eventSink != null) {
                  eventSink.success(eventData);
              }
          });
      }
  }

  @Override
  public void onTefDisplay(Map<String, String> data) {
      // The map from TefHandler is forwarded as it is, so its keys are whatever TefHandler puts in
      // it.
      sendEventToFlutter("onDisplay", data);
  }

  @Override
  public void onTefRequiresAction(Map<String, String> data) {
      // Marks a step where the Dart side is expected to answer, which it does through the
      // continueTransaction call.
      sendEventToFlutter("onActionRequired", data);
  }

  @Override
  public void onTefSuccess(Map<String, String> finalData) {
      // Aciona o evento final para o Flutter
      sendEventToFlutter("onSuccess", finalData);
  }

  @Override
  public void onTefError(int code, String message) {
      // Code and message are packed into one map because an event carries a single data value; for
      // code 10, Dart receives data with resultCode 10 and the message text.
      Map<String, Object> errData = new HashMap<>();
      errData.put("resultCode", code);
      errData.put("message", message);
      sendEventToFlutter("onError", errData);
  }
}
