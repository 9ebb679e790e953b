// Stand-in for socialauth's Base64 helper (org.brickred.socialauth.util.Base64), which is not
// available here: standard Base64 without line breaks.
package org.brickred.socialauth.util;

public class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
