// Stand-in for the app's backend server: the JSON answer of every action (the app's Result).
package server;

/**
 * The answer the app reads as com.telderel.domain.Result. extra is always text; type 1 (SESSION)
 * means extra is sent 3DES-encrypted with the session key.
 */
class Answer {
    static final int PLAIN = 0;
    static final int SESSION = 1;

    boolean success;
    String reason;
    String extra;
    int intExtra;
    int int2Extra;
    long longExtra;
    int type;
    int cube;
    // a page to answer with instead of JSON (the notice page the app opens in a WebView)
    transient String html;

    static Answer ok() {
        Answer a = new Answer();
        a.success = true;
        return a;
    }

    static Answer ok(String extra) {
        Answer a = ok();
        a.extra = extra;
        return a;
    }

    /** A success whose extra the app decrypts with the session key. */
    static Answer session(String extra) {
        Answer a = ok(extra);
        a.type = SESSION;
        return a;
    }

    static Answer fail(String reason) {
        Answer a = new Answer();
        a.reason = reason;
        return a;
    }

    static Answer fail(String reason, String extra) {
        Answer a = fail(reason);
        a.extra = extra;
        return a;
    }
}
