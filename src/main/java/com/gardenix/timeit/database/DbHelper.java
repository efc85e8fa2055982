/*
 * Creates and migrates the app's SQLite database on top of SQLiteOpenHelper, using the names from
 * DbContract. Tables are created in init rather than onCreate. init opens the database, which runs
 * onUpgrade when the stored version is older than DATABASE_VERSION. It then runs every CREATE
 * TABLE IF NOT EXISTS statement, closes its handle, and seeds 32 colors and 10 localized
 * categories; each seeding method opens and closes its own handle. onUpgrade adds the category
 * priority column, then the photo, day and relation tables, for databases created at older
 * versions.
 */
package com.gardenix.timeit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gardenix.timeit.R;

public class DbHelper extends SQLiteOpenHelper {

    public static final String TAG = "DbHelper";
    /**
     * SQLiteOpenHelper keeps the file under this name in the app's database directory, so changing
     * it starts a separate, empty database.
     */
    public static final String DATABSE_NAME = "db.db";
    /**
     * Raising this makes the next getWritableDatabase call run onUpgrade with the stored version
     * as oldVersion; a new migration goes there as another oldVersion check.
     */
    public static final int DATABASE_VERSION = 3;

    /**
     * These fragments are joined into the CREATE TABLE strings; the type strings start with a
     * space so they can follow a column name directly.
     */
    private static final String COMMA_SEP = ", ";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";

    /**
     * IF NOT EXISTS lets this and every other create statement run again without error once the
     * table exists.
     */
    private static final String SQL_CREATE_TASK_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.TaskEntry.TABLE_NAME +
                    " (" + DbContract.TaskEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract.TaskEntry.COLUMN_NAME_TASK_START_TIME_IN_MILLIS + INT_TYPE + COMMA_SEP +
                    DbContract.TaskEntry.COLUMN_NAME_TASK_END_TIME_IN_MILLIS + INT_TYPE + COMMA_SEP +
                    DbContract.TaskEntry.COLUMN_NAME_MEMO + TEXT_TYPE + COMMA_SEP +
                    DbContract.TaskEntry.COLUMN_NAME_CATEGORY_ID + TEXT_TYPE +
                    ")";

    private static final String SQL_CREATE_CATEGORY_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.CategoryEntry.TABLE_NAME +
                    " (" + DbContract.CategoryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME + TEXT_TYPE + COMMA_SEP +
                    DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID + INT_TYPE + COMMA_SEP +
                    DbContract.CategoryEntry.COLUMN_NAME_PRIORITY + INT_TYPE +
                    ")";

    private static final String SQL_CREATE_COLOR_TABLE =
        "CREATE TABLE IF NOT EXISTS " + DbContract.ColorEntry.TABLE_NAME +
            " (" + DbContract.ColorEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
            DbContract.ColorEntry.COLUMN_NAME_COLOR_CODE + TEXT_TYPE +
            ")";

    private static final String SQL_CREATE_PAUSE_TABLE =
        "CREATE TABLE IF NOT EXISTS " + DbContract.PauseEntry.TABLE_NAME +
            " (" + DbContract.PauseEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
            DbContract.PauseEntry.COLUMN_NAME_PAUSE_START_TIME_IN_MILLIS + INT_TYPE + COMMA_SEP +
            DbContract.PauseEntry.COLUMN_NAME_PAUSE_END_TIME_IN_MILLIS + INT_TYPE + COMMA_SEP +
            DbContract.PauseEntry.COLUMN_NAME_TASK_ID + INT_TYPE +
            ")";

    /**
     * init and the version 2 to 3 step of onUpgrade both run the photo, day and relation table
     * statements, so the two paths share these strings.
     */
    private static final String SQL_CREATE_PHOTO_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.PhotoEntry.TABLE_NAME +
                " (" + DbContract.PhotoEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                DbContract.PhotoEntry.COLUMN_NAME_PATH + TEXT_TYPE +
                ")";

    private static final String SQL_CREATE_PHOTO_CATEGORY_RELATION_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.PhotoCategoryRelationEntry.TABLE_NAME +
                " (" + DbContract.PhotoCategoryRelationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                DbContract.PhotoCategoryRelationEntry.COLUMN_NAME_PHOTO_ID + INT_TYPE + COMMA_SEP +
                DbContract.PhotoCategoryRelationEntry.COLUMN_NAME_CATEGORY_ID + INT_TYPE +
                ")";

    private static final String SQL_CREATE_PHOTO_TASK_RELATION_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.PhotoTaskRelationEntry.TABLE_NAME +
                    " (" + DbContract.PhotoTaskRelationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract.PhotoTaskRelationEntry.COLUMN_NAME_PHOTO_ID + INT_TYPE + COMMA_SEP +
                    DbContract.PhotoTaskRelationEntry.COLUMN_NAME_TASK_ID + INT_TYPE +
                    ")";

    private static final String SQL_CREATE_PHOTO_DAY_RELATION_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.PhotoDayRelationEntry.TABLE_NAME +
                    " (" + DbContract.PhotoDayRelationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract.PhotoDayRelationEntry.COLUMN_NAME_PHOTO_ID + INT_TYPE + COMMA_SEP +
                    DbContract.PhotoDayRelationEntry.COLUMN_NAME_DAY_ID + INT_TYPE +
                    ")";

    private static final String SQL_CREATE_DAY_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DbContract.DayEntry.TABLE_NAME +
                    " (" + DbContract.DayEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    DbContract.DayEntry.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    DbContract.DayEntry.COLUMN_NAME_COMMENT + TEXT_TYPE +
                    ")";

    /**
     * A null CursorFactory selects the default cursors. Nothing is opened here; the database file
     * is opened or created on the first getReadableDatabase or getWritableDatabase call.
     */
    public DbHelper(Context context) {
        super(context, DATABSE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The tables are created here because onCreate creates nothing; the context is used only to
     * read the localized category names.
     */
    public void init(Context context) {

        // This first getWritableDatabase call is what triggers onCreate or onUpgrade, so any
        // upgrade finishes before the CREATE statements below run.
        SQLiteDatabase writableDb = getWritableDatabase();
        Log.i(TAG, "init starts");
        writableDb.execSQL(SQL_CREATE_TASK_TABLE);
        writableDb.execSQL(SQL_CREATE_CATEGORY_TABLE);
        writableDb.execSQL(SQL_CREATE_COLOR_TABLE);
        writableDb.execSQL(SQL_CREATE_PAUSE_TABLE);

        writableDb.execSQL(SQL_CREATE_PHOTO_TABLE);
        writableDb.execSQL(SQL_CREATE_DAY_TABLE);
        writableDb.execSQL(SQL_CREATE_PHOTO_TASK_RELATION_TABLE);
        writableDb.execSQL(SQL_CREATE_PHOTO_DAY_RELATION_TABLE);
        writableDb.execSQL(SQL_CREATE_PHOTO_CATEGORY_RELATION_TABLE);

        // The handle is closed before seeding because insertInitialColors and
        // insertInitialCategories each get and close their own.
        writableDb.close();
        // Neither seeding method checks for rows already present; each call inserts its full list
        // again.
        insertInitialColors();
        insertInitialCategories(context);
    }

    /**
     * The empty body means a new database file starts with no tables; init creates them right
     * after opening it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /**  Write new migration here  */

        if (oldVersion <= 1) {
            // Upgrade logic for version 1 -> 2 (priority added.)
            db.execSQL("ALTER TABLE " + DbContract.CategoryEntry.TABLE_NAME +
                            " ADD COLUMN " + DbContract.CategoryEntry.COLUMN_NAME_PRIORITY + INT_TYPE);

            // This reads every existing category after the column is added, so at this point each
            // row has priority present but null.
            String[] projection = {
                    DbContract.CategoryEntry._ID,
                    DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME,
                    DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID,
                    DbContract.CategoryEntry.COLUMN_NAME_PRIORITY,
            };

            Cursor cursor = db.query(
                    DbContract.CategoryEntry.TABLE_NAME,
                    projection,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // Priorities are numbered from 0 in cursor order: three categories returned as A, B, C
            // get 0, 1 and 2.
            int priority = 0;
            while(cursor.moveToNext()) {
                // Set priority to all existing categories.
                // This procedure assumes that the order the cursor get is the order in
                // the category screen.
                ContentValues values = new ContentValues();
                Log.v("draganddrop","db onupgrade  " + String.valueOf(priority));
                // Name and colorid are written back unchanged next to the new priority; colorid is
                // read with getString and stored as that string.
                values.put(DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME, cursor.getString(cursor.getColumnIndexOrThrow(DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME)));
                values.put(DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID, cursor.getString(cursor.getColumnIndexOrThrow(DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID)));
                values.put(DbContract.CategoryEntry.COLUMN_NAME_PRIORITY, priority);

                // The row is matched by its _ID, which is written into the SQL text from the int
                // read from the cursor rather than passed as a selection argument.
                String selection = DbContract.CategoryEntry._ID + " = " + cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.CategoryEntry._ID));
                db.update(
                        DbContract.CategoryEntry.TABLE_NAME,
                        values,
                        selection,
                        null
                );

                priority++;
            }
            cursor.close();
        }

        // These are the same IF NOT EXISTS statements init runs, so any table already present is
        // left as it is.
        if (oldVersion <= 2) {
            // Upgrade logic for version 2 -> 3 (photo table added)

            db.execSQL(SQL_CREATE_PHOTO_TABLE);
            db.execSQL(SQL_CREATE_DAY_TABLE);
            db.execSQL(SQL_CREATE_PHOTO_TASK_RELATION_TABLE);
            db.execSQL(SQL_CREATE_PHOTO_DAY_RELATION_TABLE);
            db.execSQL(SQL_CREATE_PHOTO_CATEGORY_RELATION_TABLE);

        }
    }

    /**
     * An empty override stops SQLiteOpenHelper from throwing on a downgrade; the schema stays as
     * it is, and the stored version is set to the lower number.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Inserts 32 hex color codes in array order; on a table that has never held rows,
     * AUTOINCREMENT gives them _IDs 1 to 32 in that order.
     */
    private void insertInitialColors() {

        SQLiteDatabase writableDb = getWritableDatabase();

        String[] initialColors = {
          "#dc143c", "#ff4444", "#ff5400", "#ff8080", "#ffa486", "#ffbb33", "#ffd080", "#fce94f",
          "#aff589", "#99cc00", "#669900", "#22b14c", "#82edbb", "#00dddd", "#0099cc", "#729fcf",
          "#00ccff", "#42a0ff", "#3465a4", "#204a87", "#002366", "#8080c0", "#b0b0ff", "#aa66cc",
          "#9933cc", "#5c3566", "#444444", "#666666", "#888888", "#aaaaaa", "#cccccc", "#eeeeee"
        };

        for (String color : initialColors) {
            ContentValues values = new ContentValues();
            values.put(DbContract.ColorEntry.COLUMN_NAME_COLOR_CODE, color);
            long id = writableDb.insert(DbContract.ColorEntry.TABLE_NAME, null, values);
            // insert returns -1 on failure instead of throwing, so a failure is only logged and
            // the loop goes on to the next color.
            if (id == -1) Log.e(TAG, "Initial color insertion failed.");
        }

        writableDb.close();
    }

    /**
     * Each pair holds a localized name read from string resources and a colorid value that is
     * stored exactly as written.
     */
    private void insertInitialCategories(Context context) {

        SQLiteDatabase writableDb = getWritableDatabase();

        String[][] initialCategories = {
          {context.getResources().getString(R.string.db_init_category_book), "14"},
          {context.getResources().getString(R.string.db_init_category_break), "9"},
          {context.getResources().getString(R.string.db_init_category_creativeworks), "18"},
          {context.getResources().getString(R.string.db_init_category_exercise), "3"},
          {context.getResources().getString(R.string.db_init_category_meal), "7"},
          {context.getResources().getString(R.string.db_init_category_sleeping) , "29"},
          {context.getResources().getString(R.string.db_init_category_studying), "6"},
          {context.getResources().getString(R.string.db_init_category_walking), "8"},
          {context.getResources().getString(R.string.db_init_category_wastingtime), "31"},
          {context.getResources().getString(R.string.db_init_category_working), "22"}
        };

        int priority = 0;
        for (String[] categoryInfo : initialCategories) {
            ContentValues values = new ContentValues();
            values.put(DbContract.CategoryEntry.COLUMN_NAME_CATEGORY_NAME, categoryInfo[0]);
            values.put(DbContract.CategoryEntry.COLUMN_NAME_COLOR_ID, categoryInfo[1]);
            // Priority follows the order of the list above.
            values.put(DbContract.CategoryEntry.COLUMN_NAME_PRIORITY, priority++);

            long id = writableDb.insert(DbContract.CategoryEntry.TABLE_NAME, null, values);
            // A failed row is only logged. Its priority has already been consumed, so the later
            // categories keep their list positions and leave a gap; if the third insert fails,
            // priorities 0, 1, 3 and onward remain.
            if (id == -1) Log.e(TAG, "Initial category insertion failed.");
        }

        // Closing ends this method's handle; the next getWritableDatabase call on the helper opens
        // a new one.
        writableDb.close();
    }
}
