// Stand-in for the app's backend server: one request as the actions see it.
package server;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed request: the action, its params (decoded as the app encodes them), uploaded files,
 * the auth token, the session and the member they name.
 */
class Req {
    String name;
    String action;
    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    String authToken;
    String sessionId;
    Model.Member member;

    String get(String key) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? null : value;
    }

    /** A param the app encrypts with DesCipher.encrypt, decrypted. */
    String decrypted(String key) {
        return Crypto.decrypt(get(key));
    }

    int getInt(String key, int fallback) {
        String value = get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    long getLong(String key, long fallback) {
        String value = get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    double getDouble(String key, double fallback) {
        String value = get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
