/*
 * Robolectric tests that seed finished tasks into the database, then exercise the smart-log engine
 * three ways: through the info screen's save flow, through the asynchronous clustering run, and
 * directly through recommendation lookup. setUp initializes the database and clears the engine's
 * static instance before each test, so getInstance builds a fresh engine bound to that test's
 * application. Each test places its tasks at offsets from the current time or from local midnight,
 * and some then read the tracker's last hit to check what was reported.
 */
package com.gardenix.timeit.smartlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.info.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmartLogTest {

    /**
     * One hour in milliseconds; DAY is 24 of these, 86,400,000.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private TimeItApplication mApp;

    @Before
    public void setUp() {
        mApp = (TimeItApplication) RuntimeEnvironment.getApplication();
        // Must run before any seed call, because seed looks its category up in the database.
        new DbHelper(mApp).init(mApp);
        // The engine is a singleton: each test's application is a new one.
        ReflectionHelpers.setStaticField(SmartLogEngine.class, "mSmartLogEngine", null);
    }

    /**
     * Saves one finished task from start to end in milliseconds; the category id must exist after
     * the database init.
     */
    private void seed(long start, long end, long categoryId) {
        Task task = new Task(mApp, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(mApp, categoryId));
        Task.updateTaskIntoDB(mApp, task);
    }

    /**
     * Returns the key/value map of the last hit sent through the app tracker; tests read the keys
     * "&ec", "&el" and "&ea" from it.
     */
    private Map<String, String> lastHit() {
        return mApp.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER).getLastHit();
    }

    @Test
    public void infoPredictsFromSavedTasksAndReportsTheHit() {
        long now = System.currentTimeMillis();
        // Each of the three previous days gets a one-hour task ending at the current clock time;
        // for example, day 2 spans now-49h to now-48h, matching the now-1h..now window predicted
        // at the end.
        for (int day = 1; day <= 3; day++) {
            seed(now - day * DAY - HOUR, now - day * DAY, 8); // walking at this time of day
        }
        // A running timer gives createNewTask the current task that the info screen then saves.
        mApp.setTimerState(1);
        mApp.createNewTask();

        // The notification's save button (StatusBarWidget): requestType 3.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
                new Intent(mApp, InfoActivity.class).putExtra("requestType", 3)).setup().get();
        info.findViewById(R.id.info_categoryname_tv).performClick();
        // Picks list position 7 in the category dialog; the assertions below rely only on the save
        // going through.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();

        // Three seeded tasks plus the one saved from the info screen.
        assertEquals(4, Task.retrieveTasksFromDB(mApp, null, null, null, null, null).size());
        assertEquals("SmartLog", lastHit().get("&ec"));
        assertEquals("Category Recommendation Success", lastHit().get("&el"));
        assertEquals(mApp.getString(R.string.db_init_category_walking),
                SmartLogEngine.getInstance(mApp).getPredictedCategory(now - HOUR, now).getName());
    }

    @Test
    public void asyncSmartLogTestClustersFourWeeksWithoutError() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long today = cal.getTimeInMillis();
        // Fourteen days back, each with 9-10 in category 1 and 13-17 in category 10, plus 19-20 in
        // category 4 on the seven even days: 35 tasks in all.
        for (int day = 1; day <= 14; day++) {
            long midnight = today - day * DAY;
            seed(midnight + 9 * HOUR, midnight + 10 * HOUR, 1);
            seed(midnight + 13 * HOUR, midnight + 17 * HOUR, 10);
            if (day % 2 == 0) {
                seed(midnight + 19 * HOUR, midnight + 20 * HOUR, 4);
            }
        }

        // Blocks for up to 30 seconds; if the background run takes longer, get throws
        // TimeoutException and the test fails.
        new AsyncSmartLogTest(mApp).execute().get(30, TimeUnit.SECONDS);

        boolean result = false;
        // Passes if at least one SmartLogEngine log line contains "Result!!".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmartLogEngine")) {
            result |= item.msg.contains("Result!!");
        }
        assertTrue(result);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncSmartLogTest")) {
            assertFalse(item.msg, item.msg.contains("Error"));
        }
        assertEquals("5. Clustering Execution TIme", lastHit().get("&ea"));
    }

    @Test
    public void recommendationsForBusyAndMorningCategories() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Local midnight at the start of yesterday.
        long yesterday = cal.getTimeInMillis() - DAY;
        seed(yesterday + 8 * HOUR, yesterday + 9 * HOUR, 1);
        for (int day = 2; day <= 4; day++) {
            long midnight = yesterday - (day - 1) * DAY;
            // Hours 8, 10, 12, 14, 16 and 18 give six category-1 tasks on each of days 2 to 4.
            for (int hour = 8; hour <= 18; hour += 2) { // six a day: more than the five start centroids
                seed(midnight + hour * HOUR, midnight + hour * HOUR + HOUR, 1);
            }
            // Two a day, both in the morning: the evening centroid draws none.
            seed(midnight + 9 * HOUR, midnight + 10 * HOUR, 10);
            seed(midnight + 10 * HOUR, midnight + 11 * HOUR, 10);
        }

        int morning = 0;
        for (Task task : SmartLogEngine.getInstance(mApp).getRecommendedTasks(yesterday)) {
            assertTrue(task.getEndTimeInMillis() > task.getStartTimeInMillis());
            if (task.getCategory().getId() == 10) {
                morning++;
            }
        }
        // Category 10 appears twice a day over three days, yet exactly one recommendation uses it.
        assertEquals(1, morning);

        // Dates print with the month from 1.
        TaskFormatter formatter = new TaskFormatter(0, yesterday + 8 * HOUR, yesterday + 9 * HOUR, 1, "");
        cal.setTimeInMillis(yesterday);
        // Calendar.MONTH counts from 0, so the expected string adds 1.
        String date = cal.get(Calendar.YEAR) + ". " + (cal.get(Calendar.MONTH) + 1) + ". " + cal.get(Calendar.DATE);
        // Minutes print without zero padding, so 8:00 is expected as "8:0", with three spaces
        // after the date.
        assertEquals(date + "   8:0", formatter.startTimePrint2());
        assertEquals(date + "   9:0", formatter.endTimePrint2());
    }
}
