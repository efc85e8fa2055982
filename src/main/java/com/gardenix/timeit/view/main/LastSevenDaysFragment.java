/*
 * Shows tracked time per category as a pie chart over the seven days ending on the chosen target
 * date. onResume reads the target date from the shared "pref" preferences and builds a range from
 * the start of the day six days earlier to the last millisecond of the target date. drawGraph then
 * loads the overlapping tasks, sums their time per category and into mTotalTime, and replaces the
 * chart view in the layout. Touching a named slice shows that category's name and total for about
 * two seconds before the seven-day total returns. onCreateView must run first, since drawGraph
 * writes to the text views it finds.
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
This class is for showing last seven days' pie chart stats.
Everything is similar to daily stats pie chart.
 */
public class LastSevenDaysFragment extends Fragment {
    public static final String TAG = "LastSevenDaysFragment";

    /**
     * Root of the inflated layout; drawGraph finds the chart container in it on every redraw.
     */
    private ViewGroup mRootView;

    // UI components
    private TextView mInfoTv;
    private TextView mTimeTv;

    // total tracked time of last 7 days
    private long mTotalTime;

    /**
     * Inflates without attaching because the pager adds the returned view itself; the text views
     * found here are used by drawGraph and by the touch animations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this method must return the created view which will be shown with viewpager, making own swipe action.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_lastsevendays, container, false);

        mInfoTv = (TextView) mRootView.findViewById(R.id.main_fragment_lastsevendays_categoryname_tv);
        mTimeTv = (TextView) mRootView.findViewById(R.id.main_fragment_lastsevendays_time_tv);

        return mRootView;
    }

    @Override
    public void onResume() {
        // The target date is read on every resume, so the chart follows the latest date the picker
        // saved.
        super.onResume();

        // load saved date from stats target date setting
        Calendar today = Calendar.getInstance();
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        // Each key falls back to today's field when absent; the month is zero-based, as Calendar
        // uses it.
        int year = pref.getInt("MainStatsYear", today.get(Calendar.YEAR));
        int month = pref.getInt("MainStatsMonth", today.get(Calendar.MONTH));
        int date = pref.getInt("MainStatsDate", today.get(Calendar.DAY_OF_MONTH));

        Calendar targetDate = Calendar.getInstance();
        targetDate.set(Calendar.YEAR, year);
        targetDate.set(Calendar.MONTH, month);
        targetDate.set(Calendar.DAY_OF_MONTH, date);

        /*
            get start and end time of the period.
            period start is the beginning of the day 6 days before target date,
            period end is the end of the target date.
         */

        Calendar calDayStart = (Calendar) targetDate.clone();
        // Calendar.add rolls across month and year boundaries. For example, target April 9 gives
        // April 3 00:00:00.000 through April 9 23:59:59.999.
        calDayStart.add(Calendar.DAY_OF_YEAR, -6);    // 6 days before
        // The day's actual minimums give midnight of the period's first day; a target of January 3
        // gives December 28 00:00:00.000 of the previous year.
        calDayStart.set(Calendar.HOUR_OF_DAY, calDayStart.getActualMinimum(Calendar.HOUR_OF_DAY));
        calDayStart.set(Calendar.MINUTE, calDayStart.getActualMinimum(Calendar.MINUTE));
        calDayStart.set(Calendar.SECOND, calDayStart.getActualMinimum(Calendar.SECOND));
        calDayStart.set(Calendar.MILLISECOND, calDayStart.getActualMinimum(Calendar.MILLISECOND));

        // Setting each field to its actual maximum gives the last millisecond of the target day,
        // so the period spans seven whole calendar days.
        Calendar calDayEnd = (Calendar) targetDate.clone();   // target date
        calDayEnd.set(Calendar.HOUR_OF_DAY, calDayEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
        calDayEnd.set(Calendar.MINUTE, calDayEnd.getActualMaximum(Calendar.MINUTE));
        calDayEnd.set(Calendar.SECOND, calDayEnd.getActualMaximum(Calendar.SECOND));
        calDayEnd.set(Calendar.MILLISECOND, calDayEnd.getActualMaximum(Calendar.MILLISECOND));

        long weekStartTime = calDayStart.getTimeInMillis();
        long weekEndTime = calDayEnd.getTimeInMillis();

        drawGraph(weekStartTime, weekEndTime);
    }

    // draw pie chart. explanation is same as DailyStatsFragment
    private void drawGraph(long weekStartTime, long weekEndTime) {
        List<Task> tasks = new ArrayList<Task>();

        // The strict tests keep tasks that overlap the period, including ones that began before it
        // or end after it; a task finishing exactly at the period start is left out.
        tasks = Task.retrieveTasksFromDB(getActivity(), "finishtime > ? AND starttime < ?",
                new String[]{Long.toString(weekStartTime), Long.toString(weekEndTime)}, null, null,
                "finishtime ASC");

        ArrayList<ChartData> chartDataset = new ArrayList<ChartData>();
        HashMap<Long, Long> taskMap = new HashMap<Long, Long>();

        // calculate total tracked time of all categories
        long totalTime = 0;

        // Taking tasks from the front until the list is empty visits them in the query's
        // finishtime order and leaves the list empty.
        while (tasks.size() > 0) {
            Task t = tasks.remove(0);
            long categoryId = t.getCategory().getId();

            // calculate time based on tasks that's on-going or belongs to this period
            long taskTime = t.getTaskTimeInMillisWithin(weekStartTime, weekEndTime);

            // save time to category map
            if (!taskMap.containsKey(categoryId)) {
                // The first task of a category seeds its entry and later ones add to it; two tasks
                // of 2 and 3 hours in one category give 5 hours.
                taskMap.put(categoryId, taskTime);
            } else {
                taskMap.put(categoryId, taskMap.get(categoryId) + taskTime);
            }
            totalTime += taskTime;
        }

        // The total is kept in the field because the touch animation's last step shows it again
        // after this method has returned.
        mTotalTime = totalTime;
        mTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, mTotalTime));
        mInfoTv.setText(getResources().getString(R.string.main_chart_total));

        // sort map by total chart time, so that we can show graph from large to small
        LongValueComparator bvc = new LongValueComparator(taskMap);
        // The TreeMap orders keys with a comparator built from taskMap, so the order follows each
        // category's summed time, not its id.
        TreeMap<Long, Long> sortedMap = new TreeMap<Long, Long>(bvc);
        sortedMap.putAll(taskMap);

        // Walking descendingMap takes entries in reverse comparator order; each key is a category
        // id whose name and color are read from the database.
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
            // With no tasks, one slice named "" with value 1 fills the ring in the placeholder
            // color; the touch listener skips it because of the empty name.
            chartDataset.add(new ChartData("", 1, getResources().getColor(R.color.main_today_future)));
        }
        final PieChart centerPieChart = new PieChart(getActivity(), chartDataset);

        centerPieChart.setOuterStrokeWidth(35);     // set the stroke width
        // A touch chains three fades: in over 300 ms showing the category, out over 300 ms after a
        // pause, then in again showing the total.
        centerPieChart.setOnChartTouchListener(new Chart.OnChartTouchListener() {

            @Override
            public void onChartTouched(int chartType, ChartData chartData, int dataNum) {
                // if touched not on empty screen
                if (!chartData.getCategoryName().equals("")) {

                    // copy current string and value for animation
                    final String name = chartData.getCategoryName();
                    // Name and value are copied into finals for the nested listeners; the value is
                    // the summed time passed to ChartData, cast back to long for formatting.
                    final float value = chartData.getCategoryValue();
                    chartData.getCategoryColor();

                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(300);
                    animation1.setFillAfter(true);

                    animation1.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Switching the text as the fade-in starts makes the views appear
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
                            animation2.setStartOffset(2000);    // animation will stay over 2000 milliseconds, then disappear
                            // Fill-after holds both views at zero alpha after the fade-out,
                            // keeping them hidden until the restoring fade-in starts.
                            animation2.setFillAfter(true);

                            animation2.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // A new fade-in brings both views back showing the seven-day
                                    // total and its label.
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
                            // One animation object is shared by both views so they fade together.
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

        // The pie chart is wrapped in a ChartView so it can be added to the layout as a view.
        ChartView centerChartView = new ChartView(getActivity(), centerPieChart);
        centerChartView.invalidate();

        LinearLayout chartLayout = (LinearLayout) mRootView.findViewById(R.id.main_fragment_lastsevendays_layout);
        // Old views are removed first since this runs on every resume; otherwise charts would pile
        // up in the layout.
        chartLayout.removeAllViews();
        chartLayout.addView(centerChartView);
    }
}
