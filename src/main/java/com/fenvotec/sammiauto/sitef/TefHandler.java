/*
 * Runs one CliSiTef card transaction at a time and reports its progress to a TefCallback.
 * configure sets the connection and pin pad parameters; startTransaction clears the previous
 * sale's data and hands the library the listener built in the constructor. For each prompt, onData
 * saves receipt and card fields, answers routine prompts itself, or passes prompts needing a
 * person to the UI, which replies through continueTransaction. onTransactionResult turns the saved
 * fields into a success map or an error, and abortTransaction cancels at once or, while a QR code
 * is shown, defers the cancel to the next prompt.
 */
package com.fenvotec.sammiauto.sitef;

import android.content.Context;
import android.os.Handler;

import br.com.softwareexpress.sitef.android.CliSiTef;
import br.com.softwareexpress.sitef.android.ICliSiTefListener;

import java.util.HashMap;
import java.util.Map;

public class TefHandler {
    private final ICliSiTefListener cliSiTefListener;
    private String otp;
    private String uuid;
    /**
     * The card fields are filled by command 0 prompts in onData and read by
     * getTransactionResultMap; the connection values are copied in by configure.
     */
    private String card, ip, empresa, terminal, nsu, vpn, cardEstab, tipoCard, bandCard, codRede, auth, numCard, comExterna ,cnpj;
    private CliSiTef clisitef;
    private TefCallback callback;
    /**
     * volatile so a flag or command written on one thread is seen by abortTransaction or onData on
     * another.
     */
    private volatile boolean abortRequested = false;
    private volatile int lastCommand = -1;


    // QR Code
    private String qrCodeContent = "";

    /**
     * The listener is only registered with the library when startTransaction passes it in.
     */
    public TefHandler(Context context, TefCallback callback) {
        this.callback = callback;
        this.clisitef = new CliSiTef(context.getApplicationContext());
        this.cliSiTefListener = new ICliSiTefListener() {
            @Override
            public void onData(int currentStage, int command, int fieldId, int minLength, int maxLength, byte[] input) {
                String buf = clisitef.getBuffer();
                // Recorded first so abortTransaction knows which prompt is current.
                lastCommand = command;

                // Emitir evento de pantalla para la UI
                Map<String, String> data = new HashMap<>();
                data.put("command", String.valueOf(command));
                data.put("fieldId", String.valueOf(fieldId));
                data.put("buffer", buf);
                callback.onTefDisplay(data);
                System.out.println("Segue fieldId:" + fieldId + ":" + buf);

                // An abort asked for while the QR code was shown is answered at this next prompt,
                // whatever its command. The flag is cleared so it is used once.
                if (abortRequested) {
                    abortRequested = false;
                    clisitef.continueTransaction("-1");
                    return;
                }

                // Logica de manejo de datos
                if (command == 0 ) {
                    switch (fieldId) {
                        case 156: // BANDERA DE LA TARJETA
                            bandCard = buf;
                            break;
                        case 158: // CODIGO DE LA ADQUIRIENTE
                            codRede = buf;
                            break;
                        case 121: // VIA DEL CLIENTE
                            card = buf;
                            break;
                        case 122: // VIA DEL ESTABLECIMIENTO
                            cardEstab = buf;
                            break;
                        case 134: // NUMERO SEQUENCIAL UNICO
                            nsu = buf;
                            break;
                        case 135: // CODIGO DE LA AUTORIZACION
                            auth = buf;
                            break;
                        case 2021: // NUMERO DE TARJETA A MOSTRAR AL CLIENTE
                            numCard = buf;
                            break;
                        case 950: // CNPJ DE LA EMPRESA ADQUIRIENTE
                            cnpj = buf;
                            break;
                        case 2: // TIPO DE TARJETA
                            tipoCard = buf;
                            break;
                    }
                    clisitef.continueTransaction("");
                    return;
                } else if (command == 1 || command == 2 || command == 3 || command == 4) {
                    clisitef.continueTransaction("0");
                    return;
                } else if (command == 19) {
                    clisitef.continueTransaction("0");
                    return;
                } else if (command == 14 || command == 12 || command == 11 || command == 13 || command == 15 || command == 16) {
                    clisitef.continueTransaction("0");
                    return;
                } else if (command == 20 || command == 21 || command == 22 || command == 30 || command == 34 || command == 35) {
                    callback.onTefRequiresAction(data);
                    return;
                } else if (command == 50) {
                    // Guardamos el contenido del QR.
                    qrCodeContent = buf;

                    System.out.println("CMD_SHOW_QRCODE_FIELD: " + buf);

                    // Emitimos evento para que la UI muestre el QR.
                    callback.onTefRequiresAction(data);

                    // No enviamos data.
                    clisitef.continueTransaction("");
                    // Because the prompt is answered at once, lastCommand stays 50 until the next
                    // prompt, and an abort asked for in that gap is answered there with "-1".
                    return;
                } else if (command == 51) {
                    qrCodeContent = "";       // limpiar para próximas

                    callback.onTefDisplay(data);

                    // Continuar normalmente.
                    clisitef.continueTransaction("");
                    return;
                }else if (command == 29 ) {
                    // Answered from what configure stored: fieldId 4090 gets otp, 4094 gets uuid,
                    // any other field an empty string.
                    if (fieldId == 4090 ) {
                        clisitef.continueTransaction(otp);
                    } else if (fieldId == 4094) {
                        clisitef.continueTransaction(uuid);
                    }else{
                    clisitef.continueTransaction("");
                    }
                    return;
                }
                else {
                    clisitef.continueTransaction("");
                }
            }

            @Override
            public void onTransactionResult(int commitResult, int firstLastCallResult) {
                // Success depends only on firstLastCallResult being 0; commitResult only chooses
                // which error message goes with a nonzero result. Example: commitResult 0 with
                // result 0 gives onTefSuccess, commitResult 0 with a nonzero result gives "Erro na
                // fase de confirmação.".
                if (commitResult == 1) {
                    if (firstLastCallResult == 0) { // Transacción exitosa
                        callback.onTefSuccess(getTransactionResultMap(firstLastCallResult));
                    } else { // Transacción negada o cancelada
                        callback.onTefError(firstLastCallResult, "Transação negada ou cancelada.");
                    }
                } else {
                    if (firstLastCallResult == 0) { // Transacción exitosa
                        callback.onTefSuccess(getTransactionResultMap(firstLastCallResult));
                    } else { // Falló la confirmación
                        callback.onTefError(firstLastCallResult, "Erro na fase de confirmação.");
                    }
                }
            }
        };
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one.
        clisitef.setMessageHandler(new Handler());
    }

    /**
     * comExterna must be non-null, since equals is called on it outside the try. "3" and "0" pick
     * other parameter strings, "0" also turning on library debug output; any other value keeps the
     * default. Failures inside the try go to onTefError with code -1 instead of being thrown.
     */
    public void configure(String ip, String empresa, String terminal, String vpn, String comExterna, String otp, String uuid,String displayMessage) {
        this.ip = ip;
        this.empresa = empresa;
        this.terminal = terminal;
        this.vpn = vpn;
        this.comExterna = comExterna;
        this.otp = otp;
        this.uuid = uuid;

        String DPARAMETERS = "[TipoPinPad=ANDROID_USB;TipoComunicacaoExterna=COMNECT;DevolveStringQRCode=0;]";
        if(comExterna.equals("3")){
            DPARAMETERS = "[TipoPinPad=ANDROID_USB;TipoComunicacaoExterna=GSURF.SSL;DevolveStringQRCode=0;]";
        }else if(comExterna.equals("0")){
            clisitef.setDebug(true);
            DPARAMETERS = "[TipoPinPad=ANDROID_AUTO;DevolveStringQRCode=0;]";
        }
        try {
            clisitef.configure(ip, empresa, terminal, DPARAMETERS);
            clisitef.pinpad.setDisplayMessage(displayMessage, true);
        } catch (Exception e) {
            callback.onTefError(-1, "Falha na configuração: " + e.getMessage());
        }
    }

    /**
     * Clearing first keeps fields, a pending abort and lastCommand from the previous sale out of
     * this one; the library's return value is passed back unchanged.
     */
    public int startTransaction(int function, String amount, String taxInvoiceNumber, String taxInvoiceDate, String taxInvoiceTime, String cashierOperator, String extraParam) {
        resetTransactionData();
        return clisitef.startTransaction(cliSiTefListener, function, amount, taxInvoiceNumber, taxInvoiceDate, taxInvoiceTime, cashierOperator, extraParam);
    }

    /**
     * Failures are reported through onTefError with code -1 rather than thrown.
     */
    public void finishTransaction(int confirmation) {
        try {
            clisitef.finishTransaction(confirmation);
        } catch (Exception e) {
            callback.onTefError(-1, "Falha ao finalizar: " + e.getMessage());
        }
    }
    public void continueTransaction(String command) {
        clisitef.continueTransaction(command);
    }

    public void abortTransaction() {
        // Si estamos en la pantalla de QR (lastCommand == 50), el aborto se
        // responde con -1 en el próximo onData(...).
        if (lastCommand == 50) {
            // The next onData, whatever its command, answers the abort.
            abortRequested = true;
        } else {
            // Any other last command, including 51, or -1 before the first prompt, aborts through
            // the library at once.
            clisitef.abortTransaction(1);
        }
    }

    /**
     * Empty strings rather than null, so a field that never arrives shows as "" in the result map.
     */
    private void resetTransactionData() {
        abortRequested = false;
        lastCommand = -1;
        card = "";
        cardEstab = "";
        tipoCard = "";
        bandCard = "";
        codRede = "";
        auth = "";
        numCard = "";
        cnpj = "";
        nsu = "";
        qrCodeContent = "";
    }

    /**
     * finishResult becomes resultCode; the other entries are the fields onData collected, under
     * fixed keys.
     */
    private Map<String, String> getTransactionResultMap(int finishResult) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("resultCode", String.valueOf(finishResult));
        resultMap.put("viaCliente", card);
        resultMap.put("viaEstabelecimento", cardEstab);
        resultMap.put("tipoCartao", tipoCard);
        resultMap.put("bandeira", bandCard);
        resultMap.put("codigoRede", codRede);
        resultMap.put("nsu", nsu);
        resultMap.put("autorizacao", auth);
        resultMap.put("numeroCartaoMascarado", numCard);
        resultMap.put("cnpj", cnpj);
        resultMap.put("qrCode", qrCodeContent);
        return resultMap;
    }


    /**
     * onTefDisplay receives every prompt, onTefRequiresAction those the UI must answer or show,
     * and onTefSuccess or onTefError the outcome; onTefError also carries code -1 for configure
     * and finish failures.
     */
    public interface TefCallback {
        void onTefDisplay(Map<String, String> data);
        void onTefRequiresAction(Map<String, String> data);
        void onTefSuccess(Map<String, String> data);
        void onTefError(int errorCode, String errorMessage);
    }
}
