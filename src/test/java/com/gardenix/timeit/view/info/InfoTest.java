/*
 * Drives InfoActivity under Robolectric through each way it is opened: saving a stopped timer's
 * task, editing a stored task, removing one, adding a blank or chart-dropped task, and creating a
 * category from the chooser. setUp initialises the database and fixes mYesterday at a whole
 * midnight one day back, so every seeded task starts and ends on a whole hour from it. Helpers
 * seed tasks, build the opening intents, pick dialog items and confirm the time dialog. Each test
 * then reads the database back through Task, or checks the result and finishing state, to see what
 * the activity did.
 */
package com.gardenix.timeit.view.info;

import static com.gardenix.timeit.view.timer.TimerTest.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Pause;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.settings.SettingsCategoryEditActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * One hour in milliseconds, so an offset such as mYesterday + 10 * HOUR means 10:00 yesterday.
     */
    private static final long HOUR = 3600000L;

    private TimeItApplication mApp;
    private long mYesterday; // yesterday 00:00

    @Before
    public void setUp() {
        mApp = (TimeItApplication) RuntimeEnvironment.getApplication();
        // The database is initialised before every test; later checks rely on its initial
        // categories, with the book category at position 0 of the chooser.
        new DbHelper(mApp).init(mApp);
        Calendar cal = Calendar.getInstance();
        // The date steps back a day before the clock fields are cleared, so the result is the
        // start of yesterday and not of today.
        cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // With hour through millisecond zeroed, mYesterday + 9 * HOUR is exactly yesterday
        // 09:00:00.000, so stored times can be compared with assertEquals.
        mYesterday = cal.getTimeInMillis();
    }

    /**
     * Stores the task and returns the copy read back by id, so callers hold what the database
     * holds, including the id that later lookups use.
     */
    private Task seed(long start, long end, long categoryId) {
        Task task = new Task(mApp, start);
        task.setEndTime(end);
        task.setCategory(Category.retrieveCategoryFromDB(mApp, categoryId));
        Task.updateTaskIntoDB(mApp, task);
        return Task.retrieveTaskFromDB(mApp, task.getId());
    }

    private InfoActivity open(Intent intent) {
        // setup() runs create, start and resume, so the views can be clicked as soon as this
        // returns.
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    // As on a device: the editor covers InfoActivity, whose result comes before onResume.
    private void returnFromEditor(ActivityController<InfoActivity> controller, Intent editIntent, Activity edit) {
        controller.pause().stop();
        // The editor's own result code and intent are handed over while InfoActivity is stopped,
        // so the result lands before the restart and resume that follow.
        shadowOf(controller.get()).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.restart().resume();
    }

    // The intent FeedAdapter builds for a row (requestType 1) or DailyChart for a drop (4).
    private Intent taskIntent(int requestType, Task task) {
        return new Intent(mApp, InfoActivity.class).putExtra("requestType", requestType).putExtra("task", task);
    }

    private AlertDialog pickCategory(InfoActivity info, int position) {
        // Tapping the category name opens the chooser; it is the latest alert dialog, and the
        // position counts from the top of its list.
        info.findViewById(R.id.info_categoryname_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(position);
        return dialog;
    }

    private void pick(AlertDialog dialog, int pickerId, int value) {
        NumberPicker picker = (NumberPicker) dialog.findViewById(pickerId);
        int old = picker.getValue();
        // setValue alone does not reach the dialog's logic, so the value-change listener is called
        // by hand with the old and new values, as a user scroll would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private String confirmTimes(AlertDialog timeDialog) {
        // Clearing the dialog history means any dialog found after OK was raised by that press.
        ShadowAlertDialog.reset();
        clickText(timeDialog.getWindow().getDecorView(), mApp.getString(android.R.string.ok));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // null means the times were accepted with no error dialog; otherwise the error dialog's
        // message is returned for comparison.
        return error == null ? null : shadowOf(error).getMessage().toString();
    }

    private List<Task> tasks() {
        // All tasks sorted by start time ascending, so index 0 is the earliest.
        return Task.retrieveTasksFromDB(mApp, null, null, null, null, "starttime ASC");
    }

    @Test
    public void saveFromTimerStoresTaskWithItsPausesAndResetsTimer() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, new Intent(mApp, TimerActivity.class)).setup().get();
        timer.findViewById(R.id.timer_pause).performClick();
        timer.findViewById(R.id.timer_pause).performClick();
        // The saved task is later expected to hold two pauses, each with an end time, so a pause
        // still open at stop must be closed by the save.
        timer.findViewById(R.id.timer_pause).performClick(); // left open
        clickText(timer.findViewById(R.id.timer_bg_ll), mApp.getString(R.string.timer_stopbutton));
        // The intent the timer started is reused as is, so InfoActivity receives exactly what the
        // stop button sent.
        InfoActivity info = open(shadowOf(timer).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.save), ((TextView) info.findViewById(R.id.info_confirm_tv)).getText().toString());
        // From the timer the confirm label reads Save and the remove button is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.info_remove).getVisibility());

        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        // Confirming with no category only shows a toast; the empty task list shows nothing was
        // written.
        assertEquals(mApp.getString(R.string.info_error_categoryunselected), ShadowToast.getTextOfLatestToast());
        assertTrue(tasks().isEmpty());

        pickCategory(info, 0);
        ((EditText) info.findViewById(R.id.info_memo)).setText("read");
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        List<Task> saved = tasks();
        assertEquals(1, saved.size());
        assertEquals(mApp.getString(R.string.db_init_category_book), saved.get(0).getCategory().getName());
        assertEquals("read", saved.get(0).getMemo());
        // Two pauses, matching the two pause periods begun by the three taps above.
        assertEquals(2, saved.get(0).getPauseList().size());
        for (Pause pause : saved.get(0).getPauseList()) {
            assertNotEquals(0L, pause.getEndTimeInMillis());
        }
        // Saving puts the timer state back to 0 and drops the stored start time, then starts
        // MainActivity and finishes.
        assertEquals(0, mApp.getTimerState());
        assertFalse(mApp.getSharedPreferences("TimerData", 0).contains("CurrentTaskStartTime"));
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void modifyEditsMemoCategoryAndTimesThroughTheTimeDialog() {
        // The edited task is 10:00 to 11:00; the second seeded task, 12:00 to 13:00, is what the
        // overlap checks run against.
        Task task = seed(mYesterday + 10 * HOUR, mYesterday + 11 * HOUR, 1);
        seed(mYesterday + 12 * HOUR, mYesterday + 13 * HOUR, 2);
        InfoActivity info = open(taskIntent(1, task));
        assertEquals(mApp.getString(R.string.confirm), ((TextView) info.findViewById(R.id.info_confirm_tv)).getText().toString());
        // Opened from a feed row, confirm reads Confirm and the remove button is shown.
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_remove).getVisibility());

        info.findViewById(R.id.info_elapsedtime_tv).performClick();
        AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
        pick(timeDialog, R.id.info_edit_starttime_hourpicker, 12);
        // A start of 12:00 against the 11:00 end is refused with the timeoverlapped message.
        assertEquals(mApp.getString(R.string.info_error_timeoverlapped), confirmTimes(timeDialog));
        pick(timeDialog, R.id.info_edit_starttime_hourpicker, 11);
        pick(timeDialog, R.id.info_edit_endtime_hourpicker, 14);
        // 11:00 to 14:00 would cover the other task's 12:00 to 13:00, so it is refused with the
        // timeduplicated message.
        assertEquals(mApp.getString(R.string.info_error_timeduplicated), confirmTimes(timeDialog));
        pick(timeDialog, R.id.info_edit_starttime_hourpicker, 9);
        pick(timeDialog, R.id.info_edit_endtime_hourpicker, 11);
        // 09:00 to 11:00 meets no other task, so no error dialog appears and the time dialog
        // closes.
        assertNull(confirmTimes(timeDialog));
        assertFalse(timeDialog.isShowing());
        // 09:00 to 11:00 is two hours, shown as 02:00:00.
        assertEquals("02:00:00", ((TextView) info.findViewById(R.id.info_elapsedtime_tv)).getText().toString());

        // Position 3 is expected to be the exercise category, checked at the end.
        pickCategory(info, 3);
        ((EditText) info.findViewById(R.id.info_memo)).setText("run");
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        // Editing an existing task reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Task read = Task.retrieveTaskFromDB(mApp, task.getId());
        assertEquals(mYesterday + 9 * HOUR, read.getStartTimeInMillis());
        assertEquals(mYesterday + 11 * HOUR, read.getEndTimeInMillis());
        assertEquals(mApp.getString(R.string.db_init_category_exercise), read.getCategory().getName());
        assertEquals("run", read.getMemo());
        // Still two tasks, so the edit updated the row in place instead of adding one.
        assertEquals(2, tasks().size());
    }

    @Test
    public void removeDeletesTheTaskAfterTheConfirmDialog() {
        Task task = seed(mYesterday + 10 * HOUR, mYesterday + 11 * HOUR, 1);
        InfoActivity info = open(taskIntent(1, task));
        info.findViewById(R.id.info_remove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Remove first asks for confirmation; nothing is deleted until the positive button.
        assertEquals(mApp.getString(R.string.info_diaglog_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tasks().isEmpty());
        assertTrue(info.isFinishing());
    }

    @Test
    public void addsRefuseNoCategoryAndZeroTimeThenSave() {
        // requestType 2: a blank task, start = end = now.
        InfoActivity blank = open(new Intent(mApp, InfoActivity.class).putExtra("requestType", 2));
        ((View) blank.findViewById(R.id.info_confirm_image).getParent()).performClick();
        assertEquals(mApp.getString(R.string.info_error_categoryunselected), ShadowToast.getTextOfLatestToast());
        // Position 1 supplies a category, so the next confirm reaches the time check.
        pickCategory(blank, 1);
        ((View) blank.findViewById(R.id.info_confirm_image).getParent()).performClick();
        // A blank task starts and ends at the same moment, so its zero elapsed time is refused
        // with a toast and the activity stays open.
        assertEquals(mApp.getString(R.string.info_error_elapsedtimezero), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());
        assertTrue(tasks().isEmpty());

        // requestType 4: the 2-hour task dropped on the Home chart.
        Task dropped = new Task(mApp, mYesterday + 8 * HOUR);
        // The dropped task is built in memory and never stored, so saving it must insert a new
        // row.
        dropped.setEndTime(mYesterday + 10 * HOUR);
        InfoActivity info = open(taskIntent(4, dropped));
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        // Without a category the dropped task is not saved either.
        assertTrue(tasks().isEmpty());
        pickCategory(info, 2);
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        assertTrue(info.isFinishing());
        List<Task> saved = tasks();
        assertEquals(1, saved.size());
        // 08:00 to 10:00 gives a total task time of 2 * HOUR.
        assertEquals(2 * HOUR, saved.get(0).getTotalTaskTimeInMillis());
        assertEquals(mApp.getString(R.string.db_init_category_creativeworks), saved.get(0).getCategory().getName());
    }

    @Test
    public void lastCategoryEntryOpensEditorWhoseNewCategoryIsSetOnTheTask() {
        // The task is stored directly instead of through seed so it also keeps the memo "novel";
        // the memo typed below must replace it.
        Task task = new Task(mApp, mYesterday + 10 * HOUR);
        task.setEndTime(mYesterday + 11 * HOUR);
        task.setCategory(Category.retrieveCategoryFromDB(mApp, 1));
        task.setMemo("novel");
        Task.updateTaskIntoDB(mApp, task);
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, taskIntent(1, task)).setup();
        InfoActivity info = controller.get();
        ((EditText) info.findViewById(R.id.info_memo)).setText("scales");
        // Position 10 is the last entry of an eleven-item list: ten categories, then the add-new
        // item, which starts the category editor for a result.
        AlertDialog dialog = pickCategory(info, 10);
        assertEquals(11, shadowOf(dialog).getAdapter().getCount());
        assertEquals(mApp.getString(R.string.db_init_category_book), shadowOf(dialog).getAdapter().getItem(0));
        assertEquals(mApp.getString(R.string.timer_addnewcategory), shadowOf(dialog).getAdapter().getItem(10));
        Intent editIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SettingsCategoryEditActivity.class.getName(), editIntent.getComponent().getClassName());
        // The editor is opened with calltype 0.
        assertEquals(0, editIntent.getIntExtra("calltype", -1));

        // Cancel returns no data: the task keeps its category.
        SettingsCategoryEditActivity edit = Robolectric.buildActivity(SettingsCategoryEditActivity.class, editIntent).setup().get();
        clickText(edit.getWindow().getDecorView(), mApp.getString(R.string.cancel));
        // Cancel gives RESULT_CANCELED with no data, so the category shown on return stays the
        // book category.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        returnFromEditor(controller, editIntent, edit);
        assertEquals(mApp.getString(R.string.db_init_category_book), ((TextView) info.findViewById(R.id.info_categoryname_tv)).getText().toString());

        // Save without a name is refused; with a name and a colour it inserts and returns the category.
        edit = Robolectric.buildActivity(SettingsCategoryEditActivity.class, editIntent).setup().get();
        clickText(edit.getWindow().getDecorView(), mApp.getString(R.string.save));
        // Save with an empty name is refused and the editor stays open.
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.settings_category_edit_name)).setText("Piano");
        GridView colors = (GridView) edit.findViewById(R.id.settings_category_edit_colors);
        // The colour at grid position 4 is later expected back as colour id 5.
        colors.performItemClick(null, 4, 4);
        clickText(edit.getWindow().getDecorView(), mApp.getString(R.string.save));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The new category comes back in the result intent under "newcategory" and equals the row
        // just inserted.
        Category created = shadowOf(edit).getResultIntent().getParcelableExtra("newcategory");
        assertEquals(created, Category.retrieveCategoryFromDB(mApp, created.getId()));
        assertEquals("Piano", created.getName());
        // The new category is given priority 10.
        assertEquals(10, created.getPriority());
        assertEquals(5, created.getColorId());

        returnFromEditor(controller, editIntent, edit);
        // On return the new category's name replaces the chosen one on the screen.
        assertEquals("Piano", ((TextView) info.findViewById(R.id.info_categoryname_tv)).getText().toString());
        ((View) info.findViewById(R.id.info_confirm_image).getParent()).performClick();
        Task read = Task.retrieveTaskFromDB(mApp, task.getId());
        assertEquals(created.getId(), read.getCategory().getId());
        // The memo typed before leaving for the editor survives the round trip and is stored with
        // the new category's id.
        assertEquals("scales", read.getMemo());
    }
}
