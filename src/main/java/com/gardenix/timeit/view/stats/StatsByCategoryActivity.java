/*
 * Shows statistics for one category over a week or month whose bounds, type, category id and day
 * count arrive as intent extras. onCreate loads the category and the tasks finished inside the
 * period into mTask. calculateTimeConsumptionValues, drawDailyDistribution and drawTrackPauseRatio
 * all read mTask, so it must be loaded before they run. They fill the summary texts, a 24-hour bar
 * chart of minutes per clock hour and a pie of tracked against paused time. drawTimeConsumption
 * instead queries each of the 17 days ending today, independent of the chosen period.
 */
package com.gardenix.timeit.view.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.chart.BarChart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StatsByCategoryActivity extends Activity {

	private Category mCategory;
	public static final String TAG = "StatsByCategoryActivity";
	private Calendar mStartDate;
	private Calendar mEndDate;
	/**
	 * Tasks of this category finished within the period, oldest first; loaded once in onCreate.
	 */
	private ArrayList<Task> mTask;
	/**
	 * Days in the period, the divisor for average daily time; it must be nonzero or the long
	 * division throws ArithmeticException.
	 */
	private int mTotalDays;
	private int mType;
	private LinearLayout mDailyDistributionLayout;
	private LinearLayout mTimeConsumptionLayout;
	private TextView mTimeConsumptionTv;
	private TextView mActivityCountTv;
	private TextView mTimePerActivityTv;
	private TextView mCategoryNameTv;
	private TextView mPeriodTv;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_statsbycategory);
	    
	    Intent intent = getIntent();
	    // The id is read as an int extra with default 1 and then widened to long.
	    long categoryId = intent.getIntExtra("categoryId", 1);
	    mType = intent.getIntExtra("type", Stats.TYPE_WEEKLY);
	    // Missing start or end dates fall back to 0, the epoch.
	    long startDateTimeInMillis = intent.getLongExtra("startDate", 0);
	    long endDateTimeInMillis = intent.getLongExtra("endDate", 0);
	    // The default is the maximum DAY_OF_WEEK of the current calendar, 7 for the Gregorian
	    // calendar.
	    mTotalDays = intent.getIntExtra("totalDays", Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_WEEK));
	    
	    mTimeConsumptionTv = (TextView) findViewById(R.id.statsbycategory_timeconsumption);
	    mActivityCountTv = (TextView) findViewById(R.id.statsbycategory_activitycount);
	    mTimePerActivityTv = (TextView) findViewById(R.id.statsbycategory_timeperactivity);
	    mCategoryNameTv = (TextView) findViewById(R.id.statsbycategory_categoryname);
	    mPeriodTv = (TextView) findViewById(R.id.statsbycategory_period);
	    
	    mDailyDistributionLayout = (LinearLayout) findViewById(R.id.statsbycategory_dailydistribution);
	    mTimeConsumptionLayout = (LinearLayout) findViewById(R.id.statsbycategory_timeconsumptionchart);
	    
	    
	    mStartDate = Calendar.getInstance();
	    mStartDate.setTimeInMillis(startDateTimeInMillis);
	    mEndDate = Calendar.getInstance();
	    mEndDate.setTimeInMillis(endDateTimeInMillis);
	    mCategory = Category.retrieveCategoryFromDB(this, categoryId);
	    mCategoryNameTv.setText(mCategory.getName());
	    
	    // Weekly labels show both bounds as short month and day; monthly shows short month and
	    // year of the start date; any other type leaves the label as laid out.
	    if(mType == Stats.TYPE_WEEKLY){
	    	mPeriodTv.setText(mStartDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + mStartDate.get(Calendar.DAY_OF_MONTH) + " - "
	    			+ mEndDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + mEndDate.get(Calendar.DAY_OF_MONTH));
	    } else if (mType == Stats.TYPE_MONTHLY){
	    	mPeriodTv.setText(mStartDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + mStartDate.get(Calendar.YEAR));
	    }
	    
	    // Both bounds are strict, so a task finishing exactly at the start or end instant is left
	    // out.
	    mTask = Task.retrieveTasksFromDB(this, 
				"categoryid = ? AND finishtime > ? AND finishtime < ?", 
				new String[]{Long.toString(mCategory.getId()), Long.toString(mStartDate.getTimeInMillis()), Long.toString(mEndDate.getTimeInMillis())}, 
				null, null, "finishtime ASC");
	    
	    // Values are computed before the charts; all of them read mTask loaded just above.
	    calculateTimeConsumptionValues();
	    
	    drawDailyDistribution();
	    drawTrackPauseRatio();
	    drawTimeConsumption();
	    
	    
        // Get tracker.
        Tracker t = ((TimeItApplication) getApplication()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
        // Set screen name.
        t.setScreenName("StatsByCategoryActivity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private void drawTimeConsumption(){
		ArrayList<Long> totalTimeDataset = new ArrayList<Long>();
		ArrayList<ChartData> graphDataset = new ArrayList<ChartData>();
		
		// One bar per day for the last 17 days, ending today
		for(int daysBefore = 16; daysBefore >= 0; daysBefore--){
			Calendar startDate = Calendar.getInstance();
			startDate.add(Calendar.DAY_OF_YEAR, -daysBefore);
			// The day starts at 00:00:00.000 local time; endDate below is set to the last
			// millisecond of the same day, 23:59:59.999.
			startDate.set(Calendar.HOUR_OF_DAY, 0);
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			startDate.set(Calendar.MILLISECOND, 0);
			
			Calendar endDate = Calendar.getInstance();
			endDate.add(Calendar.DAY_OF_YEAR, -daysBefore);
			endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
			endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
			endDate.set(Calendar.SECOND, endDate.getActualMaximum(Calendar.SECOND));
			endDate.set(Calendar.MILLISECOND, endDate.getActualMaximum(Calendar.MILLISECOND));
				
			long startTimeInMillis = startDate.getTimeInMillis();
			long endTimeInMillis = endDate.getTimeInMillis();			
			
			// Overlap test: a task counts for the day if it finished after the day began and
			// started before it ended, so a task across midnight is found for both days.
			ArrayList<Task> tasks = Task.retrieveTasksFromDB(this,
					"finishtime > ? AND starttime < ? AND categoryid = ?",
					new String[]{Long.toString(startTimeInMillis), Long.toString(endTimeInMillis), Long.toString(mCategory.getId())},
					null, null, "finishtime ASC");
					
			long totalTime = 0;
			for(int i=0; i<tasks.size(); i++){
				Task t = tasks.get(i);
				// The task's whole tracked time is added, not only the part inside this day.
				totalTime += t.getTotalTaskTimeInMillis();
			}
			totalTimeDataset.add(totalTime);
		}
		
		for(int i=0; i<totalTimeDataset.size(); i++){
			int color = getResources().getColor(R.color.chart_lightgray);
			// Only the last bar, today, takes the theme color; labels are empty since bar text is
			// turned off.
			if(i == totalTimeDataset.size()-1) color = getResources().getColor(R.color.theme_maincolor);
			graphDataset.add(new ChartData("", totalTimeDataset.get(i), color));
		}
		
		BarChart timeConsumptionChart = new BarChart(this, graphDataset);
		timeConsumptionChart.setBackgroundBarColor(Color.WHITE);
		timeConsumptionChart.setBackgroundBarAlpha(255);
		timeConsumptionChart.setDataBarAlpha(255);
		timeConsumptionChart.setBarTextDisplayed(false);
		timeConsumptionChart.setMarginBetweenBars(3.0f);
		timeConsumptionChart.setRoundBarRadius(7.0f);
		
		ChartView centerGraphView = new ChartView(this, timeConsumptionChart);
		
		mTimeConsumptionLayout.addView(centerGraphView);
	}
	
	private void calculateTimeConsumptionValues(){
		// Calculate Time Consumption
		long totalTime = 0;
		for(int i=0; i<mTask.size(); i++){
			totalTime += mTask.get(i).getTotalTaskTimeInMillis();
		}
		
		// Integer division gives the daily average in whole milliseconds, for example 14 hours
		// over 7 days gives 2 hours.
		long avgTime = totalTime/mTotalDays;		
		// Calculate Activity Count
		float activityCountPerWeek = 0.0f;
		// Weekly shows the raw task count; monthly divides by the highest week-of-month of the
		// start month, so 10 tasks with a maximum of 5 gives 2.0; other types keep 0.
		if(mType == Stats.TYPE_WEEKLY){
			activityCountPerWeek = mTask.size();
		} else if(mType == Stats.TYPE_MONTHLY){
			activityCountPerWeek = (float)mTask.size()/mStartDate.getActualMaximum(Calendar.WEEK_OF_MONTH);
		}
		
		// Calculate Time Per Activity 
		mTimeConsumptionTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, avgTime));
		// %.1f follows the default locale, so the decimal separator does too.
		mActivityCountTv.setText(String.format("%.1f", activityCountPerWeek)); 
		// Average time per task, or 0 when there are no tasks so nothing is divided by zero.
		mTimePerActivityTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, mTask.isEmpty() ? 0 : totalTime/mTask.size()));
	}
	
	private void drawDailyDistribution(){
		ArrayList<Float> dataset = new ArrayList<Float>();
		// One slot per hour of day, 0 to 23, each summing minutes.
		for(int i=0; i<24; i++) dataset.add(0.0f);
		
		for(int i=0; i<mTask.size(); i++){
			
			long startTimeInMillis = mTask.get(i).getStartTimeInMillis();
			long endTimeInMillis = mTask.get(i).getEndTimeInMillis();
			Calendar startTime = mTask.get(i).getStartTimeCalendar();
			Calendar endTime = mTask.get(i).getEndTimeCalendar();
	
			int startTimeHour = startTime.get(Calendar.HOUR_OF_DAY);
		
			int totalHour = mTask.get(i).getClockHourCount();
			
			// For a task counted over more than one clock hour, the first hour gets the minutes up
			// to the next full hour, the last gets the minutes past its own full hour, and each
			// hour between gets 60. With a count of 3, 9:40 to 11:15 adds 20 to hour 9, 60 to hour
			// 10 and 15 to hour 11.
			if(totalHour > 1){
				for(int hour=0; hour<totalHour; hour++){
					// Wrapping modulo 24 carries hours past midnight back to 0, so start hour 23
					// plus 2 lands in slot 1.
					int currentHour = (hour + startTimeHour)%24;
					if(hour == 0){
						// Get remaining minutes
						Calendar startCal = Calendar.getInstance();
						startCal.setTimeInMillis(startTimeInMillis);
						startCal.add(Calendar.HOUR_OF_DAY, 1);
						startCal.set(Calendar.MINUTE, 0);
						startCal.set(Calendar.MILLISECOND, 0);
						// Milliseconds are divided down to whole minutes, dropping any partial
						// minute.
						long diff = (startCal.getTimeInMillis() - startTimeInMillis)/1000/60;
						float prev = dataset.get(currentHour);
						dataset.set(currentHour, diff + prev);
					} else if(hour == totalHour-1) {
						// Get remaining minutes
						Calendar endCal = Calendar.getInstance();
						endCal.setTimeInMillis(endTimeInMillis);
						endCal.set(Calendar.MINUTE, 0);
						endCal.set(Calendar.MILLISECOND, 0);
						long diff = (endTimeInMillis - endCal.getTimeInMillis())/1000/60;
						float prev = dataset.get(currentHour);
						dataset.set(currentHour, diff + prev);
					} else {
						float prev = dataset.get(currentHour);
						dataset.set(currentHour, 60 + prev);
					}
				}
			} else {
				// Within one clock hour: end minute minus start minute goes to the start hour, for
				// example 9:10 to 9:50 adds 40.
				int startMin = startTime.get(Calendar.MINUTE);
				int endMin = endTime.get(Calendar.MINUTE);
				int diff = endMin - startMin;
				float prev = dataset.get(startTimeHour);
				dataset.set(startTimeHour, diff + prev);
			}
		}
		
		ArrayList<ChartData> graphDataset = new ArrayList<ChartData>();
		for(int i=0; i<24; i++){
			// Bar labels are the hour numbers 0 to 23, all in the same gray.
			graphDataset.add(new ChartData(Integer.toString(i), dataset.get(i), Color.parseColor("#bbbbbb")));
		}
		
		BarChart dailyDistributionGraph = new BarChart(this, graphDataset);
        dailyDistributionGraph.setBackgroundBarColor(Color.parseColor("#eeeeee"));
        dailyDistributionGraph.setBarTextDisplayed(true);
        dailyDistributionGraph.setMarginBetweenBars(3.0f);
        dailyDistributionGraph.setRoundBarRadius(7.0f);
        dailyDistributionGraph.setBarTextSize(8.5f);
        dailyDistributionGraph.setBarTextTypeface("sans-serif-light", Typeface.NORMAL);
		
		ChartView centerGraphView = new ChartView(this, dailyDistributionGraph);
		
		mDailyDistributionLayout.addView(centerGraphView);
	}
	
	private void drawTrackPauseRatio(){
		long totalTime = 0;
		long totalTaskTime = 0;
		long totalPausingTime = 0;
		for(int i=0; i<mTask.size(); i++){
			Task t = mTask.get(i);
			// totalTime includes pauses, so it is the base for the tracked percentage below.
			totalTime += t.getTotalTimeInMillis();
			totalTaskTime += t.getTotalTaskTimeInMillis();
			totalPausingTime += t.getTotalPausingTimeInMillis();
		}
		
		ArrayList<ChartData> graphDataset = new ArrayList<ChartData>();
		graphDataset.add(new ChartData(mCategory.getName(), totalTaskTime, Color.parseColor(mCategory.getCategoryColorCode(this))));
		
		// A pause slice is added only when some pause time exists; otherwise the pie holds the
		// category slice alone.
		if(totalPausingTime > 0){
			graphDataset.add(new ChartData("Pause", totalPausingTime, Color.parseColor("#eeeeee")));
		}
		
		PieChart graph = new PieChart(this, graphDataset);
		graph.setMarginBetweenOuterStrokes(1.0f);
		ChartView graphView = new ChartView(this, graph);
		LinearLayout trackpauseratioLayout = (LinearLayout) findViewById(R.id.statsbycategory_trackpauseratio_graph);
		trackpauseratioLayout.addView(graphView);
		
		if(totalTime > 0){
			// Example: 45 minutes tracked out of 60 total gives 75, shown as 75% after truncation
			// to int; when total time is 0 the text is left unset.
			float ratio = (float)totalTaskTime / (float) totalTime * 100;
			TextView tv = (TextView) findViewById(R.id.statsbycategory_trackpauseratio_text);
			tv.setText((int)ratio + "%");
		}
	}
}
