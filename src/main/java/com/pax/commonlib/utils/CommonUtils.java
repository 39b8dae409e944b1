package com.pax.commonlib.utils;

public class CommonUtils {

    /**
     * Drops the leading zeros of each part of a dotted IPv4 address: "192.168.001.010" gives
     * "192.168.1.10". Anything else, such as a host name, is returned unchanged.
     */
    public static String formatIpAddress(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return ip;
        }
        String[] parts = ip.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(Integer.parseInt(part));
        }
        return sb.toString();
    }

    /**
     * "10.0.0.1" gives the 4 bytes {10, 0, 0, 1}.
     */
    public static byte[] ipv4String2ByteArray(String ip) {
        String[] parts = ip.split("\\.");
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) Integer.parseInt(parts[i]);
        }
        return result;
    }
}
