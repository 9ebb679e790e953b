/*
 * Encrypts and decrypts UTF-8 text with single DES or Triple DES in ECB mode with PKCS5 padding,
 * carrying cipher text as Base64. encrypt and decrypt share des(), so a text encrypted with one
 * key text decrypts only with that same key text.
 */
package com.common.helpers.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with a key derived from a text, and 3DES with a Base64 key of 16 or 24 bytes.
 * Cipher texts are Base64.
 */
public class DesEngine {

    public String encrypt(String plain, String key) throws Exception {
        return Base64.encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String cipherText, String key) throws Exception {
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    public String decrypt3Des(String cipherText, String keyBase64) throws Exception {
        byte[] key = Base64.decode(keyBase64, Base64.DEFAULT);
        byte[] key24 = new byte[24];
        // A 24-byte key is copied unchanged and other lengths repeat cyclically, e.g. i=20 with a
        // 16-byte key reads key[4]. An empty decoded key makes the modulo throw
        // ArithmeticException.
        for (int i = 0; i < 24; i++) {
            // a 16-byte key is the two-key form: K1 K2 K1
            key24[i] = key[i % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    private Cipher des(int mode, String key) throws Exception {
        // A null key is hashed as the empty text, so null and "" yield the same cipher key; only
        // the first 8 of the 32 digest bytes become the DES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes("UTF-8"));
        byte[] key8 = new byte[8];
        System.arraycopy(digest, 0, key8, 0, 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key8, "DES"));
        return cipher;
    }
}
