/*
 * Launches MainActivity from a clean start and checks what the first run sets up: the application
 * class, the home start button and daily chart pager, ten seeded categories, and the first-run and
 * premium flags in default preferences. A second launch then checks that seeding happens only
 * once.
 */
package com.gardenix.timeit.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartSeedsCategoriesOnceAndShowsHomeUnpaid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper for two seconds of clock, so work posted during setup has finished
        // before anything is asserted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(activity.getApplication() instanceof TimeItApplication);
        Button start = (Button) activity.findViewById(R.id.home_startbutton);
        assertEquals(activity.getString(R.string.home_start), start.getText().toString());
        assertTrue(activity.findViewById(R.id.home_dailychartviewpager).isShown());
        assertEquals(10, Category.getCategoryList(activity).size());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(pref.getBoolean("isFirstRunning", true));
        // The billing stand-in has no purchases, so the app stays basic.
        assertTrue(pref.contains("isPremium"));
        assertFalse(pref.getBoolean("isPremium", true));

        // This launch sees isFirstRunning already false, so the category count must stay at ten;
        // seeding again would raise it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, Category.getCategoryList(activity).size());
    }
}
