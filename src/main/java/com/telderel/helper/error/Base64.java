/*
 * Wraps Android's Base64 with NO_WRAP, so the output never contains line breaks; three input bytes
 * give four characters.
 */
package com.telderel.helper.error;

/**
 * Base64 text of the purchase data and signature sent to the server (standard alphabet, padded,
 * one line).
 */
public class Base64 {
	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
