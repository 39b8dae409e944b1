// Stand-in for the CliSiTef payment client's pinpad (a device, not rebuilt here): it keeps the
// message shown on its display.
package br.com.softwareexpress.sitef.android;

public class PinPad {

    private String displayMessage;

    public boolean setDisplayMessage(String message, boolean persistent) {
        displayMessage = message;
        return true;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
