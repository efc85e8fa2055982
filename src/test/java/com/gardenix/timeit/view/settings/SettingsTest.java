/*
 * Robolectric tests that drive the settings screen through its preference list. Each test seeds
 * the database with tasks through addTask, opens SettingsActivity with open() and taps a row found
 * by its key through click or pick. It then checks the started intent, the toast, the stored
 * preference value or the number of active notifications. After every action the main looper is
 * idled for one second, so posted work and dialogs finish before the assertions run. setUp
 * prepares the database and FileProvider for each test, and tearDown puts back the default locale
 * that the privacy test changes.
 */
package com.gardenix.timeit.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The settings screen, opened from MainActivity's drawer, and each of its preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mContext;
    /**
     * Captured when JUnit builds the instance for a test, before any test body runs, so tearDown
     * can restore it after privacyOpensPolicyForLocale sets Locale.KOREA.
     */
    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Initialises the database before each test. The CSV test relies on ids 1 and 3 naming the
        // db_init book and creative-works categories.
        new DbHelper(mContext).init(mContext);
        // Runs before any activity so the export's FileProvider resolves its root inside this
        // test's files dir.
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** FileProvider keeps the files dir it first saw, but each test has its own. */
    static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * clear() zeroes every field, milliseconds included, so the result is an exact minute in the
     * default time zone; the month constant is zero-based. Example: at(5, 9, 0) is 5 March 2024
     * 09:00:00.000 local time.
     */
    static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Builds a finished task that starts at start, gives it an end, a category looked up by id and
     * a memo, then stores it with updateTaskIntoDB.
     */
    static void addTask(Context ctx, long start, long end, long categoryId, String memo) {
        Task task = new Task(ctx, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(ctx, categoryId));
        task.setMemo(memo);
        Task.updateTaskIntoDB(ctx, task);
    }

    private static String pref(Context ctx, int keyRes) {
        // Reads the value under the key string the resource names; null when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(keyRes), null);
    }

    private Activity open() {
        // setup() takes the activity through create, start and resume; the idle after it lets work
        // posted during startup finish.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mContext, SettingsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** The list position of the preference with this key, or -1 when the screen does not show it. */
    private int row(Activity activity, int keyRes) {
        // android.R.id.list is the list the preference screen fills; its adapter holds Preference
        // items, with other items possible among them.
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not a Preference are skipped, and the first matching key wins.
            if (item instanceof Preference && mContext.getString(keyRes).equals(((Preference) item).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the preference's row. */
    private void click(Activity activity, int keyRes) {
        int i = row(activity, keyRes);
        // Fails here when the row is hidden rather than passing -1 on to performItemClick.
        assertTrue(i >= 0);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, i, i);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Opens the list preference's dialog and picks the entry at index. */
    private void pick(Activity activity, int keyRes, int index) {
        click(activity, keyRes);
        // The click opened the list preference's dialog, which is the latest AlertDialog;
        // clickOnItem selects the entry as a tap would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly, in child order; returns
     * the first match, or null when none is found.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void drawerOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Runs the drawer item's action as a tap on it would, without touching the view.
        nav.getMenu().performIdentifierAction(R.id.nav_preference, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // getNextStartedActivity takes the intent queued by startActivity, which is null when
        // nothing was started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void exportWritesCsvAndSharesItThroughTheFileProvider() throws Exception {
        addTask(mContext, at(5, 9, 0), at(5, 10, 30), 1, "read");
        // Added second but dated a day earlier, and its memo holds a comma and quotes, so the rows
        // below show sorting by start time and CSV quoting.
        addTask(mContext, at(4, 8, 0), at(4, 8, 45), 3, "draw, \"ink\"");
        Activity activity = open();
        click(activity, R.string.preference_key_data_export_csv);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mContext.getString(R.string.settings_data_export_csv), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.gardenix.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().startsWith("/export/TimeIt_"));

        // The export folder and file name are rebuilt from the URI's last path segment to read the
        // file that was shared.
        File file = new File(new File(mContext.getFilesDir(), "export"), uri.getLastPathSegment());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per task.
        assertEquals(3, lines.size());
        assertEquals("No,Start,End,Category,Total time,Task time,Pausing time,Memo", lines.get(0));
        // Rows run by start time and are numbered from 1, so the 4 March task is row 1. The memo
        // is wrapped in quotes with each inner quote doubled.
        assertEquals("1,2024-03-04 08:00:00,2024-03-04 08:45:00,"
                + mContext.getString(R.string.db_init_category_creativeworks) + ",00:45:00,00:45:00,00:00:00,\"draw, \"\"ink\"\"\"", lines.get(1));
        assertEquals("2,2024-03-05 09:00:00,2024-03-05 10:30:00,"
                + mContext.getString(R.string.db_init_category_book) + ",01:30:00,01:30:00,00:00:00,read", lines.get(2));

        // The file cannot be written (a file stands where the folder goes): told, nothing shared.
        for (File old : file.getParentFile().listFiles()) {
            old.delete();
        }
        // Deleting the emptied folder and creating a plain file under its name makes the next
        // export's write fail.
        assertTrue(file.getParentFile().delete() && file.getParentFile().createNewFile());
        click(activity, R.string.preference_key_data_export_csv);
        // A null here means no chooser was started on failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.settings_data_export_csv_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOpensMailChooser() {
        Activity activity = open();
        click(activity, R.string.preference_key_feedback);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // SENDTO with mailto data limits the chooser to mail apps; the address is the
        // scheme-specific part of the URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@feedback.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Time It Android feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void removeAllDataAsksThenDeletesTasksAndToastsCount() {
        addTask(mContext, at(5, 9, 0), at(5, 10, 0), 1, "a");
        addTask(mContext, at(5, 11, 0), at(5, 12, 0), 2, "b");
        Activity activity = open();
        click(activity, R.string.preference_key_data_etc_removedata);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both tasks are still stored while the dialog is open, so deletion waits for the positive
        // button.
        assertEquals(2, Task.retrieveTasksFromDB(mContext, null, null, null, null, null).size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(0, Task.retrieveTasksFromDB(mContext, null, null, null, null, null).size());
        // The toast reports the number of rows removed, 2 here.
        assertEquals("2 tasks removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyOpensPolicyForLocale() {
        Activity activity = open();
        click(activity, R.string.preference_key_legal_privacy);
        assertEquals("http://policy.example/files/privacypolicy_en.pdf",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        Locale.setDefault(Locale.KOREA);
        // The second tap, on the same open screen, already yields the Korean file, so the locale
        // is read at tap time.
        click(activity, R.string.preference_key_legal_privacy);
        assertEquals("http://policy.example/files/privacypolicy_kr.pdf",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void basicUserGetsSnackbarInsteadOfDayStartList() {
        Activity activity = open();
        // Without the isPremium flag only the basic day-start row is listed.
        assertEquals(-1, row(activity, R.string.preference_key_datestarttime_premium));
        click(activity, R.string.preference_key_datestarttime_basic);

        // The basic-user message is shown somewhere in the window's view tree.
        assertNotNull(find(activity.getWindow().getDecorView(), mContext.getString(R.string.settings_datestarttime_string_basic)));
    }

    @Test
    public void premiumUserPicksDayStart() {
        // commit() writes synchronously, so the flag is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("isPremium", true).commit();
        Activity activity = open();
        assertEquals(-1, row(activity, R.string.preference_key_datestarttime_basic));
        // Before any pick, the stored value reads "12 AM".
        assertEquals("12 AM", pref(mContext, R.string.preference_key_datestarttime_premium));

        // Entry 6 is stored as "6 AM".
        pick(activity, R.string.preference_key_datestarttime_premium, 6);

        assertEquals("6 AM", pref(mContext, R.string.preference_key_datestarttime_premium));
    }

    @Test
    public void notificationModeShowsOrCancelsStatusBarNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Activity activity = open();

        pick(activity, R.string.preference_key_statusbarwidget, 0);
        // size() counts the notifications currently posted; entry 0 posts one even with no timer
        // running.
        assertEquals(1, shadowOf(manager).size());

        // While tracking, with no timer running, removes it.
        pick(activity, R.string.preference_key_statusbarwidget, 1);
        assertEquals(0, shadowOf(manager).size());
        assertEquals("While tracking", pref(mContext, R.string.preference_key_statusbarwidget));

        // While tracking, with a timer running, shows it; off removes it.
        ((TimeItApplication) mContext).setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
        // The application context is TimeItApplication, so the cast above works. Its timer state
        // is now running, so the same entry that removed the notification now posts it.
        pick(activity, R.string.preference_key_statusbarwidget, 1);
        assertEquals(1, shadowOf(manager).size());
        pick(activity, R.string.preference_key_statusbarwidget, 2);
        assertEquals(0, shadowOf(manager).size());
    }
}
