/*
 * Copies categories and time records from another app's content provider into the local database,
 * then reports the outcome in a dialog. Categories are imported first, so that an old-to-new id
 * map exists when each record is inserted as a task pointing at its new category. A flag in the
 * "settings" preferences remembers a confirmed import. A repeat import asks for confirmation
 * first, since importing again inserts the same rows once more.
 */
package com.gardenix.timeit.view.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ImportFromTimeLogActivity extends AppCompatActivity{

    /**
     * Base content URI; the table to read is chosen by a table query parameter appended to it.
     */
    private static final String TIMELOG_URI = "content://com.cclab.timeloglite";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Opened as the private preferences file named settings, separate from the default preferences
     * MainActivity uses; holds isAlreadyImported.
     */
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_data_import);

        // Get preference
        mPref = getSharedPreferences("settings", MODE_PRIVATE);

        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    public void onImportFromServerButtonClick(View view){
        importFromServer();
    }

    public void onImportButtonClick(View view){
        boolean isAlreadyImported = mPref.getBoolean("isAlreadyImported", false);
        SharedPreferences.Editor editor = mPref.edit();
        // After a prior confirmed import, the import runs only if the user taps the import button
        // in the warning; cancel does nothing.
        if(isAlreadyImported){
            // Initialize dialog elements
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.settings_data_import_dialog_alreadyimported)
                    .setTitle(R.string.warning)
                    .setPositiveButton(R.string.settings_data_import_importbutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            importFromTimeLog();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // create dialog
            builder.show();
        }
        else{
            importFromTimeLog();
        }
    }

    private void importFromTimeLog(){
        // Get DB
        DbHelper dbHelper = new DbHelper(this);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // importing categories
        ContentResolver resolver = getContentResolver();
        // Maps each provider category _id to the row id returned by the local insert; tasks use it
        // to find their new category.
        HashMap<Long, Long> categoryMap = new HashMap<Long, Long>();

        String timeLogCategoryClmns[] = {"_id", "name", "color"};
        // A null cursor, as when the provider is not available, skips category import; categories
        // are read in ascending _id order.
        Cursor timeLogCategoryCursor = resolver.query(Uri.parse(TIMELOG_URI + "?table=category"), timeLogCategoryClmns, null, null, "_id ASC");
        if (timeLogCategoryCursor != null) {
            while(timeLogCategoryCursor.moveToNext()){
                long oldCategoryId = timeLogCategoryCursor.getLong(timeLogCategoryCursor.getColumnIndex("_id"));
                String name = timeLogCategoryCursor.getString(timeLogCategoryCursor.getColumnIndex("name"));
                String rgbCode = timeLogCategoryCursor.getString(timeLogCategoryCursor.getColumnIndex("color"));

                // Adding category
                // Search rgbcode in color table
                Cursor newColorCursor = db.query(
                        "color",
                        new String[] {"_id", "rgbcode"},
                        "rgbcode = ?",
                        new String[] { rgbCode },
                        null,
                        null,
                        null);

                // The loop keeps the last matching color row in cursor order, so with duplicate
                // rgbcode entries the final match wins; no match keeps the default.
                long newColorId = Category.DEFAULT_COLOR_ID; // If the color does not exist in our color map, use default color
                while(newColorCursor.moveToNext()){
                    newColorId = newColorCursor.getLong(newColorCursor.getColumnIndex("_id"));
                }
                newColorCursor.close();

                ContentValues categoryValues = new ContentValues();
                categoryValues.put("name", name);
                categoryValues.put("colorid", newColorId);
                // db.insert returns -1 when the row cannot be inserted, and that -1 is what the
                // map then records for the old id.
                long newCategoryId = db.insert("categoty", null, categoryValues);

                categoryMap.put(oldCategoryId, newCategoryId);
            }

            timeLogCategoryCursor.close();
        }

        // importing time logs (task)
        String[] timeLogClmns = {"_id", "category_id" ,"start_date_time", "end_date_time", "memo"};
        // Records are read in provider order; each start and end string is parsed with the pattern
        // below, e.g. a value shaped like year-month-day hours:minutes:seconds.
        Cursor timeLogCursor = resolver.query(Uri.parse(TIMELOG_URI + "?table=timelog"), timeLogClmns, null, null, null);
        int count = 0;
        boolean isSucceeded = true;
        if(timeLogCursor != null) {
            while (timeLogCursor.moveToNext()) {
                String start = timeLogCursor.getString(timeLogCursor.getColumnIndex("start_date_time"));
                String finish = timeLogCursor.getString(timeLogCursor.getColumnIndex("end_date_time"));
                String memo = timeLogCursor.getString(timeLogCursor.getColumnIndex("memo"));
                long oldCategoryId = timeLogCursor.getLong(timeLogCursor.getColumnIndex("category_id"));

                Calendar startTime = Calendar.getInstance();
                Calendar finishTime = Calendar.getInstance();
                // Parsing uses the device's default locale and time zone, so the stored
                // milliseconds depend on the device settings.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    startTime.setTime(sdf.parse(start));
                    finishTime.setTime(sdf.parse(finish));

                    // Adding task
                    ContentValues taskValue = new ContentValues();
                    // Both times become epoch milliseconds. The category id is looked up in
                    // categoryMap; an old id that was not imported yields null, so the task is
                    // stored without a category.
                    taskValue.put("starttime", startTime.getTimeInMillis());
                    taskValue.put("finishtime", finishTime.getTimeInMillis());

                    // Adding category id
                    taskValue.put("categoryid", categoryMap.get(oldCategoryId));

                    // Adding memo
                    taskValue.put("memo", memo);

                    // Insert data
                    db.insert("task", null, taskValue);
                    // Counts each insert call that was reached, whatever db.insert returned.
                    count++;

                } catch (ParseException e) {
                    e.printStackTrace();
                    // A bad date only marks the run as failed and skips that record; the loop goes
                    // on, and earlier inserts stay in the database.
                    isSucceeded = false;
                }
            }

            timeLogCursor.close();
        }

        // Close DB
        db.close();
        // The database is closed before the dialog is shown, so later dialog taps touch only
        // preferences.
        dbHelper.close();

        // Initialize dialog elements
        final SharedPreferences.Editor editor = mPref.edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With both provider cursors null, nothing is read, count stays 0 and the success message
        // is shown; e.g. 12 imported records produce "12" followed by the completion string.
        if(isSucceeded){
            builder.setMessage(count + getResources().getString(R.string.settings_data_import_dialog_completemessage))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The already-imported flag is set only when the user confirms the
                            // success dialog; the error path leaves it unchanged.
                            editor.putBoolean("isAlreadyImported", true);
                            editor.commit();
                            finish();
                        }
                    });
        }
        else{
            builder.setMessage(R.string.settings_data_import_dialog_error)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
        }
        // create dialog
        builder.show();
    }

    private void importFromServer(){
    }
}
