// Stand-in for the TecToy SDK (a device: the terminal's status LED and printer, not rebuilt
// here): it keeps the lit LED colour and the printed bytes for the host side to read.
package br.com.itfast.tectoy;

import android.content.Context;

import java.io.ByteArrayOutputStream;

public class TecToy {

    private CorLed ledStatus;

    private final ByteArrayOutputStream impresso = new ByteArrayOutputStream();

    public TecToy(Dispositivo dispositivo, Context context) {
    }

    public void ligarLedStatus(CorLed cor) {
        ledStatus = cor;
    }

    public void desligarLedStatus() {
        ledStatus = null;
    }

    public void imprimir(byte[] dados) {
        impresso.write(dados, 0, dados.length);
    }

    /**
     * The lit colour, or null when the LED is off.
     */
    public CorLed getLedStatus() {
        return ledStatus;
    }

    /**
     * Every byte printed so far.
     */
    public byte[] getImpresso() {
        return impresso.toByteArray();
    }
}
