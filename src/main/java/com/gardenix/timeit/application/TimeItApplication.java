/*
 * Holds the app-wide timer: the current task and pause are cached in fields and mirrored into the
 * "TimerData" shared preferences, so the getters can rebuild them after the process is killed. A
 * task moves through createNewTask, then any number of createNewPause and resumeCurrentPause
 * pairs, then stopCurrentTask and finally clearCurrentTask. The timer state is stored separately
 * under "State" through setTimerState and getTimerState. The elapsed-time methods subtract the
 * closed pauses from the task's span, while updateWidgets and a once-a-second handler loop refresh
 * the home screen and status bar widgets. It also initializes the Facebook SDK, installs MultiDex
 * and lazily creates an analytics tracker.
 */
package com.gardenix.timeit.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.support.multidex.MultiDex;

import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Pause;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.notification.StatusBarWidget;
import com.gardenix.timeit.widget.WidgetMedium;
import com.gardenix.timeit.widget.WidgetSmall;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * a singleton class used to store global variables
 */
public class TimeItApplication extends Application {

    /* log */
    private static final String TAG = TimeItApplication.class.getSimpleName();

    /* refreshes the status bar widget every second */
    private Handler mTimerHandler;
    /**
     * Reposts itself through mTimerHandler, so once started in onCreate it keeps running for the
     * life of the process.
     */
    private Runnable mTimerRunnable;

    /* current task being running */
    private Task mCurrentTask;
    /* current pause when a task is being pausing */
    private Pause mCurrentPause;

    /* used to integrate Google analytics */
    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Has a single constant, so getTracker only ever creates and caches one tracker.
     */
    public enum TrackerName { TIMEIT_TRACKER; }
    /**
     * Cache of created trackers, filled and read only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /* timer actions */
    public static final String TIMER_ACTION_START = "com.gardenix.timeit.TIMER_ACTION_START";
    /**
     * These action strings are passed to updateWidgets; only the start and stop actions get their
     * own branches there, and every other action takes the default branch.
     */
    public static final String TIMER_ACTION_PAUSE = "com.gardenix.timeit.TIMER_ACTION_PAUSE";
    public static final String TIMER_ACTION_RESUME = "com.gardenix.timeit.TIMER_ACTION_RESUME";
    public static final String TIMER_ACTION_STOP = "com.gardenix.timeit.TIMER_ACTION_STOP";
    public static final String TIMER_ACTION_CATEGORY_CHANGED = "com.gardenix.timeit.TIMER_ACTION_CATEGORYCHANGED";
    public static final String TIMER_ACTION_TIMEMODIFIED = "com.gardenix.timeit.TIMER_ACTION_TIMEMODIFIED";

    /* constants showing timer's state */
    public static final int TIMER_STATE_READY = 0;
    /**
     * Stored as an int under the "State" key; a missing key reads as TIMER_STATE_READY.
     */
    public static final int TIMER_STATE_RUNNING = 1;
    public static final int TIMER_STATE_PAUSING = 2;

    @Override
    public void onCreate(){
        super.onCreate();

        FacebookSdk.sdkInitialize(this);

        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // The state is read from shared preferences on every tick, so changes written by
                // setTimerState show up within a second.
                int timerState = getTimerState();
                if(timerState == TIMER_STATE_READY){
                    // nothing to refresh while the timer is ready
                }else if(timerState == TIMER_STATE_RUNNING){
                    StatusBarWidget widget = new StatusBarWidget(getApplicationContext());
                    if(widget.getCurrentOption() != StatusBarWidget.OPTION_DONOTUSE){
                        widget.show();
                    }
                }else if(timerState == TIMER_STATE_PAUSING){
                    StatusBarWidget widget = new StatusBarWidget(getApplicationContext());
                    if(widget.getCurrentOption() != StatusBarWidget.OPTION_DONOTUSE){
                        widget.show();
                    }
                }

                // The repost runs on every tick, including the ready state, so the loop never
                // stops even when nothing is shown.
                mTimerHandler.postDelayed(mTimerRunnable, 1000);
            }
        };

        // The handler must exist before the first run, because run() posts the next tick through
        // mTimerHandler and would throw a NullPointerException if it were still null; created in
        // onCreate, it is bound to the main thread's looper.
        mTimerHandler = new Handler();
        // Runs the first refresh immediately instead of waiting a second.
        mTimerRunnable.run();
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Done here because attachBaseContext runs before onCreate, so the secondary dex files are
        // available before any of their classes are needed.
        MultiDex.install(this);
    }

    /** return the current timer state, see TIMER_STATE_READY,
     * TIMER_STATE_RUNNING, TIMER_STATE_PAUSING above */
    public int getTimerState() {
        int timerState = TIMER_STATE_READY;
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        // With nothing stored, the default gives TIMER_STATE_READY.
        timerState = sp.getInt("State", timerState);
        return timerState;
    }

    /** set timer to a state, see TIMER_STATE_READY, TIMER_STATE_RUNNING,
     * TIMER_STATE_PAUSING above */
    public void setTimerState(int timerState) {
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        sharedPreferencesEditor.putInt("State", timerState);
        // commit writes synchronously, so the new state is on disk before this method returns.
        sharedPreferencesEditor.commit();
    }

    /** create new task and return it */
    public Task createNewTask() {
        Task task = new Task(this);
        Category category = new Category(this);
        // Each new task gets a freshly constructed category.
        task.setCategory(category);
        task.setStartTime(System.currentTimeMillis());

        setCurrentTask(task);
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        // Only the start time is persisted; restoreCurrentTask rebuilds the task from this key,
        // and from the pause lists once pauses exist.
        sharedPreferencesEditor.putLong("CurrentTaskStartTime", task.getStartTimeInMillis());
        sharedPreferencesEditor.commit();

        return task;
    }

    public Task getCurrentTask() {
        // restore the task in case the process was killed
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        return mCurrentTask;
    }

    public void setCurrentTask(Task task){
        mCurrentTask = task;
    }

    /**
     * store the current task's end time, and the current pause's end time when pausing
     */
    public void stopCurrentTask() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        if(mCurrentPause == null){
            restoreCurrentPause();
        }

        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();

        // In the pausing state the open pause is closed as well, and both end times go into the
        // same editor, so the single commit below persists them together.
        if(getTimerState() == TIMER_STATE_PAUSING){
            mCurrentPause.setEndTime(System.currentTimeMillis());
            sharedPreferencesEditor.putLong("CurrentPauseEndTime", mCurrentPause.getEndTimeInMillis());
        }

        mCurrentTask.setEndTime(System.currentTimeMillis());
        sharedPreferencesEditor.putLong("CurrentTaskEndTime", mCurrentTask.getEndTimeInMillis());
        sharedPreferencesEditor.commit();
    }

    /**
     * Drops the cached objects and every task and pause key, but leaves "State" untouched, so the
     * timer state has to be reset separately through setTimerState.
     */
    public void clearCurrentTask() {
        mCurrentTask = null;
        mCurrentPause = null;

        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        sharedPreferencesEditor.remove("CurrentTaskStartTime");
        sharedPreferencesEditor.remove("CurrentTaskEndTime");
        sharedPreferencesEditor.remove("CurrentPauseStartTime");
        sharedPreferencesEditor.remove("CurrentPauseEndTime");
        sharedPreferencesEditor.remove("PauseStartTimeList");
        sharedPreferencesEditor.remove("PauseEndTimeList");
        sharedPreferencesEditor.commit();
    }

    public Pause createNewPause() {
        Pause pause = new Pause();
        pause.setStartTime(System.currentTimeMillis());

        setCurrentPause(pause);
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        // restoreCurrentPause rebuilds the open pause from this key if the process dies before the
        // pause is resumed.
        sharedPreferencesEditor.putLong("CurrentPauseStartTime", pause.getStartTimeInMillis());
        sharedPreferencesEditor.commit();
        return pause;
    }

    public Pause getCurrentPause() {
        // restore the pause in case the process was killed
        if(mCurrentPause == null){
            restoreCurrentPause();
        }

        return mCurrentPause;
    }

    public void setCurrentPause(Pause pause){
        mCurrentPause = pause;
    }

    /**
     * Closes the open pause, adds it to the task, and appends its start and end times at the same
     * position in two comma-separated lists. An open pause must exist in memory or in storage,
     * because mCurrentPause is dereferenced after the restore.
     */
    public void resumeCurrentPause() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        if(mCurrentPause == null){
            restoreCurrentPause();
        }

        mCurrentPause.setEndTime(System.currentTimeMillis());
        mCurrentTask.addPause(mCurrentPause);
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();

        String pauseStartTimeListString = sp.getString("PauseStartTimeList", "");
        String pauseEndTimeListString = sp.getString("PauseEndTimeList", "");

        // When a list is already stored, a comma separates the new entry; for example, the lists
        // "1000" and "1500" plus a pause from 2000 to 2600 become "1000,2000" and "1500,2600".
        if(pauseStartTimeListString != ""){
            pauseStartTimeListString += ",";
            pauseEndTimeListString += ",";
        }

        pauseStartTimeListString += String.valueOf(mCurrentPause.getStartTimeInMillis());
        pauseEndTimeListString += String.valueOf(mCurrentPause.getEndTimeInMillis());

        sharedPreferencesEditor.putString("PauseStartTimeList", pauseStartTimeListString);
        sharedPreferencesEditor.putString("PauseEndTimeList", pauseEndTimeListString);
        // Removing the open pause's start means a later restoreCurrentPause finds no open pause
        // and leaves mCurrentPause null.
        sharedPreferencesEditor.remove("CurrentPauseStartTime");
        sharedPreferencesEditor.commit();

        mCurrentPause = null;
    }

    public long getElapsedTimeWhenRunning() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        // For example, a start at 10,000, now at 70,000 and closed pauses totalling 15,000 give
        // 45,000 ms of tracked time.
        return System.currentTimeMillis() - mCurrentTask.getStartTimeInMillis() - mCurrentTask.getTotalPausingTimeInMillis();
    }

    public long getElapsedTimeForChronometerWhenRunning() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        long elapsedRealtime = SystemClock.elapsedRealtime();
        long elapsedTime = System.currentTimeMillis() - mCurrentTask.getStartTimeInMillis() - mCurrentTask.getTotalPausingTimeInMillis();
        // Returns a base on the SystemClock.elapsedRealtime timeline such that elapsedRealtime
        // minus the base equals the tracked time; with elapsedRealtime at 500,000 and 45,000 ms
        // tracked, the base is 455,000.
        return elapsedRealtime - elapsedTime;
    }

    public long getElapsedTimeWhenPausing() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        if(mCurrentPause == null){
            restoreCurrentPause();
        }

        // Measures up to the open pause's start instead of now, so the value stays fixed while
        // pausing; the open pause isn't in the task's total yet, because only resumeCurrentPause
        // adds it. For example, a start at 10,000, a pause opened at 40,000 and 5,000 of earlier
        // pauses give 25,000.
        return mCurrentPause.getStartTimeInMillis() - mCurrentTask.getStartTimeInMillis() - mCurrentTask.getTotalPausingTimeInMillis();
    }

    public long getElapsedTimeForChronometerWhenPausing() {
        if(mCurrentTask == null){
            restoreCurrentTask();
        }

        if(mCurrentPause == null){
            restoreCurrentPause();
        }

        long elapsedRealtime = SystemClock.elapsedRealtime();
        long elapsedTime = mCurrentPause.getStartTimeInMillis() - mCurrentTask.getStartTimeInMillis() - mCurrentTask.getTotalPausingTimeInMillis();
        // Same base calculation as getElapsedTimeForChronometerWhenRunning, so a chronometer given
        // this base shows the time tracked before the pause began.
        return elapsedRealtime - elapsedTime;
    }

    private void restoreCurrentTask() {
        Task task = new Task(this);
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);

        // restore the timer state from the stored data
        setTimerState(sp.getInt("State", TimeItApplication.TIMER_STATE_READY));

        // startTime is set before addPause so that pause's elapsedTime will be properly calculated
        long taskStartTime = sp.getLong("CurrentTaskStartTime", 0);
        // A zero start time means no task start is stored, so the rebuilt task starts at the
        // current time and no end time is read.
        if(taskStartTime == 0){
            task.setStartTime(System.currentTimeMillis());
        }else{
            task.setStartTime(taskStartTime);

            // if the task is stopped, this value will exist
            long taskEndTime = sp.getLong("CurrentTaskEndTime", 0);
            if(taskEndTime != 0) {
                task.setEndTime(taskEndTime);
            }
        }

        // add task's previous pauses
        String pauseStartTimeListString = sp.getString("PauseStartTimeList", null);
        if(pauseStartTimeListString != null){
            String pauseEndTimeListString = sp.getString("PauseEndTimeList", null);
            // Both lists are always appended together in resumeCurrentPause, so index i of each
            // describes the same pause.
            List<String> pauseStartTimeList = Arrays.asList(pauseStartTimeListString.split(","));
            List<String> pauseEndTimeList = Arrays.asList(pauseEndTimeListString.split(","));
            for(int i = 0; i < pauseStartTimeList.size(); i++){
                Pause pause = new Pause();
                pause.setStartTime(Long.parseLong(pauseStartTimeList.get(i)));
                pause.setEndTime(Long.parseLong(pauseEndTimeList.get(i)));
                task.addPause(pause);
            }
        }

        // A task is set whether or not anything was stored, so mCurrentTask is never null after
        // this call.
        setCurrentTask(task);
    }

    private void restoreCurrentPause() {
        SharedPreferences sp = getSharedPreferences("TimerData", Context.MODE_PRIVATE);

        // restore the current pause from the stored data
        long pauseStartTime = sp.getLong("CurrentPauseStartTime", 0);
        // With no stored start time, mCurrentPause is left unchanged, so it stays null after a
        // resume or a clear.
        if(pauseStartTime != 0){
            Pause pause = new Pause();
            pause.setStartTime(pauseStartTime);

            // if the pause is stopped, this value will exist
            long pauseEndTime = sp.getLong("CurrentPauseEndTime", 0);
            if(pauseEndTime != 0) {
                pause.setEndTime(pauseEndTime);
            }

            setCurrentPause(pause);
        }
    }

    // refreshes the home screen widgets and the status bar widget after a timer action
    public void updateWidgets(String action) {
        WidgetMedium widgetMedium = new WidgetMedium();
        WidgetSmall widgetSmall = new WidgetSmall();
        StatusBarWidget statusBarWidget = new StatusBarWidget(this);

        // Start refreshes the small widget and shows the status bar notification unless its option
        // is OPTION_DONOTUSE.
        if(action.equals(TimeItApplication.TIMER_ACTION_START)){
            if(widgetSmall.isWidgetSmallOn(this)) {
                widgetSmall.setSmallWidget(this);
            }
            if(statusBarWidget.getCurrentOption() != StatusBarWidget.OPTION_DONOTUSE){
                statusBarWidget.show();
            }
        } else if(action.equals(TimeItApplication.TIMER_ACTION_STOP)) {
            if(widgetSmall.isWidgetSmallOn(this)) {
                widgetSmall.setSmallWidget(this);
            }
            // After a stop, the notification stays only for OPTION_ALWAYS; for any other option it
            // is cancelled.
            if(statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ALWAYS){
                statusBarWidget.show();
            } else {
                statusBarWidget.cancel();
            }
        }else{
            // Every other action, such as pause, resume, a category change or a time change,
            // updates only the notification and leaves the small widget as it is.
            if(statusBarWidget.getCurrentOption() != StatusBarWidget.OPTION_DONOTUSE){
                statusBarWidget.show();
            }
        }
        // The medium widget is refreshed after every action whenever it is on.
        if(widgetMedium.isWidgetMediumOn(this)){
            widgetMedium.setMediumWidget(this);
        }
    }

    /**
     * Synchronized so that concurrent first calls can't create two trackers for the same name; a
     * name with no creation branch would return null, but the enum has only TIMEIT_TRACKER.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            if(trackerId == TrackerName.TIMEIT_TRACKER) {
                Tracker t = analytics.newTracker(PROPERTY_ID);
                mTrackers.put(trackerId, t);
            }
        }
        return mTrackers.get(trackerId);
    }
}
