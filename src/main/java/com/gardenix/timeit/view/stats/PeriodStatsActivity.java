/*
 * Shows a week of daily stats: a bar chart in the collapsing toolbar with one bar per day, and a
 * ViewPager of seven PeriodStatsFragment pages, one per day, whose tabs show the day of month.
 * Selecting a tab copies that page's date into mDisplayedDate and redraws the toolbar chart from
 * mBaseDate. When the pager rests on its first or last page long enough, the page listener calls
 * changeDateInTabLayout. That call shifts both dates, swaps in an adapter for the neighbouring
 * week and, after a short delay, selects the tab next to the old week. mHasDateChangeFinished
 * keeps a second shift from starting before that delayed step runs.
 */
package com.gardenix.timeit.view.stats;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.BarChart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.main.LongValueComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class PeriodStatsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, TabLayout.OnTabSelectedListener {

    private PeriodStatsViewPager mViewPager;
    private PeriodStatsViewPagerAdapter mViewPagerAdapter;
    private TabLayout mTabLayout;
    /**
     * Gate for week shifts. The page listener clears it when a shift starts. It is set again only
     * at the end of onCreate and at the end of the delayed tab selection, so edge scroll callbacks
     * that arrive in between start nothing.
     */
    private boolean mHasDateChangeFinished;
    /**
     * Last day of the week drawn in the toolbar chart. It moves in steps of seven days, and
     * changeDateInTabLayout keeps it on the last day the pager shows.
     */
    private Calendar mBaseDate;
    /**
     * Date of the selected tab. onTabSelected changes it in place, and changeDateInTabLayout moves
     * it one day past the pager's edge so that a new adapter can be built from it.
     */
    private Calendar mDisplayedDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_period);

        // Both dates start at the current time, so the first week ends today.
        mBaseDate = Calendar.getInstance();
        mDisplayedDate = Calendar.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.stats_period_toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.stats_period_collapsing_toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_theme));
        collapsingToolbarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.app_theme));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Spinner spinner = (Spinner)findViewById(R.id.stats_period_toolbar_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                R.array.stats_period_toolbar_menu, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        mViewPager = (PeriodStatsViewPager)findViewById(R.id.stats_period_viewpager);
        // Passing true makes mDisplayedDate the last of seven days, so the pages run from six days
        // ago to today. The adapter clones the date for each page, so later in-place edits of
        // mDisplayedDate leave existing pages unchanged.
        mViewPagerAdapter = new PeriodStatsViewPagerAdapter(getSupportFragmentManager(), mDisplayedDate, true);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        mTabLayout = (TabLayout)findViewById(R.id.stats_period_toolbar_tablayout);
        mTabLayout.setupWithViewPager(mViewPager);
        // This listener is added after setupWithViewPager, so the first selection it hears is the
        // one made just below.
        mTabLayout.addOnTabSelectedListener(this);

        // Tab 6 is the last of the seven pages, today. Selecting it runs onTabSelected, which
        // copies that date into mDisplayedDate.
        TabLayout.Tab tab = mTabLayout.getTabAt(6);
        tab.select();

        drawToolbarChart();
        // From here on, edge paging may start a week shift.
        mHasDateChangeFinished = true;
    }


    public void onTabSelected(TabLayout.Tab tab) {
        // Copies the millis rather than keeping the adapter's Calendar, so the in-place add calls
        // in changeDateInTabLayout never alter a page's date. Because setupWithViewPager links
        // tabs and pages, swiping to a page also ends up here.
        mDisplayedDate.setTimeInMillis(mViewPagerAdapter.getDisplayedDateCalendar(tab.getPosition()).getTimeInMillis());
        drawToolbarChart();
    }

    /**
     * Builds seven bars for the days ending on mBaseDate. For each day it queries
     * Task.getDailyStatsChartDataList between that day's first and last millisecond and sums the
     * returned values. For example, with mBaseDate on March 10 the bars cover March 4 to March 10,
     * and the first bar is labelled "3/4".
     */
    private void drawToolbarChart() {
        FrameLayout toolbarChartLayout = (FrameLayout)findViewById(R.id.stats_period_toolbar_chart_container);

        ArrayList<ChartData> chartData = new ArrayList<>();
        Calendar workingDate = (Calendar)(mBaseDate.clone());

        // Moves back six days and truncates to the first millisecond of that day, which is the
        // start of the first bar.
        workingDate.add(Calendar.DATE, -6);
        workingDate.set(Calendar.HOUR_OF_DAY, workingDate.getActualMinimum(Calendar.HOUR_OF_DAY));
        workingDate.set(Calendar.MINUTE, workingDate.getActualMinimum(Calendar.MINUTE));
        workingDate.set(Calendar.SECOND, workingDate.getActualMinimum(Calendar.SECOND));
        workingDate.set(Calendar.MILLISECOND, workingDate.getActualMinimum(Calendar.MILLISECOND));

        for (int i=0; i < 7; i++) {
            Calendar startCal = (Calendar)(workingDate.clone());
            // Each day is cloned from the same start before i days are added, so the offsets do
            // not compound across iterations.
            startCal.add(Calendar.DATE, i);
            Calendar endCal = (Calendar)startCal.clone();
            // The end is the last millisecond of the same day, 23:59:59.999, so consecutive days
            // do not overlap.
            endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
            endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
            endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
            endCal.set(Calendar.MILLISECOND, endCal.getActualMaximum(Calendar.MILLISECOND));
            ArrayList<ChartData> dataList = Task.getDailyStatsChartDataList(this, startCal.getTimeInMillis(), endCal.getTimeInMillis());

            long actualProductiveHours = 0L;
            Iterator<ChartData> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                ChartData chartDataItem = iterator.next();
                // Each value is cast to long before it is added, so any fractional part is dropped
                // per item, not once on the sum.
                actualProductiveHours += (long) chartDataItem.getCategoryValue();
            }

            // Calendar.MONTH is zero-based
            String dateInMonthDate = (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DATE);
            // Every bar gets the same white color; the alpha settings below set the bar and
            // background contrast.
            chartData.add(new ChartData(dateInMonthDate, actualProductiveHours, Color.parseColor("#FFFFFF")));
        }

        BarChart chart = new BarChart(this, chartData);
        chart.setBackgroundBarColor(Color.WHITE);
        chart.setBackgroundBarAlpha(31);
        chart.setDataBarAlpha(223);
        chart.setMarginBetweenBars(16);
        chart.setRoundBarRadius(4);
        ChartView chartView = new ChartView(this, chart);
        // Clears the previous chart, so repeated calls (one per tab selection) leave a single
        // chart in the container.
        toolbarChartLayout.removeAllViews();
        toolbarChartLayout.addView(chartView);

    }

    /**
     * Selects tasks whose finish time lies strictly between the two instants, oldest first. A task
     * that finishes exactly on either bound is left out.
     */
    private List<Task> retrieveTaskList(Calendar startDate, Calendar endDate) {
        return Task.retrieveTasksFromDB(
                this,
                "finishtime > ? AND finishtime < ?",
                new String[] {Long.toString(startDate.getTimeInMillis()), Long.toString(endDate.getTimeInMillis())},
                null,
                null,
                "finishtime ASC");
    }

    /**
     * Sums getTotalTimeInMillis per category id and orders the ids in a TreeMap driven by
     * LongValueComparator over those sums. It then walks that order in reverse, looking up each
     * category's name and color to make one pie slice. For example, tasks of 30, 20 and 10 minutes
     * in categories 1, 2 and 1 give 40 minutes for category 1 and 20 for category 2.
     */
    private void drawChart(FrameLayout layout, List<Task> taskList) {
        HashMap<Long, Long> secondSortedHashmap = new HashMap<>();

        for (int i=0; i < taskList.size(); i++) {
            Task task = taskList.get(i);
            long categoryId = task.getCategory().getId();
            long totalTime = task.getTotalTimeInMillis();

            if (!secondSortedHashmap.containsKey(categoryId)) {
                secondSortedHashmap.put(categoryId, totalTime);
            } else {
                long value = secondSortedHashmap.get(categoryId);
                secondSortedHashmap.put(categoryId, value + totalTime);
            }
        }

        LongValueComparator bvc = new LongValueComparator(secondSortedHashmap);
        TreeMap<Long, Long> sortedHashmap = new TreeMap<>(bvc);
        sortedHashmap.putAll(secondSortedHashmap);

        ArrayList<Category> categoryList = new ArrayList<>();
        ArrayList<ChartData> chartData = new ArrayList<>();

        NavigableMap<Long, Long> descendingTreeMap = sortedHashmap.descendingMap();

        Iterator iter = descendingTreeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry)iter.next();
            long categoryId = (long)pair.getKey();
            long totalTimeInMillis = (long)pair.getValue();

            Category category = Category.retrieveCategoryFromDB(this, categoryId);
            String categoryName = category.getName();
            int categoryColor = Color.parseColor(category.getCategoryColorCode(this));
            chartData.add(new ChartData(categoryName, totalTimeInMillis, categoryColor));
            categoryList.add(category);
        }

        // With no tasks, the chart gets one unnamed slice of value 1 in the untracked color, and
        // that slice takes the whole pie.
        if (chartData.size() == 0) {
            chartData.add(new ChartData("", 1, getResources().getColor(R.color.main_today_untracked_past)));
        }

        PieChart pieChart = new PieChart(this, chartData);
        pieChart.setOuterStrokeWidth(29);
        pieChart.setInnerCircleAlpha(0);

        ChartView chartView = new ChartView(this, pieChart);
        // removeAllViewsInLayout skips the layout request that removeAllViews would make; the
        // addView call below requests a layout anyway.
        layout.removeAllViewsInLayout();
        layout.addView(chartView);
    }

    /**
     * Converts the total from getTotalTaskTimeInMillis into whole hours and minutes, truncating
     * seconds. For example, 5,400,000 ms is 90 minutes, shown as 1 with the singular hour string
     * and 30 with the plural minutes string. Under one minute, such as 59,999 ms, both parts are
     * zero and the hours view shows the no-data string instead.
     */
    private void updateTimeDurationTextView(List<Task> taskList, int hoursTextViewId, int hoursNotationViewId, int minutesTextViewId, int minutesNotationViewId) {
        long milliseconds = calculateTotalTime(taskList);
        long minutes = milliseconds / 1000L / 60L;
        int hours = (int)(minutes / 60L);
        minutes = minutes % 60L;

        TextView hoursTextView = (TextView)findViewById(hoursTextViewId);
        TextView hoursNotationTextView = (TextView)findViewById(hoursNotationViewId);
        TextView minutesTextView = (TextView)findViewById(minutesTextViewId);
        TextView minutesNotationTextView = (TextView)findViewById(minutesNotationViewId);

        // Each unit is hidden when it is zero, so 120 minutes shows only "2" with the plural hours
        // string.
        if (hours > 0) {
            hoursTextView.setVisibility(View.VISIBLE);
            hoursNotationTextView.setVisibility(View.VISIBLE);
            hoursTextView.setText(Integer.toString(hours));

            if (hours == 1) {
                hoursNotationTextView.setText(R.string.timeduration_hour);
            } else {
                hoursNotationTextView.setText(R.string.timeduration_hrs);
            }

        } else {
            hoursTextView.setVisibility(View.GONE);
            hoursNotationTextView.setVisibility(View.GONE);
        }

        if (minutes > 0) {
            minutesTextView.setVisibility(View.VISIBLE);
            minutesNotationTextView.setVisibility(View.VISIBLE);
            minutesTextView.setText(Integer.toString((int)minutes));

            if (minutes == 1) {
                minutesNotationTextView.setText(R.string.time_minute);
            } else {
                minutesNotationTextView.setText(R.string.time_minutes);
            }

        } else {
            minutesTextView.setVisibility(View.GONE);
            minutesNotationTextView.setVisibility(View.GONE);
        }

        // Runs last so it overrides the two branches above, which in this case have hidden every
        // view.
        if ((hours == 0) && (minutes == 0)) {
            hoursTextView.setVisibility(View.VISIBLE);
            hoursNotationTextView.setVisibility(View.GONE);
            minutesTextView.setVisibility(View.GONE);
            minutesNotationTextView.setVisibility(View.GONE);
            hoursTextView.setText(R.string.nodata);
        }
    }

    /**
     * Returns 0 for an empty list.
     */
    private long calculateTotalTime(List<Task> taskList) {
        long totalTime = 0L;
        for (int i=0; i < taskList.size(); i++) {
            totalTime += taskList.get(i).getTotalTaskTimeInMillis();
        }

        return totalTime;
    }

    /**
     * Shifts the shown week by seven days. Before this call, onTabSelected has put mDisplayedDate
     * on the edge page, so one more day lands just outside the old week. The new adapter uses that
     * day as the last day when moving back and as the first day when moving forward. For example,
     * pages March 4 to 10 and a shift back give mDisplayedDate March 3, pages February 25 to March
     * 3 and mBaseDate March 3.
     */
    private void changeDateInTabLayout(final boolean movingToPrevious) {
        if (movingToPrevious) {
            mBaseDate.add(Calendar.DATE, -7);
            mDisplayedDate.add(Calendar.DATE, -1);
        } else {
            mBaseDate.add(Calendar.DATE, 7);
            mDisplayedDate.add(Calendar.DATE, 1);
        }

        if (movingToPrevious) {
            mViewPagerAdapter = new PeriodStatsViewPagerAdapter(getSupportFragmentManager(), mDisplayedDate, true);
        } else {
            mViewPagerAdapter = new PeriodStatsViewPagerAdapter(getSupportFragmentManager(), mDisplayedDate, false);
        }

        // Replacing the adapter rebuilds the pages and, through setupWithViewPager, the tabs.
        mViewPager.setAdapter(mViewPagerAdapter);
        Handler handler = new Handler();
        // After 50 ms the edge tab is selected. Its onTabSelected call copies the new date into
        // mDisplayedDate and redraws the toolbar chart with the moved mBaseDate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (movingToPrevious) {
                    // Moving back selects the last tab, which is the day next to the old week;
                    // moving forward selects the first tab.
                    TabLayout.Tab tab = mTabLayout.getTabAt(6);
                    tab.select();
                } else {
                    TabLayout.Tab tab = mTabLayout.getTabAt(0);
                    tab.select();
                }
                synchronized (this) {
                    // Only after this may the page listener start another shift.
                    mHasDateChangeFinished = true;
                }
            }
        }, 50);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void onTabReselected(TabLayout.Tab tab) {

    }

    /*
    Need to put listener on OnPageChangeListener to change day in TabLayout
     */
    private int mCount = 0;
    /**
     * Starts a week shift when the pager rests on its first or last page. Calls to onPageScrolled
     * at an edge with zero offset are counted, and the ninth such call, once mCount has passed 7,
     * shifts the week if no shift is running. One counter is shared by both edges.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A zero offset in both units means the page has settled and is not in the middle of a
            // swipe.
            if (((position == 0) || (position == mViewPagerAdapter.getCount() - 1)) && (positionOffset == 0) && (positionOffsetPixels == 0)) {
                if (mCount > 7) {
                    if (mHasDateChangeFinished) {
                        mHasDateChangeFinished = false;

                        // Page 0 leads to the earlier week; the last page leads to the later one.
                        if (position == 0) {
                            changeDateInTabLayout(true);
                        } else {
                            changeDateInTabLayout(false);
                        }
                    }
                    // The counter is reset even when a shift is already running, so counting
                    // starts over for the next attempt.
                    mCount = 0;
                } else {
                    mCount++;
                }
            }
        }
        @Override
        public void onPageSelected(int position) {

        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
