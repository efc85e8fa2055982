/*
 * Shows the backup screen and offers synch, which opens the local database and reads every row of
 * the categoty, color, task and pause tables, in that order. Each table is read through its own
 * cursor, which is closed before the next query starts, and the database and helper are closed at
 * the end.
 */
package com.gardenix.timeit.view.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BackupToServerActivity extends AppCompatActivity{

    private static final String TAG = "BackupToServerActivity";

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean mFirstTimeUser = true;

    private String mUserId;

    private ProgressBar mSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_data_backuptoserver);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Only reads; nothing is written to the database. Columns are fetched by name with
     * getColumnIndex, which finds them because each query names the same columns in its
     * projection.
     */
    public void synch(){
        DbHelper dbHelper = new DbHelper(this);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Read all data
        String[] categoryColumns = {"_id", "name", "colorid"};
        Cursor categoryCursor = db.query("categoty",
                categoryColumns, null, null, null, null, null);
        // A table without rows leaves the loop body unrun, since moveToNext starts from before the
        // first row.
        while(categoryCursor.moveToNext()){
            int id = categoryCursor.getInt(categoryCursor.getColumnIndex("_id"));
            String name = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
            int colorId = categoryCursor.getInt(categoryCursor.getColumnIndex("colorid"));
        }
        categoryCursor.close();

        String[] colorColumns = {"_id", "rgbcode"};
        Cursor colorCursor = db.query("color",
                colorColumns, null, null, null, null, null);
        while(colorCursor.moveToNext()){
            int colorId = colorCursor.getInt(colorCursor.getColumnIndex("_id"));
            String colorCode = colorCursor.getString(colorCursor.getColumnIndex("rgbcode"));
        }
        colorCursor.close();

        String[] taskColumns = {"_id", "starttime", "finishtime", "memo", "categoryid"};
        Cursor taskCursor = db.query("task",
                taskColumns, null, null, null, null, null);
        while(taskCursor.moveToNext()){
            int id = taskCursor.getInt(taskCursor.getColumnIndex("_id"));
            // categoryid is read with getString, so SQLite returns a stored integer in its text
            // form, e.g. 3 becomes "3".
            String categoryId = taskCursor.getString(taskCursor.getColumnIndex("categoryid"));
            long startTime = taskCursor.getLong(taskCursor.getColumnIndex("starttime"));
            long finishTime = taskCursor.getLong(taskCursor.getColumnIndex("finishtime"));
            String memo = taskCursor.getString(taskCursor.getColumnIndex("memo"));

            // Only task rows are written to the debug log, one line per task with its fields
            // separated by spaces.
            Log.d(TAG, "Task: " + id + " " + categoryId + " " + startTime + " " + finishTime + " " + memo);
        }
        taskCursor.close();

        String[] pauseColumns = {"_id", "starttime", "finishtime", "taskid"};
        Cursor pauseCursor = db.query("pause",
                pauseColumns, null, null, null, null, null);
        while(pauseCursor.moveToNext()){
            int id = pauseCursor.getInt(pauseCursor.getColumnIndex("_id"));
            int taskId = pauseCursor.getInt(pauseCursor.getColumnIndex("taskid"));
            long startTime = pauseCursor.getLong(pauseCursor.getColumnIndex("starttime"));
            long finishTime = pauseCursor.getLong(pauseCursor.getColumnIndex("finishtime"));
        }
        pauseCursor.close();
        // The database is closed before its helper, after the last cursor has been closed.
        db.close();
        dbHelper.close();
    }
}
