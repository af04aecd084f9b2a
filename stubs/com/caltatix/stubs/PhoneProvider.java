// Stand-in for the phone's SMS, MMS, call-log and contacts providers: one ContentProvider over an
// in-memory SQLite database, registered under Robolectric for the authorities sms, mms, call_log
// and com.android.contacts.
package com.caltatix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, date INTEGER, m_type INTEGER, sub TEXT)");
		db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)");
		return true;
	}

	/** content://sms, content://mms, content://mms/ID/addr, content://call_log/calls, content://com.android.contacts/phone_lookup/NUMBER */
	private static String table(Uri uri) {
		switch (uri.getAuthority()) {
			case "sms": return "sms";
			case "mms": return uri.getPathSegments().size() > 1 ? "addr" : "mms";
			case "call_log": return "calls";
			default: return "contacts";
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table.equals("addr")) {
			selection = "msg_id = ?";
			selectionArgs = new String[]{uri.getPathSegments().get(0)};
		} else if (table.equals("contacts")) {
			// Matches the stored number exactly, while Android's phone_lookup also finds the same
			// number written in another format.
			selection = "number = ?";
			selectionArgs = new String[]{uri.getLastPathSegment()};
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
