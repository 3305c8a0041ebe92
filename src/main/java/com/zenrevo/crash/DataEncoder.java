/*
 * Encodes bytes as single-line Base64, since NO_WRAP adds no line breaks.
 */
package com.zenrevo.crash;

import android.util.Base64;

public class DataEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
