/*
 * Shows one chosen day's tracked time as a pie chart with one slice per category. onResume reads
 * the target date from the shared "pref" preferences and turns it into the first and last
 * millisecond of that day. It passes that range to drawGraph, which loads the tasks overlapping
 * it, sums their time per category and into mTotalTime, and rebuilds the chart view. Touching a
 * named slice shows that category's name and time in the two text views for about two seconds
 * through chained fades, then the day total returns. onCreateView must run before drawGraph, since
 * drawGraph writes to the views it finds.
 */
package com.gardenix.timeit.view.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
This class is for showing statistics of one day.
A pie chart shows the tracked time per category. If the user touches one area of the pie chart,
the category name and its total time are shown for a while, then the day's total comes back.
 */
public class DailyStatsFragment extends Fragment {
    public static final String TAG = "DailyTotalFragment";
    /**
     * Root of the inflated layout; drawGraph looks up the chart container in it on every redraw.
     */
    private ViewGroup mRootView;

    // UI components
    private TextView mInfoTv;
    private TextView mTimeTv;

    // total tracked time of the day
    private long mTotalTime;

    /**
     * Inflates with attachToRoot false because the pager adds the returned view itself; the two
     * text views found here are later written by drawGraph and by the touch animations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this method must return the created view which will be shown with viewpager, making own swipe action.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_dailystats, container, false);

        mTimeTv = (TextView) mRootView.findViewById(R.id.main_fragment_dailystats_time_tv);
        mInfoTv = (TextView) mRootView.findViewById(R.id.main_fragment_dailystats_categoryname_tv);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The date comes from the keys the date picker saves, each falling back to today's field
        // when absent; the month is zero-based, as both Calendar and DatePickerDialog use it.
        Calendar today = Calendar.getInstance();
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        int year = pref.getInt("MainStatsYear", today.get(Calendar.YEAR));
        int month = pref.getInt("MainStatsMonth", today.get(Calendar.MONTH));
        int date = pref.getInt("MainStatsDate", today.get(Calendar.DAY_OF_MONTH));

        // Only year, month and day are set, so the current time of day remains until the clones
        // below overwrite it.
        Calendar targetDate = Calendar.getInstance();
        targetDate.set(Calendar.YEAR, year);
        targetDate.set(Calendar.MONTH, month);
        targetDate.set(Calendar.DAY_OF_MONTH, date);

        // Setting each time field to its actual minimum gives the day's first millisecond, for
        // example April 9 00:00:00.000.
        Calendar calDayStart = (Calendar) targetDate.clone();
        calDayStart.set(Calendar.HOUR_OF_DAY, calDayStart.getActualMinimum(Calendar.HOUR_OF_DAY));
        calDayStart.set(Calendar.MINUTE, calDayStart.getActualMinimum(Calendar.MINUTE));
        calDayStart.set(Calendar.SECOND, calDayStart.getActualMinimum(Calendar.SECOND));
        calDayStart.set(Calendar.MILLISECOND, calDayStart.getActualMinimum(Calendar.MILLISECOND));

        // Setting each field to its actual maximum gives the last millisecond, April 9
        // 23:59:59.999, so the range covers the whole day.
        Calendar calDayEnd = (Calendar) targetDate.clone();
        calDayEnd.set(Calendar.HOUR_OF_DAY, calDayEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
        calDayEnd.set(Calendar.MINUTE, calDayEnd.getActualMaximum(Calendar.MINUTE));
        calDayEnd.set(Calendar.SECOND, calDayEnd.getActualMaximum(Calendar.SECOND));
        calDayEnd.set(Calendar.MILLISECOND, calDayEnd.getActualMaximum(Calendar.MILLISECOND));

        long startTimeInMillis = calDayStart.getTimeInMillis();
        long endTimeInMillis = calDayEnd.getTimeInMillis();

        // Runs on every resume, so the chart also picks up tasks saved while the fragment was not
        // showing.
        drawGraph(startTimeInMillis, endTimeInMillis);
    }

    // draw pie chart according to saved tasks from fromTimeInMillis to toTimeInMillis
    private void drawGraph(long fromTimeInMillis, long toTimeInMillis) {

        List<Task> tasks = new ArrayList<Task>();

        // The selection keeps tasks that overlap the range: one from 23:00 the day before to 01:00
        // qualifies because it finishes after the start and starts before the end, while one
        // finishing exactly at the start fails the strict test and is left out.
        tasks = Task.retrieveTasksFromDB(getActivity(), "finishtime > ? AND starttime < ?",
                new String[]{Long.toString(fromTimeInMillis), Long.toString(toTimeInMillis)}, null, null,
                "finishtime ASC");

        ArrayList<ChartData> chartDataset = new ArrayList<ChartData>();
        HashMap<Long, Long> taskMap = new HashMap<Long, Long>();

        // calculate total tracked time of all categories
        long totalTime = 0;

        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            long categoryId = t.getCategory().getId();
            // A task crossing the range's start or end counts only its part inside the range.
            long taskTime = t.getTaskTimeInMillisWithin(fromTimeInMillis, toTimeInMillis);
            // adds task to category map and save time passed
            if (!taskMap.containsKey(categoryId)) {
                // The first task of a category seeds its entry and later ones add to it, so tasks
                // of 30 and 45 minutes in one category give 75 minutes.
                taskMap.put(categoryId, taskTime);
            } else {
                taskMap.put(categoryId, taskMap.get(categoryId) + taskTime);
            }
            // update total time
            totalTime += taskTime;
        }

        // The total is shown right away under the total label and stays until a slice is touched;
        // the field keeps it for the restore step of the touch animation.
        mTotalTime = totalTime;
        mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, mTotalTime));
        mInfoTv.setText(getResources().getString(R.string.main_chart_total));

        // sort map by value
        LongValueComparator bvc = new LongValueComparator(taskMap);
        // The TreeMap orders its keys with a comparator built from taskMap, so the order follows
        // each category's summed time rather than the id.
        TreeMap<Long, Long> sortedMap = new TreeMap<Long, Long>(bvc);
        sortedMap.putAll(taskMap);

        // descendingMap walks the entries in reverse comparator order; each key is a category id
        // whose name and color are read from the database.
        for (Map.Entry<Long, Long> entry : sortedMap.descendingMap().entrySet()) {
            long categoryId = entry.getKey();
            long time = entry.getValue();
            Category category = Category.retrieveCategoryFromDB(getActivity(), categoryId);

            String categoryName = category.getName();
            int color = Color.parseColor(category.getCategoryColorCode(getActivity()));

            chartDataset.add(new ChartData(categoryName, time, color));
        }
        // finally, empty chart if there's no data
        if (chartDataset.size() == 0) {
            // With no tasks, a single slice with an empty name and value 1 fills the whole ring in
            // the placeholder color; the empty name is what the touch listener checks to ignore
            // touches on it.
            chartDataset.add(new ChartData("", 1, getResources().getColor(R.color.main_today_future)));
        }
        // create pie chart
        final PieChart centerPieChart = new PieChart(getActivity(), chartDataset);

        centerPieChart.setOuterStrokeWidth(35);     // set the stroke width
        // A touch chains three fades: in over 300 ms showing the category, out over 300 ms after a
        // 2000 ms pause, then in again showing the total.
        centerPieChart.setOnChartTouchListener(new Chart.OnChartTouchListener() {

            @Override
            public void onChartTouched(int chartType, ChartData chartData, int dataNum) {
                // if touched not on empty screen
                if (!chartData.getCategoryName().equals("")) {

                    // copy current string and value for animation
                    final String name = chartData.getCategoryName();
                    // Name and value are copied into finals so the nested listeners can read them
                    // after this call returns; the value is the category time passed to ChartData,
                    // cast back to long for formatting.
                    final float value = chartData.getCategoryValue();
                    chartData.getCategoryColor();

                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(300);
                    animation1.setFillAfter(true);

                    animation1.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The text is switched as the fade-in starts, so the views appear
                            // already showing the touched category.
                            mInfoTv.setText(name);
                            mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, (long) value));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mInfoTv.setText(name);
                            mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, (long) value));
                            AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
                            animation2.setDuration(300);
                            // The start offset holds the category text on screen for about two
                            // seconds before the fade-out begins.
                            animation2.setStartOffset(2000);
                            // Fill-after keeps the views at zero alpha once the fade-out ends, so
                            // they stay hidden until the restoring fade-in takes over.
                            animation2.setFillAfter(true);

                            animation2.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // A fresh fade-in brings both views back with the day total
                                    // and its label.
                                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                                    animation1.setDuration(300);
                                    mTimeTv.startAnimation(animation1);
                                    mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, mTotalTime));
                                    mInfoTv.startAnimation(animation1);
                                    mInfoTv.setText(getResources().getString(R.string.main_chart_total));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // Both views share one animation object so they fade in step.
                            mInfoTv.startAnimation(animation2);
                            mTimeTv.startAnimation(animation2);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mInfoTv.startAnimation(animation1);
                    mTimeTv.startAnimation(animation1);
                }
            }
        });

        ChartView centerChartView = new ChartView(getActivity(), centerPieChart);
        centerChartView.invalidate();

        LinearLayout chartLayout = (LinearLayout) mRootView.findViewById(R.id.main_fragment_dailystats_layout);
        // Old views are removed first because this runs on every resume; otherwise each resume
        // would add another chart to the layout.
        chartLayout.removeAllViews();
        chartLayout.addView(centerChartView);
    }
}
