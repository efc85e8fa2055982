/*
 * Runs the smart-log recommendation once off the UI thread as a timing test. It asks the engine
 * for recommended tasks from the start of yesterday, logs how long that took, and reports the
 * duration and any failure as analytics events. The integer parameters are ignored and the result
 * is always 0.0.
 */
package com.gardenix.timeit.smartlog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gardenix.timeit.application.TimeItApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

public class AsyncSmartLogTest extends AsyncTask<Integer,Integer,Double> {
    final String TAG = "AsyncSmartLogTest";
    Context mContext;
    private SmartLogEngine smartLogEngine;

    public AsyncSmartLogTest(Context context) {
        // The context is kept to reach the tracker later, so its application context must be a
        // TimeItApplication or the cast fails.
        smartLogEngine = SmartLogEngine.getInstance(context);
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Double doInBackground(Integer... params) {
        // Taken before the engine call so the elapsed time covers the engine work.
        Calendar calendar = Calendar.getInstance();
        Log.d(TAG," ===================================");
        Log.d(TAG," ===================================");
        Log.d(TAG," ===================================");
        Log.d(TAG,"         This is test ");
        Log.d(TAG," ===================================");
        Log.d(TAG," ===================================");
        Log.d(TAG," ===================================");

        // Start of yesterday
        Calendar reCalendar = Calendar.getInstance();
        reCalendar.add(Calendar.DATE,-1);
        // Hour, minute and second are cleared but milliseconds are not, so the value falls 0 to
        // 999 ms after yesterday's midnight.
        reCalendar.set(Calendar.HOUR_OF_DAY,0);
        reCalendar.set(Calendar.MINUTE,0);
        reCalendar.set(Calendar.SECOND,0);
        long recommendedTime = reCalendar.getTimeInMillis();
        try {
            smartLogEngine.getRecommendedTasks(recommendedTime);
        }
        catch ( Exception e) {
            Log.d(TAG, " < Error > "+ e.getMessage());
            Tracker tracker = ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
            tracker.send(new HitBuilders.EventBuilder().setCategory("SmartLog").setAction("6. Is It Error?").setLabel("Error").build());
        }

        Calendar postCalendar = Calendar.getInstance();
        // Integer division truncates to whole seconds, so 2,750 ms is logged and sent as 2.
        Log.d(TAG,"5. Execution Time : " + (postCalendar.getTimeInMillis() - calendar.getTimeInMillis())/ 1000);
        Tracker tracker = ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory("SmartLog").setAction("5. Clustering Execution TIme").setValue((postCalendar.getTimeInMillis() - calendar.getTimeInMillis())/1000).build());
        return 0.0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onCancelled(Double aDouble) {
        super.onCancelled(aDouble);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
