// Stand-in for the TimeLog Lite app's content provider (another app, authority com.cclab.timeloglite): its own category and timelog tables.
package com.cclab.timeloglite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves content://com.cclab.timeloglite?table=category|timelog. It belongs to another app, so the
 * app's manifest does not declare it: a run that imports registers it for the authority.
 */
public class TimeLogLiteProvider extends ContentProvider {
    public static final String AUTHORITY = "com.cclab.timeloglite";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "timeloglite.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT, color TEXT)");
                db.execSQL("CREATE TABLE timelog (_id INTEGER PRIMARY KEY, category_id INTEGER,"
                        + " start_date_time TEXT, end_date_time TEXT, memo TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Only the two known tables may be named, so the name is safe to pass to SQLite.
     */
    private static String table(Uri uri) {
        String table = uri.getQueryParameter("table");
        if (!"category".equals(table) && !"timelog".equals(table)) {
            throw new IllegalArgumentException("Unknown table: " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
