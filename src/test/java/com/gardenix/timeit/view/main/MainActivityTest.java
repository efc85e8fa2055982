/*
 * Exercises MainActivity with Robolectric: the navigation drawer and the screens it opens, the
 * feed list of tasks, the chart pages for a chosen day, and a start button that follows the timer.
 * setUp builds and resumes one activity, keeps its controller so tests can pause and resume the
 * same instance, and idles the main looper for a second. settle pairs short looper idles with
 * drawing the decor view; select and showOldPage rely on it before checking anything. Tests seed
 * tasks through Task and compare what the views then show, or which activity was started.
 */
package com.gardenix.timeit.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.feed.FeedFragment;
import com.gardenix.timeit.view.home.HomeFragment;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.settings.SettingsActivity;
import com.gardenix.timeit.view.stats.CategoryStatsActivity;
import com.gardenix.timeit.view.stats.PeriodStatsActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can pause and resume this same activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private DrawerLayout mDrawer;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Idling a second lets work posted during startup run before views are looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mDrawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer slide: the drawer moves on as frames are drawn. */
    private void settle() {
        // A one-pixel bitmap is enough; the drawing only needs a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Forty rounds of 20 ms give the drawer 800 ms of clock time with a frame drawn in each
        // round.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            mActivity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the drawer and taps an item; the item acts once the drawer has closed. */
    private void select(int itemId) {
        mDrawer.openDrawer(GravityCompat.START);
        settle();
        // The drawer must be fully open before the tap, and fully closed after it, before any
        // started activity or fragment is checked.
        assertTrue(mDrawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        // Runs the menu item's action as a tap would, with no flags.
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
        assertFalse(mDrawer.isDrawerOpen(GravityCompat.START));
    }

    private String startedActivity() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerOpensEachScreen() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Home is the fragment shown at start.
        assertTrue(fm.findFragmentById(R.id.content_main) instanceof HomeFragment);

        // Back closes an open drawer before anything else.
        mDrawer.openDrawer(GravityCompat.START);
        settle();
        mActivity.onBackPressed();
        settle();
        assertFalse(mDrawer.isDrawerOpen(GravityCompat.START));
        // Back only closed the drawer; the activity is not finishing.
        assertFalse(mActivity.isFinishing());

        // Feed goes on the back stack; the toolbar's up arrow pops it.
        select(R.id.nav_feed);
        assertTrue(fm.findFragmentByTag(FeedFragment.KEY) instanceof FeedFragment);
        // Opening the feed adds one back-stack entry, which the up arrow will pop.
        assertEquals(1, fm.getBackStackEntryCount());
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is found as the toolbar's ImageButton child; the loop keeps the last
            // match.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(fm.findFragmentById(R.id.content_main) instanceof HomeFragment);
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        // After the pop, Home is back in the container and its drawer item is checked again.
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());

        select(R.id.nav_home);
        assertTrue(fm.findFragmentByTag(HomeFragment.KEY) instanceof HomeFragment);
        select(R.id.nav_stats_period);
        // Each of these items starts an activity instead of replacing the fragment.
        assertEquals(PeriodStatsActivity.class.getName(), startedActivity());
        select(R.id.nav_stats_category);
        assertEquals(CategoryStatsActivity.class.getName(), startedActivity());
        select(R.id.nav_preference);
        assertEquals(SettingsActivity.class.getName(), startedActivity());
    }

    private View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so any position can be read
        // without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void feedListsTasksByDayFiftyAtATime() {
        // 51 tasks of 30 min, ten a day from today back, the newest today 20:00-20:30.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 51; i++) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Task i lies i / 10 days back at hour 20 - i % 10: i = 0 is today 20:00, i = 9 today
            // 11:00, i = 10 yesterday 20:00 and i = 50 five days back at 20:00.
            calendar.add(Calendar.DATE, -(i / 10));
            calendar.set(Calendar.HOUR_OF_DAY, 20 - i % 10);
            calendar.set(Calendar.MINUTE, 0);
            Task task = new Task(mActivity, calendar.getTimeInMillis());
            task.setEndTime(calendar.getTimeInMillis() + 30 * 60000);
            // Categories cycle 1 to 10, so every 20:00 task has category 1.
            task.setCategory(Category.retrieveCategoryFromDB(mActivity, i % 10 + 1));
            Task.updateTaskIntoDB(mActivity, task);
        }
        select(R.id.nav_feed);
        ListView list = (ListView) mActivity.findViewById(R.id.feed_list);
        // Header, then a date row per day above its tasks, newest first; 50 tasks and "more".
        assertEquals(1 + 5 + 50 + 1, list.getAdapter().getCount());
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date()),
                ((TextView) row(list, 1).findViewById(R.id.feed_date_tv)).getText().toString());
        View newest = row(list, 2);
        assertEquals("20:00 - 20:30",
                ((TextView) newest.findViewById(R.id.feed_start_end_time_tv)).getText().toString());
        assertEquals(Category.retrieveCategoryFromDB(mActivity, 1).getName(),
                ((TextView) newest.findViewById(R.id.feed_category_name_tv)).getText().toString());
        // Row 56 is the "more" row, which has no category view.
        assertNull(row(list, 56).findViewById(R.id.feed_category_name_tv));
        row(list, 56).performClick();
        // The next load adds the sixth day's date row and the last task: 1 + 6 + 51 = 58 rows.
        assertEquals(1 + 6 + 51, list.getAdapter().getCount());
        // Row 57 is now a task row, so no "more" row follows.
        assertNotNull(row(list, 57).findViewById(R.id.feed_category_name_tv));

        // A row opens the task in the editor.
        newest.performClick();
        // A row starts InfoActivity for a result, with requestType 1 and the task as a parcel.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("requestType", -1));
        Task task = intent.getParcelableExtra("task");
        // The list reloads on return: 50 tasks and "more" again.
        mController.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1 + 5 + 50 + 1, list.getAdapter().getCount());
        assertNull(row(list, 56).findViewById(R.id.feed_category_name_tv));
        // After the editor removes the task, as InfoActivity does, 50 remain and the last row is
        // a task, not "more".
        SQLiteDatabase db = new DbHelper(mActivity).getWritableDatabase();
        // The task is deleted straight from the table by its id.
        db.delete("task", "_id = ?", new String[]{Long.toString(task.getId())});
        db.close();
        mController.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 50 tasks remain: 9 today, 10 on each of the next four days and 1 on the sixth, so 1 + 6
        // + 50 = 57 rows fit one page with no "more".
        assertEquals(1 + 6 + 50, list.getAdapter().getCount());
        // With the 20:00 task gone, today's newest is the 19:00 task.
        assertEquals("19:00 - 19:30", ((TextView) row(list, 2)
                .findViewById(R.id.feed_start_end_time_tv)).getText().toString());
        assertNotNull(row(list, 56).findViewById(R.id.feed_category_name_tv));
    }

    /** Shows an old chart page in place of Home for the day dayOffset from today. */
    private View showOldPage(Fragment page, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, dayOffset);
        // The chosen day is written as year, month and date keys before the page is created;
        // commit() writes them at once.
        mActivity.getSharedPreferences("pref", 0).edit().putInt("MainStatsYear", day.get(Calendar.YEAR))
                .putInt("MainStatsMonth", day.get(Calendar.MONTH))
                .putInt("MainStatsDate", day.get(Calendar.DATE)).commit();
        // commitNow runs the replace immediately, so the page's view exists once settle returns.
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, page)
                .commitNow();
        settle();
        return page.getView();
    }

    /** Taps the ring of the page's chart at a clock time in hours (0 at the top). */
    private void tapRing(ViewGroup chartLayout, double hours) {
        View chart = chartLayout.getChildAt(0);
        // Each hour is 15 degrees, and 270 degrees points straight up on screen because y grows
        // downward: hour 0 is at the top, 6 at the right, and 23 gives 615 degrees, just left of
        // the top.
        double rad = Math.toRadians(270 + hours * 15);
        // The radius is half the chart's smaller side less 17 pixels.
        float r = Math.min(chart.getWidth(), chart.getHeight()) / 2f - 17;
        float x = chart.getWidth() / 2f + (float) (r * Math.cos(rad));
        float y = chart.getHeight() / 2f + (float) (r * Math.sin(rad));
        // A down and an up at the same point make a tap; each event is recycled after dispatch.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            chart.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void oldPagesCountOnlyTheirDayOrWeek() {
        // Yesterday 10:00-11:00, and 22:00 to 01:00 today.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Each triple is start hour, end hour and category id; an end of 25 means 01:00 on the
        // next day, three hours after 22:00.
        for (int[] hours : new int[][]{{10, 11, 1}, {22, 25, 3}}) {
            calendar.set(Calendar.HOUR_OF_DAY, hours[0]);
            Task task = new Task(mActivity, calendar.getTimeInMillis());
            task.setEndTime(calendar.getTimeInMillis() + (hours[1] - hours[0]) * 3600000L);
            task.setCategory(Category.retrieveCategoryFromDB(mActivity, hours[2]));
            Task.updateTaskIntoDB(mActivity, task);
        }
        View day = showOldPage(new DailyStatsFragment(), -1);
        // Yesterday's page counts 1 hour plus the 2 hours up to midnight, 03:00; the hour after
        // midnight belongs to today.
        assertEquals("03:00", text(day, R.id.main_fragment_dailystats_time_tv));
        View week = showOldPage(new LastSevenDaysFragment(), -1);
        // The seven-day page for yesterday also shows 03:00, so the hour after midnight is left
        // out there too.
        assertEquals("03:00", text(week, R.id.main_fragment_lastsevendays_time_tv));
        // Yesterday's clock ring: a tap at 23:00 shows the late task's two hours up to midnight.
        View clock = showOldPage(new TodayFragment(), -1);
        tapRing((ViewGroup) clock.findViewById(R.id.main_fragment_today_layout), 23);
        settle();
        assertEquals(Category.retrieveCategoryFromDB(mActivity, 3).getName(),
                text(clock, R.id.main_fragment_today_categoryinfo_tv));
        // The tap at 23:00 lands on the late task, which counts 22:00 to midnight on this page,
        // giving 02:00.
        assertEquals("02:00", text(clock, R.id.main_fragment_today_time_tv));
    }

    @Test
    public void todayClockTicksAfterUntrackedTapAndRestsWhilePaused() {
        // An offset of 0 shows today's clock page.
        View clock = showOldPage(new TodayFragment(), 0);
        TextView time = (TextView) clock.findViewById(R.id.main_fragment_today_time_tv);
        // No task today: the tap lands on untracked or remaining time and changes nothing.
        tapRing((ViewGroup) clock.findViewById(R.id.main_fragment_today_layout), 12);
        // Clearing the text shows that the tick, and not the tap, writes the next value.
        time.setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        // Paused, the tick stops; resumed, it runs again.
        mController.pause();
        time.setText("");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // While paused no tick writes the text, even over three seconds.
        assertEquals("", time.getText().toString());
        mController.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After resume the tick writes an hh:mm value again.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void startButtonFollowsTimer() {
        Button button = (Button) mActivity.findViewById(R.id.home_startbutton);
        assertEquals(mActivity.getString(R.string.home_start), button.getText().toString());
        assertEquals(ContextCompat.getColor(mActivity, R.color.home_startbutton_background_default),
                ((ColorDrawable) button.getBackground()).getColor());
        button.performClick();
        assertEquals(TimerActivity.class.getName(), startedActivity());

        // The timer starts as TimerService starts it, then says so by broadcast.
        TimeItApplication app = (TimeItApplication) mActivity.getApplication();
        // The timer state and current task are set as the service would set them, and only then
        // announced by broadcast.
        app.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
        Task task = app.createNewTask();
        Category category = Category.retrieveCategoryFromDB(mActivity, 3);
        task.setCategory(category);
        app.sendBroadcast(new Intent(TimeItApplication.TIMER_ACTION_START));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(mActivity.getString(R.string.main_menu_trackingnow), button.getText().toString());
        // While running, the button shows the tracking text on the running task's category colour.
        assertEquals(Color.parseColor(category.getCategoryColorCode(mActivity)),
                ((ColorDrawable) button.getBackground()).getColor());

        app.setTimerState(TimeItApplication.TIMER_STATE_READY);
        app.clearCurrentTask();
        // The stop broadcast, after the state is back to ready, returns the button to the start
        // text.
        app.sendBroadcast(new Intent(TimeItApplication.TIMER_ACTION_STOP));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(mActivity.getString(R.string.home_start), button.getText().toString());
    }
}
