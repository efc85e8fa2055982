/*
 * Shows time statistics for one week or one month: a pie chart of tracked time per category and a
 * list of categories with their average time per day. The period type and a reference instant come
 * from the fragment arguments, and onResume turns them into an inclusive start and end range.
 * update then runs four steps in a fixed order: count the days, load finished tasks in the range,
 * set the title and build the chart and rows. Each step reads the fields the earlier ones set.
 */
package com.gardenix.timeit.view.stats;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.shape.Circle;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.main.LongValueComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uses the fields below as shared state between onResume and the private steps it triggers. A
 * period must be computed before any step runs.
 */
public class StatsSlidePageFragment extends Fragment {

    private static final String TAG = "StatsSlidePageFragment";
    private static final String STATS_TYPE = "statsType";
    private static final String CALENDAR_IN_MILLIS = "calendarInMillis";

    /**
     * Root view of the inflated layout. Every later findViewById lookup goes through it, so it
     * must be set in onCreateView before onResume.
     */
    private ScrollView mRootScrollView;

    // 0: weekly, 1: monthly
    private int mType;

    /**
     * Any instant inside the period to show. It is never modified, so onResume can rebuild the
     * range from it each time.
     */
    private Calendar mBaseCalendar;
    /**
     * Inclusive bounds of the period. The start is at 00:00:00.000 on its first day and the end is
     * at the last millisecond of its last day.
     */
    private Calendar mStartDate;
    private Calendar mEndDate;

    /**
     * Divisor for the per-day averages. It counts only the elapsed days when the period contains
     * today.
     */
    private int mTotalDays;

    private List<Task> mTaskList;

    /**
     * Packs both values into the argument bundle so they can be restored in onCreateView.
     */
    public static final StatsSlidePageFragment newInstance(int statsType, long statsCalendarInMillis){
        StatsSlidePageFragment f = new StatsSlidePageFragment();
        Bundle bdl = new Bundle(2);
        bdl.putInt(STATS_TYPE, statsType);
        bdl.putLong(CALENDAR_IN_MILLIS, statsCalendarInMillis);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_stats_slide_page, container, false);

        mRootScrollView = (ScrollView) rootView.findViewById(R.id.stats_rootlayout);

        // The keys match the ones written in newInstance.
        mType = getArguments().getInt(STATS_TYPE);
        mBaseCalendar = Calendar.getInstance();
        mBaseCalendar.setTimeInMillis(getArguments().getLong(CALENDAR_IN_MILLIS));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Works on a clone so mBaseCalendar keeps the reference instant for later resumes.
        mStartDate = (Calendar) mBaseCalendar.clone();
        if (mType == Stats.TYPE_WEEKLY) {
            // Moves back to the locale's first weekday of the same week. For example, with a
            // Sunday start, a Wednesday reference becomes the preceding Sunday.
            mStartDate.set(Calendar.DAY_OF_WEEK, mStartDate.getFirstDayOfWeek());
        } else if (mType == Stats.TYPE_MONTHLY) {
            mStartDate.set(Calendar.DAY_OF_MONTH, mStartDate.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        // Each time field is set to its minimum, so the start falls exactly at local midnight.
        mStartDate.set(Calendar.HOUR_OF_DAY, mStartDate.getActualMinimum(Calendar.HOUR_OF_DAY));
        mStartDate.set(Calendar.MINUTE, mStartDate.getActualMinimum(Calendar.MINUTE));
        mStartDate.set(Calendar.SECOND, mStartDate.getActualMinimum(Calendar.SECOND));
        mStartDate.set(Calendar.MILLISECOND, mStartDate.getActualMinimum(Calendar.MILLISECOND));

        // Starting the end from the normalized start keeps both bounds in the same week or month.
        mEndDate = (Calendar) mStartDate.clone();
        if (mType == Stats.TYPE_WEEKLY) {
            // Six days after the first weekday gives a seven-day week. For example, Sunday plus 6
            // is Saturday.
            mEndDate.add(Calendar.DAY_OF_YEAR, 6);
        } else if (mType == Stats.TYPE_MONTHLY) {
            // Uses the real month length, for example 28, 30 or 31.
            mEndDate.set(Calendar.DAY_OF_MONTH, mStartDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        mEndDate.set(Calendar.HOUR_OF_DAY, mEndDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        mEndDate.set(Calendar.MINUTE, mEndDate.getActualMaximum(Calendar.MINUTE));
        mEndDate.set(Calendar.SECOND, mEndDate.getActualMaximum(Calendar.SECOND));
        mEndDate.set(Calendar.MILLISECOND, mEndDate.getActualMaximum(Calendar.MILLISECOND));

        // Recomputing on every resume picks up tasks that finished while the fragment was hidden.
        update();
    }

    /**
     * The order matters: drawStatsByCategory divides by mTotalDays and reads mTaskList, and
     * displayTitle and loadTaskFromDB need the range set by onResume.
     */
    private void update() {
        calculateTotalDays();
        loadTaskFromDB();
        displayTitle();
        drawStatsByCategory();
    }

    /**
     * Sums task time per category, sorts the totals and draws a pie chart plus one clickable row
     * per category. Only the first MAX_CATEGORY rows are visible.
     */
    private void drawStatsByCategory() {
        // total time by category
        HashMap<Long, Long> taskMap = new HashMap<Long, Long>();
        // Builds a map from category id to total milliseconds. For example, two tasks of 1h and
        // 30m in category 5 become 5 → 5,400,000.
        for (int i = 0; i < mTaskList.size(); i ++) {
            Task task = mTaskList.get(i);
            long categoryId = task.getCategory().getId();
            long taskTime = task.getTotalTimeInMillis();

            if (!taskMap.containsKey(categoryId)) {
                taskMap.put(categoryId, taskTime);
            } else {
                long timeTemp = taskMap.get(categoryId);
                timeTemp += taskTime;
                taskMap.put(categoryId, timeTemp);
            }
        }
        // sort by value
        LongValueComparator valueComparator = new LongValueComparator(taskMap);
        // The TreeMap orders entries with the value comparator built on taskMap, so its order
        // follows the summed times, not the ids.
        TreeMap<Long, Long> sortedMap = new TreeMap<Long, Long>(valueComparator);
        sortedMap.putAll(taskMap);

        int MAX_CATEGORY = 3;
        ArrayList<Category> topCategoryList = new ArrayList<Category>();
        ArrayList<ChartData> chartDataset = new ArrayList<ChartData>();
        long totalTimeInMillis = 0;
        // descendingMap walks the entries in reverse comparator order. chartDataset and
        // topCategoryList are filled in that same order, so index i refers to the same category in
        // both lists.
        for (Map.Entry<Long, Long> entry : sortedMap.descendingMap().entrySet()) {
            long categoryId = entry.getKey();
            long time = entry.getValue();
            // Looks up each category once per distinct id to get its name and color.
            Category category = Category.retrieveCategoryFromDB(getActivity(), categoryId);
            String categoryName = category.getName();
            int color = Color.parseColor(category.getCategoryColorCode(getActivity()));

            chartDataset.add(new ChartData(categoryName, time, color));
            topCategoryList.add(category);
            totalTimeInMillis += time;
        }

        // graph
        if (chartDataset.size() == 0) {
            // With no tasks, one dummy slice of value 1 lets the pie draw a full ring in the
            // untracked color. topCategoryList stays empty, so no rows are built below.
            chartDataset.add(new ChartData("", 1, getResources().getColor(R.color.main_today_untracted)));
        }
        TextView moreTv = (TextView) mRootScrollView.findViewById(R.id.stats_bycategory_more);
        // The "more" label appears only when there are more than three categories, for example
        // when taskMap holds 4 entries.
        if (MAX_CATEGORY >= taskMap.size()) {
            moreTv.setVisibility(View.GONE);
        } else {
            moreTv.setVisibility(View.VISIBLE);
        }
        PieChart centerPieChart = new PieChart(getActivity(), chartDataset);
        centerPieChart.setOuterStrokeWidth((float) 32);
        ChartView centerChartView = new ChartView(getActivity(), centerPieChart);

        LinearLayout chartLayout = (LinearLayout) mRootScrollView.findViewById(R.id.stats_bycategory_graph);
        // Old chart and rows are removed first because onResume rebuilds them on every resume.
        chartLayout.removeAllViewsInLayout();
        chartLayout.addView(centerChartView);

        // Category

        LinearLayout layout = (LinearLayout) mRootScrollView.findViewById(R.id.stats_bycategory_category);
        layout.removeAllViewsInLayout();
        for (int i = 0; i < topCategoryList.size(); i ++) {
            // category
            long categoryTotalTimeInMillis = (long)chartDataset.get(i).getCategoryValue();
            // Integer division by the day count. For example, 10,800,000 ms (3h) over 4 days gives
            // 2,700,000 ms, which is shown as 0:45.
            long categoryAverageTimeInMillis = categoryTotalTimeInMillis / mTotalDays;

            LinearLayout wrapperLayout = new LinearLayout(getActivity());
            // Rows beyond the top three are still created but hidden.
            if (i >= MAX_CATEGORY) {
                wrapperLayout.setVisibility(View.GONE);
            }
            // The category id is stored as the view id, so the click handler can read it back from
            // v.
            wrapperLayout.setId((int)topCategoryList.get(i).getId());
            wrapperLayout.setGravity(Gravity.CENTER_VERTICAL);
            wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
            wrapperLayout.setPadding(0, (int)Utility.dpToPx(getActivity(), 5), 0, (int)Utility.dpToPx(getActivity(), 5));
            wrapperLayout.setWeightSum((float) 1.0);
            LinearLayout.LayoutParams paramWrapper = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapperLayout.setLayoutParams(paramWrapper);
            wrapperLayout.setClickable(true);
            // Opens the per-category detail screen and passes the same range, type and day count,
            // so the averages there use the same period.
            wrapperLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StatsByCategoryActivity.class);
                    intent.putExtra("categoryId", v.getId());
                    intent.putExtra("type", mType);
                    intent.putExtra("startDate", mStartDate.getTimeInMillis());
                    intent.putExtra("endDate", mEndDate.getTimeInMillis());
                    intent.putExtra("totalDays", mTotalDays);
                    startActivity(intent);
                }
            });
            LinearLayout leftWrapperLayout = new LinearLayout(getActivity());
            // The 0.65 and 0.35 weights split the row within the weight sum of 1.0: name on the
            // left, average on the right.
            LinearLayout.LayoutParams paramLeftLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.65);
            leftWrapperLayout.setLayoutParams(paramLeftLayout);
            LinearLayout rightWrapperLayout = new LinearLayout(getActivity());
            rightWrapperLayout.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams paramRightLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)0.35);
            rightWrapperLayout.setLayoutParams(paramRightLayout);

            LinearLayout circleLayout = new LinearLayout(getActivity());
            circleLayout.setGravity(Gravity.CENTER_VERTICAL);
            circleLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramCircle = new LinearLayout.LayoutParams((int)Utility.dpToPx(getActivity(), 24), (int)Utility.dpToPx(getActivity(), 24));
            paramCircle.rightMargin = (int)Utility.dpToPx(getActivity(), 5);
            circleLayout.setLayoutParams(paramCircle);

            Circle circle = new Circle(getActivity());
            circle.setCx(40);
            circle.setCy(40);
            circle.setRadius(28);
            circle.setColor(Color.parseColor(topCategoryList.get(i).getCategoryColorCode(getActivity())));
            circleLayout.addView(circle);

            TextView categoryNameTv = new TextView(getActivity());
            // Only the top category keeps the default typeface. Every other row uses the light
            // font.
            if (i != 0) {
                categoryNameTv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            categoryNameTv.setSingleLine(true);
            categoryNameTv.setEllipsize(TextUtils.TruncateAt.END);
            categoryNameTv.setTextColor(getResources().getColor(R.color.text_dark));
            categoryNameTv.setTextSize(18);
            LinearLayout.LayoutParams paramCategoryNameTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramCategoryNameTv.leftMargin = (int)Utility.dpToPx(getActivity(), 10);
            paramCategoryNameTv.rightMargin = (int)Utility.dpToPx(getActivity(), 10);
            categoryNameTv.setLayoutParams(paramCategoryNameTv);
            categoryNameTv.setText(topCategoryList.get(i).getName());

            TextView averageTimeTv = new TextView(getActivity());
            if (i != 0) {
                averageTimeTv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            averageTimeTv.setTextColor(getResources().getColor(R.color.text_dark));
            averageTimeTv.setTextSize(18);
            averageTimeTv.setSingleLine(true);
            // The average is formatted as hours and minutes and followed by the "/day" label.
            averageTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, categoryAverageTimeInMillis));
            LinearLayout.LayoutParams paramPercentTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            averageTimeTv.setLayoutParams(paramPercentTv);

            TextView perDayTv = new TextView(getActivity());
            LinearLayout.LayoutParams paramPerDayTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramPerDayTv.leftMargin =  (int)Utility.dpToPx(getActivity(), 3);
            perDayTv.setLayoutParams(paramPerDayTv);
            perDayTv.setTextSize(14);
            perDayTv.setTextColor(getResources().getColor(R.color.text_light));
            perDayTv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            perDayTv.setText("/day");

            leftWrapperLayout.addView(circleLayout);
            leftWrapperLayout.addView(categoryNameTv);
            rightWrapperLayout.addView(averageTimeTv);
            rightWrapperLayout.addView(perDayTv);
            wrapperLayout.addView(leftWrapperLayout);
            wrapperLayout.addView(rightWrapperLayout);
            layout.addView(wrapperLayout);
        }
    }

    /**
     * Loads the tasks whose finish time lies strictly between the two bounds, ordered oldest
     * first. The bounds are passed as string selection arguments.
     */
    private void loadTaskFromDB() {
        mTaskList = Task.retrieveTasksFromDB(
                getActivity(),
                "finishtime > ? AND finishtime < ?",
                new String[]{
                        Long.toString(mStartDate.getTimeInMillis()),
                        Long.toString(mEndDate.getTimeInMillis()),
                },
                null,
                null,
                "finishtime ASC");
    }

    /**
     * Fills the title views. Weekly periods show a day range and monthly periods show the short
     * month name.
     */
    private void displayTitle() {
        TextView typeNameTv = (TextView) mRootScrollView.findViewById(R.id.stats_typename);
        TextView periodTv = (TextView) mRootScrollView.findViewById(R.id.stats_period);

        boolean korean;
        // Either the Korea country locale or the bare Korean language locale switches to the
        // format with the 일 day suffix.
        korean = Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN);

        if (mType == Stats.TYPE_WEEKLY) {
            String monthStart = mStartDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            int dayStart = mStartDate.get(Calendar.DATE);
            String monthEnd = mEndDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            int dayEnd = mEndDate.get(Calendar.DATE);
            String dateStr;
            // Compares short month names rather than numbers. For example, "Mar 2 - 8" is shown
            // when both ends are in March.
            if (TextUtils.equals(monthStart, monthEnd)) {
                if (!korean) {
                    dateStr = monthStart + " " + dayStart + " - " + dayEnd;
                } else {
                    dateStr = monthStart + " " + dayStart + " - " + dayEnd + "일";
                }
            } else {
                if (!korean) {
                    // For a week that crosses months, both months are shown, as in "Mar 30 - Apr
                    // 5".
                    dateStr = monthStart + " " + dayStart + " - " + monthEnd + " " + dayEnd;
                } else {
                    dateStr = monthStart + " " + dayStart + "일 - " + monthEnd + " " + dayEnd + "일";
                }
            }
            typeNameTv.setText(dateStr);
            periodTv.setText("WEEKLY");
        } else if (mType == Stats.TYPE_MONTHLY) {
            String monthStr = mStartDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            typeNameTv.setText(monthStr);
            periodTv.setText("MONTHLY");
        }
    }

    /**
     * Sets mTotalDays: the days elapsed so far for the current week or month, and the full length
     * for any other period.
     */
    private void calculateTotalDays() {
        Calendar today = Calendar.getInstance();
        if (mType == Stats.TYPE_WEEKLY) {
            // Keeps the current time of day, so the check below compares only the year and day of
            // year, not the milliseconds.
            Calendar firstDayOfThisWeek = Calendar.getInstance();
            firstDayOfThisWeek.set(Calendar.DAY_OF_WEEK, firstDayOfThisWeek.getFirstDayOfWeek());
            // The current week is detected by the year and day of year of its first day.
            if (firstDayOfThisWeek.get(Calendar.YEAR) == mStartDate.get(Calendar.YEAR) && firstDayOfThisWeek.get(Calendar.DAY_OF_YEAR) == mStartDate.get(Calendar.DAY_OF_YEAR)) {
                // Counts whole days since the start and adds one for today. For example, with a
                // start on Sunday at 00:00 and now Wednesday at 15:00, 3.6 days truncates to 3,
                // giving 4.
                mTotalDays = (int) ((today.getTimeInMillis() - mStartDate.getTimeInMillis()) / (24 * 60 * 60 * 1000)) + 1;
            } else {
                // For a past or future week this is the full week length, 7 with the Gregorian
                // calendar.
                mTotalDays = mStartDate.getActualMaximum(Calendar.DAY_OF_WEEK);
            }
        } else if (mType == Stats.TYPE_MONTHLY) {
            // The current month is matched by both year and month, so the same month in another
            // year counts as past.
            if (mStartDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && mStartDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                // Because the start is day 1, this equals today's day of month. For example, on
                // the 17th it gives 17.
                mTotalDays = today.get(Calendar.DAY_OF_MONTH) - mStartDate.get(Calendar.DAY_OF_MONTH) + 1;
            } else {
                // For any other month, the full month length is used, for example 30.
                mTotalDays = mStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        }
    }


}
