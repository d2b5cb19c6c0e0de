package com.cyvirex.promolab;

import java.io.IOException;

/**
 * Standard Base64 (with padding, no line breaks), as the promo protocol carries its encrypted
 * data.
 */
public class Base64 {

    public static byte[] decode(String text) throws IOException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 input", e);
        }
    }

    public static String encodeBytes(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
