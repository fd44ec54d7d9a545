/*
 * Rows live in an in-memory SQLite database and the preferred id in a field, unlike the system
 * provider, which stores both persistently.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's APN provider (content://telephony/carriers and .../preferapn), which is
 * the system's and which Robolectric lacks. A plain table in an in-memory SQLite database plus the
 * id of the preferred APN. Runs that use it register it with Robolectric.setupContentProvider.
 */
public class ApnProvider extends ContentProvider {

	private static final String TABLE = "carriers";
	private static final int CARRIERS = 1;
	private static final int PREFERRED = 2;
	private static final int CARRIER_ID = 3;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("telephony", "carriers", CARRIERS);
		sMatcher.addURI("telephony", "carriers/preferapn", PREFERRED);
		sMatcher.addURI("telephony", "carriers/#", CARRIER_ID);
	}

	private SQLiteOpenHelper mHelper;
	private long mPreferredId = -1;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Every APN held here belongs to the SIM in the phone: current is 1.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " name TEXT, numeric TEXT, mcc INTEGER, mnc TEXT, apn TEXT, user TEXT,"
						+ " server TEXT, password TEXT, proxy TEXT, port INTEGER, mmsproxy TEXT,"
						+ " mmsport INTEGER, mmsc TEXT, type TEXT, current INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * The caller's selection is kept and the row id is added as a parameter.
	 */
	private static String withId(String selection) {
		return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] withId(long id, String[] selectionArgs) {
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(id);
		for (int i = 0; i < count; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		switch (sMatcher.match(uri)) {
		case CARRIERS:
			return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		case PREFERRED:
			return db.query(TABLE, projection, withId(selection),
					withId(mPreferredId, selectionArgs), null, null, sortOrder);
		case CARRIER_ID:
			return db.query(TABLE, projection, withId(selection),
					withId(ContentUris.parseId(uri), selectionArgs), null, null, sortOrder);
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CARRIERS) {
			return null;
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Only the preferred APN is updated: values carry its new id as apn_id.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Carrier rows cannot be updated here and 0 is returned; the system provider updates them.
		if (sMatcher.match(uri) != PREFERRED || values.getAsLong("apn_id") == null) {
			return 0;
		}
		mPreferredId = values.getAsLong("apn_id");
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A carriers/<id> URI deletes nothing here, whereas the system provider deletes that row.
		if (sMatcher.match(uri) != CARRIERS) {
			return 0;
		}
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
