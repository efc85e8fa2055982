/*
 * Runs the watch's main screen: a chronometer, the name of the category on the current pager row,
 * and start/pause and stop buttons. On first run it sends an init-sync message to every connected
 * node, and a later "initsynccompleted" broadcast clears the first-run flag and builds the pager.
 * Timer state lives in TimeitWatchSharedPreferences as wall-clock milliseconds. The chronometer,
 * which counts from elapsedRealtime, is re-based from those values in onResume, in the button
 * handlers and when timer broadcasts arrive. Each click writes preferences, updates the UI, then
 * sends a timer data item. The API client connects in onStart and disconnects in onStop.
 */
package com.gardenix.timeit.view.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category_watch;
import com.gardenix.timeit.service.sync.TimeitWatchSyncService;
import com.gardenix.timeit.sharedpreferences.TimeitWatchSharedPreferences;
import com.gardenix.timeit.view.save.SaveActivity_watch;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

public class MainActivity_watch extends Activity implements GoogleApiClient.ConnectionCallbacks {

    private Chronometer mChronometer;
    private TextView mCategoryName;
    private GridViewPager mCategoryListPager;
    private ImageButton mStartPauseButton;
    private ImageButton mStopButton;
    private GoogleApiClient mGoogleApiClient;

    public static final String INTENT_DATA_TASKSTARTTIME= "taskstarttime";
    public static final String INTENT_DATA_TASKTOTALPAUSINGTIME = "tasktotalpausingtime";
    public static final String INTENT_DATA_PAUSESTARTTIME = "pausestarttime";
    public static final String INTENT_DATA_SELECTEDCATEGORY = "selectedcategory";

    private static final String TAG = "MainActivity_watch";
    private static final String MESSAGE_PATH_REQUEST_INITSYNC = "/initsync";

    /**
     * Registered from onCreate to onDestroy, so an initial sync that completes while the screen is
     * paused still sets up the pager. onResume also rebuilds the timer display from preferences.
     */
    private BroadcastReceiver mSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Clearing the flag here makes the next onCreate skip the sync request and build the
            // pager directly.
            if ("initsynccompleted".equals(action)) {
                SharedPreferences pref = getSharedPreferences(TimeitWatchSharedPreferences.TIMEITWATCH_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(TimeitWatchSharedPreferences.ISFIRSTRUNNING, false);
                editor.commit();
                setGridViewPager();
            } else if ("addnewcategory".equals(action)) {
                setGridViewPager();
            } else {
                // Rebuilds the display from whatever timer values are in preferences when the
                // broadcast arrives.
                TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(context);
                if ("timerstart".equals(action)) {
                    mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_64_white));
                    // Shown time is now minus the task start; unlike the resume branch, the stored
                    // pause total is not subtracted. Starting at 1,000,000 with now at 1,005,000
                    // makes the base 5,000 ms behind elapsedRealtime, so the chronometer shows
                    // 00:05.
                    mChronometer.setBase(
                            SystemClock.elapsedRealtime() - (System.currentTimeMillis() - pref.getTaskStartTime()));
                    mChronometer.start();
                } else if ("timerpause".equals(action)) {
                    mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_64_white));
                    mChronometer.stop();
                } else if ("timerresume".equals(action)) {
                    mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_64_white));
                    long taskStartTime = pref.getTaskStartTime();
                    long taskPausingtime = pref.getTaskTotalPausingTime();
                    mChronometer.setBase(
                            SystemClock.elapsedRealtime() - (System.currentTimeMillis() - taskStartTime - taskPausingtime));
                    mChronometer.start();
                } else if ("timerstop".equals(action)) {
                    mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_64_white));
                    // A base equal to the current elapsedRealtime makes the stopped chronometer
                    // read 00:00.
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.stop();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_main);

        mCategoryName = (TextView) findViewById(R.id.main_categoryname);
        mChronometer = (Chronometer) findViewById(R.id.main_chronometer);
        mCategoryListPager = (GridViewPager) findViewById(R.id.main_categorypager);
        mStartPauseButton = (ImageButton) findViewById(R.id.main_button_startpause);
        mStopButton = (ImageButton) findViewById(R.id.main_button_stop);
        // Built here but not connected until onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("initsynccompleted");
        intentFilter.addAction("addnewcategory");
        intentFilter.addAction("timerstart");
        intentFilter.addAction("timerpause");
        intentFilter.addAction("timerresume");
        intentFilter.addAction("timerstop");
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(mSyncServiceReceiver, intentFilter);

        SharedPreferences preferences = getSharedPreferences(TimeitWatchSharedPreferences.TIMEITWATCH_PREF, MODE_PRIVATE);
        // Defaults to true when the key is absent, so a fresh install takes the sync path.
        boolean isFirstRunning = preferences.getBoolean(TimeitWatchSharedPreferences.ISFIRSTRUNNING, true);
        if (isFirstRunning) {
            Log.v("timeitwatch", "first running syncronization");
            // Runs on a background thread because the task blocks on await, which must not run on
            // the main thread.
            new SendInitSyncRequestMessageTask().execute();
        }
        else {
            Log.v("timeitwatch","set gridview");
            setGridViewPager();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(this);
        int timerState = pref.getTimerState();
        long taskStartTime = pref.getTaskStartTime();
        long taskPausingTime = pref.getTaskTotalPausingTime();
        long pauseStartTime = pref.getPauseStartTime();

        // A state matching none of the three constants leaves the buttons and chronometer
        // unchanged.
        if (timerState == TimeitWatchSyncService.TIMER_STATE_READY) {
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_64_white));
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.stop();
        } else if (timerState == TimeitWatchSyncService.TIMER_STATE_RUNNING) {
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_64_white));
            // Elapsed time is now - start - paused total. With start 1,000,000, paused total
            // 30,000 and now 1,100,000, the elapsed time is 70,000 ms, so the chronometer runs
            // from 01:10.
            mChronometer.setBase(
                    SystemClock.elapsedRealtime() - (System.currentTimeMillis() - taskStartTime - taskPausingTime));
            mChronometer.start();
        } else if (timerState == TimeitWatchSyncService.TIMER_STATE_PAUSING) {
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_64_white));
            // Frozen at the moment the pause began: start 1,000,000, pause at 1,060,000 and prior
            // paused total 10,000 give 50,000 ms, shown stopped at 00:50.
            mChronometer.setBase(SystemClock.elapsedRealtime()
                    - (pauseStartTime - taskStartTime - taskPausingTime));
            mChronometer.stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Fetches all data items once the client connects, then releases the buffer, which a
        // DataItemBuffer requires after use.
        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient);
        results.setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                if (dataItems.getCount() != 0) {};
                dataItems.release();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with connect in onStart, so the client is connected only while the activity is
        // visible.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSyncServiceReceiver);
    }

    private void setGridViewPager() {
        // A new adapter rereads the category list, which is how a sync or a new category becomes
        // visible.
        mCategoryListPager.setAdapter(new CategoryAdapter_watch(this, mGoogleApiClient));
        // getCurrentItem().y is the row, which indexes the category list. An empty list makes
        // getItem throw here.
        Category_watch category = ((CategoryAdapter_watch) mCategoryListPager.getAdapter()).getItem(mCategoryListPager.getCurrentItem().y);
        mCategoryName.setText(category.getName());
        // Replaces any earlier listener, so repeated calls keep one name updater. The name follows
        // the row, and the column is ignored.
        mCategoryListPager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int row, int col) {
                Log.v("timeitwatch" , "onPageSelected, row = " + String.valueOf(row) + " col = " + String.valueOf(col));
                Category_watch category = ((CategoryAdapter_watch) mCategoryListPager.getAdapter()).getItem(row);
                mCategoryName.setText(category.getName());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                                       int rowOffsetPixels, int columnOffsetPixels) {

            }
        });

        mCategoryListPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.v("timeitwatch", "onlayoutchange");
            }
        });
    }

    public void onStartPauseClick(View v) {
        TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(this);
        // Moves READY to RUNNING, RUNNING to PAUSING, and PAUSING back to RUNNING. In every branch
        // preferences are written before the UI changes and before the data item is sent.
        int timerState = pref.getTimerState();
        if (timerState == TimeitWatchSyncService.TIMER_STATE_READY) {
            Log.v("timeitwatch", "MainActivity Button Click - TIMER START");
            pref.setTimerState(TimeitWatchSyncService.TIMER_STATE_RUNNING);
            // A wall-clock start time is stored because elapsedRealtime is not comparable across
            // devices or reboots. The chronometer itself just restarts from 00:00.
            pref.setTaskStartTime(System.currentTimeMillis());
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_64_white));
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

            // The map carries only the request type; the times themselves stay in preferences.
            HashMap timerData = new HashMap<>();
            timerData.put("timerdatarequesttype", TimeitWatchSyncService.DATAITEM_REQUEST_TYPE_TIMER_START);
            TimeitWatchSyncService.sendTimerData(mGoogleApiClient, timerData);
        } else if (timerState == TimeitWatchSyncService.TIMER_STATE_RUNNING) { // TIMER PAUSE
            Log.v("timeitwatch", "MainActivity Button Click - TIMER PAUSE");
            pref.setTimerState(TimeitWatchSyncService.TIMER_STATE_PAUSING);
            long pauseStartTime = System.currentTimeMillis();
            // Kept so that resume can add this pause's length to the total, and so that onResume
            // can show the frozen time.
            pref.setPauseStartTime(pauseStartTime);
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_64_white));
            mChronometer.stop();

            HashMap timerData = new HashMap<>();
            timerData.put("timerdatarequesttype", TimeitWatchSyncService.DATAITEM_REQUEST_TYPE_TIMER_PAUSE);
            TimeitWatchSyncService.sendTimerData(mGoogleApiClient, timerData);
        } else if (timerState == TimeitWatchSyncService.TIMER_STATE_PAUSING) { // TIMER RESUME
            Log.v("timeitwatch", "MainActivity Button Click - TIMER RESUME");
            pref.setTimerState(TimeitWatchSyncService.TIMER_STATE_RUNNING);

            long taskPausingtime = pref.getTaskTotalPausingTime();
            // This pause's length is added to the running total. With total 10,000, paused at
            // 1,060,000 and now 1,090,000, the new total is 40,000.
            long newTaskPausingTime = taskPausingtime + (System.currentTimeMillis() - pref.getPauseStartTime());
            pref.setTaskTotalPausingTime(newTaskPausingTime);
            // Cleared once folded into the total, so the same pause is never counted twice.
            pref.clearPauseStartTime();

            long taskStartTime = pref.getTaskStartTime();
            mStartPauseButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_64_white));
            mChronometer.setBase(
                    SystemClock.elapsedRealtime() - (System.currentTimeMillis() - taskStartTime - newTaskPausingTime));
            mChronometer.start();
            HashMap timerData = new HashMap<>();
            timerData.put("timerdatarequesttype", TimeitWatchSyncService.DATAITEM_REQUEST_TYPE_TIMER_RESUME);
            TimeitWatchSyncService.sendTimerData(mGoogleApiClient, timerData);
        }
    }

    public void onStopClick(View v) {
        Log.v("timeitwatch", "mainactivity onStopClick");
        TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(this);
        // Does nothing while stopped, or before the first sync has given the pager its categories.
        // When running or paused, it opens SaveActivity_watch without changing the timer state
        // here.
        if (pref.getTimerState() != TimeitWatchSyncService.TIMER_STATE_READY && mCategoryListPager.getAdapter() != null) {
            Category_watch selectedCategory = ((CategoryAdapter_watch) mCategoryListPager.getAdapter()).getItem(mCategoryListPager.getCurrentItem().y);
            Log.v("timeitwatch", String.valueOf(mCategoryListPager.getCurrentItem()));
            Intent intent = new Intent(this, SaveActivity_watch.class);
            // Only the category id is passed; SaveActivity_watch reads the times from preferences
            // or elsewhere on its own.
            intent.putExtra(INTENT_DATA_SELECTEDCATEGORY, selectedCategory.getId());
            startActivity(intent);
        }
    }

    /**
     * Sends an empty-payload message on the init-sync path to every connected node, so the path
     * alone identifies the request. With no connected nodes nothing is sent, and the first-run
     * flag stays true, so the next onCreate tries again. A send failure is only logged.
     */
    private class SendInitSyncRequestMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // await blocks until the node list returns, which is why this runs in doInBackground.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            Log.v("timeitwatch", "number of nodes!! : " + String.valueOf(nodes.getNodes().size()));
            for (Node node : nodes.getNodes()) {
                Log.v("timeitwatch","mainactivity sendmessage");
                final PendingResult<MessageApi.SendMessageResult> msgResult = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), MESSAGE_PATH_REQUEST_INITSYNC, new byte[0]);
                msgResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.e(TAG, "Failed to send message with status code: "
                                    + sendMessageResult.getStatus().getStatusCode());
                        }
                    }
                });
            }
            // Nothing is passed back to the UI thread; completion is reported later by the
            // "initsynccompleted" broadcast.
            return null;
        }
    }
}
