/*
 * Robolectric tests for the period stats, category stats, older stats, per-category detail,
 * summary and timeline screens. setUp stores nine tasks. Five are placed relative to today through
 * daysAgo, so the pages for recent days have data. Four are fixed on 11 and 12 March 2024 through
 * march, and one of them carries a ten-minute pause. Each test starts an activity from an intent,
 * either directly or through startStats or startSummary, and idles the main looper. It then reads
 * the shown values back, by joining TextView texts with texts or allTexts, or by taking the
 * ChartData out of a ChartView through reflection. swipe and settle fake ViewPager drags and draw
 * frames, so page changes end before the assertions.
 */
package com.gardenix.timeit.view.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.Chart;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.summary.SummaryActivity;
import com.gardenix.timeit.view.timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Stats, summary and timeline screens, on tasks of recent days and of the week 10-16 March 2024. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * Milliseconds in an hour and in a minute, used to offset task times.
     */
    private static final long HOUR = 3600000L;
    private static final long MINUTE = 60000L;

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The categories the tasks point to come from this init; the category spinner later lists
        // 10 of them.
        new DbHelper(mContext).init(mContext);
        // Yesterday: category 1 for 2 h, category 2 for 30 min and category 3 for 45 min, 3 h 15
        // min in all.
        save(1, daysAgo(1, 9), daysAgo(1, 11), 0);
        save(2, daysAgo(1, 13), daysAgo(1, 13.5), 0);
        save(3, daysAgo(1, 16), daysAgo(1, 16.75), 0);
        // Two days ago 60 min of category 2, and three days ago 60 min of category 1.
        save(2, daysAgo(2, 14), daysAgo(2, 15), 0);
        save(1, daysAgo(3, 10), daysAgo(3, 11), 0);
        // 11 March: 210 min of category 1.
        save(1, march(11, 9), march(11, 12.5), 0);
        // 12 March 13:00 to 15:20, 140 min, with a 10-min pause that save puts one hour after the
        // start, at 14:00.
        save(2, march(12, 13), march(12, 13) + 140 * MINUTE, 10 * MINUTE);
        // Categories 3 and 4 add 70 and 35 min on 12 March, so that day spans 245 min, or 235 min
        // without the pause.
        save(3, march(12, 16), march(12, 16) + 70 * MINUTE, 0);
        save(4, march(12, 8), march(12, 8) + 35 * MINUTE, 0);
    }

    @Test
    public void periodStatsShowsDayPagesMovesWeekAndGoesUp() {
        PeriodStatsActivity activity = Robolectric.buildActivity(PeriodStatsActivity.class,
                new Intent(mContext, PeriodStatsActivity.class)).setup().get();
        idle(1);
        TabLayout tabs = activity.findViewById(R.id.stats_period_toolbar_tablayout);
        ViewPager pager = activity.findViewById(R.id.stats_period_viewpager);
        // The last tab is labelled with today's day of the month, and the pager opens on it.
        assertEquals(dayOfMonth(0), tabs.getTabAt(6).getText().toString());
        assertEquals(6, pager.getCurrentItem());

        // Tab 5 is yesterday, the day with three tasks.
        tabs.getTabAt(5).select();
        idle(1);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 5)).getView();
        // 120 + 30 + 45 min gives 3 hrs 15 min.
        assertEquals("3 hrs 15 min", texts(page, R.id.stats_period_totaltime_hours, R.id.stats_period_totaltime_hours_notation,
                R.id.stats_period_totaltime_minutes, R.id.stats_period_totaltime_minutes_notation));
        assertTrue(hasChart(page, R.id.stats_period_portionchart_container));
        ListAdapter list = ((ListView) page.findViewById(R.id.stats_period_totaltime_bycategory_listview)).getAdapter();
        assertEquals(3, list.getCount());
        // Ordered largest first: category 1 (120 min), category 3 (45 min), category 2 (30 min).
        long[] largestFirst = {1, 3, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals(name(largestFirst[i]), ((ChartData) list.getItem(i)).getCategoryName());
        }
        // Only the hours views are joined, so an even 2 h reads "2 hrs".
        assertEquals(name(1) + " 2 hrs", texts(list.getView(0, null, null), R.id.stats_period_categorytime_list_name,
                R.id.stats_period_categorytime_list_hours, R.id.stats_period_categorytime_list_hours_notation));

        // Resting on the first tab and pulling past the edge moves to the week before.
        tabs.getTabAt(0).select();
        settle(activity);
        // A positive dx drags towards earlier pages. From tab 0 the drag moves to the week before:
        // the tabs then run from 13 days ago (tab 0) to 7 days ago (tab 6), with the last one
        // selected.
        swipe(activity, pager, 480);
        assertEquals(dayOfMonth(7), tabs.getTabAt(6).getText().toString());
        assertEquals(dayOfMonth(13), tabs.getTabAt(0).getText().toString());
        assertEquals(6, tabs.getSelectedTabPosition());

        // Up goes to the declared parent (the host keeps no task stack to show the move).
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // getSupportParentActivityIntent gives the declared parent, MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void categoryStatsShowsChosenCategory() throws Exception {
        CategoryStatsActivity activity = Robolectric.buildActivity(CategoryStatsActivity.class,
                new Intent(mContext, CategoryStatsActivity.class)).setup().get();
        idle(1);
        Spinner spinner = activity.findViewById(R.id.stats_category_toolbar_spinner);
        // The spinner lists the 10 categories the database holds.
        assertEquals(10, spinner.getAdapter().getCount());
        int position = 0;
        // Walks the adapter to the position whose category id is 2.
        while (((Category) spinner.getAdapter().getItem(position)).getId() != 2) {
            position++;
        }
        // The drop-down row shows the category's name.
        assertEquals(name(2), texts(spinner.getAdapter().getDropDownView(position, null, spinner), android.R.id.text1));

        spinner.setSelection(position);
        idle(1);
        View root = activity.findViewById(android.R.id.content);
        // 90 min over the 9-day window and over the 2 days with tasks; 2 tasks in 9 days; 45 min a task.
        assertEquals("00:10 00:45 0.2 times 45 minutes", texts(root,
                R.id.stats_category_toolbar_timeconsumption_alldays, R.id.stats_category_toolbar_timeconsumption_trackingdays,
                R.id.stats_category_frequency_averagecount_value, R.id.stats_category_frequency_averagecount_notation,
                R.id.stats_category_frequency_averagetime_hours, R.id.stats_category_frequency_averagetime_hours_notation,
                R.id.stats_category_frequency_averagetime_minutes, R.id.stats_category_frequency_averagetime_minutes_notation));
        // The toolbar takes the category's colour code as its background colour.
        assertEquals(Color.parseColor(Category.retrieveCategoryFromDB(mContext, 2).getCategoryColorCode(mContext)),
                ((ColorDrawable) root.findViewById(R.id.stats_category_toolbar).getBackground()).getColor());
        // One bar for each of the 9 days, the first 8 days ago, in seconds.
        List<ChartData> days = bars(root, R.id.stats_category_daily_time_consumption_chart_container);
        Calendar first = Calendar.getInstance();
        // The window starts 8 days before today and ends today, 9 days in all.
        first.add(Calendar.DATE, -8);
        assertEquals(9, days.size());
        // Labels are month/day, with 1 added because Calendar months are zero-based. Values are in
        // seconds: bar 6 is two days ago with 60 min (3600), and bar 7 is yesterday with 30 min
        // (1800).
        assertEquals((first.get(Calendar.MONTH) + 1) + "/" + first.get(Calendar.DATE) + " 3600 1800", days.get(0).getCategoryName()
                + " " + (int) days.get(6).getCategoryValue() + " " + (int) days.get(7).getCategoryValue());
        // The home item is handled, so clickMenuItem returns true.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    }

    @Test
    public void categoryStatsSpreadsMinutesOverClockHours() throws Exception {
        // Category 5 has no tasks in setUp. The 9:00 to 11:45 task fills hour 9 and hour 10 with
        // 60 min each and puts 45 min in hour 11.
        save(5, daysAgo(1, 9), daysAgo(1, 11.75), 0);
        // 19:40 to 20:10 splits into 20 min in hour 19 and 10 min in hour 20.
        save(5, daysAgo(2, 19 + 40 / 60.0), daysAgo(2, 20 + 10 / 60.0), 0);
        CategoryStatsActivity activity = Robolectric.buildActivity(CategoryStatsActivity.class,
                new Intent(mContext, CategoryStatsActivity.class)).setup().get();
        idle(1);
        Spinner spinner = activity.findViewById(R.id.stats_category_toolbar_spinner);
        int position = 0;
        while (((Category) spinner.getAdapter().getItem(position)).getId() != 5) {
            position++;
        }
        spinner.setSelection(position);
        idle(1);
        assertEquals("9=60 10=60 11=45 19=20 20=10 ", hours(activity.findViewById(android.R.id.content),
                R.id.stats_category_time_distribution_chart_container));
    }

    @Test
    public void olderStatsPagesExpandSwipeAndSwitchType() {
        // Opened on the week before, then swiped on: "More" acts on the shown page.
        StatsActivity activity = startStats(Stats.TYPE_WEEKLY, march(6, 12));
        ViewPager pager = activity.findViewById(R.id.stats_pager);
        swipe(activity, pager, -200);
        // A short drag after the swipe snaps back and keeps the week.
        swipe(activity, pager, -20);
        View page = currentPage(pager);
        // texts joins only visible views, so the type name and the period read as one string.
        assertEquals("Mar 10 - 16 WEEKLY", texts(page, R.id.stats_typename, R.id.stats_period));
        ViewGroup rows = page.findViewById(R.id.stats_bycategory_category);
        // One row for each of the 4 categories with time that week; the fourth stays hidden until
        // More is tapped.
        assertEquals(4, rows.getChildCount());
        // Averages over the 7 days, pauses included.
        assertEquals(name(1) + " 00:30 /day", allTexts(rows.getChildAt(0)));
        assertEquals(name(2) + " 00:20 /day", allTexts(rows.getChildAt(1)));
        assertEquals(View.GONE, rows.getChildAt(3).getVisibility());

        page.findViewById(R.id.stats_bycategory_more).performClick();
        assertEquals(View.VISIBLE, rows.getChildAt(3).getVisibility());
        // Category 4 has 35 min / 7 = 5 min.
        assertEquals(name(4) + " 00:05 /day", allTexts(rows.getChildAt(3)));
        assertEquals(View.GONE, page.findViewById(R.id.stats_bycategory_more).getVisibility());

        swipe(activity, pager, -200);
        // After the second forward swipe the pager sits on item 1, showing 17 to 23 March.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Mar 17 - 23 WEEKLY", texts(currentPage(pager), R.id.stats_typename, R.id.stats_period));
        swipe(activity, pager, 200);
        page = currentPage(pager);
        assertEquals("Mar 10 - 16 WEEKLY", texts(page, R.id.stats_typename, R.id.stats_period));

        // Tapping the period label finishes this screen and starts a monthly one for the same
        // date.
        page.findViewById(R.id.stats_period).performClick();
        assertTrue(activity.isFinishing());
        Intent monthly = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stats.TYPE_MONTHLY, monthly.getIntExtra(Stats.INTENT_TYPE, -1));
        // The monthly screen is built from the intent that was queued.
        StatsActivity monthlyActivity = Robolectric.buildActivity(StatsActivity.class, monthly).setup().get();
        idle(1);
        page = currentPage((ViewPager) monthlyActivity.findViewById(R.id.stats_pager));
        assertEquals("Mar MONTHLY", texts(page, R.id.stats_typename, R.id.stats_period));
        // A past month counts all of its 31 days: 210 min / 31.
        assertEquals(name(1) + " 00:06 /day", allTexts(((ViewGroup) page.findViewById(R.id.stats_bycategory_category)).getChildAt(0)));
    }

    @Test
    public void olderStatsRowOpensCategoryDetail() throws Exception {
        // Opens the week of 10 to 16 March; row 1 is category 2, the second largest.
        StatsActivity activity = startStats(Stats.TYPE_WEEKLY, march(13, 12));
        ((ViewGroup) currentPage((ViewPager) activity.findViewById(R.id.stats_pager))
                .findViewById(R.id.stats_bycategory_category)).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatsByCategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("categoryId", -1));
        // totalDays is the week's 7 days.
        assertEquals(7, intent.getIntExtra("totalDays", -1));

        View root = Robolectric.buildActivity(StatsByCategoryActivity.class, intent).setup().get().findViewById(android.R.id.content);
        // 130 min tracked (140 min less a 10 min pause) over 7 days, 1 task, 130 / 140 tracked.
        assertEquals(name(2) + " Mar 10 - Mar 16 00:18 1.0 02:10 92%", texts(root,
                R.id.statsbycategory_categoryname, R.id.statsbycategory_period, R.id.statsbycategory_timeconsumption,
                R.id.statsbycategory_activitycount, R.id.statsbycategory_timeperactivity, R.id.statsbycategory_trackpauseratio_text));
        // Hours span the task from start to end, so the 14:00 pause still counts in hour 14: 13:00
        // to 15:20 gives 60, 60 and 20.
        assertEquals("13=60 14=60 15=20 ", hours(root, R.id.statsbycategory_dailydistribution));
    }

    @Test
    public void olderStatsCountWholeDaysOfPeriodsInPastYears() {
        // The same month one year back is a past month: all its days count.
        Calendar month = Calendar.getInstance();
        // Today's date and time one year back, moved to day 1, with a 1 h task so the monthly page
        // has a first row.
        month.add(Calendar.YEAR, -1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        save(1, month.getTimeInMillis(), month.getTimeInMillis() + HOUR, 0);
        // The whole month counts, for example 31 for a March.
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), totalDaysOfFirstRow(Stats.TYPE_MONTHLY, month));

        // A past week starting on the same day of the year as this week counts 7 days.
        Calendar thisWeek = Calendar.getInstance();
        // Moves to the first day of the current week, at today's time of day.
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());
        Calendar week = (Calendar) thisWeek.clone();
        // Steps back one year at a time to the same day of the year, until that date also falls on
        // a first day of the week. The first pass always runs, and the search stops after 39
        // years.
        for (int i = 1; i < 40 && (i == 1 || week.get(Calendar.DAY_OF_WEEK) != week.getFirstDayOfWeek()); i++) {
            week.set(Calendar.YEAR, thisWeek.get(Calendar.YEAR) - i);
            week.set(Calendar.DAY_OF_YEAR, thisWeek.get(Calendar.DAY_OF_YEAR));
        }
        // Noon keeps the 1 h task inside that day.
        week.set(Calendar.HOUR_OF_DAY, 12);
        save(2, week.getTimeInMillis(), week.getTimeInMillis() + HOUR, 0);
        // A past week counts all 7 of its days.
        assertEquals(7, totalDaysOfFirstRow(Stats.TYPE_WEEKLY, week));
    }

    @Test
    public void summaryShowsChosenDayWithPhotoAndMemo() throws Exception {
        File photo = new File(mContext.getCacheDir(), "day.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400x200 PNG in the cache dir serves as the day's photo.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        // Day row 7 for 12 March with a memo, photo row 5 pointing at the file, and a relation
        // joining the two.
        db.execSQL("INSERT INTO day (_id, date, comment) VALUES (7, ?, ?)", new Object[]{"2024-03-12", "Rainy"});
        db.execSQL("INSERT INTO photo (_id, path) VALUES (5, ?)", new Object[]{photo.getAbsolutePath()});
        db.execSQL("INSERT INTO photo_day_relation (dayid, photoid) VALUES (7, 5)");
        db.close();

        View page = currentPage((ViewPager) startSummary().get().findViewById(R.id.summary_viewpager));
        // The blurred layer appears only after both looper turns and real time pass, so this waits
        // up to about 2 s (100 × 20 ms) for it.
        for (int i = 0; i < 100 && page.findViewById(R.id.summary_photobg_blur).getBackground() == null; i++) {
            Thread.sleep(20);
            idle(1);
        }
        // 245 min less the 10-min pause gives 03:55.
        assertEquals("Mar 12 03:55 Rainy", texts(page, R.id.summary_date, R.id.summary_brieftime, R.id.summary_memotextview));
        ListView list = page.findViewById(R.id.summary_categorylist);
        long[] largestFirst = {2, 3, 4};
        // Category 2 shows 140 min less the pause, which is 02:10.
        String[] times = {"02:10", "01:10", "00:35"};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(name(largestFirst[i]) + " " + times[i], texts(list.getAdapter().getView(i, null, list),
                    R.id.summary_detail_item_name, R.id.summary_detail_item_time));
        }
        // A row bound again keeps one circle.
        View row = list.getAdapter().getView(0, null, list);
        // Binds position 1 into the view made for position 0, as list recycling does; the circle
        // holder must then still have a single child.
        list.getAdapter().getView(1, row, list);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.summary_detail_item_circle)).getChildCount());
        // One icon for each of the 3 categories of the day.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.summary_categoryicons)).getChildCount());
        assertTrue(hasChart(page, R.id.summary_dailychart));
        // The photo as background, its blurred copy (a fifth of its size) on the layer above.
        Bitmap shown = ((BitmapDrawable) page.findViewById(R.id.summary_photobg).getBackground()).getBitmap();
        Bitmap blurred = ((BitmapDrawable) page.findViewById(R.id.summary_photobg_blur).getBackground()).getBitmap();
        // The width check is round(width × 0.2).
        assertEquals(Math.round(shown.getWidth() * 0.2f), blurred.getWidth());

        // Tapping the memo text shows the edit field in its place.
        page.findViewById(R.id.summary_memotextview).performClick();
        EditText edit = page.findViewById(R.id.summary_memoedittext);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Rain, then sun");
        // IME done commits the edit. Afterwards only one of the two views is visible, so the
        // joined text is the new memo alone.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Rain, then sun", texts(page, R.id.summary_memotextview, R.id.summary_memoedittext));
        db = new DbHelper(mContext).getReadableDatabase();
        // The edited memo is stored in day row 7.
        Cursor c = db.rawQuery("SELECT comment FROM day WHERE _id = 7", null);
        assertTrue(c.moveToNext());
        assertEquals("Rain, then sun", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void summaryButtonsAndSwipe() {
        SummaryActivity activity = startSummary().get();
        button(activity, R.string.summary_button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/*", send.getAction() + " " + send.getType());
        // The shared stream is a file URI; its path names the screenshot file.
        File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shot.getName().startsWith("capture_"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), shot.getParentFile());
        // The screenshot is a non-empty capture_ file in the public Pictures dir.
        assertTrue(shot.length() > 0);

        // The host has no camera app, so the photo button opens nothing.
        button(activity, R.string.summary_button_photo).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ViewPager pager = activity.findViewById(R.id.summary_viewpager);
        swipe(activity, pager, -200);
        // A short drag after the swipe snaps back and keeps the day.
        swipe(activity, pager, 20);
        // Item 1 shows 13 March, which has no tasks, so its time reads 00:00.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Mar 13 00:00", texts(currentPage(pager), R.id.summary_date, R.id.summary_brieftime));

        // Back to the day before: the pages are again previous, selected and next.
        swipe(activity, pager, 200);
        assertEquals("Mar 12", texts(currentPage(pager), R.id.summary_date));
        for (int i = 0; i < 3; i++) {
            // Each of the three pages carries its own position as its "state" argument.
            assertEquals(i, ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getArguments().getInt("state"));
        }
    }

    @Test
    public void summaryCameraPhotoReplacesPickedPhotoAfterRecreate() throws Exception {
        File picked = new File(mContext.getCacheDir(), "picked.png");
        // An empty file stands as the day's earlier picked photo.
        new FileOutputStream(picked).close();
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        // Day row 7 for 12 March, with photo 5 linked to it.
        db.execSQL("INSERT INTO day (_id, date) VALUES (7, ?)", new Object[]{"2024-03-12"});
        db.execSQL("INSERT INTO photo (_id, path) VALUES (5, ?)", new Object[]{picked.getAbsolutePath()});
        db.execSQL("INSERT INTO photo_day_relation (dayid, photoid) VALUES (7, 5)");
        db.close();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the photo button has something
        // to start.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The Pictures dir must exist for the camera output file to be made in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        ActivityController<SummaryActivity> controller = startSummary();
        button(controller.get(), R.string.summary_button_photo).performClick();
        // The chooser is started for a result, and its inner intent holds the output URI the
        // camera is to write.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The system may drop the screen while the camera app is open.
        SummaryActivity activity = controller.recreate().get();
        // The result carries no data. The new activity can only store the camera file by keeping
        // its output path across the recreate.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        db = new DbHelper(mContext).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT path FROM photo JOIN photo_day_relation ON photo._id = photoid WHERE dayid = 7", null);
        assertTrue(c.moveToNext());
        // The day's photo is now the camera output file.
        assertEquals(output.getPath(), c.getString(0));
        c.close();
        db.close();
        // The earlier picked file is left on disk.
        assertTrue(picked.exists());
    }

    @Test
    public void timelineOpensAndReadsEveryTask() {
        Robolectric.buildActivity(TimelineActivity.class, new Intent(mContext, TimelineActivity.class)).setup();
        // The log reports the nine tasks stored by setUp.
        assertTrue(ShadowLog.getLogsForTag(TimelineActivity.TAG).stream()
                .anyMatch(item -> item.msg.equals("Start DB reading. Row count: 9")));
    }

    // ---- helpers

    private void save(long categoryId, long start, long end, long pause) {
        // Builds a task starting at start and ending at end, in the given category.
        Task task = new Task(mContext, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(mContext, categoryId));
        if (pause > 0) {
            // A pause, when given, starts one hour after the task's start and lasts pause ms.
            task.addPause(start + HOUR, start + HOUR + pause);
        }
        Task.updateTaskIntoDB(mContext, task);
    }

    private String name(long categoryId) {
        return Category.retrieveCategoryFromDB(mContext, categoryId).getName();
    }

    /**
     * Midnight of today minus days, plus a fractional hour. Example: daysAgo(1, 13.5) is yesterday
     * at 13:30.
     */
    private static long daysAgo(int days, double hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -days);
        return c.getTimeInMillis() + (long) (hour * HOUR);
    }

    /**
     * clear() then the date gives midnight of that March 2024 day, local time; the fractional hour
     * is added on top, so march(12, 12.5) is 12:30.
     */
    private static long march(int date, double hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, date);
        return c.getTimeInMillis() + (long) (hour * HOUR);
    }

    /**
     * The day-of-month number of the date daysAgo days back, as text matching a tab label.
     */
    private static String dayOfMonth(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return Integer.toString(c.get(Calendar.DATE));
    }

    private StatsActivity startStats(int type, long calendarMillis) {
        // The two extras choose the period type and a moment inside the period to show.
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class, new Intent(mContext, StatsActivity.class)
                .putExtra(Stats.INTENT_TYPE, type).putExtra(Stats.INTENT_CALENDAR, calendarMillis)).setup().get();
        idle(1);
        return activity;
    }

    private int totalDaysOfFirstRow(int type, Calendar calendar) {
        // Taps the first category row and reads the totalDays the detail intent carries, or -1
        // when it carries none.
        StatsActivity activity = startStats(type, calendar.getTimeInMillis());
        ((ViewGroup) currentPage((ViewPager) activity.findViewById(R.id.stats_pager))
                .findViewById(R.id.stats_bycategory_category)).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivity().getIntExtra("totalDays", -1);
    }

    /** Summary of the day the main screen chose: 12 March 2024 (month zero-based). */
    private ActivityController<SummaryActivity> startSummary() {
        // commit() stores the chosen date synchronously, before the activity reads the "pref"
        // file.
        mContext.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("MainStatsYear", 2024)
                .putInt("MainStatsMonth", Calendar.MARCH).putInt("MainStatsDate", 12).commit();
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class,
                new Intent(mContext, SummaryActivity.class)).setup();
        idle(1);
        return controller;
    }

    private static View currentPage(ViewPager pager) {
        // Gets the fragment the adapter holds for the current item, and returns its view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static View button(Activity activity, int textId) {
        // Looks among the touchable views under content for a Button with the given text; returns
        // null when there is none.
        for (View view : activity.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof Button && activity.getString(textId).contentEquals(((Button) view).getText())) {
                return view;
            }
        }
        return null;
    }

    private static List<ChartData> bars(View root, int containerId) throws Exception {
        // mChart is private on ChartView, so it is read through reflection from the container's
        // first child.
        Field chart = ChartView.class.getDeclaredField("mChart");
        chart.setAccessible(true);
        return ((Chart) chart.get(((ViewGroup) root.findViewById(containerId)).getChildAt(0))).getChartDataSet();
    }

    /** The hour bars that hold minutes, as "hour=minutes ". */
    private static String hours(View root, int containerId) throws Exception {
        StringBuilder hours = new StringBuilder();
        for (ChartData bar : bars(root, containerId)) {
            // Zero bars are skipped, and values are cast to int, so fractions are dropped.
            if (bar.getCategoryValue() != 0) {
                hours.append(bar.getCategoryName()).append('=').append((int) bar.getCategoryValue()).append(' ');
            }
        }
        return hours.toString();
    }

    private static boolean hasChart(View root, int containerId) {
        // True only when the container's first child is a ChartView.
        return ((ViewGroup) root.findViewById(containerId)).getChildAt(0) instanceof ChartView;
    }

    /**
     * Joins the text of each visible TextView, in the order of ids, with single spaces. Hidden
     * views drop out without leaving a gap; for example, four views give "3 hrs 15 min".
     */
    private static String texts(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            TextView tv = root.findViewById(id);
            if (tv.getVisibility() == View.VISIBLE) {
                sb.append(sb.length() > 0 ? " " : "").append(tv.getText());
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first join of every TextView's text under view. A space is added only between
     * non-empty texts, so empty views add nothing.
     */
    private static String allTexts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = allTexts(((ViewGroup) view).getChildAt(i));
            sb.append(sb.length() > 0 && text.length() > 0 ? " " : "").append(text);
        }
        return sb.toString();
    }

    /** A finger drag by dx pixels and its release; the scroll then runs to its end. */
    private static void swipe(Activity activity, ViewPager pager, int dx) {
        pager.beginFakeDrag();
        for (int i = 0; i < 12; i++) {
            // Twelve equal steps of dx/12 make up the drag. As the tests use it, a positive dx
            // moves to earlier pages and a negative dx to later ones.
            pager.fakeDragBy(dx / 12f);
        }
        // The release lets the pager pick a page, or snap back after a short drag.
        pager.endFakeDrag();
        settle(activity);
    }

    /** Idles and draws the screen a few times, as frames on a device let scroll animations end. */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Drawing needs a laid-out decor view, since a bitmap cannot have a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            // Each pass idles one second and then draws, giving scroll animations the frames they
            // need to end.
            idle(1);
            root.draw(canvas);
        }
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
