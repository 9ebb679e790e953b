// Stand-in for the app's backend server: the crypto of its protocol (RSA-encrypted params, session 3DES answers).
package server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA decryption of the params the app encrypts with its public key, and the 3DES encryption of
 * SESSION answers with the key the app derives from its auth token or JSESSIONID.
 */
class Crypto {
    // Private half (PKCS#8, Base64) of the key pair whose public half the app's RsaCipher holds
    private static final String PRIVATE_KEY =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCybTN8maHgpWbTZbafylvPG1zGGYqdDqDBt45v5z2HUYJQSyYF" +
            "vIOJUVvs99FHjOmv/SS9gzvMRwVIzM/0cPwO/9HJAcD0scmmzkK1xsZhdP6vuKdCDffXUg4QdJhzN3BmCODmQH8eV1H+xpPTKcTf" +
            "+HpKbL64tdDbLJGWSzlv/YSHeQWD1F61RHZGAbGCqgx5Y1tf/wDma8JKwT7Nt8REKxuy/wJwB1TDfpS2lf7zQc48vo1eT7ZdVRTt" +
            "FsGbp70taq/4ZcRtLKNlLhhLrJ87diUMo5MJux9a1c2BsvYjyZE8xM256OExx03eNKsqMwz7ABl6TlnEZAY8MjkE2Ch7AgMBAAEC" +
            "ggEAGhCKaT+cKSVLEcNAXAlYmLbw5N4i+fHYGVRc0gtgA/OBQNopfMRexrbZjJK1whOwqOJ8Sn7wQ6rK99Pg5l7W7hiq0bKYOGan" +
            "BDS0rrnnOEy5+SYqsM3k5acj931rg8aWfHam5pvctgGgMG1bzN4Y13WvOk4Lx7naVRomo7jrdBNqdUOR8RKk2fmTafysRBqUXTJq" +
            "0+Iqfn9dCHORPH/5YMq8f2i2iTnMrtNjmfThAdKBgDm24aEFV3+ipMLI/Tjt2WFMn/iLDhQLFT7AjkH1wYN/1/Bd6EF8mb1Ri8EA" +
            "hek4lI1udVGKJl2wwWDeC4u2Z2W3ETiy4JtCj700HrF6oQKBgQC1FW3H74XGvVp69aInppKUHBfovbtGoGeP1js1g5wH7DDfRqmK" +
            "naSq3mNMrdL6uWy18BLy++rhpxXJ9W/5yYaiaC83yI2TUage6XxlCU66PFoCuMVX04AeO+vmOcvqlk+daHIi9AQaAI7gqVLPPocl" +
            "DIW8jCsEH86jpyoMsn9lMQKBgQD8PlrN7nVsEk3KscjldYw/x5VNlPvd+vzbK/rM6urLu/2yEQLVfmUbvLorBV7rsgqzM+KvRJ31" +
            "D/XqGHV80Jt5UJswj50j6HWcL1jNzYsuzdtcN4kvMF0nvHfQYWyxd8U0HAoRUZn0txgYO98aOQKW7JgV4jomaXCaqjdffvNtawKB" +
            "gH5Im267U4fttZPaiWMtfzta/DGLX3c5lf9xX4lKZx3/UXXkSYgpuBSRUp6++ktv1Khs7EoX9Q25ADD/wT9pk0LfdU5pxpHeeGhW" +
            "XDH587VdMUiEottE3Cw5jaHY3KSUfqE/nZlSoymfCgUTEHUHHihwOzPqbHVL2Ue35FNGiCGBAoGAHq/jUixRgr1TU3Z/j1LWpie8" +
            "xTx7y8yuGGfoUie+Otz7Bz/EjX6cBFzYdUVo/9mgLZ8BU/tQEDFJ5JnnKTEjyQWCa8z8/BJaxI6KCjeYWDBZIIXtHZ2Pp7bpCKPh" +
            "mlGM30MOAn9f8IKZ3tDh2onXA89yzS7BjkzDkz1kES0bplMCgYEAjdu8TwLsIKLlUFcpfKI0egkmNEHNoKDnUrXpXcMe6R3R6xKB" +
            "N1GyCkCxs3d/x2mHhnEdsN92CO4lAirnAROIXqoGqgTDyNTIRlTGnlHcQFKyt2R5Wl83W+AoIFQJQrc3mhyqfJwa4i0jsasY1+1k" +
            "90SIxlewWQ1BYfvfWcWHxeo=";

    private static final SecureRandom random = new SecureRandom();
    private static PrivateKey privateKey;

    private static synchronized PrivateKey privateKey() throws Exception {
        if (privateKey == null) {
            privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        }
        return privateKey;
    }

    /**
     * Reverses DesCipher.encrypt: RSA/ECB/PKCS1Padding Base64, or for longer texts
     * RSA(first 33 chars) + "|" + the rest in plain text. Null when the text cannot be decrypted.
     */
    static String decrypt(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            int bar = text.indexOf('|');
            String head = bar < 0 ? text : text.substring(0, bar);
            String rest = bar < 0 ? "" : text.substring(bar + 1);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(head));
            return new String(plain, StandardCharsets.UTF_8) + rest;
        } catch (Exception e) {
            return null;
        }
    }

    /** Session key as DesCipher makes it: the bytes of the first 32 hex chars of the key text. */
    static byte[] sessionKey(String keyText) {
        String hex = keyText.length() > 32 ? keyText.substring(0, 32) : keyText;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /** DESede/ECB/PKCS5Padding with the 16-byte key expanded K1K2K1, Base64 out. */
    static String encrypt3Des(String plain, String keyText) {
        try {
            byte[] key = sessionKey(keyText);
            byte[] key24 = new byte[24];
            for (int i = 0; i < 24; i++) {
                key24[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 as lowercase hex, as DesCipher.encryptOneWay makes it. */
    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
