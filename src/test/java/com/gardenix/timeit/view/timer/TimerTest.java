/*
 * Robolectric tests that drive TimerActivity against a freshly seeded database and the "TimerData"
 * preferences the timer writes to. Opening the activity is enough to start timing. The tests then
 * click its views, advance the main looper's clock, and check the application's timer state, the
 * stored start and pause times, and the activities the timer launches. The category round trip
 * replays the Android lifecycle by hand: stop the timer, run the selector, hand its result back,
 * then restart the timer. clickText finds buttons by their label where no view id is used.
 */
package com.gardenix.timeit.view.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.view.categoryselector.CategorySelectorActivity;
import com.gardenix.timeit.view.info.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private TimeItApplication mApp;
    private SharedPreferences mTimerData;

    @Before
    public void setUp() {
        mApp = (TimeItApplication) RuntimeEnvironment.getApplication();
        // Seeds the database, including the initial categories that the selector lists and the
        // assertions name.
        new DbHelper(mApp).init(mApp);
        mTimerData = mApp.getSharedPreferences("TimerData", 0);
    }

    private void idle(int seconds) {
        // Moves the main looper's clock forward and runs every delayed task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ActivityController<TimerActivity> openTimer() {
        // setup() runs create, start and resume, so the timer is already running when this
        // returns.
        return Robolectric.buildActivity(TimerActivity.class, new Intent(mApp, TimerActivity.class)).setup();
    }

    @Test
    public void timerStartsPausesResumesTakesCategoryAndStops() {
        ActivityController<TimerActivity> controller = openTimer();
        TimerActivity timer = controller.get();
        // State 1 is running and 2 is pausing, as the pause clicks below toggle between them.
        assertEquals(1, mApp.getTimerState());
        assertNotEquals(0L, mTimerData.getLong("CurrentTaskStartTime", 0));
        Button categoryButton = (Button) timer.findViewById(R.id.timer_category_button);
        assertEquals(mApp.getString(R.string.datastructure_category_defaultname), categoryButton.getText().toString());

        idle(2);
        assertEquals("00", ((TextView) timer.findViewById(R.id.timer_fronttv)).getText().toString());
        timer.findViewById(R.id.timer_pause).performClick();
        assertEquals(2, mApp.getTimerState());
        idle(2);
        timer.findViewById(R.id.timer_pause).performClick();
        assertEquals(1, mApp.getTimerState());
        // The finished pause stays on the task, and its start time is written as one
        // comma-separated entry.
        assertEquals(1, mApp.getCurrentTask().getPauseList().size());
        assertEquals(1, mTimerData.getString("PauseStartTimeList", "").split(",").length);

        // The category button opens the selector; the picked card's id becomes the task's category.
        categoryButton.performClick();
        Intent selectorIntent = shadowOf(timer).getNextStartedActivity();
        assertEquals(CategorySelectorActivity.class.getName(), selectorIntent.getComponent().getClassName());
        // Stopping the timer first follows the real order, in which the selector covers it.
        controller.pause().stop();
        CategorySelectorActivity selector = Robolectric.buildActivity(CategorySelectorActivity.class, selectorIntent).setup().get();
        RecyclerView grid = (RecyclerView) selector.findViewById(R.id.categoryselector_recyclerview);
        // Measuring and laying out by hand makes the RecyclerView create its child cards; without
        // this, getChildAt(2) has nothing to return.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        // The third card is expected to be the creative-works category.
        grid.getChildAt(2).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result is delivered before restart and resume, the order Android uses, so the timer
        // has the new category when it returns to the foreground.
        shadowOf(timer).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        controller.restart().resume();
        assertEquals(mApp.getString(R.string.db_init_category_creativeworks), mApp.getCurrentTask().getCategory().getName());
        assertEquals(mApp.getString(R.string.db_init_category_creativeworks), categoryButton.getText().toString());
        assertEquals(1, mApp.getTimerState());

        // The stop button is found by its label inside the timer's background layout.
        clickText(timer.findViewById(R.id.timer_bg_ll), mApp.getString(R.string.timer_stopbutton));
        Intent infoIntent = shadowOf(timer).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        assertEquals(InfoActivity.REQUEST_TYPE_SAVE, infoIntent.getIntExtra("requestType", -1));
    }

    @Test
    public void cancelClearsTheTimerWithoutSaving() {
        TimerActivity timer = openTimer().get();
        idle(3);
        // Cancel asks for confirmation, and the dialog's positive button confirms it.
        clickText(timer.findViewById(R.id.timer_bg_ll), mApp.getString(android.R.string.cancel));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirmation run before the checks.
        idle(1);
        assertEquals(0, mApp.getTimerState());
        // Reading back the default 0 shows the stored start time was removed or reset.
        assertEquals(0L, mTimerData.getLong("CurrentTaskStartTime", 0));
        assertTrue(timer.isFinishing());
        // With no filters this returns every saved task, and none may exist.
        assertTrue(Task.retrieveTasksFromDB(mApp, null, null, null, null, null).isEmpty());
        assertNull(shadowOf(timer).getNextStartedActivity());
    }

    /**
     * Searches depth-first from view for the first TextView (Buttons included) whose text equals
     * text, and clicks it. contentEquals compares characters, so styled text still matches. The
     * method returns what performClick returns; if a match returns false, the search goes on to
     * later siblings.
     */
    public static boolean clickText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
