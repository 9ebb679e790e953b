/*
 * Turns bytes into single-line Base64 text, without line breaks.
 */
package com.common.helpers.encoding;

import android.util.Base64;

/**
 * Bytes as text (Base64, one line).
 */
public class ByteEncoder
{
	public static String encode(final byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
