package com.fenvotec.sammiauto;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.fenvotec.sammiauto.model.TransactionRequest;
import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Frames messages as 0x16, Base64 of the JSON, a 2-byte CRC, then 0x17, and parses the same layout
 * back.
 */
public class TreatmentData {

  /**
   * Frame size is payload + 4. For example, 12 JSON bytes become 16 Base64 bytes, giving a 20-byte
   * frame.
   */
  public static byte[] sendMsgDirectPin(TransactionRequest request) {
    byte[] mensagemB64 = convertToBase64(request);
    Log.d("teste", "sendMsgDirectPin: " + convertFromBase64(new String(mensagemB64), TransactionRequest.class).toString());
    // The CRC covers only the Base64 bytes, not the 0x16 and 0x17 markers.
    byte[] crc = CRC16CCITT.computeChecksum(mensagemB64);

    // Calcula o tamanho total da string SOH + msg + crc + EOT
    int tamanhoTotal = 1 + mensagemB64.length + 2 + 1;

    ByteBuffer byteBuffer = ByteBuffer.allocate(tamanhoTotal);
    byteBuffer.put((byte) 0x16);
    byteBuffer.put(mensagemB64);
    byteBuffer.put(crc[0]);
    byteBuffer.put(crc[1]);
    byteBuffer.put((byte) 0x17);

    return byteBuffer.array();
  }

  /**
   * Takes the bytes after the first 0x16 up to the next 0x17 and returns null when there is no
   * 0x16 or the CRC check fails.
   */
  public static TransactionResponse receiveTransactionInfo(byte[] data, int length) {
    System.out.println("buffer" + data);
    System.out.println("Bytes lidos: " + length);
    int POSITION_SOH = 0;
    byte[] buffer_bytes = new byte[length];
    System.arraycopy(data, 0, buffer_bytes, 0, length);
    byte[] data_packet = null;

    // Procura pelo byte SOH (0x16) para encontrar o inicio da mensagem
    for (int i = POSITION_SOH; i < length; i++) {
      if (buffer_bytes[i] == 0x16) {
        data_packet = new byte[length];
        System.out.println(Arrays.toString(data_packet));
        int packetIndex = 0;
        // Procura pelo byte EOT (0x17) para encontrar o fim da mensagem
        for (int j = i + 1; j < length; j++) {
          if (buffer_bytes[j] != 0x17) {
            System.out.println(buffer_bytes[j]);
            data_packet[packetIndex] = buffer_bytes[j];
            packetIndex++;
          } else {
            // Encontrou o EOT, pode sair do loop interno
            break;
          }
        }
        data_packet = Arrays.copyOf(data_packet, packetIndex);
      }
      // Se data_packet foi preenchido, sai do loop externo também
      if (data_packet != null) {
        break;
      }
    }

    // No 0x16 in the bytes read: no frame to check.
    if (data_packet == null) {
      return null;
    }

    // Verifica o CRC
    short crc = CRC16CCITT.calculate(data_packet, data_packet.length);
    // A zero CRC over payload plus its appended checksum is taken as an intact packet.
    if (crc != 0) {
      return null;
    }

    // Decodifica a string em Base64
    String clearMsg = new String(removeLastTwoBytes(data_packet));
    return convertFromBase64(clearMsg, TransactionResponse.class);

  }

  /**
   * Consumes the first complete frame. Bytes before 0x16 are dropped and bytes after 0x17 stay for
   * the next call. Without both markers the buffer is left untouched. Example: [01 16 A B C D 17
   * 16 E] yields A B C D and leaves [16 E].
   */
  public static TransactionResponse findAndProcessPacket(ByteArrayOutputStream buffer) {
    byte[] bufferBytes = buffer.toByteArray();
    int posSoh = -1;
    int posEot = -1;

    // 1. Encontra o início (SOH: 0x16) e o fim (EOT: 0x17)
    for (int i = 0; i < bufferBytes.length; i++) {
      if (bufferBytes[i] == 0x16) {
        posSoh = i;
        break;
      }
    }
    if (posSoh == -1) return null; // Não achou SOH

    for (int i = posSoh + 1; i < bufferBytes.length; i++) {
      if (bufferBytes[i] == 0x17) {
        posEot = i;
        break;
      }
    }
    if (posEot == -1) return null; // Não achou EOT (pacote incompleto)

    // 2. Extrai o pacote completo (sem SOH/EOT)
    byte[] dataPacket = new byte[0];
    // Adjacent 0x16 0x17 gives length 0, and the empty payload is then rejected by parsePayload.
    int dataLength = posEot - (posSoh + 1);
    if (dataLength > 0) {
      dataPacket = new byte[dataLength];
      System.arraycopy(bufferBytes, posSoh + 1, dataPacket, 0, dataLength);
    }

    // 3. Remove o pacote já extraído do buffer original (para não processar de novo)
    buffer.reset();
    if (posEot + 1 < bufferBytes.length) {
      buffer.write(bufferBytes, posEot + 1, bufferBytes.length - (posEot + 1));
    }

    // 4. Processa o pacote (CRC e JSON) e retorna o resultado
    return parsePayload(dataPacket);
  }

  public static TransactionResponse parsePayload(byte[] dataPacket) {
    // At least 2 bytes are needed to hold the CRC.
    if (dataPacket == null || dataPacket.length < 2) {
      Log.e("USB", "Payload inválido: muito curto para conter CRC.");
      return null;
    }

    // Verifica o CRC
    short crc = CRC16CCITT.calculate(dataPacket, dataPacket.length);
    if (crc != 0) {
      Log.e("USB", "Falha no Checksum (CRC). Valor: " + crc);
      return null;
    }

    // Remove os 2 bytes do CRC para obter apenas o JSON em Base64
    byte[] jsonPayloadBytes = removeLastTwoBytes(dataPacket);
    if (jsonPayloadBytes == null) {
      Log.e("USB", "Falha ao remover bytes do CRC (payload muito curto).");
      return null;
    }

    // Decodifica o JSON em Base64 e converte para o objeto
    try {
      String clearMsg = new String(jsonPayloadBytes);
      return convertFromBase64(clearMsg, TransactionResponse.class);
    } catch (Exception e) {
      Log.e("USB", "Falha ao decodificar Base64 ou desserializar JSON: " + e.getMessage());
      return null;
    }
  }


  /**
   * Fewer than 2 bytes gives null. Exactly 2 gives an empty array.
   */
  private static byte[] removeLastTwoBytes(byte[] buffer) {
    if (buffer == null || buffer.length < 2) {
      return null;
    }
    int newLength = buffer.length - 2;
    byte[] result = new byte[newLength];
    System.arraycopy(buffer, 0, result, 0, newLength);
    return result;
  }

  /**
   * Example: {0x0A, 0xFF} with length 2 gives "0A FF".
   */
  private static String bytesToHexString(byte[] bytes, int length) {
    if (bytes == null || length == 0) return "";

    // O StringBuilder é mais eficiente para construir strings longas
    StringBuilder sb = new StringBuilder(length * 3); // Otimiza o tamanho inicial (3 chars por byte)

    for (int i = 0; i < length; i++) {
      // Converte o byte para um valor inteiro positivo antes de formatar em hexadecimal
      // (byte & 0xFF) garante que o byte seja tratado como unsigned int de 0 a 255
      sb.append(String.format("%02X ", (bytes[i] & 0xFF)));
    }

    // Remove o espaço final para não ter um espaço a mais no fim da string
    return sb.toString().trim();
  }

  public static byte[] convertToBase64(Object text) {
    Gson gson = new Gson();
    String jsonMsg = gson.toJson(text);
    // NO_WRAP keeps line breaks out of the Base64 text, so the framed payload holds only Base64
    // characters.
    String newEncodeMsg = Base64.encodeToString(jsonMsg.getBytes(), Base64.NO_WRAP);
    return newEncodeMsg.getBytes();
  }

  /**
   * Invalid Base64 or JSON throws. parsePayload catches this, while receiveTransactionInfo lets it
   * propagate.
   */
  public static <T> T convertFromBase64(String base64text, Class<T> classType) {
    byte[] decodedBytes = Base64.decode(base64text, Base64.NO_WRAP);
    String decodedString = new String(decodedBytes);
    Gson gson = new Gson();
    return gson.fromJson(decodedString, classType);
  }

}
