/*
 * Tests CSV import through ImportCsvActivity, the copy from TimeLogLiteProvider through
 * ImportActivity and ImportFromTimeLogActivity, task removal on DataManagementActivity, and
 * BackupToServerActivity.synch. Each test starts from an initialised database and shares helpers
 * from SettingsTest for times, stored tasks and finding views by their text. Dialogs are read
 * through ShadowAlertDialog's latest dialog, and each tap or button press idles the main looper
 * for a second so the handler's work has run before the database or preferences are checked.
 */
package com.gardenix.timeit.view.settings;

import static com.gardenix.timeit.view.settings.SettingsTest.addTask;
import static com.gardenix.timeit.view.settings.SettingsTest.at;
import static com.gardenix.timeit.view.settings.SettingsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.cclab.timeloglite.TimeLogLiteProvider;
import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.ImportCsvActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** CSV import, the two TimeLog Lite imports, the data screen and the backup screen. */
@RunWith(RobolectricTestRunner.class)
public class DataImportTest {

    /**
     * The header the import accepts; csvWithOtherHeaderAddsNothing changes only its first column
     * and gets no rows imported.
     */
    private static final String HEADER = "No,Start,End,Category,Total time,Task time,Pausing time,Memo\n";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        new DbHelper(mContext).init(mContext);
        // Run before each test, since importCsv builds its URI through FileProvider.
        SettingsTest.forgetFileProviderRoots();
    }

    private void tap(Activity activity, int textRes) {
        find(activity.getWindow().getDecorView(), mContext.getString(textRes)).performClick();
        // One second of idling lets anything the tap posted run before the caller checks results.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String message() {
        // Message of the most recent alert dialog, whichever screen raised it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private ArrayList<Task> tasks() {
        return Task.retrieveTasksFromDB(mContext, null, null, null, null, "starttime ASC");
    }

    private void importCsv(String text) throws Exception {
        File file = new File(mContext.getFilesDir() + "/export", "in.csv");
        // mkdir makes the export folder on first use; its result is not needed because the folder
        // may already exist.
        file.getParentFile().mkdir();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                FileProvider.getUriForFile(mContext, "com.gardenix.fileprovider", file), "text/csv")
                .setClass(mContext, ImportCsvActivity.class);
        // The tests read the database right after this setup, so the import has finished by the
        // time it returns.
        Robolectric.buildActivity(ImportCsvActivity.class, intent).setup();
    }

    /** Fills the TimeLog Lite stand-in: one colour the app knows, one it does not. */
    private void timeLogLite() {
        // Registers the provider under its authority so the importing screens can query it; the
        // table is chosen by the query parameter.
        TimeLogLiteProvider provider = Robolectric.setupContentProvider(TimeLogLiteProvider.class, TimeLogLiteProvider.AUTHORITY);
        Uri category = Uri.parse("content://com.cclab.timeloglite?table=category");
        Uri timelog = Uri.parse("content://com.cclab.timeloglite?table=timelog");
        provider.insert(category, row("_id", 5, "name", "Study", "color", "#00dddd"));
        provider.insert(category, row("_id", 8, "name", "Walk", "color", "#123456"));
        provider.insert(timelog, row("category_id", 5, "start_date_time", "2024-03-05 09:00:00",
                "end_date_time", "2024-03-05 10:00:00", "memo", "ch. 3"));
        provider.insert(timelog, row("category_id", 8, "start_date_time", "2024-03-06 18:00:00",
                "end_date_time", "2024-03-06 18:40:00", "memo", "park"));
    }

    /**
     * Arguments alternate key and value, and each value is stored as its String form, so the ids 5
     * and 8 go in as "5" and "8".
     */
    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private void assertImportedOnce() {
        List<Task> tasks = tasks();
        // The two provider rows become two tasks, in start order.
        assertEquals(2, tasks.size());
        assertEquals(at(5, 9, 0), tasks.get(0).getStartTimeInMillis());
        assertEquals(at(5, 10, 0), tasks.get(0).getEndTimeInMillis());
        assertEquals("Study", tasks.get(0).getCategory().getName());
        // 14 and 17 are the colour ids the import assigned to the two provider colours.
        assertEquals(14, tasks.get(0).getCategory().getColorId());
        assertEquals("ch. 3", tasks.get(0).getMemo());
        assertEquals("Walk", tasks.get(1).getCategory().getName());
        assertEquals(17, tasks.get(1).getCategory().getColorId());
    }

    private boolean alreadyImported() {
        // The flag lives in the "settings" preferences and reads false when never written.
        return mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("isAlreadyImported", false);
    }

    @Test
    public void csvImportAddsTasksAndUnknownCategories() throws Exception {
        String book = mContext.getString(R.string.db_init_category_book);
        importCsv(HEADER
                + "1,2024-03-05 09:00:00,2024-03-05 10:30:00," + book + ",01:30:00,01:30:00,00:00:00,read\n"
                + "2,2024-03-06 07:00:00,2024-03-06 08:00:00,Garden,01:00:00,01:00:00,00:00:00,\n"
                + "\n" // a blank line is skipped
                + "3,2024-03-07 07:00:00,2024-03-07 07:30:00,Garden,00:30:00,00:30:00,00:00:00,weeds\n");

        List<Task> tasks = tasks();
        assertEquals(3, tasks.size());
        assertEquals(at(5, 9, 0), tasks.get(0).getStartTimeInMillis());
        assertEquals(at(5, 10, 30), tasks.get(0).getEndTimeInMillis());
        // A category name that already exists maps onto its row, here id 1, instead of adding a
        // new one.
        assertEquals(1, tasks.get(0).getCategory().getId());
        assertEquals("read", tasks.get(0).getMemo());
        assertEquals("", tasks.get(1).getMemo());
        Category garden = tasks.get(1).getCategory();
        assertEquals("Garden", garden.getName());
        // Garden is unknown, so it is added with priority 10.
        assertEquals(10, garden.getPriority());
        // The third row reuses the Garden category created for the second, so no duplicate is
        // made.
        assertEquals(garden, tasks.get(2).getCategory());
        // 11 categories: the 10 initial ones plus Garden.
        assertEquals(11, Category.getCategoryList(mContext).size());
    }

    @Test
    public void csvWithOtherHeaderAddsNothing() throws Exception {
        importCsv("Nr,Start,End,Category,Total time,Task time,Pausing time,Memo\n"
                + "1,2024-03-05 09:00:00,2024-03-05 10:30:00,Garden,01:30:00,01:30:00,00:00:00,read\n");

        assertEquals(0, tasks().size());
        // Nothing is added when the header differs, not even the Garden category; the count stays
        // at the initial 10.
        assertEquals(10, Category.getCategoryList(mContext).size());
    }

    @Test
    public void dataScreenOpensImportWhichCopiesTimeLogLiteAndAsksBeforeTwice() {
        timeLogLite();
        Activity data = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        tap(data, R.string.settings_data_import_title);
        Intent intent = shadowOf(data).getNextStartedActivity();
        // The data screen's import entry starts ImportActivity.
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());

        Activity importer = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        tap(importer, R.string.settings_data_import_title);
        assertEquals("2 tasks imported", message());
        assertImportedOnce();
        // The flag is still false while the result dialog is open; only the positive press sets
        // it.
        assertFalse(alreadyImported());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alreadyImported());
        // The positive press also finishes the importer.
        assertTrue(importer.isFinishing());

        importer = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        tap(importer, R.string.settings_data_import_title);
        // A second run first asks, because the flag is set.
        assertEquals(mContext.getString(R.string.settings_data_import_dialog_alreadyimported), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button imports nothing.
        assertEquals(2, tasks().size());
        tap(importer, R.string.settings_data_import_title);
        press(DialogInterface.BUTTON_POSITIVE);
        // Asking again and answering yes imports the same two rows again, giving 4 tasks with no
        // check for duplicates.
        assertEquals(4, tasks().size());
    }

    @Test
    public void importWithoutTimeLogLiteReportsError() {
        Activity importer = Robolectric.buildActivity(ImportActivity.class).setup().get();
        tap(importer, R.string.settings_data_import_title);

        // With no provider registered, the import reports an error.
        assertEquals(mContext.getString(R.string.settings_data_import_dialog_error), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // A failed import leaves the flag unset and the tasks empty.
        assertFalse(alreadyImported());
        assertEquals(0, tasks().size());
    }

    @Test
    public void newImportScreenCopiesTimeLogLite() {
        timeLogLite();
        Activity importer = Robolectric.buildActivity(ImportFromTimeLogActivity.class).setup().get();
        tap(importer, R.string.settings_data_import_title);

        assertEquals("2 tasks imported", message());
        assertImportedOnce();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alreadyImported());
        assertTrue(importer.isFinishing());
    }

    @Test
    public void dataScreenRemovesTasksAfterAsking() {
        addTask(mContext, at(5, 9, 0), at(5, 10, 0), 1, "a");
        Activity data = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        // The data screen's action bar shows the data menu title.
        assertEquals(mContext.getString(R.string.settings_menu_data), data.getActionBar().getTitle());
        tap(data, R.string.settings_data_remove_dialog_title);
        // Removal asks first; the positive button deletes.
        assertEquals(mContext.getString(R.string.settings_data_remove_dialog_question), message());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, tasks().size());
        // The toast reports how many tasks were removed.
        assertEquals("1 tasks removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupScreenOpensAndSynchReadsTheTables() {
        addTask(mContext, at(5, 9, 0), at(5, 10, 0), 1, "a");
        BackupToServerActivity backup = Robolectric.buildActivity(BackupToServerActivity.class).setup().get();
        backup.synch();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BackupToServerActivity")) {
            // Passes when any log line under the tag ends with the stored task's values separated
            // by spaces: 1, its start, its end and the memo "a".
            logged |= item.msg.endsWith(" 1 " + at(5, 9, 0) + " " + at(5, 10, 0) + " a");
        }
        assertTrue(logged);
    }
}
