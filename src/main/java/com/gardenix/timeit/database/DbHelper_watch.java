/*
 * Creates and fills the watch's local category table from category maps sent through the Wearable
 * data layer. The table is not made in onCreate; init first runs the create statement and then
 * inserts each map through insertCategory. Each row keeps the id that comes in the map.
 */
package com.gardenix.timeit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

public class DbHelper_watch extends SQLiteOpenHelper {

    public static final String TAG = "DbHelper_watch";

    // Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String DATABSE_NAME = "watch_db.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ", ";

    /**
     * Keys read from each incoming category DataMap. They must match the keys the handheld writes.
     */
    private static final String DATAMAP_KEY_CATEGORY_ID = "datamapcategoryid";
    private static final String DATAMAP_KEY_CATEGORY_NAME = "datamapcategoryname";
    private static final String DATAMAP_KEY_CATEGORY_COLORID = "datamapcategorycolorid";
    private static final String DATAMAP_KEY_CATEGORY_COLORCODE = "datamapcategorycolorcode";
    private static final String DATAMAP_KEY_CATEGORY_PRIORITY = "datamapcategorypriority";

    /**
     * IF NOT EXISTS lets init run again on a later sync without failing on an existing table.
     * Every insert below supplies _ID itself, so AUTOINCREMENT never picks the id.
     */
    private static final String SQL_CREATE_CATEGORYENTRY =
            "CREATE TABLE IF NOT EXISTS " + DbContract_watch.CategoryEntry_watch.TABLE_NAME + " (" +
                    DbContract_watch.CategoryEntry_watch._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract_watch.CategoryEntry_watch.COLUMN_NAME_CATEGORY_NAME + TEXT_TYPE + COMMA_SEP +
                    DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_ID + INT_TYPE + COMMA_SEP +
                    DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_CODE + TEXT_TYPE + COMMA_SEP +
                    DbContract_watch.CategoryEntry_watch.COLUMN_NAME_PRIORITY + INT_TYPE + ")";

    public DbHelper_watch(Context context) {
        super(context, DATABSE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Leaves the new database empty. The category table appears only when init runs with the first
     * category list.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing now
    }

    /**
     * Callers pass in a database they opened and close it themselves; context is unused. A
     * category whose id is already in the table is not replaced: its insert fails and is only
     * logged.
     */
    public void init(Context context, SQLiteDatabase db, ArrayList<DataMap> categoryList) {

        db.execSQL(SQL_CREATE_CATEGORYENTRY);
        insertInitialCategories(db, categoryList);
    }

    private void insertInitialCategories(SQLiteDatabase db, ArrayList<DataMap> categoryList) {

        for(DataMap dataMap: categoryList) {
            insertCategory(db, dataMap);
        }
    }

    /**
     * Copies the five fields from the map into one row and keeps the sender's id as _ID.
     * SQLiteDatabase.insert returns -1 on failure, for example on a duplicate _ID. The row is then
     * skipped with only an error log, and nothing is thrown to the caller.
     */
    public void insertCategory(SQLiteDatabase db, DataMap categoryDataMap) {

        Log.v("timeitwatch","db insert category");

        ContentValues category = new ContentValues();

        category.put(DbContract_watch.CategoryEntry_watch._ID, categoryDataMap.getLong(DATAMAP_KEY_CATEGORY_ID));
        category.put(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_CATEGORY_NAME, categoryDataMap.getString(DATAMAP_KEY_CATEGORY_NAME));
        category.put(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_ID, categoryDataMap.getLong(DATAMAP_KEY_CATEGORY_COLORID));
        category.put(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_CODE, categoryDataMap.getString(DATAMAP_KEY_CATEGORY_COLORCODE));
        category.put(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_PRIORITY, categoryDataMap.getLong(DATAMAP_KEY_CATEGORY_PRIORITY));

        long rowId = db.insert(DbContract_watch.CategoryEntry_watch.TABLE_NAME, null, category);

        if (rowId == -1) {
            Log.e(TAG, "Time It Watch Initial category insertion failed.");
        }
    }
}
