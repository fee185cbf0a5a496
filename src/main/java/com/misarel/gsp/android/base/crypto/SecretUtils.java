package com.misarel.gsp.android.base.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and the reversible cipher the pay page and the payment server share: AES keyed by the
 * MD5 of the app secret, its output in Base64.
 */
public class SecretUtils {

    /** The lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String getMD5Str(String str) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : md5(str)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present on Android, so this is not expected; it spares
            // callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(String str) throws Exception {
        return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The 16-byte MD5 of the key string becomes the AES-128 key, so a key string of any length
        // gives a valid key.
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
        return cipher;
    }

    /** Encrypts the bytes and returns them in Base64, or "" when that fails. */
    public static String encryptb64(String key, byte[] plain) {
        try {
            // NO_WRAP keeps the Base64 text on one line, with no newlines in what is sent on.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Decrypts Base64 text made by encryptb64 with the same key, or returns "" when that fails. */
    public static String decryptb64(String key, byte[] base64) {
        try {
            // DEFAULT decoding also accepts text with line breaks. A wrong key typically fails the
            // padding check, which returns "".
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
