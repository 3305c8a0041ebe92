/*
 * XORs each byte of data in place with the key characters, repeating the key cyclically;
 * decodeString then builds a String from the changed bytes with the platform charset.
 */
package com.zenrevo.crash;

public class XorCodec {
    public static byte[] encode(byte[] data, String keyStr) {
        final int n = data.length;
        final int m = keyStr.length();
        for (int i = 0; i < n; i++) {
            data[i] ^= keyStr.charAt(i % m);
        }
        return data;
    }

    public static String decodeString(byte[] data, String keyStr) {
        final int n = data.length;
        final int m = keyStr.length();
        for (int i = 0; i < n; i++) {
            data[i] ^= keyStr.charAt(i % m);
        }
        return new String(data);
    }
}
