/*
 * Holds the shared preferences file name and keys: basic flags such as first run, sync notice and
 * category recommendation, stored timer data, and the main stats year, month and date.
 */
package com.gardenix.timeit.sharedpreferences;

public final class TimeItSharedPreferences {
	public static final String FILENAME = "settings";
	public static final String TIMEIT_PREF = "pref";
	public static final String NAME_BASICS = "Basics";
	public static final String NAME_BASICS_CATEGORY = "Category";
	public static final String PREF_ISFIRSTRUNNING = "isFirstRunning";
	public static final String PREF_HASCATEGORYRECOMMENDED = "hasCategoryRecommended";
	public static final String PREF_ISSYNCNOTICED = "isSyncNoticed";
	/**
	 * Timer data keys store the state, the start and end times of the current task and pause, and
	 * lists of pause start and end times.
	 */
	public static final String TIMERDATA = "TimerData";
	public static final String TIMERDATA_STATE = "State";
	public static final String TIMERDATA_CURRENTTASK_STARTTIME="CurrentTaskStartTime";
	public static final String TIMERDATA_CURRENTTASK_ENDTIME="CurrentTaskEndTime";
	public static final String TIMERDATA_CURRENTPAUSE_STARTTIME="CurrentPauseStartTime";
	public static final String TIMERDATA_CURRENTPAUSE_ENDTIME="CurrentPauseEndTime";
	public static final String TIMERDATA_PAUSELIST_STARTTIME="PauseStartTimeList";
	public static final String TIMERDATA_PAUSELIST_ENDTIME="PauseEndTimeList";
	public static final Integer WIDGET_OPACITY = 100;
	public static final String MAINSTATS_YEAR = "MainStatsYear";
	public static final String MAINSTATS_MONTH = "MainStatsMonth";
	public static final String MAINSTATS_DATE = "MainStatsDate";
}
