/*
 * Converts a byte array to uppercase hexadecimal, two characters per byte.
 */
package com.dordenix.aether.internal;

public class HexConverter {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes negative bytes positive: -81 becomes 175, giving "A" then "F".
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
