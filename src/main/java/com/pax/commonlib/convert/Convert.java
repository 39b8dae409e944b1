/*
 * Turns byte arrays into hex text, two uppercase digits per byte.
 */
package com.pax.commonlib.convert;

public class Convert {

    /**
     * {0x12, (byte) 0xAB} gives "12AB".
     */
    public static String bcd2Str(byte[] b) {
        // A null array gives null, not an empty string.
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // Masking with 0xff keeps a negative byte such as (byte) 0xAB from formatting as
            // FFFFFFAB.
            sb.append(String.format("%02X", v & 0xff));
        }
        return sb.toString();
    }
}
