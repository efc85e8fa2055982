/*
 * Holds one category as a read-only value and loads every stored category. getCategoryList opens
 * the watch database through DbHelper_watch and queries the five contract columns sorted by
 * priority. It builds one object per row and closes the cursor, database and helper before
 * returning the list.
 */
package com.gardenix.timeit.datastructure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardenix.timeit.database.DbContract_watch;
import com.gardenix.timeit.database.DbHelper_watch;

import java.util.ArrayList;
import java.util.List;

public class Category_watch {

    private long mId;
    private String mName;
    private long mColorId;
    private String mColorCode;
    private long mPriority;

    public Category_watch(long id, String name, long colorId, String colorCode, long priority) {
        this.mId = id;
        this.mName = name;
        this.mColorId = colorId;
        this.mColorCode = colorCode;
        this.mPriority = priority;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getColorId() {
        return mColorId;
    }

    public String getColorCode() {
        return mColorCode;
    }

    public long getPriority() {
        return mPriority;
    }

    /**
     * Returns a new list on each call, empty when the table has no rows. Each call opens and
     * closes its own helper and connection, so the result is a snapshot that later inserts do not
     * change.
     */
    public static List<Category_watch> getCategoryList(Context context) {

        List<Category_watch> categoryList = new ArrayList<>();

        DbHelper_watch dbHelper = new DbHelper_watch(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                DbContract_watch.CategoryEntry_watch._ID,
                DbContract_watch.CategoryEntry_watch.COLUMN_NAME_CATEGORY_NAME,
                DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_ID,
                DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_CODE,
                DbContract_watch.CategoryEntry_watch.COLUMN_NAME_PRIORITY
        };

        // Lowest priority value comes first: stored priorities 2, 0, 1 are returned in the order
        // 0, 1, 2. Rows with equal priority have no fixed order.
        String sortOrder =
                DbContract_watch.CategoryEntry_watch.COLUMN_NAME_PRIORITY + " ASC";

        Cursor c = db.query(
                DbContract_watch.CategoryEntry_watch.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                sortOrder
        );

        // Each column index is looked up by name on every row. getColumnIndexOrThrow throws
        // IllegalArgumentException if a projected column is absent from the cursor.
        while(c.moveToNext()) {
            long id = c.getLong(c.getColumnIndexOrThrow(DbContract_watch.CategoryEntry_watch._ID));
            String name = c.getString(c.getColumnIndexOrThrow(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_CATEGORY_NAME));
            long colorId = c.getLong(c.getColumnIndexOrThrow(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_ID));
            String colorCode = c.getString(c.getColumnIndexOrThrow(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_COLOR_CODE));
            long priority = c.getLong(c.getColumnIndexOrThrow(DbContract_watch.CategoryEntry_watch.COLUMN_NAME_PRIORITY));

            Category_watch category = new Category_watch(id, name, colorId, colorCode, priority);
            categoryList.add(category);
        }

        // The cursor closes first, then the database, then the helper, so no handle outlives the
        // call.
        c.close();
        db.close();
        dbHelper.close();

        return categoryList;
    }

}
