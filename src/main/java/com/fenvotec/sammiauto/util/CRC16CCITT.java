/*
 * Computes 16-bit checksums with polynomial 0x1021 and a zero start value, one returned as two
 * big-endian bytes, the other as a short.
 */
package com.fenvotec.sammiauto.util;

public class CRC16CCITT {

    private static final int POLYNOMIAL = 0x1021;

    public static byte[] computeChecksum(byte[] bytes) {
        int crc = 0x0000;

        for(byte b : bytes) {
            for(int i = 0; i < 8; i++) {
                boolean bit = ((b   >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                // The register is not masked in the loop; only bit 15 is tested and higher bits
                // never flow down, so the one mask afterwards gives the same result. Empty input
                // gives {0, 0}.
                crc <<= 1;
                if(c15 ^ bit) crc ^= POLYNOMIAL;
            }
        }

        crc &= 0xffff;

        // Devolver como bytes big-endian
        return new byte[] {
                (byte)((crc >> 8) & 0xFF),  // byte más significativo primero
                (byte)(crc & 0xFF)          // byte menos significativo después
        };
    }

    public static short calculate(byte[] data, int numBytes) {
        short crc = 0x0000;

        for (int byteCount = 0; byteCount < numBytes; byteCount++) {
            // Unlike computeChecksum, each byte is XORed into the low eight bits; numBytes must
            // not exceed data.length.
            crc ^= (short) (data[byteCount] & 0xff);
            for (int bit = 0; bit < 8; bit++) {
                boolean highBit = (crc & 0x8000) != 0;
                crc <<= 1;
                crc &= 0xFFFF;
                if (highBit) {
                    crc ^= POLYNOMIAL;
                    crc &= 0xFFFF;
                }
            }
        }
        return crc;
    }

}
