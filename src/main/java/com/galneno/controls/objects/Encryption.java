package com.galneno.controls.objects;

import android.util.Base64;

import com.galneno.controls.statics.ErrorHandler;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a 256 bit key derived from a password and a salt by
 * PBKDF2-HMAC-SHA1. Encrypted texts are Base64 strings.
 */
public class Encryption {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 256;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        this.key = key;
        this.iv = new IvParameterSpec(iv);
    }

    /**
     * Derives the key from password and salt. Returns null when either is null or the key cannot
     * be made.
     */
    public static Encryption getDefault(String password, String salt, byte[] iv) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
            byte[] key_bytes = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(key_bytes, "AES"), iv);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * The Base64 text of the encrypted UTF-8 bytes, or null on failure.
     */
    public String encryptOrNull(String text) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    /**
     * The text that encryptOrNull gave data for, or null when data does not decrypt with this key.
     */
    public String decryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }
}
