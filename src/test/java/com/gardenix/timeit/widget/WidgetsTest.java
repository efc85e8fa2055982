/*
 * Robolectric tests of the app's status-bar notification, TimerService, boot handling, and three
 * home-screen widgets with their configure screens. Each test starts from a seeded database and
 * changes the timer either through the application object or through TimerService intents that
 * carry a "calltype" extra. It then reads back what a user would see: notification id 1, the views
 * placed for a widget, and the intents a tap fires. A shadowed AppWidgetManager sends
 * provider-wide updates on to each placed widget, so getViewFor shows the app's latest drawing.
 * Reflection counts the requests TimerService queues for a watch.
 */
package com.gardenix.timeit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

// The app's own classes are instrumented so that their clock is the one the looper advances.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetHost.class, instrumentedPackages = "com.gardenix.timeit")
public class WidgetsTest {

    /** The home screen's part: an update for a provider reaches each placed widget of it. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwarding to the id-based overload stores the views under every id created for this
            // provider, which is where getViewFor reads them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private TimeItApplication mApp;
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        mApp = (TimeItApplication) RuntimeEnvironment.getApplication();
        new DbHelper(mApp).init(mApp);
        // This is the shadow of the same manager the app obtains; it creates widgets and exposes
        // their views.
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    private void startTask(long categoryId) {
        // Starts timing directly on the application, without TimerService, and takes the task's
        // category from the database.
        mApp.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
        mApp.createNewTask().setCategory(Category.retrieveCategoryFromDB(mApp, categoryId));
    }

    private void stopTask() {
        mApp.clearCurrentTask();
        mApp.setTimerState(TimeItApplication.TIMER_STATE_READY);
    }

    private void setMode(String mode) {
        // commit writes synchronously, so the next updateWidgets call or boot broadcast reads the
        // new mode.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.preference_key_statusbarwidget), mode).commit();
    }

    private void idle(int seconds) {
        // Even zero seconds runs tasks that are already due, which tap and the boot checks rely
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private Notification notification() {
        // Returns null when nothing is posted under id 1, which the removed-notification checks
        // assert.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /** The intent a pending intent opens (the last of a back stack). */
    private static Intent target(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        // Throws if the pending intent saved no intents.
        return intents[intents.length - 1];
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private String categoryName(long id) {
        return Category.retrieveCategoryFromDB(mApp, id).getName();
    }

    /** Taps a view of a placed widget; returns the activity or service of this app it started. */
    private Intent tap(int widgetId, int viewId) {
        // Clicking a view in the placed RemoteViews fires its pending intent, and idle(0) lets the
        // resulting start run.
        mWidgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle(0);
        // An activity start is taken first, but an explicit service start drained below replaces
        // it. The loop also empties the queue, so later taps see only their own starts.
        Intent intent, found = shadowOf(mApp).getNextStartedActivity();
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (intent.getComponent() != null) found = intent; // Play services start their own
        }
        return found;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    /** Data API requests waiting in the service's Play services client (no watch connects). */
    private static int sentToWatch(TimerService service) throws Exception {
        // The client field is private, so it is read by reflection.
        Field clientField = TimerService.class.getDeclaredField("mGoogleApiClient");
        clientField.setAccessible(true);
        Object client = clientField.get(service);
        // Only fields declared on the client's runtime class are searched. The first one of type
        // Queue is taken as the pending-request queue, and its size is returned.
        for (Field field : client.getClass().getDeclaredFields()) {
            if (field.getType() == Queue.class) {
                field.setAccessible(true);
                return ((Queue) field.get(client)).size();
            }
        }
        throw new AssertionError("no request queue");
    }

    @Test
    public void notificationShowsRunningTaskAndFollowsMode() {
        startTask(3);
        // 65 seconds on the clock gives the "01:05" title checked below.
        idle(65); // the application's one-second refresh posts it
        Notification shown = notification();
        assertEquals("01:05", text(shown, Notification.EXTRA_TITLE));
        assertEquals(categoryName(3), text(shown, Notification.EXTRA_TEXT));
        assertEquals(TimerActivity.class.getName(), className(target(shown.contentIntent)));
        assertEquals(mApp.getString(R.string.pause), shown.actions[0].title.toString());
        Intent pause = target(shown.actions[0].actionIntent);
        // The pause action carries calltype 1, the same value sent to TimerService later to pause.
        assertEquals(1, pause.getIntExtra("calltype", -1));
        Intent save = target(shown.actions[1].actionIntent);
        assertEquals(InfoActivity.class.getName(), className(save));
        // Save opens InfoActivity with requestType 3 here, while the widgets' stop uses 0.
        assertEquals(3, save.getIntExtra("requestType", -1));

        // Pause from the notification: Start and Save, the time frozen.
        Robolectric.buildService(TimerService.class, pause).create().startCommand(0, 1);
        idle(30);
        shown = notification();
        // The title is still 01:05 after 30 more seconds, because paused time is not counted.
        assertEquals("01:05", text(shown, Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.home_start), shown.actions[0].title.toString());
        assertEquals(mApp.getString(R.string.save), shown.actions[1].title.toString());

        // Saved: "while tracking" (the default) removes it, "always" keeps it.
        stopTask();
        // With the default mode, a stop update cancels the notification. After "Always", the same
        // update posts an idle notification with a single action that opens MainActivity.
        mApp.updateWidgets(TimeItApplication.TIMER_ACTION_STOP);
        assertNull(notification());
        setMode("Always");
        mApp.updateWidgets(TimeItApplication.TIMER_ACTION_STOP);
        shown = notification();
        assertEquals(mApp.getString(R.string.app_name), text(shown, Notification.EXTRA_TITLE));
        assertEquals(1, shown.actions.length);
        assertEquals(MainActivity.class.getName(), className(target(shown.contentIntent)));
    }

    @Test
    public void timerServiceStartsThenTogglesAndTellsWatch() throws Exception {
        // A sticky restart (null intent) while stopped starts nothing.
        Robolectric.buildService(TimerService.class).create().get().onStartCommand(null, 0, 1);
        assertEquals(TimeItApplication.TIMER_STATE_READY, mApp.getTimerState());

        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class,
                new Intent(mApp, TimerService.class).putExtra("calltype", 2)).create().startCommand(0, 1);
        assertEquals(TimeItApplication.TIMER_STATE_RUNNING, mApp.getTimerState());
        // The clock has not moved yet, so elapsed time is zero.
        assertEquals(0, mApp.getElapsedTimeWhenRunning());
        assertEquals(TimeItApplication.TIMER_ACTION_START, lastBroadcast().getAction());
        // The broadcast carries calltype 1 whether 2 or 4 triggered it.
        assertEquals(1, lastBroadcast().getIntExtra("calltype", -1));
        assertEquals(mApp.getString(R.string.pause), notification().actions[0].title.toString());
        // Baseline: the number of watch requests that one state change queues.
        int sent = sentToWatch(service.get());
        assertTrue(sent > 0);

        idle(10);
        service.withIntent(new Intent(mApp, TimerService.class).putExtra("calltype", 3)).startCommand(0, 2);
        assertEquals(TimeItApplication.TIMER_STATE_PAUSING, mApp.getTimerState());
        assertEquals(TimeItApplication.TIMER_ACTION_PAUSE, lastBroadcast().getAction());
        assertEquals(mApp.getString(R.string.home_start), notification().actions[0].title.toString());
        // Pausing queues the same number again, so the count doubles.
        assertEquals(2 * sent, sentToWatch(service.get()));

        // From the watch: resumed, but not sent back to it.
        idle(5);
        service.withIntent(new Intent(mApp, TimerService.class).putExtra("calltype", 4)).startCommand(0, 3);
        assertEquals(TimeItApplication.TIMER_STATE_RUNNING, mApp.getTimerState());
        assertEquals(TimeItApplication.TIMER_ACTION_RESUME, lastBroadcast().getAction());
        assertEquals(1, lastBroadcast().getIntExtra("calltype", -1));
        // The 5 idle seconds while paused become 5000 ms of pausing time.
        assertEquals(5000, mApp.getCurrentTask().getTotalPausingTimeInMillis());
        // The count is unchanged, so a change that came from the watch queues nothing back to the
        // watch.
        assertEquals(2 * sent, sentToWatch(service.get()));
    }

    @Test
    public void bootShowsNotificationByModeAndState() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With nothing running and the default mode, the boot broadcast posts nothing.
        mApp.sendBroadcast(boot);
        idle(0);
        assertNull(notification());

        startTask(3);
        mApp.sendBroadcast(boot);
        idle(0);
        assertEquals(categoryName(3), text(notification(), Notification.EXTRA_TEXT));

        // Cleared so the final check sees only what the third boot broadcast posts.
        mApp.getSystemService(NotificationManager.class).cancelAll();
        stopTask();
        setMode("Always");
        mApp.sendBroadcast(boot);
        idle(0);
        assertEquals(mApp.getString(R.string.app_name), text(notification(), Notification.EXTRA_TITLE));
    }

    /** Opens a configure screen for widget 7, moves the bar unless bar < 0, presses OK. */
    private int configure(Class<? extends Activity> screen, int bar, int seekBarId, int layoutId) {
        // Widget id 7 arrives only through the configure intent; it does not have to be a placed
        // widget.
        Activity activity = Robolectric.buildActivity(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        // A negative bar leaves the seek bar at its initial position.
        if (bar >= 0) ((SeekBar) activity.findViewById(seekBarId)).setProgress(bar);
        ViewGroup layout = activity.findViewById(layoutId);
        // The layout's last child is taken as the OK button.
        layout.getChildAt(layout.getChildCount() - 1).performClick(); // OK
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Returns the stored opacity percentage, or -1 if the screen saved none.
        return mApp.getSharedPreferences("WIDGET_OPACITY", 0).getInt("WIDGET_OPACITY", -1);
    }

    @Test
    public void configureScreensSaveOpacityRedrawWidgetAndReturnWidgetId() {
        int small = mWidgets.createWidget(WidgetSmall.class, R.layout.view_widget_small);
        int medium = mWidgets.createWidget(WidgetMedium.class, R.layout.view_widget_medium);
        // OK without moving the bar keeps the full opacity the preview shows.
        assertEquals(100, configure(WidgetSmallConfigureActivity.class, -1,
                R.id.widget_small_configure_opacityseekbar, R.id.widget_small_configure_bg));
        assertEquals(100, configure(WidgetMediumConfigureActivity.class, -1,
                R.id.widget_medium_configure_opacityseekbar, R.id.widget_medium_configure_bg));
        // OK redraws the placed widgets at once, buttons included.
        assertEquals(30, configure(WidgetSmallConfigureActivity.class, 30,
                R.id.widget_small_configure_opacityseekbar, R.id.widget_small_configure_bg));
        // Alpha is the percentage of 255, truncated: 30 × 255 / 100 = 76.5 becomes 76, and 40
        // gives 102.
        assertEquals(76, ((ImageView) mWidgets.getViewFor(small).findViewById(R.id.widget_small_background)).getImageAlpha());
        // The redrawn small widget's button still fires a TimerService start (calltype 2), so its
        // pending intent is set again on redraw.
        assertEquals(2, tap(small, R.id.widget_small_button).getIntExtra("calltype", -1));
        assertEquals(40, configure(WidgetMediumConfigureActivity.class, 40,
                R.id.widget_medium_configure_opacityseekbar, R.id.widget_medium_configure_bg));
        assertEquals(102, ((ImageView) mWidgets.getViewFor(medium).findViewById(R.id.widget_medium_divider)).getImageAlpha());
        // While the timer is ready, the medium widget's button fires calltype 3.
        assertEquals(3, tap(medium, R.id.widget_medium_button).getIntExtra("calltype", -1));
    }

    @Test
    public void smallAndMediumWidgetsFollowTimerState() {
        // The opacity is stored before the widgets exist, so their first drawing already uses 40,
        // which gives alpha 102.
        mApp.getSharedPreferences("WIDGET_OPACITY", 0).edit().putInt("WIDGET_OPACITY", 40).commit();
        int small = mWidgets.createWidget(WidgetSmall.class, R.layout.view_widget_small);
        assertEquals(102, ((ImageView) mWidgets.getViewFor(small).findViewById(R.id.widget_small_background)).getImageAlpha());
        // The play tap's intent is kept and later replayed into TimerService, the way the widget
        // would deliver it.
        Intent play = tap(small, R.id.widget_small_button);
        assertEquals(2, play.getIntExtra("calltype", -1));
        int medium = mWidgets.createWidget(WidgetMedium.class, R.layout.view_widget_medium);
        assertEquals(102, ((ImageView) mWidgets.getViewFor(medium).findViewById(R.id.widget_medium_divider)).getImageAlpha());
        Chronometer chronometer = mWidgets.getViewFor(medium).findViewById(R.id.widget_medium_chronometer);
        assertEquals("00:00", chronometer.getText().toString());
        assertEquals(MainActivity.class.getName(), className(tap(medium, R.id.widget_medium_chronometer)));
        assertEquals(3, tap(medium, R.id.widget_medium_button).getIntExtra("calltype", -1));

        // Play on the small widget starts the timer; both widgets turn to stop and save.
        Robolectric.buildService(TimerService.class, play).create().startCommand(0, 1);
        assertEquals(0, tap(small, R.id.widget_small_button).getIntExtra("requestType", -1));
        assertEquals(TimerActivity.class.getName(), className(tap(medium, R.id.widget_medium_chronometer)));
        Intent stop = tap(medium, R.id.widget_medium_button);
        assertEquals(InfoActivity.class.getName(), className(stop));
        assertEquals(0, stop.getIntExtra("requestType", -1));

        // A pause after 90 s freezes the medium chronometer there.
        idle(90);
        // calltype 1 pauses the running timer, the same value the notification's pause action
        // carries.
        Robolectric.buildService(TimerService.class, new Intent(mApp, TimerService.class).putExtra("calltype", 1))
                .create().startCommand(0, 1);
        // Read again from the widget's current views after the pause update.
        chronometer = mWidgets.getViewFor(medium).findViewById(R.id.widget_medium_chronometer);
        // The frozen chronometer's base sits 90000 ms before now, which displays as 01:30.
        assertEquals(SystemClock.elapsedRealtime() - 90000, chronometer.getBase());
        assertEquals("01:30", chronometer.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullWidgetBasicThenPremiumWithTodaysChartAndList() {
        int full = mWidgets.createWidget(WidgetFull.class, R.layout.view_widget_full);
        // Without premium, the basic notice shows and the total-time block is hidden.
        assertEquals(View.VISIBLE, mWidgets.getViewFor(full).findViewById(R.id.widget_full_tv_basic).getVisibility());
        assertEquals(View.GONE, mWidgets.getViewFor(full).findViewById(R.id.widget_full_totaltime_layout).getVisibility());

        // Premium only by test code; today 2 h of category 3 and 1 h of category 5.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("isPremium", true).commit();
        // Element 0 is used as the start of today's range.
        long today = Utility.getFromAndToTimeInMillis(mApp, Calendar.getInstance())[0];
        // Each row holds a category id, a start hour and an end hour. Category 3 runs from hour 1
        // to 3 (2 h) and category 5 from hour 4 to 5 (1 h), 3 h in total.
        for (long[] saved : new long[][]{{3, 1, 3}, {5, 4, 5}}) {
            Task task = new Task(mApp, today + saved[1] * 3600000L);
            task.setEndTime(today + saved[2] * 3600000L);
            task.setCategory(Category.retrieveCategoryFromDB(mApp, saved[0]));
            Task.updateTaskIntoDB(mApp, task);
        }
        // Redraws the placed full widget now that premium is on and today's tasks exist.
        new WidgetFull().setFullWidget(mApp);
        View view = mWidgets.getViewFor(full);
        assertEquals(View.GONE, view.findViewById(R.id.widget_full_tv_basic).getVisibility());
        assertEquals("03:00", ((TextView) view.findViewById(R.id.widget_full_totaltime_value)).getText().toString());
        Bitmap pie = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_full_chart_imageview)).getDrawable()).getBitmap();
        // The ring starts at the top with the longest category.
        assertEquals(Category.retrieveCategoryFromDB(mApp, 3).getColorCodeInInteger(mApp), pie.getPixel(pie.getWidth() / 2, 16));
        assertEquals(MainActivity.class.getName(), className(tap(full, R.id.widget_full_layout)));

        // The widget's list comes from its service's factory: one row per category, longest first.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetFullRemoteViewsService.class)
                .create().get().onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, full));
        // Loads the data before the count and rows are read.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        // Row 1 holds the second, shorter category. apply inflates the RemoteViews into real views
        // so they can be read.
        View row = factory.getViewAt(1).apply(mApp, new FrameLayout(mApp));
        TextView name = row.findViewById(R.id.widgetfull_listview_data_category);
        assertEquals(categoryName(5), name.getText().toString());
        assertEquals(Category.retrieveCategoryFromDB(mApp, 5).getColorCodeInInteger(mApp), name.getCurrentTextColor());
        assertEquals("01:00", ((TextView) row.findViewById(R.id.widgetfull_listview_data_value)).getText().toString());
    }
}
