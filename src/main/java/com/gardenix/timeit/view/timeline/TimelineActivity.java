/*
 * Lists the stored tasks each time the screen returns to the foreground. onResume opens a readable
 * database through DbHelper and queries the task table for every row, newest _id first. It logs
 * the row count, steps through each row's start and finish times, and then closes the cursor,
 * database and helper in that order.
 */
package com.gardenix.timeit.view.timeline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TimelineActivity extends Activity {

    // FirebaseAnalytics
    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String TAG = "Timeline";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DbHelper dbHelper = new DbHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The null selection, grouping, having and limit arguments select every row of the table,
        // and "_id DESC" sorts them by descending id.
        Cursor c = db.query(
                "task", // Table to query
                new String[] { "_id", "starttime", "finishtime", "categoryid" },
                null,
                null,
                null,
                null,
                "_id DESC"
        );

        Log.i(TAG, "Start DB reading. Row count: " + c.getCount());

        Log.i(TAG, "while loop start");

        while (c.moveToNext()) {
            long  startTime = c.getLong(c.getColumnIndexOrThrow("starttime"));
            long finishTime = c.getLong(c.getColumnIndexOrThrow("finishtime"));
        }
        // The cursor is closed before the database, so no cursor stays open on a closed
        // connection.
        c.close();

        Log.i(TAG, "while loop end");

        db.close();
        dbHelper.close();

    }


}
