/*
 * Shows and controls the one running timer, whose state, current task and pauses live in the
 * shared TimeItApplication object. onResume registers the broadcast receiver and either starts a
 * new task (state READY) or shows the stored elapsed time. It then starts a handler loop that
 * re-posts itself at each whole second while the state is RUNNING; onPause ends the loop and
 * unregisters the receiver. Pause, resume and cancel each change the application state, refresh
 * the widgets and push a request to Wear through TimeitSyncService. Pause and resume are also
 * broadcast, tagged so this activity's own receiver ignores them.
 */
package com.gardenix.timeit.view.timer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.notification.StatusBarWidget;
import com.gardenix.timeit.service.sync.TimeitSyncService;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.categoryselector.CategorySelectorActivity;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.widget.WidgetMedium;
import com.gardenix.timeit.widget.WidgetSmall;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class TimerActivity extends AppCompatActivity {

    // FirebaseAnalytics
    private FirebaseAnalytics mFirebaseAnalytics;

    // TAG
    public static final String TAG = "TimerActivity";

    // Blink effect types
    public final int EFFECT_TYPE_RUNNING = 0;
    /**
     * Values for doBlinkEffect, which checks only for PAUSING; any other value is treated as
     * running.
     */
    public final int EFFECT_TYPE_PAUSING = 1;

    // Widgets
    private LinearLayout mTimerBg;
    private TextView mTimerFrontTv;
    private TextView mTimerEndTv;
    private TextView mTimerColonTv;
    private ImageButton mPauseBtn;

    /**
     * Request code that onActivityResult matches to know the category picker returned.
     */
    private static final int REQCODE_CATEGORY_SELECTOR = 0;

    // Status Bar Widget
    StatusBarWidget mStatusBarWidget;

    // Home screen widgets
    WidgetMedium mWidgetMedium;
    WidgetSmall mWidgetSmall;

    // Android Wear
    GoogleApiClient mGoogleApiClient;

    // Handlers
    private Handler mTimerTextUpdateHandler = new Handler() {

        // Message 1 also restarts the colon blink and is sent on resume, while message 0 only
        // refreshes the text. When the state is not RUNNING nothing is re-posted, so the loop
        // stops by itself.
        @Override
        public void handleMessage(Message msg) {
            // If this task is running (not paused, not finished)
            if (((TimeItApplication)(getApplication())).getTimerState() == TimeItApplication.TIMER_STATE_RUNNING) {
                // Do Blinking when 1 second passed
                if (msg.what == 1) {
                    // Blinking Animation Start
                    Animation anim = AnimationUtils.loadAnimation(TimerActivity.this, R.anim.tween_fade);
                    mTimerColonTv.startAnimation(anim);
                }

                // Update Timer Text

                long elapsedTimeMillis = (((TimeItApplication)getApplication())).getElapsedTimeWhenRunning();

                // Wait until next second starts, then call handler
                long millisUntilNextUpdate = 1000 - (elapsedTimeMillis % 1000);

                // Example: at 65,300 ms elapsed, 65300 % 1000 = 300, so the next tick comes 700 ms
                // later, on the 66,000 ms boundary.
                mTimerTextUpdateHandler.sendEmptyMessageDelayed(0, millisUntilNextUpdate);

                // The first two characters of the formatted time go to the front view, and the
                // characters at index 3 and 4 (after the separator at index 2) go to the end view.
                // The string must be at least five characters long or substring throws.
                mTimerFrontTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO, elapsedTimeMillis).substring(0, 2));
                mTimerEndTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO, elapsedTimeMillis).substring(3, 5));
            }
        }

    };

    /**
     * Broadcast Receiver for timer actions sent from elsewhere
     */
    private BroadcastReceiver mTimerActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing CALLED_FROM extra defaults to CALLED_FROM_ACTIVITY, so such broadcasts are
            // ignored just like the ones this activity sends itself.
            final String action = intent.getAction();

            // If caller is not this TimerActivity, update Information.
            if (intent.getIntExtra(TimerService.CALLED_FROM, TimerService.CALLED_FROM_ACTIVITY) != TimerService.CALLED_FROM_ACTIVITY) {
                if (action.equals("com.gardenix.timeit.TIMER_ACTION_PAUSE")) {
                    // PAUSE
                    doBlinkEffect(EFFECT_TYPE_PAUSING);

                    // Remove handler that was updating timer text
                    mTimerTextUpdateHandler.removeCallbacksAndMessages(null);

                    // Only the timer controls are updated; the application state was already
                    // changed by whoever sent the broadcast.
                    mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_64_white));

                    // Clear animation of timer colon
                    mTimerColonTv.clearAnimation();
                } else if (action.equals("com.gardenix.timeit.TIMER_ACTION_RESUME")) {
                    // RESUME
                    doBlinkEffect(EFFECT_TYPE_RUNNING);

                    long elapsedTimeMillis = (((TimeItApplication)getApplication())).getElapsedTimeWhenRunning();
                    long millisUntilNextUpdate = 1000 - (elapsedTimeMillis % 1000);

                    // Message 1, so the first tick after resuming also restarts the colon blink.
                    mTimerTextUpdateHandler.sendEmptyMessageDelayed(1, millisUntilNextUpdate);

                    mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_64_white));
                } else if(action.equals("com.gardenix.timeit.TIMER_ACTION_STOP")) {
                    // A stop from elsewhere only closes this screen.
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        mTimerBg = (LinearLayout) findViewById(R.id.timer_bg_ll);
        mTimerFrontTv = (TextView) this.findViewById(R.id.timer_fronttv);
        mTimerEndTv = (TextView) this.findViewById(R.id.timer_endtv);
        mTimerColonTv = (TextView) findViewById(R.id.timer_colontv);
        mPauseBtn = (ImageButton) findViewById(R.id.timer_pause);

        // Create Status Bar Widget
        mStatusBarWidget = new StatusBarWidget(this);

        // Create home screen widgets
        mWidgetMedium = new WidgetMedium();
        mWidgetSmall = new WidgetSmall();

        // Android Wear
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // Connected here and disconnected in onDestroy, so the client is live for the whole
        // activity lifetime used by the sync calls.
        mGoogleApiClient.connect();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register broadcast receivers
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.gardenix.timeit.TIMER_ACTION_PAUSE");
        filter.addAction("com.gardenix.timeit.TIMER_ACTION_RESUME");
        filter.addAction("com.gardenix.timeit.TIMER_ACTION_STOP");
        // Registered here and unregistered in onPause, so broadcasts sent while the activity is in
        // the background are not received; onResume rebuilds the display from application state
        // instead.
        registerReceiver(mTimerActivityReceiver, filter);

        Task task;

        TimeItApplication timeitApp = (TimeItApplication)(this.getApplication());

        int timerState = timeitApp.getTimerState();

        // Only READY starts a new task. The state is set to RUNNING first, so the handler tick at
        // the end of this method updates the text for the new task.
        if (timerState == TimeItApplication.TIMER_STATE_READY) {
            // Set timer state to running
            timeitApp.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);

            task = timeitApp.createNewTask();

            timeitApp.updateWidgets("com.gardenix.timeit.TIMER_ACTION_START");

            // Sync timer data over the Wearable API
            HashMap<String, Object> timer_data = new HashMap<>();
            timer_data.put("timerdatarequesttype", TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_START);
            TimeitSyncService.sendTimerData(mGoogleApiClient, timer_data);
        } else {
            task = timeitApp.getCurrentTask();

            long elapsedTimeMillis;
            // A paused timer shows its frozen time from the pausing getter, because the handler
            // below does nothing while paused.
            if (timerState == TimeItApplication.TIMER_STATE_PAUSING) {
                timeitApp.getCurrentPause();
                elapsedTimeMillis = timeitApp.getElapsedTimeWhenPausing();
            } else {
                elapsedTimeMillis = timeitApp.getElapsedTimeWhenRunning();
            }

            mTimerFrontTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO, elapsedTimeMillis).substring(0, 2));
            mTimerEndTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO, elapsedTimeMillis).substring(3, 5));
        }

        // Runs handleMessage at once: while running it refreshes the text and schedules the next
        // whole-second tick; while paused the text set above stays.
        mTimerTextUpdateHandler.sendEmptyMessage(0);

        Button categoryButton = (Button) findViewById(R.id.timer_category_button);
        // Needs a current task with a category, either just created or already held by the
        // application.
        categoryButton.setText(task.getCategory().getName());

        // Uses timerState as read before the READY-to-RUNNING change, so a newly started task
        // takes the running branch.
        if (timerState == TimeItApplication.TIMER_STATE_PAUSING) {
            // Change background image immediately
            changeBackgroundColor(task.getCategory().getColorCodeInInteger(this), true);
            mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_64_white));

            // Clear animation immediately because it's pausing now
            mTimerColonTv.clearAnimation();
        } else {
            // Change background image
            changeBackgroundColor(task.getCategory().getColorCodeInInteger(this), false);

            // Start blinking animation immediately
            Animation anim = AnimationUtils.loadAnimation(TimerActivity.this, R.anim.tween_fade);
            mTimerColonTv.startAnimation(anim);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove handler that was updating timer text
        mTimerTextUpdateHandler.removeCallbacksAndMessages(null);

        // Unregister broadcast receivers
        unregisterReceiver(mTimerActivityReceiver);
    }

    /**
     * Toggles the timer: RUNNING pauses it, and any other state is treated as a resume. Both
     * branches end by updating the widgets and broadcasting the same action string.
     */
    public void onPauseClick(View view) {
        Log.i(TAG, "onPauseClick()");

        TimeItApplication timeitApp = (TimeItApplication)(this.getApplication());

        String action;

        if(timeitApp.getTimerState() == TimeItApplication.TIMER_STATE_RUNNING) {
            // Pause Timer

            // Set timer state
            timeitApp.setTimerState(TimeItApplication.TIMER_STATE_PAUSING);

            // Set action
            action = "com.gardenix.timeit.TIMER_ACTION_PAUSE";

            // Do blinking effect
            this.doBlinkEffect(EFFECT_TYPE_PAUSING);

            // Create Pause instance
            timeitApp.createNewPause();

            // Sync timer data over the Wearable API
            HashMap<String, Object> timer_data = new HashMap<>();
            timer_data.put("timerdatarequesttype", TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_PAUSE);
            TimeitSyncService.sendTimerData(mGoogleApiClient, timer_data);

            // Remove Handler for updating timer text
            mTimerTextUpdateHandler.removeCallbacksAndMessages(null);

            // Change play/pause button icon
            mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_64_white));

            // Clear animation of timer colon
            mTimerColonTv.clearAnimation();

        } else {
            // Resume

            Log.i("timeitwidget", "timer activity resume");

            // Set timer state
            timeitApp.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);

            // Set action
            action = "com.gardenix.timeit.TIMER_ACTION_RESUME";

            // Do blinking effect
            this.doBlinkEffect(EFFECT_TYPE_RUNNING);

            // Resume last pause
            timeitApp.resumeCurrentPause();

            // Sync timer data over the Wearable API
            HashMap<String, Object> timer_data = new HashMap<>();
            timer_data.put("timerdatarequesttype", TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_RESUME);
            TimeitSyncService.sendTimerData(mGoogleApiClient, timer_data);

            // Restart Handler for updating timer text
            long elapsedTimeMillis = timeitApp.getElapsedTimeWhenRunning();
            long millisUntilNextUpdate = 1000 - (elapsedTimeMillis % 1000);
            // Waits until the next whole second, as in the handler, and sends 1 so the colon blink
            // restarts.
            mTimerTextUpdateHandler.sendEmptyMessageDelayed(1, millisUntilNextUpdate);

            // Change play/pause button icon
            mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_64_white));
        }

        timeitApp.updateWidgets(action);

        // Broadcast the timer action
        final Intent intent = new Intent(action);
        // The tag lets this activity's receiver skip its own broadcast, while other receivers
        // still act on it.
        intent.putExtra(TimerService.CALLED_FROM, TimerService.CALLED_FROM_ACTIVITY);
        sendBroadcast(intent);
    }

    /**
     * Opens InfoActivity with a save request; the timer state is not changed here.
     */
    public void onStopClick(View view) {
        final Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("requestType", InfoActivity.REQUEST_TYPE_SAVE);
        this.startActivity(intent);
    }

    public void onCancelClick(View view) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.timer_dialog_question)
                .setPositiveButton(R.string.timer_dialog_canceltimetrackingbutton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimeItApplication timeitApp = (TimeItApplication)(TimerActivity.this.getApplication());

                        // The task is cleared before the state returns to 0. The state sent below
                        // is therefore always 0.
                        timeitApp.clearCurrentTask();
                        timeitApp.setTimerState(TimeItApplication.TIMER_STATE_READY);

                        // Update Widgets
                        timeitApp.updateWidgets("com.gardenix.timeit.TIMER_ACTION_STOP");

                        // Sync timer data over the Wearable API
                        HashMap<String, Object> timer_data = new HashMap<>();
                        timer_data.put("timerdatarequesttype", TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_STOP);
                        timer_data.put("timerstate", timeitApp.getTimerState());
                        TimeitSyncService.sendTimerData(mGoogleApiClient, timer_data);

                        // Stop Timer in case it's not stopped yet
                        Intent intent = new Intent(TimerActivity.this, TimerService.class);
                        // Called whether or not the service is running; stopping a service that is
                        // not running has no effect.
                        stopService(intent);

                        // Finish this activity
                        TimerActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        // Create the AlertDialog object
        AlertDialog dialog = builder.create();

        // Show dialog
        dialog.show();
    }

    public void onCategoryClick(View view) {
        final Intent intent = new Intent(this, CategorySelectorActivity.class);
        startActivityForResult(intent, REQCODE_CATEGORY_SELECTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the category picker's request code is handled; other results are ignored.
        switch (requestCode) {
            case REQCODE_CATEGORY_SELECTOR:
                if (resultCode == RESULT_OK) {
                    TimeItApplication timeitApp = (TimeItApplication)(this.getApplication());
                    Task task = timeitApp.getCurrentTask();

                    // Set category of this task
                    long categoryId = data.getLongExtra("categoryid", task != null ? task.getCategory().getId() : 0L);
                    task.setCategory(Category.retrieveCategoryFromDB(this, categoryId));

                    // Stores the changed task back in the application before the widgets are
                    // refreshed, so they read the new category.
                    timeitApp.setCurrentTask(task);

                    // Update Widgets
                    timeitApp.updateWidgets("com.gardenix.timeit.TIMER_ACTION_CATEGORYCHANGED");
                }
                break;
        }
    }

    /**
     * Do effects with the timer widget to display timer state
     *
     * @param effectType: 1: PAUSING; 0: RUNNING
     */
    private void doBlinkEffect(int effectType) {
        // Blinking Start
        final AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
        // Fades the background from half to full opacity over 300 ms; fill-after keeps the final
        // opacity once the animation ends.
        anim.setDuration(300);
        anim.setFillAfter(true); // Leave visibility at the end
        mTimerBg.startAnimation(anim);

        TimeItApplication timeitApp = (TimeItApplication)(this.getApplication());
        Task task = timeitApp.getCurrentTask();

        // The colour is recomputed from the current task's category on every blink.
        if (effectType == EFFECT_TYPE_PAUSING) {
            changeBackgroundColor(task.getCategory().getColorCodeInInteger(this), true);
        } else {
            changeBackgroundColor(task.getCategory().getColorCodeInInteger(this), false);
        }
    }

    /**
     * Builds a diagonal gradient in the category colour, pale while paused and strong while
     * running. The alpha byte is added rather than ORed, so the result is the intended colour only
     * when the category value has its top byte clear. Example: 0x3366CC gives 0x663366CC to
     * 0x993366CC when paused and 0xCC3366CC to 0xFF3366CC when running.
     */
    private void changeBackgroundColor(int categoryColorCodeInInteger, boolean isPaused) {
        int startColor;
        int endColor;

        if (isPaused) {
            startColor = 0x66000000 + categoryColorCodeInInteger;
            endColor = 0x99000000 + categoryColorCodeInInteger;
        } else {
            startColor = 0xcc000000 + categoryColorCodeInInteger;
            endColor = 0xff000000 + categoryColorCodeInInteger;
        }

        // Top-left starts at the lighter alpha and bottom-right ends at the stronger one.
        final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {startColor, endColor});

        // set gradient color to ll
        ((LinearLayout)this.findViewById(R.id.timer_bg_ll)).setBackgroundDrawable(grad);
    }

}
