/*
 * Encodes text by XORing its bytes with a repeating key and then Base64-encoding the result.
 * Decoding reverses both steps with the same key.
 */
package com.cyvirex.promolab;

import java.io.IOException;

public class StringXORer {
	
	//xor helper functions
    private static byte[] base64Decode(String s) {
        try {
            return Base64.decode(s);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static String base64Encode(byte[] bytes) {
        // Whitespace is stripped so the output stays on one line.
        return Base64.encodeBytes(bytes).replaceAll("\\s", "");
    }

    public static String decode(String s, String keyString) {
        return new String(xorWithKey(base64Decode(s), keyString.getBytes()));
    }

    public static String encode(String s, String keyString) {
        return base64Encode(xorWithKey(s.getBytes(), keyString.getBytes()));
    }

    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The key repeats by index modulo its length, so an empty key throws
            // ArithmeticException.
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return out;
    }
}
