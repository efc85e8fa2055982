/*
 * Draws one day as a pie chart and lets the user drag a temporary arc, the mobile item, around the
 * ring to pick a new task's time. The fragment creates the item on long press and hands it in
 * through setMobileItem, setIsMobileItem and setPreviousTouchPoint. onTouch then turns it in
 * 15-minute steps as the finger moves, rewrites the start and end labels, and recolours it through
 * checkAnotherTask when it overlaps a tracked task or the running task's arc. On release the
 * item's start angle becomes a clock time, InfoActivity opens with a new Task unless the item
 * overlaps, and the item is removed. Angles map to time at 0.25 degrees per minute.
 */
package com.gardenix.timeit.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.info.InfoActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class DailyChart extends PieChart {

    private static final String TAG = "DailyChart";

    /**
     * A day's 1440 minutes fill 360 degrees, so one minute is 0.25 degrees, 15 minutes is 3.75
     * (the drag step) and an hour is 15.
     */
    public static final float DEGREE_MIN = 0.25f;
    public static final float DEGREE_15MIN = DEGREE_MIN * 15;
    public static final int DEGREE_HOUR = 15;

    private Context mContext;
    private Calendar mTargetDate;
    private ViewGroup mRootView;

    /**
     * The arc being dragged; set on long press and cleared to null on ACTION_UP after it is
     * removed from its parent FrameLayout.
     */
    private DailyChartItem mMobileItem;
    private boolean mIsMobileItem;
    /**
     * Last touch angle in degrees, in [0, 360), used to get the change per move event; the
     * fragment seeds it with the long-press angle so the first move is measured from there.
     */
    private float mPreviousTouchPoint;
    /**
     * Finger rotation summed since the drag began; the item follows it only in whole 3.75-degree
     * steps, counted by the item's moved distance.
     */
    private float mTotalMovedTouchPointAngle;

    private LinearLayout mAddTaskContainer, mTaskInfoContainer;
    private TextView mStartTimeTv, mEndTimeTv;

    /**
     * Indices into the chart's start and sweep angle arrays of the real tasks; isAnotherTask
     * checks only these, and the list must be set before setMobileItem, which runs that check at
     * once.
     */
    private ArrayList<Integer> mActualTaskNumberList;
    private DailyChartItem mCurrentTaskItem;
    /**
     * Result of the latest overlap check; ACTION_UP skips opening InfoActivity when it is true.
     */
    private boolean mIsAnotherTask;

    /**
     * Both constructors look up the add-task and task-info containers and the two time labels
     * inside chartLayout, so that layout must hold those ids; they differ only in passing one
     * ChartData or a list to PieChart.
     */
    public DailyChart(Activity activity, ChartData chartData, Calendar date,
                      ViewGroup chartLayout) {
        super(activity, chartData);
        mContext = activity.getApplicationContext();
        mTargetDate = date;
        mRootView = chartLayout;
        mAddTaskContainer = (LinearLayout) chartLayout
                .findViewById(R.id.home_fragment_dailychart_addtask_container);
        mTaskInfoContainer = (LinearLayout) chartLayout
                .findViewById(R.id.home_fragment_dailychart_taskinfo_container);
        mStartTimeTv = (TextView) chartLayout.findViewById(R.id
                .home_fragment_dailychart_addtask_starttime);
        mEndTimeTv = (TextView) chartLayout.findViewById(R.id
                .home_fragment_dailychart_addtask_endtime);
    }

    public DailyChart(Activity activity, ArrayList<ChartData> chartDatas, Calendar date,
                      ViewGroup chartLayout) {
        super(activity, chartDatas);
        mContext = activity.getApplicationContext();
        mTargetDate = date;
        mRootView = chartLayout;
        mAddTaskContainer = (LinearLayout) chartLayout
                .findViewById(R.id.home_fragment_dailychart_addtask_container);
        mTaskInfoContainer = (LinearLayout) chartLayout
                .findViewById(R.id.home_fragment_dailychart_taskinfo_container);
        mStartTimeTv = (TextView) chartLayout.findViewById(R.id
                .home_fragment_dailychart_addtask_starttime);
        mEndTimeTv = (TextView) chartLayout.findViewById(R.id
                .home_fragment_dailychart_addtask_endtime);
    }

    /**
     * Runs PieChart's handling first, then drags the mobile item on MOVE and saves or drops it on
     * UP; returning true keeps this view receiving the rest of the gesture.
     */
    @Override
    protected boolean onTouch(View view, MotionEvent event) {
        super.onTouch(view, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mIsMobileItem) {
                    float xc, yc;
                    xc = event.getX() - getInnerCircleCenterX();
                    yc = event.getY() - getInnerCircleCenterY();
                    // Touch angle around the inner circle centre, from atan2's (-180, 180] mapped
                    // into [0, 360).
                    float touchAngle = (float) Math.toDegrees(Math.atan2(yc, xc));
                    touchAngle = touchAngle < 0 ? 360 + touchAngle : touchAngle;
                    float diff = touchAngle - mPreviousTouchPoint;
                    mPreviousTouchPoint = touchAngle;
                    // A jump above 350 degrees means the finger crossed the 0/360 seam, so the
                    // change is unwrapped: 359 to 1 gives -358, turned into +2; 1 to 359 gives
                    // +358, turned into -2.
                    if (Math.abs(diff) > 350f) {
                        if (diff < 0) {
                            diff = 360 + diff;
                        } else {
                            diff = -1 * (360 - diff);
                        }
                    }
                    mTotalMovedTouchPointAngle += diff;

                    // Rotation not yet applied to the item. E.g. a total of 8 with 3.75 already
                    // moved leaves 4.25, enough for one step, after which the moved distance is
                    // 7.5; each move event applies at most one step, so a larger leftover catches
                    // up on later events.
                    float movedDegree = mTotalMovedTouchPointAngle
                            - mMobileItem.getMovedDistanceByAngle();
                    if (Math.abs(movedDegree) >= DEGREE_15MIN) {
                        float startAngle;
                        if (movedDegree > 0) {
                            startAngle = mMobileItem.getStartAngle() + DEGREE_15MIN;
                            mMobileItem.setMovedDistanceByAngle(
                                    mMobileItem.getMovedDistanceByAngle() + DEGREE_15MIN
                            );
                        } else {
                            startAngle = mMobileItem.getStartAngle() - DEGREE_15MIN;
                            mMobileItem.setMovedDistanceByAngle(
                                    mMobileItem.getMovedDistanceByAngle() - DEGREE_15MIN
                            );
                        }
                        mMobileItem.setStartAngle(startAngle);
                        updateMobileItemTimeText(mMobileItem.getStartAngle(),
                                mMobileItem.getSweepAngle());
                        // Overlap is rechecked after every step so the colour and mIsAnotherTask
                        // follow the current position.
                        checkAnotherTask();
                        mMobileItem.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsMobileItem) {
                    clearMobileItemTimeText();
                    // The new task starts at the item's clock time on the target date with seconds
                    // and milliseconds zeroed, and ends two hours later whatever the sweep is.
                    Task task = new Task(mContext);
                    // E.g. start 97.5 gives 6 + 6 = 12 and minute 7.5 / 0.25 = 30, so 12:30.
                    int startHour = getHourFromAngle(mMobileItem.getStartAngle());
                    int startMin = getMinFromAngle(mMobileItem.getStartAngle());
                    Calendar startTime = (Calendar) mTargetDate.clone();
                    startTime.set(Calendar.HOUR_OF_DAY, startHour);
                    startTime.set(Calendar.MINUTE, startMin);
                    startTime.set(Calendar.SECOND, startTime
                            .getActualMinimum(Calendar.SECOND));
                    startTime.set(Calendar.MILLISECOND, startTime
                            .getActualMinimum(Calendar.MILLISECOND));
                    task.setStartTime(startTime.getTimeInMillis());
                    startTime.add(Calendar.HOUR_OF_DAY, 2);
                    task.setEndTime(startTime.getTimeInMillis());
                    if (!mIsAnotherTask) {
                        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
                        // to launch an activity.
                        Intent intent = new Intent(mContext, InfoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("requestType", InfoActivity.REQUEST_TYPE_ADD_FROM_MAIN);
                        intent.putExtra("task", task);
                        mContext.startActivity(intent);
                    }
                    // Resets the drag state, lets parents intercept touches again and detaches the
                    // item so the next long press starts clean.
                    mPreviousTouchPoint = 0;
                    mTotalMovedTouchPointAngle = 0;
                    mMobileItem.getParent().requestDisallowInterceptTouchEvent(false);
                    ((FrameLayout) mMobileItem.getParent()).removeView(mMobileItem);
                    mIsAnotherTask = false;
                    mIsMobileItem = false;
                    mMobileItem = null;
                }
                // Cleared on every UP, so a later long press only makes an item when the doughnut
                // area is touched again.
                setIsDoughnutAreaTouched(false);
                break;
        }
        return true;
    }

    /**
     * Shows in the mobile item's colour whether it overlaps another task; mIsAnotherTask carries
     * the result to ACTION_UP.
     */
    private void checkAnotherTask() {
        if (isAnotherTask()) {
            // Change mobile item color to indicate tasks are overlapped.
            mMobileItem.setColor(
                    mContext.getResources()
                            .getColor(R.color.main_mobileitem_isanothertask));
            mIsAnotherTask = true;
        } else {
            // Restore mobile item's original color.
            mMobileItem.setColor(
                    mContext.getResources()
                            .getColor(R.color.main_mobileitem_normal)
            );
            mIsAnotherTask = false;
        }
    }

    /**
     * Check if a mobile item overlaps with another tasks before user saves the task.
     *
     * @return True if mobile item overlaps with another tasks, false if not.
     */
    public boolean isAnotherTask() {
        float[] startAngleArray = getStartAngles();
        float[] sweepAngleArray = getSweepAngles();
        // Brought into [0, 360) because Java's % keeps the sign: -10 % 360 is -10, then 350.
        float mobileItemStartAngle = mMobileItem.getStartAngle() % 360;
        float mobileItemSweepAngle = mMobileItem.getSweepAngle();
        mobileItemStartAngle = mobileItemStartAngle < 0 ? mobileItemStartAngle + 360
                : mobileItemStartAngle;
        for (int i = 0; i < mActualTaskNumberList.size(); i++) {
            float progressStartAngle = startAngleArray[mActualTaskNumberList.get(i)] % 360;
            float progressSweepAngle = sweepAngleArray[mActualTaskNumberList.get(i)];
            // An arc that ends at or past 360 is moved down a turn so it is one continuous range:
            // start 350 with sweep 30 becomes -10 to 20. The mobile item is moved the same way;
            // once negative it is not moved again on later passes.
            progressStartAngle = progressStartAngle + progressSweepAngle >= 360
                    ? progressStartAngle - 360 : progressStartAngle;
            mobileItemStartAngle = mobileItemStartAngle + mobileItemSweepAngle >= 360
                    ? mobileItemStartAngle - 360 : mobileItemStartAngle;
            if (isOverlapped(mobileItemStartAngle, mobileItemSweepAngle, progressStartAngle,
                    progressSweepAngle)) {
                return true;
            }
        }
        // While the timer runs, the running task's arc is checked too; only today's page has it.
        if (((TimeItApplication) mContext.getApplicationContext()).getTimerState() != TimeItApplication.TIMER_STATE_READY
                && mCurrentTaskItem != null) {
            // The running task's arc skips the end-of-turn shift; isOverlapped's turn loop still
            // matches it across the seam, e.g. 350 with sweep 30 against 5 with sweep 30 overlaps
            // at turn -360.
            float currentTaskItemStartAngle = mCurrentTaskItem.getStartAngle() % 360;
            float currentTaskItemSweepAngle = mCurrentTaskItem.getSweepAngle();
            if (isOverlapped(mobileItemStartAngle, mobileItemSweepAngle,
                    currentTaskItemStartAngle, currentTaskItemSweepAngle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict comparisons: arcs that only touch at an edge do not count as overlapping. The other
     * arc is compared a turn lower and higher too, for arcs crossing 360.
     */
    private static boolean isOverlapped(float startAngle, float sweepAngle,
                                        float otherStartAngle, float otherSweepAngle) {
        // E.g. 10 to 30 against 25 to 35 overlaps, since 10 < 35 and 30 > 25; against 30 to 40 it
        // does not, as 30 > 30 fails.
        for (int turn = -360; turn <= 360; turn += 360) {
            if (startAngle < (otherStartAngle + turn + otherSweepAngle)
                    && ((startAngle + sweepAngle) > otherStartAngle + turn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update start time and end time of a mobile item.
     *
     * @param startAngle New start angle for following update.
     * @param sweepAngle Current sweep angle.
     */
    public void updateMobileItemTimeText(float startAngle, float sweepAngle) {
        // E.g. start 97.5 with sweep 30 shows 12:30 and 14:30; an end past 360 wraps through the
        // modulo in the helpers.
        int hour = getHourFromAngle(startAngle);
        int min = getMinFromAngle(startAngle);
        String startTime = Utility.convertTwoDigitNumber(hour) + ":"
                + Utility.convertTwoDigitNumber(min);
        hour = getHourFromAngle(startAngle + sweepAngle);
        min = getMinFromAngle(startAngle + sweepAngle);
        String endTime = Utility.convertTwoDigitNumber(hour) + ":"
                + Utility.convertTwoDigitNumber(min);

        mStartTimeTv.setText(startTime);
        mEndTimeTv.setText(endTime);


    }

    /**
     * Ends the add-task display: shows the task-info container and hides the add-task one.
     */
    private void clearMobileItemTimeText() {
        mTaskInfoContainer.setVisibility(View.VISIBLE);
        mAddTaskContainer.setVisibility(View.GONE);
    }

    /**
     * Hour of day for an angle: normalised into [0, 360), divided by 15 and shifted six hours.
     * E.g. -15 gives 345, hour 23, then (23 + 6) % 24 = 5, so 05:00; 360 gives 0, so 06:00.
     */
    public static int getHourFromAngle(float angle) {
        angle = angle % 360;
        float time;
        if (angle >= 0) {
            time = angle;
        } else {
            time = angle + 360;
        }
        int hour = (int) (time / DEGREE_HOUR);
        // Angle 0 corresponds to 06:00.
        return (hour + 6) % 24;
    }

    /**
     * Get minute from angle value
     *
     * @return Minute
     */
    public static int getMinFromAngle(float angle) {
        // Minutes past the hour are the remainder within a 15-degree hour over 0.25. E.g. 97.5
        // leaves 7.5, so 30; the int cast drops partial minutes, so 1.3 degrees gives 5.
        angle = angle % 360;
        float time;
        if (angle >= 0) {
            time = angle;
        } else {
            time = angle + 360;
        }
        return (int) ((time % DEGREE_HOUR) / DEGREE_MIN);
    }

    /**
     * Colours the new item and sets mIsAnotherTask right away, so it shows overlap before the
     * first move.
     */
    public void setMobileItem(DailyChartItem dailyChartItem) {
        mMobileItem = dailyChartItem;
        checkAnotherTask();
    }

    /**
     * Set only when the fragment draws the running task's arc; isAnotherTask includes it when
     * non-null and the timer is not ready.
     */
    public void setCurrentTaskItem(DailyChartItem currentTaskItem) {
        mCurrentTaskItem = currentTaskItem;
    }

    public DailyChartItem getCurrentTaskItem() {
        return mCurrentTaskItem;
    }

    /**
     * Turns drag handling in onTouch on; ACTION_UP turns it off again.
     */
    public void setIsMobileItem(boolean isMobileItem) {
        mIsMobileItem = isMobileItem;
    }

    public boolean isMobileItem() {
        return mIsMobileItem;
    }

    public void setPreviousTouchPoint(float touchPoint) {
        mPreviousTouchPoint = touchPoint;
    }

    public void setActualTaskNumberList(ArrayList<Integer> list) {
        mActualTaskNumberList = list;
    }
}
