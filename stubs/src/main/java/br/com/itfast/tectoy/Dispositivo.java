// Stand-in for the TecToy SDK (a device, not rebuilt here): the terminal models.
package br.com.itfast.tectoy;

public enum Dispositivo {
    K2
}
