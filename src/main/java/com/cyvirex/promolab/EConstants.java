/*
 * Holds an AES key and IV as encoded pieces and offers AES/CBC/PKCS5Padding helpers that turn
 * plain text into Base64 ciphertext and back. Callers build the key from the decoded first part,
 * one of the ten-character middle strings and the decoded third part, then pass key and IV as
 * strings whose bytes are used directly.
 */
package com.cyvirex.promolab;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EConstants {
    // region ENCRYPTION KEYS and IV
    public static final String STRING_DATA_ENCRYPTION_KEY_P1 = "EGEBdFYDIBI0YyU=";
    public static final String STRING_DATA_ENCRYPTION_KEY_P1_1 = "VFJmQDU=";
    public static final String STRING_DATA_ENCRYPTION_KEY_P3 = "Nw4kE3wXfjY8Uhg=";
    public static final String STRING_DATA_ENCRYPTION_KEY_P3_1 = "VEpVazk=";
    public static final String STRING_DATA_ENCRYPTION_IV_1 = "RUVTA3MPQg8oeQUEBQFyQQ==";
    public static final String STRING_DATA_ENCRYPTION_IV_1_1 = "NzdmZzU=";

    public static String APP_DATA_ENCRYPTION_KEY_MIDDLE = "";
    public static String STRING_DATA_ENCRYPTION_KEY_MIDDLE = "";

    static {
        // String.format pads the empty string to ten spaces and replace turns them into ten '$'
        // characters; the assignment below yields ten '*' characters in the same way.
        APP_DATA_ENCRYPTION_KEY_MIDDLE =
                String.format("%10s", "").replace(' ', '$');
        STRING_DATA_ENCRYPTION_KEY_MIDDLE =
                String.format("%10s", "").replace(' ', '*');
    }
// endregion

    public static String java_aes_decrypt(String inputText, String key, String iv) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // ------------ AES decryption --------------------------
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes must number 16, 24 or 32, or init throws InvalidKeyException. Only the
        // first block of IV bytes, 16 for AES, is used, and a shorter IV makes the IvParameterSpec
        // constructor throw IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec(iv.getBytes(), 0, cipher.getBlockSize()));
        byte[] decrypted = cipher.doFinal(Base64.decode(inputText));
        // Bytes become text with the platform default charset, the same charset getBytes uses in
        // both helpers.
        return new String(decrypted);
    }

    public static String java_aes_encrypt(String inputText, String key, String iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec(iv.getBytes(),
                        0, cipher.getBlockSize()));
        return Base64.encodeBytes(cipher.doFinal(inputText.getBytes()));
    }
}
