/*
 * Shows one day's time use as a 24-hour pie chart with a clock in its center. On each resume it
 * reads the chosen year, month and date from preferences and loads the tasks that overlap that day
 * from the database. It turns them into alternating untracked-gap and task slices, plus a final
 * slice for the rest of the day. For today the window ends now, and a Handler runnable reposts
 * itself every second to refresh the center clock until onPause removes it; for any other day the
 * whole day is drawn and the center is left blank. Touching a task slice fades its category name
 * and duration into the center for about two seconds, and a shared flag keeps the clock tick from
 * overwriting that text meanwhile.
 */
package com.gardenix.timeit.view.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.Chart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This fragment is one of the fragments of the main activity. It shows the
 * picture of the selected day's time usage pattern, with a 24hour pie-chart.
 * 
 */
public class TodayFragment extends Fragment {
	public static final String TAG = "TodayFragment";

	private ViewGroup mRootView;
	/**
	 * Day being shown, set in onResume and read again when a touch animation ends to decide
	 * whether to restore the clock or blank the center.
	 */
	private Calendar mTargetDate;
	private LinearLayout mChartLayout;
	/**
	 * The three text views make up the chart's center label, written by updateCurrentTime,
	 * displayNothing and the touch animations.
	 */
	private TextView mCategoryInfoTv;
	private TextView mTimeTv;
	private TextView mAdditionalInfoTv;
	private Handler mHandler;
	/**
	 * Tasks loaded by the last drawGraph call, ordered by finish time.
	 */
	private List<Task> mTasks;
	/**
	 * True from a task slice's touch until its fade-out ends; while true, updateCurrentTime writes
	 * nothing.
	 */
	private boolean mChartSelectedState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_today,
				container, false);
		mChartLayout = (LinearLayout) mRootView
				.findViewById(R.id.main_fragment_today_layout);
		mCategoryInfoTv = (TextView) mRootView
				.findViewById(R.id.main_fragment_today_categoryinfo_tv);
		mTimeTv = (TextView) mRootView
				.findViewById(R.id.main_fragment_today_time_tv);
		mAdditionalInfoTv = (TextView) mRootView
				.findViewById(R.id.main_fragment_today_additionalinfo_tv);
		mTasks = new ArrayList<Task>();
		// The Handler is created here on the main thread, so the posted clock tick runs there and
		// may touch views.
		mHandler = new Handler();
		mChartSelectedState = false;
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Calendar today = Calendar.getInstance();

		// Missing keys fall back to today's fields, so with nothing stored the fragment shows
		// today.
		SharedPreferences pref = getActivity().getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		int year = pref.getInt("MainStatsYear", today.get(Calendar.YEAR));
		int month = pref.getInt("MainStatsMonth", today.get(Calendar.MONTH));
		int date = pref.getInt("MainStatsDate", today.get(Calendar.DATE));

		// Only year, month and date are overwritten, so the time of day stays at now;
		// drawPreviousDay sets its own hours.
		mTargetDate = Calendar.getInstance();
		mTargetDate.set(Calendar.YEAR, year);
		mTargetDate.set(Calendar.MONTH, month);
		mTargetDate.set(Calendar.DATE, date);
		// Only an exact year, month and date match counts as today, and only that branch starts
		// the per-second clock.
		if (today.get(Calendar.YEAR) == mTargetDate.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == mTargetDate.get(Calendar.MONTH)
				&& today.get(Calendar.DATE) == mTargetDate.get(Calendar.DATE)) {
			// Display today
			drawToday();
		} else {
			// Display the selected day
			drawPreviousDay(mTargetDate);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the self-reposting clock tick; onResume posts it again for today.
		mHandler.removeCallbacks(mChartUpdateRunnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void drawToday() {
		// Start of the current day: every time field is set to its minimum, e.g. 14:37:05.120
		// becomes 00:00:00.000 on the same date.
		Calendar calDayStart = Calendar.getInstance();
		calDayStart.set(Calendar.HOUR_OF_DAY,
				calDayStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		calDayStart.set(Calendar.MINUTE,
				calDayStart.getActualMinimum(Calendar.MINUTE));
		calDayStart.set(Calendar.SECOND,
				calDayStart.getActualMinimum(Calendar.SECOND));
		calDayStart.set(Calendar.MILLISECOND,
				calDayStart.getActualMinimum(Calendar.MILLISECOND));

		// Today's window ends at the present moment, so the untracked and remaining slices meet at
		// now.
		drawGraph(calDayStart.getTimeInMillis(), System.currentTimeMillis());

		// Update center time text view every second
		updateCurrentTime();
		// updateCurrentTime above shows the clock at once; this post makes the first tick a second
		// later, and the runnable keeps reposting itself.
		mHandler.postDelayed(mChartUpdateRunnable, 1000);
	}

	private void drawPreviousDay(Calendar targetDayCalendar) {
		// Clones keep mTargetDate unchanged while their time fields are reset.
		Calendar calDayStart = (Calendar) targetDayCalendar.clone();
		calDayStart.set(Calendar.HOUR_OF_DAY,
				calDayStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		calDayStart.set(Calendar.MINUTE,
				calDayStart.getActualMinimum(Calendar.MINUTE));
		calDayStart.set(Calendar.SECOND,
				calDayStart.getActualMinimum(Calendar.SECOND));
		calDayStart.set(Calendar.MILLISECOND,
				calDayStart.getActualMinimum(Calendar.MILLISECOND));

		// End of the day at its last millisecond, 23:59:59.999, so on a 24-hour day the window
		// spans 86,399,999 ms.
		Calendar calDayEnd = (Calendar) targetDayCalendar.clone();
		calDayEnd.set(Calendar.HOUR_OF_DAY,
				calDayEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		calDayEnd.set(Calendar.MINUTE,
				calDayEnd.getActualMaximum(Calendar.MINUTE));
		calDayEnd.set(Calendar.SECOND,
				calDayEnd.getActualMaximum(Calendar.SECOND));
		calDayEnd.set(Calendar.MILLISECOND,
				calDayEnd.getActualMaximum(Calendar.MILLISECOND));

		drawGraph(calDayStart.getTimeInMillis(), calDayEnd.getTimeInMillis());

		String date;

		// Builds a month-and-day label: a short month form plus a fixed suffix for Korean locales,
		// a long month form otherwise.
		if (Locale.getDefault().equals(Locale.KOREA)
				|| Locale.getDefault().equals(Locale.KOREAN)) {
			date = calDayStart.getDisplayName(Calendar.MONTH, Calendar.SHORT,
					Locale.getDefault())
					+ " "
					+ calDayStart.get(Calendar.DATE)
					+ "\ufffd\ufffd";
		} else {
			date = calDayStart.getDisplayName(Calendar.MONTH,
					Calendar.LONG, Locale.getDefault())
					+ " "
					+ calDayStart.get(Calendar.DATE);
		}

		// A past day has no live clock, so the center text is cleared.
		displayNothing();
	}

	/**
	 * This method draws a 24 hour pie-chart of the time usage pattern between
	 * the given times.
	 * 
	 * @param fromTimeInMillis
	 * @param toTimeInMillis
	 */
	private void drawGraph(long fromTimeInMillis, long toTimeInMillis) {
		// Load the day's tasks
		mTasks = Task.retrieveTasksFromDB(getActivity(),
				"finishtime > ? AND starttime < ?", new String[] {
						Long.toString(fromTimeInMillis),
						Long.toString(toTimeInMillis) }, null, null,
				"finishtime ASC");

		// Slices are added in time order: for each task the untracked gap before it and then the
		// task, and finally a gap up to the window end and the rest of the day.
		ArrayList<ChartData> graphDataset = new ArrayList<ChartData>();

		// One less than the 86,400,000 ms in 24 hours; every gap and task is subtracted, and what
		// is left becomes the last slice. For today from 00:00 to 10:00 with one task from 08:00
		// to 09:00: gap 8 h, task 1 h, final gap 1 h, leaving 86,399,999 − 36,000,000 = 50,399,999
		// ms.
		long remainingTime = 86399999L;
		// The first gap is measured from the window start.
		long prevTaskEndTime = fromTimeInMillis;

		for (int i = 0; i < mTasks.size(); i++) {
			Task t = mTasks.get(i);
			// A task that began before the window is clipped to start at the window start, and one
			// that ends after it to end at the window end, so only its part inside is counted. The
			// window's end is its last millisecond, so a clipped task counts to one past it.
			boolean isStartedFromYesterday = (t.getStartTimeInMillis() < fromTimeInMillis);
			long currentTaskStartTime;
			long currentTaskEndTime = Math.min(t.getEndTimeInMillis(), toTimeInMillis + 1);
			long taskDuration;
			if (isStartedFromYesterday || t.getEndTimeInMillis() > toTimeInMillis) {
				// E.g. a task from 23:00 the day before until 01:00 begins at the window start,
				// giving a 1 h duration and a zero gap before it.
				currentTaskStartTime = Math.max(t.getStartTimeInMillis(), fromTimeInMillis);
				taskDuration = currentTaskEndTime - currentTaskStartTime;
			} else {
				// A task wholly inside the window uses its own total time as its duration, while
				// the following gap still starts from its end time.
				currentTaskStartTime = t.getStartTimeInMillis();
				taskDuration = t.getTotalTimeInMillis();
			}
			// Tasks arrive sorted by finish time, so each gap is the untracked span from the
			// previous task's end to this task's start.
			long gap = currentTaskStartTime - prevTaskEndTime;

			graphDataset.add(new ChartData("Untracked Time", gap,
					getResources().getColor(R.color.main_today_untracted)));
			remainingTime -= gap;

			// The slice takes its category's name and the color code from getCategoryColorCode,
			// parsed with Color.parseColor.
			graphDataset.add(new ChartData(t.getCategory().getName(),
					taskDuration, Color.parseColor(t.getCategory()
							.getCategoryColorCode(getActivity()))));
			remainingTime -= taskDuration;
			// The next gap is measured from this task's clipped end.
			prevTaskEndTime = currentTaskEndTime;
		}

		// Get time difference from the last task time to the end time
		long gapUntilNow = toTimeInMillis - prevTaskEndTime;
		graphDataset.add(new ChartData("Untracked Time", gapUntilNow,
				getResources().getColor(R.color.main_today_untracted)));
		remainingTime -= gapUntilNow;

		graphDataset.add(new ChartData("Today Remaining", remainingTime,
				getResources().getColor(R.color.main_today_future)));

		PieChart centerPieChart = new PieChart(getActivity(), graphDataset);

		// Setting clock look
		centerPieChart.setClockHourShown(true);
		centerPieChart.setClockHoursTextColor(getResources().getColor(
				R.color.text_light));
		centerPieChart.setClockHoursTypeface(Typeface.create("sans-serif-light",
				Typeface.NORMAL));
		centerPieChart.setClockLineColor(getResources().getColor(
				R.color.text_light));
		centerPieChart.setClockLineWidth(0.5f);
		centerPieChart.setOuterStrokeWidth(35f);
		centerPieChart.setMarginBetweenOuterStrokes(0.5f);

		// Touches on gap and remaining slices are ignored; a task slice starts a fade-in, a 2 s
		// hold and a fade-out, after which the center returns to the clock or to blank.
		centerPieChart.setOnChartTouchListener(new Chart.OnChartTouchListener() {
			@Override
			public void onChartTouched(int chartType,
					ChartData selectedChartData, int selectedNumData) {

				final String name = selectedChartData.getCategoryName();
				final float value = selectedChartData.getCategoryValue();
				final int color = selectedChartData.getCategoryColor();

				// Slices are told apart only by name, so any slice labelled "Untracked Time" or
				// "Today Remaining" is ignored, including a category with either name.
				if (name.equals("Untracked Time")
						|| name.equals("Today Remaining")) {
					// Do nothing
				} else {
					// While set, the per-second tick leaves the center text alone; the fade-out
					// below clears it.
					mChartSelectedState = true;

					// Change the center text displayed
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(300);
					fadeIn.setFillAfter(true);

					fadeIn.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mCategoryInfoTv.setText(name);
							// The slice value is a float count of milliseconds, cast back to long
							// for the elapsed-time formatter.
							mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, (long) value));
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mCategoryInfoTv.setText(name);
							mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, (long) value));

							// Keep the text for 2 seconds, then fade out
							AlphaAnimation fadeOut = new AlphaAnimation(1.0f,
									0.0f);
							fadeOut.setDuration(300);
							// The start offset holds the label fully visible for 2000 ms before
							// the 300 ms fade, so with the fade-in a selection shows for about 2.6
							// s.
							fadeOut.setStartOffset(2000);
							// Fill-after leaves both views at alpha 0 when the fade ends, which is
							// why a fresh fade-in runs in onAnimationEnd below.
							fadeOut.setFillAfter(true);
							fadeOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Restores the views' alpha; the text is replaced right after,
									// so the clock or the blank fades in.
									AlphaAnimation fadeIn = new AlphaAnimation(0.0f,1.0f);
									fadeIn.setDuration(300);
									mTimeTv.startAnimation(fadeIn);
									mCategoryInfoTv.startAnimation(fadeIn);
									
									// Cleared before the refresh so that updateCurrentTime below
									// is not skipped.
									mChartSelectedState = false;

									Calendar today = Calendar.getInstance();
									// Same today test as in onResume, made against the shown day.
									if (today.get(Calendar.YEAR) == mTargetDate
											.get(Calendar.YEAR)
											&& today.get(Calendar.MONTH) == mTargetDate
													.get(Calendar.MONTH)
											&& today.get(Calendar.DATE) == mTargetDate
													.get(Calendar.DATE)) {
										// Display today
										updateCurrentTime();
									} else {
										displayNothing();
									}
								}
							});
							mCategoryInfoTv.startAnimation(fadeOut);
							mTimeTv.startAnimation(fadeOut);
						}
					});
					// One animation object runs on both text views, so they fade together.
					mCategoryInfoTv.startAnimation(fadeIn);
					mTimeTv.startAnimation(fadeIn);
				}
			}
		});

		ChartView centerChartView = new ChartView(getActivity(),
				centerPieChart);
		centerChartView.invalidate();

		// The old chart is removed first, so each resume replaces the chart instead of stacking
		// another one.
		mChartLayout.removeAllViews();
		mChartLayout.addView(centerChartView);
	}

	/**
	 * This runnable draws current time in the center text view. This runnable
	 * will be executed every second.
	 */

	private Runnable mChartUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateCurrentTime();
			// Reposting from inside run keeps the loop going; the removeCallbacks in onPause is
			// the only call that ends it.
			mHandler.postDelayed(this, 1000);
		}
	};
	
	private void updateCurrentTime() {
		// Skipped while a task slice is selected, so the tick doesn't overwrite its label; the
		// hour comes from HOUR_OF_DAY, the 24-hour field.
		if (mChartSelectedState == false) {
			Calendar today = Calendar.getInstance();
			String hourStr = Utility.convertTwoDigitNumber(today
					.get(Calendar.HOUR_OF_DAY));
			String minStr = Utility.convertTwoDigitNumber(today
					.get(Calendar.MINUTE));
			mTimeTv.setText(hourStr + ":" + minStr);
			mCategoryInfoTv.setText(" ");
			mAdditionalInfoTv.setText("");
		}
	}

	/**
	 * Blanks the center label; used for past days and when a selection on a past day fades out.
	 */
	private void displayNothing() {
		mCategoryInfoTv.setText(" ");
		mTimeTv.setText(" ");
		mAdditionalInfoTv.setText("");
	}
}
