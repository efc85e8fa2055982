/*
 * Robolectric tests of the home screen's daily ring chart and the summary list below it. setUp
 * seeds three tasks across today and yesterday, and tests may add more before startHome launches
 * MainActivity. showPage moves the pager and draws the page's chart view, so that view has a size
 * before touch maps clock hours to points on the ring and dispatches synthetic MotionEvents to it.
 * longPressAndDrag and release build on touch to simulate adding a task by long press and drag;
 * release returns the next started activity's intent, or null when none was started. groupTotal
 * reads the summary's first group as "hours:minutes".
 */
package com.gardenix.timeit.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeChartTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000L;

    private Application mApp;
    private MainActivity mActivity;
    private DailyChartViewPager mPager;
    private View mChartView;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before the save calls, because save reads categories from the database.
        new DbHelper(mApp).init(mApp);
        // Today: 02:00-04:00 in category 3 and 10:00-11:00 in category 1; yesterday 12:00-13:30.
        save(3, at(0, 2, 0), at(0, 4, 0));
        save(1, at(0, 10, 0), at(0, 11, 0));
        save(5, at(-1, 12, 0), at(-1, 13, 30));
    }

    /**
     * Returns local time on the day dayOffset from today; for example, at(-1, 13, 30) is yesterday
     * at 13:30:00.000. Calendar.add carries over month and year boundaries.
     */
    private static long at(int dayOffset, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void save(long categoryId, long start, long end) {
        Task task = new Task(mApp, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(mApp, categoryId));
        Task.updateTaskIntoDB(mApp, task);
    }

    private void startHome() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during activity setup run before the pager is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mPager = (DailyChartViewPager) mActivity.findViewById(R.id.home_dailychartviewpager);
        showPage(mPager.getCurrentItem());
    }

    /** Moves the pager to a page, as a swipe does, and draws that page's ring. */
    private void showPage(int position) {
        mPager.setCurrentItem(position);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The fragment's chart layout holds the ring view as its first child; touches and drawing
        // target that child.
        mChartView = page().findViewById(R.id.home_fragment_dailychart);
        mChartView = ((ViewGroup) mChartView).getChildAt(0);
        // Drawing into an off-screen bitmap needs a laid-out view, because Bitmap.createBitmap
        // rejects a zero width or height.
        mChartView.draw(new Canvas(Bitmap.createBitmap(mChartView.getWidth(),
                mChartView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Returns the root view of the fragment at the pager's current position, obtained through the
     * adapter.
     */
    private View page() {
        return ((DailyChartFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem())).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Touches the middle of the ring at the given clock time in hours (0 at the top). */
    private void touch(int action, double hours) {
        // The ring uses 15 degrees per hour (360/24), and the 270-degree offset puts hour 0
        // straight above the centre, because screen y grows downward. For example, 3 hours gives
        // 315 degrees, up and to the right.
        double rad = Math.toRadians(270 + hours * 15);
        // Aims 17 pixels inside the largest circle centred in the view, where the test takes the
        // ring band to lie.
        float r = Math.min(mChartView.getWidth(), mChartView.getHeight()) / 2f - 17;
        float x = mChartView.getWidth() / 2f + (float) (r * Math.cos(rad));
        float y = mChartView.getHeight() / 2f + (float) (r * Math.sin(rad));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sent straight to the chart view, not through the activity's window.
        mChartView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Long press at a clock time, then drag in 4-degree moves (one 15-minute snap each). */
    private void longPressAndDrag(double hours, int steps) {
        touch(MotionEvent.ACTION_DOWN, hours);
        // Idling one second with the finger down lets the press count as a long press before any
        // move.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 1; i <= Math.abs(steps); i++) {
            // Each step moves 4/15 hour, which is 4 degrees on the ring. For example, steps -4
            // from 7.1 ends near 6.03 hours; a step count of 0 sends no moves.
            touch(MotionEvent.ACTION_MOVE, hours + Math.signum(steps) * i * 4 / 15.0);
        }
    }

    private Intent release(double hours) {
        touch(MotionEvent.ACTION_UP, hours);
        // Null when the release started no activity.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private String groupTotal() {
        ExpandableListView list = (ExpandableListView) mActivity.findViewById(R.id.home_dailysummary);
        // Builds group 0 without a recycled view. The minutes view is hidden when there are no
        // minutes and then reads as "0", so three hours gives "3:0".
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        View minutes = group.findViewById(R.id.home_dailysummary_group_totaltime_minutes);
        return text(group, R.id.home_dailysummary_group_totaltime_hours) + ":"
                + (minutes.getVisibility() == View.VISIBLE ? ((TextView) minutes).getText() : "0");
    }

    @Test
    public void ringShowsTasksAndTapShowsOne() {
        startHome();
        View page = page();
        // 05:00 lies in an untracked gap: the date panel stays.
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_UP, 5);
        assertEquals(View.GONE, page.findViewById(R.id.home_fragment_dailychart_taskinfo_container)
                .getVisibility());
        // 03:00 lies in the 02:00-04:00 task.
        touch(MotionEvent.ACTION_DOWN, 3);
        touch(MotionEvent.ACTION_UP, 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.home_fragment_dailychart_taskinfo_container)
                .getVisibility());
        assertEquals(Category.retrieveCategoryFromDB(mApp, 3).getName(),
                text(page, R.id.home_fragment_dailychart_taskinfo_categoryname));
        assertEquals("2", text(page, R.id.home_fragment_dailychart_taskinfo_hour));
        // 10:30 lies in the 10:00-11:00 task.
        touch(MotionEvent.ACTION_DOWN, 10.5);
        touch(MotionEvent.ACTION_UP, 10.5);
        assertEquals(Category.retrieveCategoryFromDB(mApp, 1).getName(),
                text(page, R.id.home_fragment_dailychart_taskinfo_categoryname));
    }

    @Test
    public void swipeMovesDayAndSummaryFollows() {
        startHome();
        // Today's seeded tasks: 2 hours plus 1 hour.
        assertEquals("3:0", groupTotal());
        // Unticking the first (2-hour) row leaves 1 hour in the total.
        ExpandableListView list = (ExpandableListView) mActivity.findViewById(R.id.home_dailysummary);
        list.expandGroup(0);
        // With group 0 expanded at flat position 0, position 1 is its first child.
        list.performItemClick(null, 1, 0);
        assertEquals("1:0", groupTotal());
        // The unticked row, rebound into a recycled view, holds one (grey) circle.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // Rebinding into the view just built checks that reuse does not add a second colour
        // circle.
        list.getExpandableListAdapter().getChildView(0, 0, false, row, list);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.home_dailysummary_item_color))
                .getChildCount());

        int today = mPager.getCurrentItem();
        showPage(today - 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(Integer.toString(yesterday.get(Calendar.DATE)),
                text(page(), R.id.home_fragment_dailychart_date_en_date));
        // Yesterday holds only 12:00-13:30.
        assertEquals("1:30", groupTotal());
        showPage(today);
        // Back on today the total reads 3:0 again, so the earlier untick does not carry over the
        // page change.
        assertEquals("3:0", groupTotal());
    }

    @Test
    public void summaryClipsTaskCrossingDayEnd() {
        // 23:00 yesterday to 01:00 today counts one hour on each day, as each ring draws it.
        save(2, at(-1, 23, 0), at(0, 1, 0));
        startHome();
        // Today's 3 hours plus 00:00-01:00 of the crossing task.
        assertEquals("4:0", groupTotal());
        showPage(mPager.getCurrentItem() - 1);
        // Yesterday's 1:30 plus 23:00-24:00.
        assertEquals("2:30", groupTotal());
    }

    @Test
    public void releaseOverTaskOpensNothingAcrossSixAndWithoutDrag() {
        // A short task that the dragged range will cover after four snaps.
        save(4, at(0, 5, 0), at(0, 5, 30));
        startHome();
        // A press at 07:05 puts 06:00-08:00 under the finger; four snaps back reach 05:00-07:00,
        // across 06:00 and over 05:00-05:30.
        longPressAndDrag(7.1, -4);
        assertEquals("05:00", text(page(), R.id.home_fragment_dailychart_addtask_starttime));
        // The release point is the last move's position: four steps of 4/15 hour back from 7.1.
        assertNull(release(7.1 - 16 / 15.0));
        // A press at 10:30 puts 09:30-11:30 over the 10:00 task; released where it appeared.
        longPressAndDrag(10.5, 0);
        // With zero steps, the release lands where the press was.
        assertNull(release(10.5));
    }

    @Test
    public void longPressDragAddsTwoHourTaskUnlessItOverlaps() {
        startHome();
        View page = page();
        // A press at 08:00 puts 07:00-09:00 under the finger; five snaps reach 08:15-10:15, over
        // the 10:00 task, so the release opens nothing.
        longPressAndDrag(8.05, 5);
        assertEquals(View.VISIBLE, page.findViewById(R.id.home_fragment_dailychart_addtask_container)
                .getVisibility());
        assertEquals("08:15", text(page, R.id.home_fragment_dailychart_addtask_starttime));
        assertEquals("10:15", text(page, R.id.home_fragment_dailychart_addtask_endtime));
        // Released at the fifth step's position, 8.05 + 5 × 4/15 hours.
        assertNull(release(8.05 + 20 / 15.0));

        longPressAndDrag(8.05, 1);
        // One snap gives 07:15-09:15, clear of the 10:00 task, so the release opens InfoActivity
        // with requestType 4 and the new task as a parcelable extra.
        Intent intent = release(8.05 + 4 / 15.0);
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("requestType", -1));
        Task task = intent.getParcelableExtra("task");
        assertEquals(at(0, 7, 15), task.getStartTimeInMillis());
        assertEquals(at(0, 9, 15), task.getEndTimeInMillis());

        // A press just after 06:00 puts 05:00-07:00 under the finger; 21 snaps back reach
        // 23:45-01:45 on the same day's ring.
        longPressAndDrag(6.1, -21);
        assertEquals("23:45", text(page, R.id.home_fragment_dailychart_addtask_starttime));
        // 84/15 is 21 steps of 4/15 hour. The 315 minutes back from 05:00 wrap past midnight to
        // 23:45, which stays on today's date.
        task = release(6.1 - 84 / 15.0).getParcelableExtra("task");
        assertEquals(at(0, 23, 45), task.getStartTimeInMillis());
    }

    @Test
    public void runningTimerArcAndDragOnOtherDay() {
        // A task running since 22:00 yesterday.
        TimeItApplication app = (TimeItApplication) mApp;
        app.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
        // createNewTask returns the running task, whose start is then moved back to yesterday.
        app.createNewTask().setStartTime(at(-1, 22, 0));
        startHome();
        // The arc starts at today's 00:00 and, refreshed each minute, ends at now.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        ViewGroup chartLayout = (ViewGroup) page().findViewById(R.id.home_fragment_dailychart);
        // The running arc is the chart layout's second child, after the ring view.
        DailyChartItem arc = (DailyChartItem) chartLayout.getChildAt(1);
        // Expected sweep is the share of the day elapsed since today's midnight times 360; for
        // example, at 06:00 it is 90 degrees, with a tolerance of 0.1 degree.
        assertEquals((System.currentTimeMillis() - at(0, 0, 0)) / (24 * 60 * MIN * 1f) * 360,
                arc.getSweepAngle(), 0.1f);

        // Yesterday's page has no running-task arc; a drag there still works.
        showPage(mPager.getCurrentItem() - 1);
        longPressAndDrag(8.05, 1);
        Intent intent = release(8.05 + 4 / 15.0);
        // The drag on yesterday's page dates the new task yesterday at 07:15.
        assertEquals(at(-1, 7, 15), ((Task) intent.getParcelableExtra("task")).getStartTimeInMillis());
    }
}
