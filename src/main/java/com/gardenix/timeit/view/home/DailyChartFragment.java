/*
 * Shows one day, given by the ARG_TIMEINMILLIS argument, as a DailyChart and manages the panels
 * around it. Each onResume reads the date-start-time preference and rebuilds the chart for the
 * date's range, turned by that hour. If the date is today and the timer is not ready, it also adds
 * the running task's arc and refreshes it every minute through a Handler until onPause. Tapping a
 * tracked task shows its name and duration for about two seconds before fading back to the date. A
 * long press on the doughnut adds a draggable two-hour item centred on the touch, which DailyChart
 * then moves and saves.
 */
package com.gardenix.timeit.view.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.chart.Chart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DailyChartFragment extends Fragment {

    public static final String TAG = "DailyChartFragment";

    public static final String ARG_TIMEINMILLIS = "time_in_millis";

    /**
     * Default length of a new item in minutes; at 15 degrees per hour, 120 gives a 30-degree
     * sweep.
     */
    private static final float DEFAULT_MOBILEITEM_DURATION_MIN = 120f;

    private ViewGroup mRootView;
    private Calendar mTargetDate;
    private DailyChart mDailyChart;
    private FrameLayout mChartLayout;
    private LinearLayout mDateContainer, mTaskInfoContainer, mAddTaskContainer;

    /**
     * True from a tap on a task until its info panel has faded back to the date.
     */
    private boolean mChartSelectedState;

    private Handler mHandler;

    /**
     * Hour the day begins at, from preferences; each hour turns the chart's first start angle by
     * 15 degrees.
     */
    private int mDateStartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_dailychart, container,
                false);
        mChartLayout = (FrameLayout) mRootView.findViewById(R.id.home_fragment_dailychart);

        // Korean locales use their own date layout and every other locale uses the English one;
        // updateDate follows the same split.
        if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale
                .KOREAN)) {
            mDateContainer = (LinearLayout) mRootView.findViewById(R.id
                    .home_fragment_dailychart_date_kr_container);
        } else {
            mDateContainer = (LinearLayout) mRootView.findViewById(R.id
                    .home_fragment_dailychart_date_en_container);
        }

        mTaskInfoContainer = (LinearLayout) mRootView.findViewById(R.id
                .home_fragment_dailychart_taskinfo_container);
        mAddTaskContainer = (LinearLayout) mRootView.findViewById(R.id
                .home_fragment_dailychart_addtask_container);

        mHandler = new Handler();

        mChartSelectedState = false;

        // The fragment needs arguments; Bundle.getLong returns 0 for a missing key, which would
        // target the epoch day.
        Bundle bundle = getArguments();
        mTargetDate = Calendar.getInstance();
        mTargetDate.setTimeInMillis(bundle.getLong(ARG_TIMEINMILLIS));
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts with the date showing and both task panels hidden.
        mDateContainer.setVisibility(View.VISIBLE);
        mTaskInfoContainer.setVisibility(View.GONE);
        mAddTaskContainer.setVisibility(View.GONE);

        // Reads the stored option, or the default option at the configured index, keeps only its
        // digits and parses them as an hour; a value with no digits would make parseInt throw.
        mDateStartTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
                getContext()).getString(
                getContext().getResources().getString(
                        R.string.preference_key_datestarttime_premium),
                getContext().getResources().getStringArray(
                        R.array.preference_key_datestarttime_optionkey
                )[getContext().getResources().getInteger(
                        R.integer.default_datestarttime_index)]
        ).replaceAll("[^0-9]", ""));
        // A date start time of 12 is treated as 0.
        if (mDateStartTime == 12) {
            mDateStartTime = 0;
        }
        Calendar calendar = Calendar.getInstance();
        // Today is matched by year, month and day of month only.
        if (calendar.get(Calendar.YEAR) == mTargetDate.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == mTargetDate.get(Calendar.MONTH) && calendar
                .get(Calendar.DATE) == mTargetDate.get(Calendar.DATE)) {
            drawToday();
            // The running task's arc is added after drawToday, since drawChart clears the layout
            // and creates the DailyChart this arc reads.
            if (((TimeItApplication) getActivity().getApplicationContext())
                    .getTimerState() != TimeItApplication.TIMER_STATE_READY) {
                drawCurrentTaskItem();
                // The first refresh comes a minute later; the runnable reposts itself after that.
                mHandler.postDelayed(mCurrentTaskItemUpdateRunnable,
                        DateUtils.MINUTE_IN_MILLIS);
            }
        } else {
            drawPreviousDay(mTargetDate);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting refresh; onResume posts it again only when needed, so repeated
        // resumes do not stack callbacks.
        mHandler.removeCallbacks(mCurrentTaskItemUpdateRunnable);
    }

    public final Calendar getTargetDate() {
        return mTargetDate;
    }

    /**
     * Both day paths share drawChart; today labels the date with the current time, other days with
     * the target date.
     */
    private void drawToday() {
        long[] betweenDateTimeInMillis = Utility.getFromAndToTimeInMillis(getContext(),
                mTargetDate);
        long fromTimeInMillis = betweenDateTimeInMillis[0];
        long toTimeInMillis = betweenDateTimeInMillis[1];

        drawChart(fromTimeInMillis, toTimeInMillis);
        updateDate(Calendar.getInstance());
    }

    private void drawPreviousDay(Calendar date) {
        long[] betweenDateTimeInMillis = Utility.getFromAndToTimeInMillis(getContext(), date);
        long fromTimeInMillis = betweenDateTimeInMillis[0];
        long toTimeInMillis = betweenDateTimeInMillis[1];

        drawChart(fromTimeInMillis, toTimeInMillis);
        updateDate(date);
    }


    private void drawChart(long fromTimeInMillis, long toTimeInMillis) {
        ArrayList<ChartData> chartDatas = Task.getDailyChartDataset(getContext(),
                fromTimeInMillis, toTimeInMillis);
        // Records the positions of entries that are not untracked filler, so DailyChart's overlap
        // check looks at real tasks only.
        ArrayList<Integer> actualTaskNumberList = new ArrayList<>();
        for (int i = 0; i < chartDatas.size(); i++) {
            if (!chartDatas.get(i).getCategoryName().equals("Untracked Time Past")
                    && !chartDatas.get(i).getCategoryName().equals("Untracked Time Future")) {
                actualTaskNumberList.add(i);
            }
        }
        // A fresh chart is built on each draw, and the layout's children, including any earlier
        // running-task or mobile item, are replaced by its ChartView.
        mDailyChart = new DailyChart(getActivity(), chartDatas, mTargetDate, mRootView);
        // 360 * hour / 24 is exact in int arithmetic: 6 gives 90, turning the ring a quarter.
        mDailyChart.setFirstStartAngle(
                mDailyChart.getFirstStartAngle() + (360 * mDateStartTime / 24)
        );
        // Set before any long press, since setMobileItem runs the overlap check that reads this
        // list.
        mDailyChart.setActualTaskNumberList(actualTaskNumberList);
        mDailyChart.setClockHourShown(true);
        mDailyChart.setClockHoursTextColor(getResources().getColor(R.color.text_light));
        mDailyChart.setClockHoursTypeface(Typeface.create("sans-serif-light", Typeface
                .NORMAL));
        mDailyChart.setClockLineColor(getResources().getColor(R.color.text_light));
        mDailyChart.setClockLineWidth(0.5f);
        mDailyChart.setOuterStrokeWidth(32f);
        mDailyChart.setMarginBetweenOuterStrokes(0.5f);
        mDailyChart.setOnChartItemClickListener(mChartItemClickListener);
        mDailyChart.setOnChartLongClickListener(mChartLongClickListener);
        ChartView chartView = new ChartView(getActivity(), mDailyChart);
        chartView.invalidate();
        mChartLayout.removeAllViews();
        mChartLayout.addView(chartView);
    }

    private void drawCurrentTaskItem() {
        // Midnight of the current day; a task started before it is drawn from midnight.
        Calendar todayTime = Calendar.getInstance();
        todayTime.set(Calendar.HOUR_OF_DAY, todayTime
                .getActualMinimum(Calendar.HOUR_OF_DAY));
        todayTime.set(Calendar.MINUTE, todayTime
                .getActualMinimum(Calendar.MINUTE));
        todayTime.set(Calendar.SECOND, todayTime
                .getActualMinimum(Calendar.SECOND));
        todayTime.set(Calendar.MILLISECOND, todayTime
                .getActualMinimum(Calendar.MILLISECOND));
        TimeItApplication application = (TimeItApplication) getActivity()
                .getApplicationContext();
        Task currentTask = application.getCurrentTask();
        float taskStartTime;
        taskStartTime = currentTask.getStartTimeInMillis() < todayTime.getTimeInMillis()
                ? todayTime.getTimeInMillis()
                : currentTask.getStartTimeInMillis();

        // Share of the day as an angle: three elapsed hours are 10,800,000 / 86,400,000 of 360, so
        // 45 degrees; the start is placed the same way, after the chart's first start angle.
        float sweepAngle = (System
                .currentTimeMillis() - taskStartTime)
                / DateUtils.DAY_IN_MILLIS * 360;
        float startAngle = mDailyChart.getFirstStartAngle()
                + (taskStartTime - todayTime
                .getTimeInMillis()) / DateUtils.DAY_IN_MILLIS * 360;
        DailyChartItem currentTaskItem = new DailyChartItem(getContext(),
                mDailyChart, sweepAngle, startAngle);
        // Kept on the chart so its overlap check and the minute refresh can reach the arc.
        mDailyChart.setCurrentTaskItem(currentTaskItem);
        mChartLayout.addView(currentTaskItem);
    }

    private Chart.OnChartItemClickListener mChartItemClickListener = new Chart
            .OnChartItemClickListener() {
        @Override
        public void onChartItemClicked(int index, ChartData chartData, int flag) {
            mChartSelectedState = true;
            String categoryName = chartData.getCategoryName();
            float categoryValue = chartData.getCategoryValue();
            chartData.getCategoryColor();
            // Untracked filler arcs show no info panel.
            if (!categoryName.equals("Untracked Time Future")
                    && !categoryName.equals("Untracked Time Past")) {
                TextView categoryNameTv = (TextView) getView()
                        .findViewById(R.id
                                .home_fragment_dailychart_taskinfo_categoryname);
                categoryNameTv.setText(categoryName);
                Utility.updateTimeDurationTextView(
                        getView(),
                        Utility.TIMEDURATION_NOTATION_SHORT,
                        (long) categoryValue,
                        R.id.home_fragment_dailychart_taskinfo_hour,
                        R.id.home_fragment_dailychart_taskinfo_hour_notation,
                        R.id.home_fragment_dailychart_taskinfo_minute,
                        R.id.home_fragment_dailychart_taskinfo_minute_notation
                );
                // Fades the info panel in over 300 ms; when that ends, a fade-out waits 2 seconds
                // and runs 300 ms, then hides the panel and fades the date back in. fillAfter
                // holds each faded state until the visibility change.
                AlphaAnimation applyAnim = new AlphaAnimation(0, 1);
                applyAnim.setDuration(300);
                applyAnim.setFillAfter(true);
                applyAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AlphaAnimation closeAnim = new AlphaAnimation(1, 0);
                        closeAnim.setDuration(300);
                        closeAnim.setStartOffset(2000);
                        closeAnim.setFillAfter(true);
                        closeAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AlphaAnimation anim = new AlphaAnimation(0, 1);
                                anim.setDuration(300);
                                mTaskInfoContainer.setVisibility(View.GONE);
                                mDateContainer.setVisibility(View.VISIBLE);
                                mDateContainer
                                        .startAnimation(anim);
                                mChartSelectedState = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        mTaskInfoContainer.startAnimation(closeAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mDateContainer.setVisibility(View.GONE);
                mTaskInfoContainer.setVisibility(View.VISIBLE);
                mTaskInfoContainer.startAnimation(applyAnim);
            }
        }
    };

    private Chart.OnChartLongClickListener mChartLongClickListener = new Chart
            .OnChartLongClickListener() {
        @Override
        public void onChartLongClick() {
            // Acts only for presses on the ring; DailyChart clears this flag on each ACTION_UP.
            if (mDailyChart.isDoughnutAreaTouched()) {
                mDateContainer.setVisibility(View.GONE);
                mTaskInfoContainer.setVisibility(View.GONE);
                mAddTaskContainer.setVisibility(View.VISIBLE);

                // Snaps the press down to the 15-minute grid, then backs off half the sweep, as
                // minutes / 8 equals half of minutes * 15 / 60. E.g. a press at 100 leaves 2.5 and
                // snaps to 97.5, so the item runs from 82.5 to 112.5, shown as 11:30 to 13:30.
                float marginAngleCompensationValue =
                        (mDailyChart.getFirstTouchPointAngle()
                                % DailyChart.DEGREE_15MIN);

                // Center the new item on the touched point.
                float mobileItemStartAngle = mDailyChart.getFirstTouchPointAngle()
                        - marginAngleCompensationValue
                        - DEFAULT_MOBILEITEM_DURATION_MIN / 8f;
                DailyChartItem mobileItem = new DailyChartItem(getContext(),
                        mDailyChart,
                        DEFAULT_MOBILEITEM_DURATION_MIN * DailyChart.DEGREE_HOUR / 60,
                        mobileItemStartAngle);
                // setMobileItem runs the first overlap check; setIsMobileItem then lets onTouch
                // drag the item, measuring from the press angle given as the previous touch point.
                mDailyChart.setMobileItem(mobileItem);
                mDailyChart.setIsMobileItem(true);
                mDailyChart.setPreviousTouchPoint(mDailyChart.getFirstTouchPointAngle());
                // Keeps parent views from taking over the drag; DailyChart releases this on
                // ACTION_UP.
                mChartLayout.requestDisallowInterceptTouchEvent(true);
                mChartLayout.addView(mobileItem);

                TextView startTimeTv = (TextView) mRootView
                        .findViewById(R.id
                                .home_fragment_dailychart_addtask_starttime);
                TextView endTimeTv = (TextView) mRootView
                        .findViewById(R.id
                                .home_fragment_dailychart_addtask_endtime);
                // The labels are filled here because onTouch rewrites them only after the first
                // 15-minute step.
                String startTime = Utility.convertTwoDigitNumber(
                        DailyChart.getHourFromAngle(mobileItemStartAngle))
                        + ":" + Utility.convertTwoDigitNumber(
                        DailyChart.getMinFromAngle(mobileItemStartAngle));
                float mobileItemEndAngle = mobileItemStartAngle
                        + DEFAULT_MOBILEITEM_DURATION_MIN * DailyChart.DEGREE_HOUR / 60;
                String endTime = Utility.convertTwoDigitNumber(
                        DailyChart.getHourFromAngle(mobileItemEndAngle))
                        + ":" + Utility.convertTwoDigitNumber(
                        DailyChart.getMinFromAngle(mobileItemEndAngle));

                startTimeTv.setText(startTime);
                endTimeTv.setText(endTime);
            }
        }
    };

    /**
     * In Korean the month is shown as a number, plus one since MONTH counts from zero; other
     * locales get the short English month name. The weekday uses the default locale in Korean and
     * English otherwise.
     */
    private void updateDate(Calendar calendar) {
        if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale
                .KOREAN)) {
            getView().findViewById(R.id.home_fragment_dailychart_date_kr_container)
                    .setVisibility(View.VISIBLE);
            getView().findViewById(R.id.home_fragment_dailychart_date_en_container)
                    .setVisibility(View.GONE);
            TextView month = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_kr_month);
            TextView date = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_kr_date);
            TextView day = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_kr_day);
            month.setText(Integer.toString(calendar.get(Calendar.MONTH) + 1));
            date.setText(Integer.toString(calendar.get(Calendar.DATE)));
            day.setText(calendar.getDisplayName(
                    Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()
            ));
        } else {
            getView().findViewById(R.id.home_fragment_dailychart_date_en_container)
                    .setVisibility(View.VISIBLE);
            getView().findViewById(R.id.home_fragment_dailychart_date_kr_container)
                    .setVisibility(View.GONE);
            TextView month = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_en_month);
            TextView date = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_en_date);
            TextView day = (TextView) getView()
                    .findViewById(R.id.home_fragment_dailychart_date_en_day);
            month.setText(calendar.getDisplayName(
                    Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH
            ));
            date.setText(Integer.toString(calendar.get(Calendar.DATE)));
            day.setText(calendar.getDisplayName(
                    Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH
            ));
        }
    }

    /**
     * Only the sweep grows and the start angle stays as drawn; nothing changes if no arc was drawn
     * or the application holds no current task.
     */
    private void updateCurrentTaskItem() {
        DailyChartItem currentTaskItem = mDailyChart.getCurrentTaskItem();
        if (currentTaskItem != null) {
            Task currentTask = ((TimeItApplication) getActivity().getApplicationContext())
                    .getCurrentTask();
            if (currentTask != null) {
                // Clipped to today's midnight as in drawCurrentTaskItem.
                Calendar todayTime = Calendar.getInstance();
                todayTime.set(Calendar.HOUR_OF_DAY, 0);
                todayTime.set(Calendar.MINUTE, 0);
                todayTime.set(Calendar.SECOND, 0);
                todayTime.set(Calendar.MILLISECOND, 0);
                float sweepAngle = (float) (System.currentTimeMillis() - Math.max(
                        currentTask.getStartTimeInMillis(), todayTime.getTimeInMillis()))
                        / DateUtils.DAY_IN_MILLIS * 360;
                currentTaskItem.setSweepAngle(sweepAngle);
                currentTaskItem.invalidate();
            }
        }
    }

    /**
     * Refreshes the arc, then reposts itself a minute later; onPause removes it.
     */
    private Runnable mCurrentTaskItemUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateCurrentTaskItem();
            mHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };
}
