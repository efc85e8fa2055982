/*
 * Tests the data layer and utility helpers against the initial database: seeded colours and
 * categories, saving and reading a task with pauses, the daily ring and per-category sums,
 * elapsed-time strings and the day window, and pixel and image sizes. setUp runs DbHelper.init
 * before each test, and the assertions assume only that seed plus the tasks each test saves
 * itself, such as exactly one task read back in the pause test.
 */
package com.gardenix.timeit.datastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.timetable.TimeTable;
import com.gardenix.timeit.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    private static final long HOUR = 3600000L;

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        new DbHelper(mContext).init(mContext);
    }

    @Test
    public void initSeedsColoursAndCategoriesInPriorityOrder() {
        // Each entry is a HashMap holding the Category and its colour code under separate keys;
        // entry 0 is the book category with #00dddd and entry 9, the last of ten, has priority 9.
        List<HashMap> list = Category.getCategoryList(mContext);
        assertEquals(10, list.size());
        Category first = (Category) list.get(0).get(Category.HASHMAP_KEY_CATEGORY);
        assertEquals(mContext.getString(R.string.db_init_category_book), first.getName());
        assertEquals("#00dddd", list.get(0).get(Category.HASHMAP_KEY_COLORCODE));
        Category last = (Category) list.get(9).get(Category.HASHMAP_KEY_CATEGORY);
        assertEquals(mContext.getString(R.string.db_init_category_working), last.getName());
        assertEquals(9, last.getPriority());
        assertEquals("#eeeeee", Category.getColorCodeFromId(mContext, 32));
        // An id beyond the seeded rows yields null rather than a Category.
        assertNull(Category.retrieveCategoryFromDB(mContext, 99));
    }

    @Test
    public void taskWithPausesReadsBackWhole() {
        // The task runs from hour 10 to hour 13 after the epoch with pauses of 10 and 20 minutes:
        // 600000 + 1200000 = 1800000 ms paused, leaving 3 h minus 30 min of task time.
        Task task = new Task(mContext, 10 * HOUR);
        task.setEndTime(13 * HOUR);
        task.setCategory(Category.retrieveCategoryFromDB(mContext, 3));
        task.setMemo("run");
        task.addPause(11 * HOUR, 11 * HOUR + 600000);
        task.addPause(12 * HOUR, 12 * HOUR + 1200000);
        Task.updateTaskIntoDB(mContext, task);

        Task read = Task.retrieveTaskFromDB(mContext, task.getId());
        assertEquals(10 * HOUR, read.getStartTimeInMillis());
        assertEquals(13 * HOUR, read.getEndTimeInMillis());
        assertEquals(mContext.getString(R.string.db_init_category_creativeworks), read.getCategory().getName());
        assertEquals("run", read.getMemo());
        assertEquals(1800000, read.getTotalPausingTimeInMillis());
        assertEquals(3 * HOUR - 1800000, read.getTotalTaskTimeInMillis());
        // A pause ending before its start (the clock set back) adds nothing.
        read.addPause(12 * HOUR + 1800000, 12 * HOUR + 1200000);
        assertEquals(1800000, read.getTotalPausingTimeInMillis());

        // With all five arguments null the call returns every task, here the one saved, with both
        // pauses and category id 3.
        ArrayList<Task> tasks = Task.retrieveTasksFromDB(mContext, null, null, null, null, null);
        assertEquals(1, tasks.size());
        assertEquals(2, tasks.get(0).getPauseList().size());
        assertEquals(3, tasks.get(0).getCategory().getId());
    }

    @Test
    public void dailyDatasetsGiveGapsAndCategorySums() {
        // A day in the past, so every gap is "past".
        Calendar day = Calendar.getInstance();
        // set leaves getInstance's milliseconds, so they are zeroed to put start exactly at
        // midnight; end = start + 86399999 is the day's last millisecond.
        day.set(2020, Calendar.MARCH, 2, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        long end = start + 86399999L;
        saveTask(start + 8 * HOUR, start + 10 * HOUR, 1);
        saveTask(start + 12 * HOUR, start + 13 * HOUR, 2);
        saveTask(start + 14 * HOUR, start + 15 * HOUR, 1);

        ArrayList<ChartData> ring = Task.getDailyChartDataset(mContext, start, end);
        // Tasks at 8 to 10 (category 1, Book), 12 to 13 (category 2, Break) and 14 to 15 (Book)
        // cut the day into seven arcs in time order: gaps of 8, 2, 1 and 9 hours between them. The
        // expected names come from English resources.
        String[] names = {"Untracked Time Past", "Book", "Untracked Time Past", "Break",
                "Untracked Time Past", "Book", "Untracked Time Past"};
        float[] hours = {8, 2, 2, 1, 1, 1, 9};
        assertEquals(names.length, ring.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ring.get(i).getCategoryName());
            // The one-second delta covers the last gap, 15:00 to the day's last millisecond, being
            // 9 h less 1 ms.
            assertEquals(hours[i] * HOUR, ring.get(i).getCategoryValue(), 1000);
        }
        assertEquals(Color.parseColor("#00dddd"), ring.get(1).getCategoryColor());

        // Sums drop untracked time and merge both book tasks into one 3-hour entry.
        ArrayList<ChartData> sums = Task.getDailyStatsChartDataList(mContext, start, end);
        assertEquals(2, sums.size());
        assertEquals("Book", sums.get(0).getCategoryName());
        assertEquals(3 * HOUR, sums.get(0).getCategoryValue(), 1000);
        assertEquals("Break", sums.get(1).getCategoryName());

        // A window holding no tasks still yields one entry, with an empty name.
        ArrayList<ChartData> empty = Task.getDailyStatsChartDataList(mContext, end + 1, end + HOUR);
        assertEquals(1, empty.size());
        assertEquals("", empty.get(0).getCategoryName());
    }

    @Test
    public void elapsedTimeFormatsAndLogicalDay() {
        // 3725000 ms is 3600 + 120 + 5 seconds, 1 h 2 min 5 s; 125000 ms is 2 min 5 s, shown by
        // the auto colon form with no hours field.
        long t = 3725000L;
        assertEquals("1h 2m", Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_STRING_HMS_AUTO, t));
        assertEquals("01:02", Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, t));
        assertEquals("01:02:05", Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, t));
        assertEquals("02:05", Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO, 125000L));

        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.MARCH, 2, 15, 0, 0);
        // Each call gets its own clone, so both calls start from the same 15:00 Calendar whatever
        // the method does to its argument; the window spans a day less one millisecond.
        long[] midnight = Utility.getFromAndToTimeInMillis(mContext, (Calendar) day.clone());
        assertEquals(86399999L, midnight[1] - midnight[0]);

        // With the day starting at 12 AM, 1 AM or any hour, the window is 24 hours shifted by it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(
                mContext.getString(R.string.preference_key_datestarttime_premium), "12 AM").commit();
        // The premium day-start value 12 AM must give the same window start as the default.
        assertEquals(midnight[0], Utility.getFromAndToTimeInMillis(mContext, (Calendar) day.clone())[0]);
    }

    @Test
    public void pixelSizesFollowDensityScreenAndHourLines() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        // 160 times the density in pixels must convert back to 160 dp at whatever density
        // Robolectric reports.
        assertEquals(160f, Utility.pxToDp(activity, 160f * density), 0.01f);

        // A 09:30 task sits 9.5 hour heights below the 0 line, which TimeTableView draws at the
        // top margin.
        TimeTable timeTable = new TimeTable(activity);
        ViewGroup frame = (ViewGroup) timeTable.getTimeTable().getChildAt(0);
        Calendar start = Calendar.getInstance();
        start.set(2020, Calendar.MARCH, 2, 9, 30, 0);
        Task task = new Task(mContext, start.getTimeInMillis());
        task.setEndTime(start.getTimeInMillis() + HOUR);
        timeTable.addNewItem(task);
        assertEquals(timeTable.getTopMargin() + 9.5f * timeTable.getTimeTable1HourHeight(),
                frame.getChildAt(1).getY(), 0.5f);

        // A photo 8 times the screen's size each way is decoded at about the screen's size.
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        File photo = new File(mContext.getCacheDir(), "photo.png");
        // The PNG is written with javax.imageio on the JVM; decoding it must come out at exactly
        // the screen width.
        ImageIO.write(new BufferedImage(screen.x * 8, screen.y * 8, BufferedImage.TYPE_INT_RGB),
                "png", photo);
        assertEquals(screen.x, Utility.getScaleDownedImage(activity, photo.getPath()).getWidth());
    }

    /**
     * Stores a task with only start, end and a category read from the seeded table.
     */
    private void saveTask(long start, long end, long categoryId) {
        Task task = new Task(mContext, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(mContext, categoryId));
        Task.updateTaskIntoDB(mContext, task);
    }
}
