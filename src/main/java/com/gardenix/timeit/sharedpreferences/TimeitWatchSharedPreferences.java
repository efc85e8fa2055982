/*
 * Reads and writes the watch timer's state in a private preferences file named by TIMERDATA: the
 * state code, the task start time, the total paused time, the current pause start time and the
 * selected category. Each setter opens its own editor and commits before returning, so a getter
 * called right after it sees the new value. Each getter returns 0 for an absent key, which is also
 * what clearPauseStartTime and clearTimer leave behind. TIMEITWATCH_PREF and ISFIRSTRUNNING name a
 * separate preferences file that MainActivity_watch opens itself.
 */
package com.gardenix.timeit.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeitWatchSharedPreferences {
    public static final String TIMEITWATCH_PREF = "pref";
    public static final String ISFIRSTRUNNING = "isFirstRunning";
    public static final String TIMERDATA= "timerdata";
    public static final String TIMERDATA_TIMERSTATE = "timerstate";
    public static final String TIMERDATA_TASKSTARTTIME = "taskstarttime";
    public static final String TIMERDATA_TASKTOTALPAUSINGTIME = "tasktotalpausingtime";
    public static final String TIMERDATA_PAUSESTARTTIME = "pausestarttime";
    public static final String TIMERDATA_SELECTEDCATEGORY = "selectedcategory";
    /**
     * Opened once per instance; callers such as MainActivity_watch create a new wrapper per use,
     * and all of them share the same underlying file.
     */
    SharedPreferences mTimerDataPref;

    public TimeitWatchSharedPreferences(Context context) {
        // Uses TIMERDATA, not TIMEITWATCH_PREF, so the first-run flag lives in a different file
        // and clearTimer never touches it.
        mTimerDataPref = context.getSharedPreferences(TIMERDATA, Context.MODE_PRIVATE);
    }

    public int getTimerState() {
        // Returns 0 when no state has been stored, including after clearTimer.
        return mTimerDataPref.getInt(TIMERDATA_TIMERSTATE, 0);
    }

    public void setTimerState(int timerState) {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.putInt(TIMERDATA_TIMERSTATE, timerState);
        // commit writes synchronously, so the new state is on disk before the caller goes on to
        // update the UI or send data.
        editor.commit();
    }

    public long getTaskStartTime() {
        return mTimerDataPref.getLong(TIMERDATA_TASKSTARTTIME, 0);
    }

    public void setTaskStartTime(long startTime) {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.putLong(TIMERDATA_TASKSTARTTIME, startTime);
        editor.commit();
    }

    public long getPauseStartTime() {
        return mTimerDataPref.getLong(TIMERDATA_PAUSESTARTTIME, 0);
    }

    public void setPauseStartTime(long startTime) {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.putLong(TIMERDATA_PAUSESTARTTIME, startTime);
        editor.commit();
    }

    /**
     * After this removal getPauseStartTime reports 0 until the next pause is recorded.
     */
    public void clearPauseStartTime() {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.remove(TIMERDATA_PAUSESTARTTIME);
        editor.commit();
    }

    public long getTaskTotalPausingTime() {
        return mTimerDataPref.getLong(TIMERDATA_TASKTOTALPAUSINGTIME, 0);
    }

    public void setTaskTotalPausingTime(long pausingTime) {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.putLong(TIMERDATA_TASKTOTALPAUSINGTIME, pausingTime);
        editor.commit();
    }

    public int getSelectedCategory() {
        return mTimerDataPref.getInt(TIMERDATA_SELECTEDCATEGORY, 0);
    }

    public void setSelectedCategory(int tag) {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.putInt(TIMERDATA_SELECTEDCATEGORY, tag);
        editor.commit();
    }

    /**
     * Removes all five timer keys in one commit, so a reader never sees a partly cleared timer,
     * and every getter falls back to 0.
     */
    public void clearTimer() {
        SharedPreferences.Editor editor = mTimerDataPref.edit();
        editor.remove(TIMERDATA_TIMERSTATE);
        editor.remove(TIMERDATA_TASKSTARTTIME);
        editor.remove(TIMERDATA_TASKTOTALPAUSINGTIME);
        editor.remove(TIMERDATA_PAUSESTARTTIME);
        editor.remove(TIMERDATA_SELECTEDCATEGORY);
        editor.commit();
    }

}
