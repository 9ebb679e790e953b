/*
 * Answers a content query with a one-row cursor whose single "data" cell holds an encrypted
 * record. The record carries the stored member id, the device's Android ID and an emulator flag.
 * The query decides only by its selection string, ignoring the URI, projection and sort order; any
 * selection other than "reward.install" gets null. Insert, update and delete change nothing and
 * return null or 0.
 */
package com.telderel.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.common.helpers.encoding.ByteEncoder;
import com.telderel.domain.Reward;
import com.telderel.util.DesCipher;

import device.check.util.EmulatorDetector;

public class InterfaceProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.telderel/info");
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The single pattern maps to code 1; getType throws for every other URI.
		uriMatcher.addURI("com.telderel", "info", 1);
	}

	public InterfaceProvider() {
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String returnType;
		switch (uriMatcher.match(uri)) {
			case 1: {
				returnType = "vnd.android.cursor.item/myprovidercontent";
				break;
			}

			default: {
				throw new IllegalArgumentException("Unsupported URI" + uri);
			}
		}
		return returnType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if ("reward.install".equals(selection)) {
			cursor = this.buildInstallCursor();
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private Cursor buildInstallCursor() {
		Cursor cursor = null;
		try {
			String ls = null;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			int memberId = sp.getInt("memberId", 0);
			// With no stored member id (default 0), a row is still returned, but its cell is null.
			if (memberId > 0) {
				Reward reward = new Reward();
				reward.setMemberId(memberId);
				// Falls back to an empty Android ID if the provider has no context.
				reward.setAndroidId(getContext() == null ? "" : Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				reward.setEmulator(EmulatorDetector.isEmulator());
				DesCipher des = new DesCipher();
				// The reward's JSON is encrypted by DesCipher; the resulting string's bytes are
				// then encoded by ByteEncoder into the cell value.
				ls = ByteEncoder.encode(des.encrypt(reward.toJsonString()).getBytes());
			}
			String columns[] = new String[]{"data"};
			cursor = new MatrixCursor(columns);
			((MatrixCursor) cursor).addRow(new Object[]{ls});
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}
}
