package com.gardenix.timeit.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.feed.FeedFragment;
import com.gardenix.timeit.view.home.HomeFragment;
import com.gardenix.timeit.view.settings.SettingsActivity;
import com.gardenix.timeit.view.stats.CategoryStatsActivity;
import com.gardenix.timeit.view.stats.PeriodStatsActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;
    private DrawerLayout mDrawer;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mDrawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer slide: the drawer moves on as frames are drawn. */
    private void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            mActivity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the drawer and taps an item; the item acts once the drawer has closed. */
    private void select(int itemId) {
        mDrawer.openDrawer(GravityCompat.START);
        settle();
        assertTrue(mDrawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
        assertFalse(mDrawer.isDrawerOpen(GravityCompat.START));
    }

    private String startedActivity() {
        return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerOpensEachScreen() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.content_main) instanceof HomeFragment);

        // Back closes an open drawer before anything else.
        mDrawer.openDrawer(GravityCompat.START);
        settle();
        mActivity.onBackPressed();
        settle();
        assertFalse(mDrawer.isDrawerOpen(GravityCompat.START));
        assertFalse(mActivity.isFinishing());

        // Feed goes on the back stack; the toolbar's up arrow pops it.
        select(R.id.nav_feed);
        assertTrue(fm.findFragmentByTag(FeedFragment.KEY) instanceof FeedFragment);
        assertEquals(1, fm.getBackStackEntryCount());
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(fm.findFragmentById(R.id.content_main) instanceof HomeFragment);
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());

        select(R.id.nav_home);
        assertTrue(fm.findFragmentByTag(HomeFragment.KEY) instanceof HomeFragment);
        select(R.id.nav_stats_period);
        assertEquals(PeriodStatsActivity.class.getName(), startedActivity());
        select(R.id.nav_stats_category);
        assertEquals(CategoryStatsActivity.class.getName(), startedActivity());
        select(R.id.nav_preference);
        assertEquals(SettingsActivity.class.getName(), startedActivity());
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
        app.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
        Task task = app.createNewTask();
        Category category = Category.retrieveCategoryFromDB(mActivity, 3);
        task.setCategory(category);
        app.sendBroadcast(new Intent(TimeItApplication.TIMER_ACTION_START));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(mActivity.getString(R.string.main_menu_trackingnow), button.getText().toString());
        assertEquals(Color.parseColor(category.getCategoryColorCode(mActivity)),
                ((ColorDrawable) button.getBackground()).getColor());

        app.setTimerState(TimeItApplication.TIMER_STATE_READY);
        app.clearCurrentTask();
        app.sendBroadcast(new Intent(TimeItApplication.TIMER_ACTION_STOP));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(mActivity.getString(R.string.home_start), button.getText().toString());
    }
}
