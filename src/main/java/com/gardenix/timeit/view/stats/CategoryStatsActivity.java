/*
 * Shows statistics for one category over a window ending today. A toolbar spinner lists the
 * categories from Category.getCategoryList. Each selection builds the window in onItemSelected and
 * passes it to updateStats, which tints the app bar and group titles with the category color,
 * fills the average text views and redraws the chart containers. Every figure comes from task
 * queries limited to the category and to tasks that start at or after the window start and finish
 * before its end, so a task crossing either edge is left out. Each chart container is emptied
 * before it is redrawn, so a new selection replaces the earlier charts.
 */
package com.gardenix.timeit.view.stats;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.BarChart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own spinner listener, so selecting a category is the only trigger for
 * computing and drawing. The spinner reports its initial selection after layout, so the first
 * category's statistics appear without a tap.
 */
public class CategoryStatsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.stats_category_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        getSupportActionBar().setDisplayShowTitleEnabled(false);


        Spinner spinner = (Spinner) findViewById(R.id.stats_category_toolbar_spinner);
        // Each map holds its Category object under the key category. Only that entry is copied
        // into the adapter's list, in the same order.
        List<HashMap> categoryArray = Category.getCategoryList(this);

        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < categoryArray.size(); i++) {
            categories.add((Category) categoryArray.get(i).get("category"));
        }
        // The action bar's themed context gives the dropdown items the toolbar's theme.
        CategoryStatsAdapter adapter = new CategoryStatsAdapter(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, categories);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // NavUtils returns to the parent activity declared for this activity.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // 아이템의 위치마다 카테고리 정보 가져오기
        Category category = (Category) parent.getItemAtPosition(position);

        // 주간 기간 산출
        Calendar startCalendar = Calendar.getInstance();
        // The window starts at midnight 8 days back and ends at the last millisecond of today. For
        // example, on the 10th it runs from the 2nd 00:00:00.000 to the 10th 23:59:59.999, the 9
        // days 2nd to 10th.
        startCalendar.add(Calendar.DAY_OF_MONTH, -8);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        Calendar endCalendar = Calendar.getInstance();
        // getMaximum returns the largest values 23, 59, 59 and 999 for these fields, which
        // together give the last millisecond of today in local time.
        endCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.getMaximum(Calendar.HOUR_OF_DAY));
        endCalendar.set(Calendar.MINUTE, endCalendar.getMaximum(Calendar.MINUTE));
        endCalendar.set(Calendar.SECOND, endCalendar.getMaximum(Calendar.SECOND));
        endCalendar.set(Calendar.MILLISECOND, endCalendar.getMaximum(Calendar.MILLISECOND));

        updateStats(category, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
     * category color code must be in a form it accepts.
     */
    private void updateStats(final Category category, long startTime, long endTime) {

        // update appbar color
        String categoryColorCode = category.getCategoryColorCode(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.stats_category_toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.stats_category_collapsing_toolbar);
        toolbar.setBackgroundColor(Color.parseColor(categoryColorCode));
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(categoryColorCode));

        // Group title color
        TextView frequencyGroupTitle = (TextView) findViewById(R.id.stats_category_frequency_grouptitle);
        TextView timeDistributionGroupTitle = (TextView) findViewById(R.id.stats_category_time_distribution_grouptitle);
        TextView dayDistributionGroupTitle = (TextView) findViewById(R.id.stats_category_day_distribution_grouptitle);

        frequencyGroupTitle.setTextColor(Color.parseColor(categoryColorCode));
        timeDistributionGroupTitle.setTextColor(Color.parseColor(categoryColorCode));
        dayDistributionGroupTitle.setTextColor(Color.parseColor(categoryColorCode));

        // 시간 집계 값 계산 & 표시
        calculateTimeConsumptionValues(category, startTime, endTime);

        // Chart view container
        FrameLayout dailyTimeConsumptionContainer = (FrameLayout) findViewById(R.id.stats_category_daily_time_consumption_chart_container);
        FrameLayout timeDistributionContainer = (FrameLayout) findViewById(R.id.stats_category_time_distribution_chart_container);
        FrameLayout dayDistributionContainer = (FrameLayout) findViewById(R.id.stats_category_day_distribution_chart_container);

        // Daily Time consumption 집계 계산 & 표시
        drawDailyTimeConsumptionChart(category, startTime, endTime, dailyTimeConsumptionContainer);

        // 하루 분포 계산 & 표시
        drawTimeDistributionChart(category, startTime, endTime, timeDistributionContainer);

        // 일 분포 차트 영역 비우기
        drawDayDistributionChart(category, startTime, endTime, dayDistributionContainer);
    }

    /**
     * The values are computed from a single query over the whole window; the daily chart queries
     * each day separately.
     */
    private void calculateTimeConsumptionValues(Category category, Long start, Long end) {

        long averagePerAllDays = 0;
        long averagePerTrackingDays = 0;
        float averagePerActivity = 0;

        // Calendar days in the window, rounded so a daylight-saving hour does not change the
        // count. The window from onItemSelected gives days = 9.
        int days = (int) Math.round((end - start) / (24 * 60 * 60 * 1000.0));

        // Both bounds are epoch milliseconds passed as query strings. A task counts only if it
        // starts at or after start and finishes strictly before end.
        List<Task> tasks = Task.retrieveTasksFromDB(this,
                "categoryid = ? AND starttime >= ? AND finishtime < ?",
                new String[]{Long.toString(category.getId()), Long.toString(start), Long.toString(end)},
                null,
                null,
                "finishtime ASC");

        // Sum of task time in the period
        long totalTimeOfUsedDays = 0;
        for (int i = 0; i < tasks.size(); i++) {
            Task eachtask = tasks.get(i);
            // Sums getTotalTaskTimeInMillis, the value the CSV export writes as task time, not the
            // total time.
            totalTimeOfUsedDays = totalTimeOfUsedDays + eachtask.getTotalTaskTimeInMillis();
        }

        // Mark each day of month that has a task, to count tracking days
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < tasks.size(); i++) {
            Task eachtask = tasks.get(i);

            // Keys are day-of-month numbers and each value is 1, so the map's size equals the
            // number of distinct task days. For example, tasks on the 3rd, the 3rd again and the
            // 7th give usedDays = 2. Two dates in a window share a key only when the window is
            // longer than a month, which the 9-day window never is.
            map.put(eachtask.getStartTimeCalendar().get(Calendar.DAY_OF_MONTH), 1);
        }

        int usedDays = 0;
        for (HashMap.Entry<Integer, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 0) {
                usedDays++;
            }
        }
        // The first average divides by every day in the window, the second only by days that had
        // tasks. For example, 4.5 h over 2 task days in a 9-day window gives 30 min and 2 h 15 min.
        averagePerAllDays = (days > 0) ? totalTimeOfUsedDays / days : 0;
        averagePerTrackingDays = (usedDays > 0) ? totalTimeOfUsedDays / usedDays : 0;
        // Tasks per day of the window, shown with one decimal.
        averagePerActivity = (days > 0) ? (float) tasks.size() / days : 0;


        TextView averagePerAllDaysTextView = (TextView) findViewById(R.id.stats_category_toolbar_timeconsumption_alldays);
        // A zero average, as when there are no tasks, shows the no-data string instead of a
        // formatted zero.
        if (averagePerAllDays > 0) {
            averagePerAllDaysTextView.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, averagePerAllDays));
        } else {
            averagePerAllDaysTextView.setText(R.string.nodata);
        }

        TextView averagePerTrackingDaysTextView = (TextView) findViewById(R.id.stats_category_toolbar_timeconsumption_trackingdays);
        if (averagePerTrackingDays > 0) {
            averagePerTrackingDaysTextView.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, averagePerTrackingDays));
        } else {
            averagePerTrackingDaysTextView.setText(R.string.nodata);
        }

        TextView averagePerActivityTextView = (TextView) findViewById(R.id.stats_category_frequency_averagecount_value);
        TextView averagePerActivityNotationTextView = (TextView) findViewById(R.id.stats_category_frequency_averagecount_notation);
        // averagePerActivity is zero only when no task matched, and in that case the number and
        // its unit label are both cleared.
        if (averagePerActivity > 0) {
            averagePerActivityTextView.setText(String.format(Locale.getDefault(), "%.1f", averagePerActivity));
            averagePerActivityNotationTextView.setText(R.string.stats_category_frequency_notation_activitycount);
        } else {
            averagePerActivityTextView.setText(R.string.nodata);
            averagePerActivityNotationTextView.setText("");
        }

        // The average time of one task goes to the views whose ids say averagetime.
        Utility.updateTimeDurationTextView(findViewById(android.R.id.content), Utility.TIMEDURATION_NOTATION_LONG,
                tasks.isEmpty() ? 0 : totalTimeOfUsedDays / tasks.size(),
                R.id.stats_category_frequency_averagetime_hours,
                R.id.stats_category_frequency_averagetime_hours_notation,
                R.id.stats_category_frequency_averagetime_minutes,
                R.id.stats_category_frequency_averagetime_minutes_notation);
    }

    /**
     * One bar per day, with a separate query for each day. With the 9-day count from the window,
     * the bars cover start through start+8, which is today.
     */
    private void drawDailyTimeConsumptionChart(Category category, Long start, Long end, FrameLayout container) {
        // Without a category or a container, the method returns before clearing anything, so any
        // earlier chart stays in place.
        if (category == null || container == null) return;

        // Chart 뷰 비우기
        container.removeAllViews();

        // Same rounded day count as in calculateTimeConsumptionValues, so both use 9 days for the
        // window from onItemSelected.
        int dayCountBetweenStartAndEnd = (int) Math.round((end - start) / (24 * 60 * 60 * 1000.0));

        ArrayList<Long> sumOfEachTimes = new ArrayList<>();
        ArrayList<ChartData> chartDataList = new ArrayList<>();

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(start);

        // Calculate daily total time consumption
        for (int i = 0; i < dayCountBetweenStartAndEnd; i++) {
            Calendar dayStart = Calendar.getInstance();
            // Each day start is the window start plus i calendar days. Calendar.add keeps local
            // midnight even across a daylight-saving change, where adding a fixed 24 hours would
            // not.
            dayStart.setTimeInMillis(startCalendar.getTimeInMillis());
            dayStart.add(Calendar.DAY_OF_MONTH, i);

            Calendar dayEnd = (Calendar) dayStart.clone();
            // The next midnight closes the day. A task that crosses midnight fails the
            // finish-before test for its start day and the start-at-or-after test for the next
            // day, so it falls in no bar.
            dayEnd.add(Calendar.DATE, 1);

            List<Task> tasks = Task.retrieveTasksFromDB(this,
                    "categoryid = ? AND starttime >= ? AND finishtime < ?",
                    new String[]{Long.toString(category.getId()), Long.toString(dayStart.getTimeInMillis()), Long.toString(dayEnd.getTimeInMillis())},
                    null,
                    null,
                    "finishtime ASC");

            long sumOfDayTime = 0;
            for (int j = 0; j < tasks.size(); j++) {
                Task eachtask = tasks.get(j);
                sumOfDayTime = sumOfDayTime + eachtask.getTotalTaskTimeInMillis();
            }
            // The list index equals the day offset i, which the labelling loop below relies on.
            sumOfEachTimes.add(sumOfDayTime);
        }

        Calendar calculatingTime = Calendar.getInstance();
        calculatingTime.setTimeInMillis(start);

        // One bar per day, labelled month/day, value in seconds
        for (int i = 0; i < sumOfEachTimes.size(); i++) {
            // Month is 0-based, hence the +1. The bar value is whole seconds from integer
            // division, for example 5,400,000 ms gives 5400.
            chartDataList.add(new ChartData(calculatingTime.get(Calendar.MONTH) + 1 + "/" + calculatingTime.get(Calendar.DATE), sumOfEachTimes.get(i) / 1000, Color.WHITE));
            calculatingTime.add(Calendar.DATE, 1);
        }

        BarChart timeDurationBarChart = new BarChart(this, chartDataList);
        timeDurationBarChart.setBackgroundBarColor(Color.WHITE);
        // Alpha runs from 0 to 255, so 31 makes the background bars faint and 223 leaves the data
        // bars nearly opaque.
        timeDurationBarChart.setBackgroundBarAlpha(31);
        timeDurationBarChart.setDataBarAlpha(255 - 32);
        timeDurationBarChart.setBarTextDisplayed(true);
        timeDurationBarChart.setBarTextColor(Color.parseColor("#aaffffff"));
        timeDurationBarChart.setBarTextSize(11);
        timeDurationBarChart.setBarTextMarginTop(8);
        timeDurationBarChart.setMarginBetweenBars(8);
        timeDurationBarChart.setRoundBarRadius(4);

        container.addView(new ChartView(this, timeDurationBarChart));
    }

    private void drawTimeDistributionChart(Category category, long start, long end, FrameLayout container) {
        if (category == null || container == null) return;

        // Chart 뷰 비우기
        container.removeAllViews();

        // Array declaration for chart drawing, contains calculated work time in minutes
        // Init ArrayList to 0 (For 24 hour)
        ArrayList<Float> sumOfEachTimes = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            sumOfEachTimes.add(0f);
        }

        // One query covers the whole window, and every matching task is then spread over the 24
        // hour buckets.
        List<Task> tasks = Task.retrieveTasksFromDB(this,
                "categoryid = ? AND starttime >= ? AND finishtime < ?",
                new String[]{Long.toString(category.getId()), Long.toString(start), Long.toString(end)},
                null,
                null,
                "finishtime ASC");

        // Accumulate minutes per hour of day from each task
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);

            long startTime = task.getStartTimeInMillis();
            long endTime = task.getEndTimeInMillis();

            Calendar startTimeCalendar = task.getStartTimeCalendar();
            Calendar endTimeCalendar = task.getEndTimeCalendar();

            // The start hour is the first bucket; later hours wrap past midnight through the % 24
            // below.
            int timeNumberToMapWithArrayIndex = startTimeCalendar.get(Calendar.HOUR_OF_DAY);
            // Tasks within one clock hour take the minute-difference branch below.
            int timeSpanHour = task.getClockHourCount();
            // The loop treats getClockHourCount as the number of clock hours the task touches. The
            // first hour gets the minutes up to the next full hour, the last hour gets the minutes
            // past its full hour, and each hour between gets 60. For example, 9:40 to 12:15 with a
            // count of 4 adds 20, 60, 60 and 15 minutes to buckets 9, 10, 11 and 12.
            if (timeSpanHour > 1) {
                Calendar tempStartTime = Calendar.getInstance();
                Calendar tempEndTime = Calendar.getInstance();

                for (int j = 0; j < timeSpanHour; j++) {
                    int hourIndex = (j + timeNumberToMapWithArrayIndex) % 24;
                    if (j == 0) { // First sequence, only set end time
                        tempEndTime.setTimeInMillis(startTime);
                        // Adding one hour and then zeroing the minute and millisecond moves the
                        // end to the top of the hour after the start.
                        tempEndTime.add(Calendar.HOUR_OF_DAY, 1);
                        tempEndTime.set(Calendar.MINUTE, 0);
                        tempEndTime.set(Calendar.MILLISECOND, 0);

                        // Integer division truncates to whole minutes.
                        long startToEndTimeSpanInMin = (tempEndTime.getTimeInMillis() - startTime) / 1000 / 60;
                        sumOfEachTimes.set(hourIndex, sumOfEachTimes.get(hourIndex) + startToEndTimeSpanInMin);
                    } else if (j == timeSpanHour - 1) { // Last sequence, only set start time
                        tempStartTime.setTimeInMillis(endTime);
                        tempStartTime.set(Calendar.MINUTE, 0);
                        tempStartTime.set(Calendar.MILLISECOND, 0);

                        long startToEndTimeSpanInMin = (endTime - tempStartTime.getTimeInMillis()) / 1000 / 60;
                        sumOfEachTimes.set(hourIndex, sumOfEachTimes.get(hourIndex) + startToEndTimeSpanInMin);
                    } else { // 1:00 to 2:00
                        sumOfEachTimes.set(hourIndex, sumOfEachTimes.get(hourIndex) + 60);
                    }
                }
            } else {
                // For tasks within one clock hour, the start and end minute-of-hour difference is
                // added to the start hour's bucket.
                int minutStartTime = startTimeCalendar.get(Calendar.MINUTE);
                int minutEndTime = endTimeCalendar.get(Calendar.MINUTE);

                // For example, 10:05 to 10:50 adds 45 to bucket 10.
                int minutTimeDuration = minutEndTime - minutStartTime;
                sumOfEachTimes.set(timeNumberToMapWithArrayIndex, sumOfEachTimes.get(timeNumberToMapWithArrayIndex) + minutTimeDuration);

            }
        }

        ArrayList<ChartData> chartDataList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // The labels are the hours 0 to 23, and the values are minutes, not the seconds used
            // by the daily chart.
            chartDataList.add(new ChartData(Integer.toString(i), sumOfEachTimes.get(i), Color.parseColor("#bbbbbb")));
        }

        BarChart timeDistributionChart = new BarChart(this, chartDataList);
        timeDistributionChart.setBackgroundBarColor(Color.parseColor("#eeeeee"));
        timeDistributionChart.setBarTextDisplayed(true);
        timeDistributionChart.setBarTextSize(8.5f);
        timeDistributionChart.setBarTextTypeface("sans-serif-light", Typeface.NORMAL);
        timeDistributionChart.setMarginBetweenBars(3);
        timeDistributionChart.setRoundBarRadius(7);

        container.addView(new ChartView(this, timeDistributionChart));
    }

    /**
     * Returns early on a null category or container; otherwise it empties the container and adds
     * nothing, so that area is left blank after each selection.
     */
    private void drawDayDistributionChart(Category category, long start, long end, FrameLayout container) {
        if (category == null || container == null) return;

        // Chart 뷰 비우기
        container.removeAllViews();


    }
}
