/*
 * Provides string ciphers built on shared crypto helpers: a SHA-256 hex digest, RSA and DES
 * encryption, DES decryption and a triple-DES decryption keyed from the session. encrypt sends
 * strings of at most 100 bytes to RSA whole. Longer strings, or ones RSA gives nothing for, have
 * only a leading chunk encrypted, and line breaks are removed from the result.
 * decryptSessionBaseDes gets its key from sessionKey, which prefers the stored auth token and
 * otherwise uses the JSESSIONID cookie value. Failures are logged or printed rather than thrown,
 * usually leaving null.
 */
package com.telderel.util;

import com.common.helpers.crypto.DesEngine;
import com.common.helpers.crypto.RsaCipher;
import com.telderel.global.Application;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.brickred.socialauth.util.Base64;

public class DesCipher {

    /**
     * Byte-length ceiling for encrypting a string whole with RSA. It is measured in the platform
     * default charset, so multi-byte text reaches it with fewer characters.
     */
    private final int maxPlainLength = 100;
    private final Application application;

    public DesCipher() {
        application = Application.getInstance();
    }

    /**
     * 단방향 암호화
     *
     * @param str 암호화할 문자열
     * @return 암호화된 문자열
     * @throws NoSuchAlgorithmException
     */
    public static String encryptOneWay(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(str.getBytes());
        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 guarantees three hex digits, so substring(1) yields a zero-padded pair:
            // byte 0x0a becomes "10a" and then "0a". The 32-byte digest gives 64 characters.
            String tmpEncTxt = Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);

            sb.append(tmpEncTxt);
        }
        return sb.toString();
    }

    /**
     * RSA 암호화
     *
     * @return encrypted string
     */
    public String encryptRsa(String str) {
        RsaCipher c = new RsaCipher();
        String encryptedText = null;

        try {
            encryptedText = c.encrypt("", str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedText;
    }

    /**
     * 문자열 암호화
     *
     * @return encrypted string
     */
    public String encrypt(String str) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }

        String encText = null;
        String first = null;
        String rest = null;

        try {
            if (str.getBytes().length <= maxPlainLength) {
                String encEach = encryptRsa(str);
                // If encryptRsa returns null or empty, control falls through to the split path
                // below.
                if (!StringUtil.isEmpty(encEach)) {
                    // 라인피드 제거
                    encEach = encEach.replace("\r", "");
                    encEach = encEach.replace("\n", "");

                    return encEach;
                }
            }

            // a character of two chars (an emoji) is not cut in half
            int cut = Character.isHighSurrogate(str.charAt(32)) ? 32 : 33;
            // first gets 32 chars when index 32 starts a surrogate pair, otherwise 33; rest is
            // everything after it.
            first = str.substring(0, cut);
            rest = str.substring(cut);

            // The output is the RSA text of first, a '|' separator, and then rest left
            // unencrypted.
            encText = encryptRsa(first) + "|" + rest;

            // 라인피드 제거
            encText = encText.replace("\r", "");
            encText = encText.replace("\n", "");
        } catch (Exception e) {
            application.logger.d(
                    String.format(
                            "error::encrypt(str=%s, first=%s, rest=%s) -> %s",
                            str, first, rest,
                            e.getMessage()
                    )
            );
        }

        return encText;
    }

    /**
     * DES 암호화
     *
     * @return encrypted string
     */
    public String encryptDes(String str) {
        DesEngine c = new DesEngine();
        String encryptedText = null;

        try {
            encryptedText = c.encrypt(str, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedText;
    }

    /**
     * DES 복호화
     *
     * @return decrypted string
     */
    public String decryptDes(String str) {
        DesEngine c = new DesEngine();
        String decryptedText = null;

        try {
            decryptedText = c.decrypt(str, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedText;
    }

    // 세션 키 기반 3DES 복호화
    public String decryptSessionBaseDes(String encryptedText) {
        String plainText = null;
        // A null key (no token and no JSESSIONID cookie) skips decryption, and the method returns
        // null.
        String key = sessionKey();

        if (key != null) {
            DesEngine c = new DesEngine();

            try {
                plainText = c.decrypt3Des(encryptedText, key);
            } catch (Exception e) {
                application.logger.e(
                        "error -> (key: %s, encryptedText: %s)",
                        "****", encryptedText
                );
                e.printStackTrace();
            }
        }

        return plainText;
    }

    /**
     * Returns the key as the Base64 of its hex-decoded bytes, or null when neither source has a
     * value.
     */
    private String sessionKey() {
        // 인증 토큰의 앞 32자 또는 JSESSIONID 값을 HEX 로 변환하여 키로 사용
        String key = null;
        String authToken = application.getAuthToken();

        if (StringUtil.isEmpty(authToken)) {
            for (Cookie cookie : Application.getInstance().getCookieStore().getCookies()) {
                if ("JSESSIONID".equals(cookie.getName())) {
                    key = cookie.getValue();

                    break;
                }
            }
        } else {
            // These 32 characters decode to 16 bytes, so the token must be at least 32 characters
            // long.
            key = authToken.substring(0, 32);
        }

        application.logger.d("key: %s", StringUtil.isEmpty(key) ? key : "****");

        return StringUtil.isEmpty(key) ? null :
                Base64.encodeBytes(hexToBytes(key));
    }

    /**
     * Reads two hex digits per byte, high nibble first; for example "1f" gives (1<<4)+15 = 31.
     * Expects a string of even length.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }
}
