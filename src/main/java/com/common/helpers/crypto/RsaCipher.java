/*
 * Encrypts a UTF-8 text with an RSA public key given as Base64 X.509 bytes, falling back to the
 * built-in key when none is passed, and returns the cipher text as one line of Base64.
 */
package com.common.helpers.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of short texts with a public key; the server holds the private half.
 */
public class RsaCipher {
    // The app's own public key (X.509, Base64), used when no key is given
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsm0zfJmh4KVm02W2n8pbzxtcxhmKnQ6gwbeOb+c9h1GCUEsmBbyDiVFb7PfRR4zpr/0kvYM7zEcFSMzP9HD8Dv/RyQHA9LHJps5CtcbGYXT+r7inQg3311IOEHSYczdwZgjg5kB/HldR/saT0ynE3/h6Smy+uLXQ2yyRlks5b/2Eh3kFg9RetUR2RgGxgqoMeWNbX/8A5mvCSsE+zbfERCsbsv8CcAdUw36UtpX+80HOPL6NXk+2XVUU7RbBm6e9LWqv+GXEbSyjZS4YS6yfO3YlDKOTCbsfWtXNgbL2I8mRPMTNuejhMcdN3jSrKjMM+wAZek5ZxGQGPDI5BNgoewIDAQAB";

    public String encrypt(String key, String plain) throws Exception {
        // An empty string counts as no key, the same as null.
        String keyText = (key == null || key.length() == 0) ? PUBLIC_KEY : key;
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(keyText, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding caps the input at the modulus size minus 11 bytes, e.g. 245 bytes
        // for a 2048-bit key, and longer text makes doFinal throw. The padding is random, so the
        // same text gives different output on each call.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
