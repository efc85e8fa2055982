/*
 * Shows the stats of one day. onCreate rebuilds the target date from the argument bundle.
 * onCreateView then queries the tasks finished that day, draws a pie chart of time per category,
 * and fills a total time plus a per-category list. newInstance is the path that sets the argument,
 * and onCreateView needs mTargetDate, so pages are made through it, as PeriodStatsViewPagerAdapter
 * does.
 */
package com.gardenix.timeit.view.stats;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.main.LongValueComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class PeriodStatsFragment extends Fragment {

    /**
     * Bundle key for the page's day, in epoch milliseconds.
     */
    private static final String ARG_TARGET_DATE = "target_date";
    private Calendar mTargetDate;

    public PeriodStatsFragment() {    }

    /**
     * The date goes into the arguments, not a plain field, so it survives when the fragment
     * manager recreates the fragment from saved state.
     */
    public static PeriodStatsFragment newInstance(long targetDate) {
        PeriodStatsFragment fragment = new PeriodStatsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_TARGET_DATE, targetDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Calendar.getInstance supplies the default time zone; only the instant comes from the
            // bundle.
            mTargetDate = Calendar.getInstance();
            mTargetDate.setTimeInMillis(getArguments().getLong(ARG_TARGET_DATE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView =  inflater.inflate(R.layout.fragment_stats_period, container, false);

        FrameLayout chartLayout = (FrameLayout)localView.findViewById(R.id.stats_period_portionchart_container);

        Calendar startDate, endDate;
        // From the target instant, the start becomes midnight and the end becomes 23:59:59.999 of
        // the same day. Because retrieveTaskList excludes both bounds, a task finishing exactly at
        // midnight or at the last millisecond is not counted.
        startDate = (Calendar)mTargetDate.clone();
        startDate.set(Calendar.HOUR_OF_DAY, startDate.getActualMinimum(Calendar.HOUR_OF_DAY));
        startDate.set(Calendar.MINUTE, startDate.getActualMinimum(Calendar.MINUTE));
        startDate.set(Calendar.SECOND, startDate.getActualMinimum(Calendar.SECOND));
        startDate.set(Calendar.MILLISECOND, startDate.getActualMinimum(Calendar.MILLISECOND));
        endDate = (Calendar)startDate.clone();
        endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
        endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
        endDate.set(Calendar.SECOND, endDate.getActualMaximum(Calendar.SECOND));
        endDate.set(Calendar.MILLISECOND, endDate.getActualMaximum(Calendar.MILLISECOND));

        /* Retrieve task data */
        List<Task> taskList = retrieveTaskList(startDate, endDate);

        /* Draw pie chart of time per category */
        drawChart(chartLayout, taskList);

        updateCategoryTimeList(localView, taskList);

        return localView;
    }

    /**
     * Selects tasks whose finish time lies strictly between the two instants, ordered by ascending
     * finish time.
     */
    private List<Task> retrieveTaskList(Calendar startDate, Calendar endDate) {
        return Task.retrieveTasksFromDB(
                getActivity(),
                "finishtime > ? AND finishtime < ?",
                new String[] {Long.toString(startDate.getTimeInMillis()), Long.toString(endDate.getTimeInMillis())},
                null,
                null,
                "finishtime ASC");
    }

    /**
     * Sums getTotalTimeInMillis per category id and orders the ids in a TreeMap using
     * LongValueComparator over those sums. It walks that order in reverse, loading each category's
     * name and color from the database to make one pie slice.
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

            Category category = Category.retrieveCategoryFromDB(getActivity(), categoryId);
            String categoryName = category.getName();
            int categoryColor = Color.parseColor(category.getCategoryColorCode(getActivity()));
            chartData.add(new ChartData(categoryName, totalTimeInMillis, categoryColor));
            categoryList.add(category);
        }

        // With no tasks, the chart gets one unnamed slice of value 1 in the untracked color, and
        // that slice fills the whole pie.
        if (chartData.size() == 0) {
            chartData.add(new ChartData("", 1, getResources().getColor(R.color.main_today_untracked_past)));
        }

        PieChart pieChart = new PieChart(getActivity(), chartData);
        pieChart.setOuterStrokeWidth(28);
        pieChart.setInnerCircleAlpha(0);

        ChartView chartView = new ChartView(getActivity(), pieChart);
        // Drops the previous chart view before adding the new one, so the container holds a single
        // chart.
        layout.removeAllViewsInLayout();
        layout.addView(chartView);
    }

    /**
     * Sums getTotalTaskTimeInMillis over the list, the same getter updateCategoryTimeList uses per
     * row. An empty list gives 0.
     */
    private long calculateTotalTime(List<Task> taskList) {
        long totalTime = 0L;
        for (int i=0; i < taskList.size(); i++) {
            totalTime += taskList.get(i).getTotalTaskTimeInMillis();
        }

        return totalTime;
    }

    /**
     * Sets the header total, then merges tasks into rows by category name using a linear search,
     * so two categories sharing a name share one row. For example, tasks Work 1,000 ms, Rest 500
     * ms and Work 2,000 ms give rows Work 3,000 and Rest 500 before sorting.
     */
    private void updateCategoryTimeList(View view, List<Task> taskList) {
        Utility.updateTimeDurationTextView(
                view,
                Utility.TIMEDURATION_NOTATION_SHORT,
                calculateTotalTime(taskList),
                R.id.stats_period_totaltime_hours,
                R.id.stats_period_totaltime_hours_notation,
                R.id.stats_period_totaltime_minutes,
                R.id.stats_period_totaltime_minutes_notation);

        List<ChartData> listData = new ArrayList<>();

        for (int i=0; i < taskList.size(); i++) {
            Task task = taskList.get(i);
            String taskCategoryName = task.getCategory().getName();
            boolean match = false;
            int matchIndex = -1;
            float totalValue = task.getTotalTaskTimeInMillis();
            for (int j=0; j < listData.size(); j++) {
                if (taskCategoryName.equals(listData.get(j).getCategoryName())) {
                    match = true;
                    matchIndex = j;
                    break;
                }
            }

            if (match) {
                // The sum is computed in float and stored back through an int cast.
                totalValue = listData.get(matchIndex).getCategoryValue() + task.getTotalTaskTimeInMillis();
                listData.get(matchIndex).setCategoryValue((int)totalValue);
            } else {
                // A new row takes the category name, this task's time and the color from
                // getColorCodeInInteger.
                listData.add(new ChartData(task.getCategory().getName(), task.getTotalTaskTimeInMillis(), task.getCategory().getColorCodeInInteger(getContext())));
            }
        }

        // The rows follow ChartData's natural ordering.
        Collections.sort(listData);

        ListView listView = (ListView)view.findViewById(R.id.stats_period_totaltime_bycategory_listview);
        // Each view creation gets a new adapter over the merged rows.
        PeriodStatsCategoryListAdapter adapter = new PeriodStatsCategoryListAdapter(getContext(), listData);
        listView.setAdapter(adapter);
    }
}
