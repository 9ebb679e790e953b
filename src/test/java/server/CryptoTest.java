/*
 * Checks that text encrypted by the app's DesCipher is decrypted by the server package's Crypto,
 * and that Crypto's 3DES output under a token is read back by DesCipher's session decryption.
 * Session decryption uses the token held by the Application singleton, so each test that needs a
 * key sets that token itself before decrypting rather than relying on test order.
 */
package server;

import com.telderel.JobTest;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.util.DesCipher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's ciphers against the server stand-in's side of them. */
public class CryptoTest extends JobTest {

    @Test
    public void rsaTextsOfEveryLengthReachTheServer() {
        DesCipher cipher = new DesCipher();
        // The non-ASCII character makes the round trip cover a multi-byte character, not only
        // ASCII.
        String shortText = "p\u00e4ssword";
        StringBuilder longText = new StringBuilder();
        // Ten pieces of 11 characters and twenty of 12 make 350 ASCII characters, far past the
        // 100-byte mark named below.
        for (int i = 0; i < 30; i++) {
            longText.append("long-text-").append(i);
        }
        assertEquals(shortText, Crypto.decrypt(cipher.encrypt(shortText)));
        // over 100 bytes: RSA of the first 33 characters, the rest in plain text
        assertEquals(longText.toString(), Crypto.decrypt(cipher.encrypt(longText.toString())));
        // Empty input gives null rather than an empty ciphertext.
        assertNull(cipher.encrypt(""));
    }

    @Test
    public void sessionEncryptedExtraIsDecryptedWithTheAuthTokensKey() {
        String token = "0123456789abcdef0123456789abcdef0badc0ffee";
        // Set before parsing so that session decryption below uses the same token that encrypted
        // the extra.
        Application.getInstance().setAuthToken(token);
        String json = "{\"success\":true,\"type\":1,\"extra\":\""
                + Crypto.encrypt3Des("{\"memberId\":7}", token) + "\"}";

        Result result = Result.getInstance(json);
        // The JSON's type 1 is expected to parse to SESSION's value.
        assertEquals(Result.EncryptionType.SESSION.getValue(), result.type);
        assertEquals("{\"memberId\":7}", new DesCipher().decryptSessionBaseDes(result.extra));
    }

    @Test
    public void desRoundTripsAndAWrongSessionKeyGivesNothing() {
        DesCipher cipher = new DesCipher();
        assertEquals("7,android-id,123", cipher.decryptDes(cipher.encryptDes("7,android-id,123")));
        Application.getInstance().setAuthToken("ffffffffffffffffffffffffffffffff");
        // A session key that differs from the token used to encrypt must give null, not garbled
        // text or an exception.
        assertNull(cipher.decryptSessionBaseDes(Crypto.encrypt3Des("secret", "0123456789abcdef0123456789abcdef")));
    }
}
