package com.fenvotec.sammiauto;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.fenvotec.sammiauto.model.TransactionRequest;
import com.fenvotec.sammiauto.model.TransactionResponse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All state is static, so only one terminal connection exists per process.
 */
public class UsbHandlerPin {

  private static UsbManager usbManager;
  private static UsbDevice usbDevice;
  private static UsbDeviceConnection usbConnection;
  private static UsbInterface usbInterface;
  private static UsbEndpoint readEndpoint;
  private static UsbEndpoint writeEndpoint;

  /**
   * Only a device matching both IDs is used.
   */
  private static final int VENDOR_ID = 12216; // ID do fabricante
  private static final int PRODUCT_ID = 9070; // ID do produto

  private static final String ACTION_USB_PERMISSION = "com.fenvotec.sammiauto.USB_PERMISSION";
  private static boolean isConnected = false;

  private static String lastMessage = "Sem resposta";

  // Inicializa USB
  public static void init(Context context) {
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
    // RECEIVER_NOT_EXPORTED exists from API 33 and keeps the permission broadcast private to this
    // app.
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(usbPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(usbPermissionReceiver, intentFilter);
    }
    detectUsbDevice(context);
    System.out.println(usbManager.toString());
  }

  // Detecta o dispositivo
  private static void detectUsbDevice(Context context) {
    // The first matching device wins. If none is found nothing connects, and sendTransaction later
    // logs that the connection is not ready.
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    for (UsbDevice device : deviceList.values()) {
      if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
      usbDevice = device;
      requestUsbPermission(context, device);
      return;
      }
    }
    Log.d("USB", "Dispositivo não encontrado");
  }


  // Solicita permissão USB
  private static void requestUsbPermission(Context context, UsbDevice device) {
    // With permission already held, the connection is made synchronously. Otherwise it happens
    // later in the receiver, so init can return before the device is ready.
    if (usbManager.hasPermission(device)) {
      connectUsbDevice(device);
      return;
    }
    PendingIntent permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            new Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_MUTABLE
    );
    usbManager.requestPermission(device, permissionIntent);
  }

  // Callback da permissão USB
  private static final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

        if (permissionGranted && device != null) {
          Log.d("USB", "Permissão concedida, conectando...");
          connectUsbDevice(device);
        } else {
          Log.e("USB", "Permissão USB negada pelo usuário");
        }
      }
    }
  };


  // Conecta ao dispositivo
  private static void connectUsbDevice(UsbDevice device) {
    usbConnection = usbManager.openDevice(device);
    if (usbConnection == null) {
      Log.e("USB", "Não foi possível abrir a conexão USB");
      return;
    }

    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface iface = device.getInterface(i);
      // Uses the first CDC data interface. Endpoint 0 is taken as read and 1 as write, without
      // checking direction.
      if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
        usbInterface = iface;
        // force=true detaches any kernel driver holding the interface.
        usbConnection.claimInterface(usbInterface, true);
        readEndpoint = usbInterface.getEndpoint(0);
        writeEndpoint = usbInterface.getEndpoint(1);
        isConnected = true;
        Log.d("USB", "Conexão estabelecida com interface de comunicação");
        return;
      }
    }

    Log.e("USB", "Interface de comunicação não encontrada");
  }

  // Envia transação
  public static void sendTransaction(JSONObject json) {
    // When not ready, it returns without touching lastMessage, so getResponse keeps the previous
    // value.
    if (!isConnected || usbConnection == null || writeEndpoint == null) {
      Log.e("USB", "Conexão USB não está pronta");
      return;
    }
    // Reset so getResponse cannot return the answer to an earlier transaction.
    lastMessage = "sem resposta";

    try {
      String rawJson = json.toString();
      TransactionRequest encoded = new Gson().fromJson(rawJson, TransactionRequest.class);
      byte[] data = TreatmentData.sendMsgDirectPin(encoded);
      // 1000 ms write timeout. bulkTransfer returns the byte count, or a negative value on
      // failure.
      int result = usbConnection.bulkTransfer(writeEndpoint, data, data.length, 1000);
      if (result > 0) {
        Log.d("USB", "Transação enviada com sucesso");
        receiveResponse();
      } else {
        Log.e("USB", "Erro ao enviar transação para o terminal");
      }
    } catch (Exception e) {
      Log.e("USB", "Erro ao montar transação: " + e.getMessage());
    }
  }


  // Recebe resposta

  private static void receiveResponse() {
    // Usar um Thread para não bloquear o método e acumular os bytes
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    // Reading runs on its own thread, so sendTransaction returns at once and the outcome is
    // published only through lastMessage.
    new Thread(() -> {
      byte[] data = new byte[1024];
      long startTime = System.currentTimeMillis();
      long maxWaitTimeMillis = 60000;

      // With no data, each pass costs up to 500 ms reading plus 500 ms sleeping, so about 60 polls
      // fit in the 60 s limit.
      while (System.currentTimeMillis() - startTime < maxWaitTimeMillis) {

        try {
          // 1. Ler dados da USB com um timeout curto para não travar a thread e continuar acumulando
          int bytesRead = usbConnection.bulkTransfer(readEndpoint, data, data.length, 500);

          if (bytesRead > 0) {
            Log.d("USB", "Bytes recebidos: " + bytesRead);

            // Checar por mensagens de espera no início do pacote
            if (bytesRead == 1 && data[0] == 0x15) {
              Log.d("USB", "Aguardando cartão...");
              continue; // Ignora e continua lendo
            }

            // 2. Acumular os dados recebidos no buffer
            buffer.write(data, 0, bytesRead);

            // Tenta encontrar e processar um pacote completo
            TransactionResponse response = TreatmentData.findAndProcessPacket(buffer);

            // Null also covers a complete frame that failed CRC or decoding. That frame is already
            // removed, so reading goes on for the next one.
            if (response != null) {
              // Sucesso! Armazena a resposta JSON
              lastMessage = new Gson().toJson(response);
              Log.d("USB", "Resposta recebida: " + lastMessage);
              return; // Encerra o Thread
            }

            // Se a resposta for nula, mas bytes foram lidos, pode ser pacote incompleto.
            // Continuamos o loop para tentar receber o pacote completo.
          }

        } catch (Exception e) {
          Log.e("USB", "Erro durante a leitura USB: " + e.getMessage());
          lastMessage = "Erro na comunicação USB";
          return;
        }

        // 3. Pausa a thread para não sobrecarregar a CPU, permitindo novas leituras.
        try {
          Thread.sleep(500); // Tenta ler novamente após 500ms
        } catch (InterruptedException e) {
          // Se a thread for interrompida, encerra a leitura
          Log.e("USB", "Thread interrompida: " + e.getMessage());
          return;
        }
      }

      // Reached only when no valid frame arrived within 60 s.
      lastMessage = "Timeout ao aguardar resposta do terminal";
    }).start(); // Inicia a Thread de leitura
  }

  public static String getLastResponse() {
    return lastMessage;
  }

}
