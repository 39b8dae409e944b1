// Stand-in for the TecToy SDK (a device, not rebuilt here): the status LED's colours.
package br.com.itfast.tectoy;

public enum CorLed {
    VERDE,
    VERMELHO,
    AZUL
}
