/*
 * Lets the user review and finish one time-tracking task: pick its category, type a memo, adjust
 * its start and end to the minute, and then save, update or delete it. onCreate chooses the Task
 * from the request-type extra. ADD gets a fresh task spanning the current moment. MODIFY and
 * ADD_FROM_MAIN get a task parcelled in the intent. Every other type stops the application's
 * running task and takes it over. The category dialog, the time dialog and the memo field all
 * change that single mTask and set mModified. onConfirmClick then uses the request type to
 * validate the task, write it through Task.updateTaskIntoDB, refresh widgets and send analytics.
 * Time edits happen on two Calendar copies while the dialog is open, and reach the task only after
 * isTimeValid has rejected reversed or overlapping ranges.
 */
package com.gardenix.timeit.view.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Pause;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.service.sync.TimeitSyncService;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.smartlog.SmartLogEngine;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.settings.SettingsCategoryEditActivity;
import com.gardenix.timeit.widget.WidgetFull;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * InfoActivity: An activity using which the user can fill out the detailed information for
 * the given task, such as category and memo.
 */

public class InfoActivity extends AppCompatActivity {
    /**
     * Used both as the log tag and as the analytics screen name set at the end of onCreate.
     */
    public static final String TAG = "InfoActivity";

    //Request type (how this Activity is called)
    public static final String REQUEST_TYPE = "requestType";
    /**
     * Default used when the intent has no request-type extra; it falls into onCreate's final
     * branch, which stops the running task and saves it as a new record.
     */
    public static final int REQUEST_TYPE_SAVE = 0;
    /**
     * Edits an existing task passed as a parcel; the only type that keeps the remove row visible,
     * skips the category check and returns RESULT_OK.
     */
    public static final int REQUEST_TYPE_MODIFY = 1;
    /**
     * Builds an empty task in onCreate; when the timer is running, isTimeValid checks the new
     * range against the running task rather than the database.
     */
    public static final int REQUEST_TYPE_ADD = 2;
    public static final int REQUEST_TYPE_SAVE_FROM_NOTI = 3; //Requested from notification
    /**
     * Takes its task from the TASK extra like MODIFY, but is saved through the same category and
     * zero-duration checks as ADD.
     */
    public static final int REQUEST_TYPE_ADD_FROM_MAIN = 4; //Added to task gap in main screen
    /**
     * Read once in onCreate; every click handler branches on it.
     */
    private int mRequestType;

    //Extra key for the task to be modified.
    public static final String TASK = "task";

    //RecommendedCategory
    private static final String NO_RECOMMENDED_CATEGORY = "noRecommendedCategory";
    /**
     * Name of the category SmartLog predicted for the task's span, or the NO_RECOMMENDED_CATEGORY
     * marker; on save it is compared by name with the chosen category to log a hit, a miss or no
     * prediction.
     */
    private String mRecommendedCategory;

    //Task data
    private int mState; //Used for TimerState

    //Timer data
    private Task mTask;
    /**
     * Pause in progress when the timer was stopped; only filled in the save flows, and added to
     * the task on save only when the captured state was pausing.
     */
    private Pause mPause;

    //TimePicker variables
    private AlertDialog mEditTimeDialog;
    /**
     * Rebuilt by every onTimeClick; the value listener reads the month pickers and lowers or
     * raises the day pickers' maximum through these fields.
     */
    private NumberPicker mStartYearPicker;
    private NumberPicker mStartMonthPicker;
    private NumberPicker mStartDatePicker;
    private NumberPicker mStartHourPicker;
    private NumberPicker mStartMinPicker;
    private NumberPicker mEndYearPicker;
    private NumberPicker mEndMonthPicker;
    private NumberPicker mEndDatePicker;
    private NumberPicker mEndHourPicker;
    private NumberPicker mEndMinPicker;
    /**
     * Working copies of the task's start and end, cut down to whole minutes; the pickers change
     * these and they reach the task only in onEditTimeConfirmClick.
     */
    private Calendar mStartTimePickerCal;
    private Calendar mEndTimePickerCal;

    //TextView/EditText
    private TextView mCategoryNameTv;
    private TextView mElapsedTimeTv;
    private EditText mMemoEditText;
    private TextView mConfirmTv; //"confirm" text on the lower left corner.
    private ImageView mConfirmButtonImage; //Image for the same button.

    // For validity checks
    private boolean mCategoryChanged;
    /**
     * Set by any category, memo or time edit; in MODIFY mode it alone decides whether the database
     * is written.
     */
    private boolean mModified;
    /**
     * Memo as it stood when the screen opened; onConfirmClick compares the field text with it to
     * detect an edit.
     */
    private String mMemoOriginal;

    //Wearable connection
    private GoogleApiClient mGoogleApiClient;

    //Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    //GAs
    private int[] GACount = {0,0,0,0,0};

    /**
     * Binds views, loads the task for the request type, sets up the memo field and confirm button,
     * asks SmartLog for a category prediction and connects the wearable client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set content view
        setContentView(R.layout.activity_info);

        // Initialize views
        mCategoryNameTv = (TextView)findViewById(R.id.info_categoryname_tv);
        mElapsedTimeTv = (TextView)findViewById(R.id.info_elapsedtime_tv);
        mMemoEditText = (EditText)findViewById(R.id.info_memo);
        mConfirmTv = (TextView)findViewById(R.id.info_confirm_tv);
        mConfirmButtonImage = (ImageView)findViewById(R.id.info_confirm_image);

        //Get the intention
        Intent intent = getIntent();
        // A missing extra falls back to SAVE, so a bare launch stops and saves whatever task is
        // running.
        mRequestType = intent.getIntExtra(REQUEST_TYPE, REQUEST_TYPE_SAVE);

        //Initialize Task Data & initialize buttons based on request type
        if(mRequestType == REQUEST_TYPE_ADD){ //If the request type is "ADD"
            // Start and end are both now, so the total time is zero until the user edits the
            // times; onConfirmClick refuses to add a zero-length task.
            mTask = new Task(InfoActivity.this);
            mTask.setStartTime(System.currentTimeMillis());
            mTask.setEndTime(System.currentTimeMillis());

        } else if(mRequestType == REQUEST_TYPE_MODIFY || mRequestType == REQUEST_TYPE_ADD_FROM_MAIN) {
            // Get the passed task.
            mTask = intent.getParcelableExtra(TASK);
        } else {
            // Reached for SAVE, SAVE_FROM_NOTI and any unrecognised request type.
            TimeItApplication app = (TimeItApplication)getApplication();

            //If this request comes from notification panel, remove the notification and
            //send the analytics event about notification.
            if(mRequestType == REQUEST_TYPE_SAVE_FROM_NOTI){
                //Remove notification panel from screen
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                //Send Google Analytics event
                Tracker t = app.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
                // Counts presses of the notification's stop button, which is the only way this
                // branch is entered with SAVE_FROM_NOTI.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Notification")
                        .setAction("Notification Stop Button Click")
                        .build());
            }

            // The task is stopped first, and only then are the state, task and pause read, so all
            // three describe the stopped task.
            app.stopCurrentTask();

            //Keep the timer state before Timer stops
            mState = app.getTimerState();

            //Retrieve current task & pause.
            mTask = app.getCurrentTask();
            // mPause and mState are set only in this branch; in ADD and MODIFY flows mPause stays
            // null and mState keeps its default of 0.
            mPause = app.getCurrentPause();

            mCategoryChanged = false;
        }

        //Memo-related variables
        mMemoOriginal = mTask.getMemo();
        // No change recorded yet; later category, memo and time edits set this to true.
        mModified = false;

        // Set attributes of mMemoEditText for improved UX.
        mMemoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Single-line mode with horizontal scrolling turned off and up to four lines lets a long
        // memo wrap on screen while the keyboard shows a Done action instead of inserting line
        // breaks.
        mMemoEditText.setSingleLine(true);
        mMemoEditText.setLines(1);
        mMemoEditText.setMaxLines(4);
        mMemoEditText.setHorizontallyScrolling(false);
        mMemoEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        //Set memo (for tasks in feed) once, so a return to this screen keeps what was typed.
        String memo = mTask.getMemo();
        // An empty memo leaves the field untouched; otherwise the stored memo is shown for
        // editing.
        if(!memo.equals("")){
            mMemoEditText.setText(mTask.getMemo());
        }

        //If the request type is "ADD" or "STOP", change do-complete button into "save".
        if(mRequestType == REQUEST_TYPE_SAVE || mRequestType == REQUEST_TYPE_SAVE_FROM_NOTI || mRequestType == REQUEST_TYPE_ADD || mRequestType == REQUEST_TYPE_ADD_FROM_MAIN){
            // Every type except MODIFY stores a new record, so the button reads Save and the
            // remove row and its divider are hidden.
            mConfirmTv.setText(R.string.save);
            // The light check icon marks that no real category is chosen yet; choosing one
            // switches it to the blue icon.
            if(mTask.getCategory().getId() == Category.DEFAULT_CATEGORY_ID) {
                mConfirmButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_64_light));
            }

            LinearLayout removeLayout = (LinearLayout)findViewById(R.id.info_remove);
            LinearLayout dividerLayout = (LinearLayout)findViewById(R.id.info_divider);
            removeLayout.setVisibility(View.GONE);
            dividerLayout.setVisibility(View.GONE);

        } else if(mRequestType == REQUEST_TYPE_MODIFY){
            // MODIFY keeps the remove row and labels the button Confirm.
            mConfirmTv.setText(R.string.confirm);
        }

        //SmartLog
        SmartLogEngine smartLog = SmartLogEngine.getInstance(this.getApplicationContext());
        // The prediction depends only on the task's start and end; just its name is kept for the
        // comparison at save time.
        Category recommendedCategory = smartLog.getPredictedCategory(mTask.getStartTimeInMillis(), mTask.getEndTimeInMillis());

        //Google Analytics
        Tracker t = ((TimeItApplication) getApplication()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);

        // A null prediction is recorded as the marker string so that the later comparison never
        // has to handle null.
        if (recommendedCategory != null){
            mRecommendedCategory = recommendedCategory.getName();
        } else {
            mRecommendedCategory = NO_RECOMMENDED_CATEGORY;
        }

        // Reports a screen view under this activity's tag.
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        // The client stays connected while the screen lives; the save flow sends the timer-stop
        // message through it, and onDestroy disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();

        //Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Refreshes the category label and elapsed time each time the screen returns to the
     * foreground, for example after the add-category screen closes.
     */
    @Override
    protected void onResume(){
        super.onResume();

        //Set category name and color
        mCategoryNameTv.setText(mTask.getCategory().getName());
        // The default category is shown in the light text colour; any other category uses the dark
        // one.
        if(mTask.getCategory().getId() == Category.DEFAULT_CATEGORY_ID){
            mCategoryNameTv.setTextColor(getResources().getColor(R.color.text_light));
        } else {
            mCategoryNameTv.setTextColor(getResources().getColor(R.color.text_dark));
        }

        long elapsedTime;
        // Only the save flows set mState, so a task that was paused when stopped shows the
        // application's paused elapsed time; every other case shows the task's own total.
        if(mState == TimeItApplication.TIMER_STATE_PAUSING){
            //If it comes from notification panel and the timer is paused, get the time elapsed when paused.
            TimeItApplication app = (TimeItApplication)getApplication();
            elapsedTime = app.getElapsedTimeWhenPausing();
        } else {
            elapsedTime = mTask.getTotalTaskTimeInMillis(); // If currently running, total count
        }
        // The elapsed time is formatted as colon-separated hours, minutes and seconds.
        mElapsedTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, elapsedTime));
    }

    /**
     * Request code 0 is the add-category screen started from the category dialog; its result
     * carries the new category under "newcategory".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        //Response from onCategoryClick, where the user adds category in case there's no category yet,
        //and select category.

        switch(requestCode){
            case 0:
                // A cancelled or back-pressed result gives null data and leaves the category
                // unchanged.
                if(data != null) {
                    Category newCategoryToMove = data.getParcelableExtra("newcategory");
                    mTask.setCategory(newCategoryToMove);
                    mCategoryNameTv.setText(newCategoryToMove.getName());
                    mCategoryNameTv.setTextColor(getResources().getColor(R.color.text_dark));
                    // The icon turns blue, the same as in the category dialog whenever a
                    // non-default category is picked.
                    mConfirmButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_64_blue));

                    mModified = true;
                }
        }
    }

    /**
     * Records any memo edit, then branches by request type. ADD types validate and insert. MODIFY
     * writes only if something changed. The save types validate, insert, reset the timer, notify
     * the wearable and log analytics before returning to the main screen.
     */
    public void onConfirmClick(View v){
        Tracker t = ((TimeItApplication)getApplication()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);

        // The memo counts as modified whenever the field text differs from the memo at open,
        // including when it is cleared.
        String memoModified = mMemoEditText.getText().toString();
        if(!mMemoOriginal.equals(memoModified)){
            mModified = true;

            //Google Analytics: Memo modification in Feed
            if(mRequestType == REQUEST_TYPE_MODIFY){
                t = ((TimeItApplication)getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("InfoActivity") //Category
                        .setAction("Modification in Feed") //Action
                        .setLabel("Memo")
                        .build());
            }

            //Google Analytics: Memo user activeness
            if(mMemoOriginal != null){
                // Two activeness events are sent per memo change; the second carries the length of
                // the memo as it was before editing, not the new text.
                t.send(new HitBuilders.EventBuilder()
                    .setCategory("InfoActivity") //Category
                    .setAction("Memo Application Activeness") //Action
                    .setLabel("Event Count")
                    .build());
                t.send(new HitBuilders.EventBuilder()
                    .setCategory("InfoActivity") //Category
                    .setAction("Memo ApplicationActiveness") //Action
                    .setLabel("Memo Length")
                    .setValue(mMemoOriginal.length())
                    .build());
            }

            // The new memo is copied into the task only when it differs, so an unchanged memo
            // never sets mModified.
            mTask.setMemo(memoModified);
        }

        // An add needs a real category and a non-zero duration; on either failure a toast appears
        // and the screen stays open for correction.
        if(mRequestType == REQUEST_TYPE_ADD || mRequestType == REQUEST_TYPE_ADD_FROM_MAIN){ //Add
            if(mTask.getCategory().getId() == Category.DEFAULT_CATEGORY_ID){ //No category selected
                Toast.makeText(this, R.string.info_error_categoryunselected, Toast.LENGTH_SHORT).show();
            } else if (mTask.getTotalTimeInMillis() == 0){
                Toast.makeText(this, R.string.info_error_elapsedtimezero, Toast.LENGTH_SHORT).show();
            } else {
                // Writes the task and redraws the full widget before the screen closes.
                Task.updateTaskIntoDB(this, mTask); //New Task added
                WidgetFull widget = new WidgetFull();
                widget.setFullWidget(InfoActivity.this);
                // The task reference is dropped right after the write, so this screen keeps no
                // task that could be written a second time.
                mTask = null; // Avoid to update existing task
                finish();
            }
        } else {
            // The database is written only when something changed, but RESULT_OK is returned
            // either way so the caller can refresh.
            if(mRequestType == REQUEST_TYPE_MODIFY){ //Modify
                if(mModified){
                    Task.updateTaskIntoDB(this, mTask);
                }

                setResult(Activity.RESULT_OK);
                finish();

            } else { //Save
                // Saving also requires a real category; there is no zero-duration check here
                // because the task came from the running timer.
                if(mTask.getCategory().getId() == Category.DEFAULT_CATEGORY_ID){ //No category selected
                    Toast.makeText(this, R.string.info_error_categoryunselected, Toast.LENGTH_SHORT).show();
                } else {
                    //If the timer is paused, add the pause to task
                    if(mState == TimeItApplication.TIMER_STATE_PAUSING){
                        // The open pause is added to the task before the write, so the stored task
                        // includes the paused span.
                        mTask.addPause(mPause);
                    }

                    // The database write happens before the application's current task is cleared
                    // below.
                    Task.updateTaskIntoDB(this, mTask); //New Task added

                    //Stop the timer and update widgets
                    TimeItApplication app = (TimeItApplication)getApplication();

                    //Change the timerstate
                    app.clearCurrentTask();
                    // With the current task cleared, the timer returns to its ready state and the
                    // widgets are redrawn for a stop.
                    app.setTimerState(TimeItApplication.TIMER_STATE_READY);
                    app.updateWidgets(TimeItApplication.TIMER_ACTION_STOP);

                    //Update new Data to Wearable
                    HashMap<String, Integer> dataMap = new HashMap<String, Integer>();
                    // The wearable is told that the timer stopped, using the sync service's
                    // request-type key.
                    dataMap.put(TimeitSyncService.HASHMAP_KEY_TIMERDATA_REQUESTTYPE, TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_STOP);
                    TimeitSyncService.sendTimerData(mGoogleApiClient, dataMap);

                    // Stops the timer service once the task is stored and the timer state reset.
                    stopService(new Intent(this, TimerService.class));

                    //Google Analytics
                    Tracker t2 = app.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);

                    //Google Analytics: Recording time elapsed per task (in minute)
                    t2.send(new HitBuilders.EventBuilder()
                        .setCategory("InfoActivity") //Category
                        .setAction("Recording Time per Task") //Action
                        .setLabel("Minute")
                        .setValue(mTask.getTotalTaskTimeInMillis() / (1000 * 60)) //Minutes elapsed
                        .build());

                    //Google Analytics: Pausing Frequency per task
                    t2.send(new HitBuilders.EventBuilder()
                        .setCategory("InfoActivity") //Category
                        .setAction("Pause Frequency per Task") //Action
                        .setLabel("Count")
                        .setValue(mTask.getPauseList().size())
                        .build());

                    //Google Analytics: How much caution is taken in saving new tasks.
                    if(mRequestType == REQUEST_TYPE_SAVE || mRequestType == REQUEST_TYPE_SAVE_FROM_NOTI){
                        // Packs the five per-field picker counters into one decimal number, two
                        // digits per field except the year at the front. For example, counts
                        // {1,0,2,0,3} give 100000000 + 20000 + 3 = 100020003.
                        int catSum = GACount[0] * 100000000;
                                catSum += GACount[1] * 1000000;
                                catSum += GACount[2] * 10000;
                                catSum += GACount[3] * 100;
                                catSum += GACount[4];

                        t2.send(new HitBuilders.EventBuilder()
                            .setCategory("InfoActivity") //Category
                            .setAction("Modification Frequency on TimePicker") //Action
                            .setLabel("When Saving")
                            .setValue(catSum)
                            .build());

                        // The counters are cleared after reporting so that any later save starts
                        // counting from zero.
                        for(int i = 0; i < GACount.length; i++){
                            GACount[i] = 0;
                        }
                    }

                    //Google Analytics: Editing time when modifying the task in Feed
                    if(mRequestType == REQUEST_TYPE_MODIFY){
                        int catSum = GACount[0] * 100000000;
                                catSum += GACount[1] * 1000000;
                                catSum += GACount[2] * 10000;
                                catSum += GACount[3] * 100;
                                catSum += GACount[4];

                        t2.send(new HitBuilders.EventBuilder()
                            .setCategory("InfoActivity") //Category
                            .setAction("Modification Frequency on TimePicker") //Action
                            .setLabel("When Modifying")
                            .setValue(catSum)
                            .build());

                        if(GACount[0] == 0 && GACount[1] == 0 && GACount[2] == 0 &&
                                GACount[3] == 0 && GACount[4] == 0 && !mModified){ //If there's no modification in this activity
                            t2.send(new HitBuilders.EventBuilder()
                                    .setCategory("InfoActivity") //Category
                                    .setAction("Modification Activity Call Without Modification") //Action
                                    .setLabel("Count")
                                    .build()); //No time modification and the activity is not modified, though the activity is called.
                        }

                        for(int i = 0; i < GACount.length; i++){
                            GACount[i] = 0;
                        }
                    }

                    //If no category was recommended
                    if(mRecommendedCategory.equals(NO_RECOMMENDED_CATEGORY)){
                        // The saved category is judged only by name against the prediction, so two
                        // categories with the same name count as a hit.
                        Log.d(TAG, "No category recommended");

                        t2.send(new HitBuilders.EventBuilder()
                                .setCategory("SmartLog")
                                .setLabel("No Category Recommendation")
                                .build());

                    } else if(mTask.getCategory().getName().equals(mRecommendedCategory)){
                        //If correctly predicted
                        Log.d(TAG, "Category recommendation hits!");
                        t2.send(new HitBuilders.EventBuilder()
                                .setCategory("SmartLog")
                                .setLabel("Category Recommendation Success")
                                .build());

                    } else {
                        //Category Recommendation is not accurate
                        Log.d(TAG, "Category recommendation doesn't hit...");

                        t2.send(new HitBuilders.EventBuilder()
                                .setCategory("SmartLog")
                                .setLabel("Category Recommendation Failure")
                                .build());
                    }

                    //Begins MainActivity
                    Intent intentToFeed = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, closing the
                    // screens above it, instead of stacking a new instance.
                    intentToFeed.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentToFeed);
                    finish();
                }
            }
        }
    }

    /**
     * Acts only in MODIFY mode. After the user confirms in a dialog, it deletes the task's row by
     * id, redraws the widget, logs the deletion and closes.
     */
    public void onRemoveClick(View v){
        if(mRequestType == REQUEST_TYPE_MODIFY){
            Log.i(TAG, "onRemove");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.info_diaglog_question);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Delete the given row from "Task" table.
                    DbHelper dbHelper = new DbHelper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // The row is matched on _id using the task's id as a bound argument; only that
                    // one row is removed.
                    db.delete("task", "_id = ?", new String[]{Long.toString(mTask.getId())});
                    db.close();
                    dbHelper.close();

                    //Update widget
                    WidgetFull f = new WidgetFull();
                    // The widget is redrawn after the delete so it no longer includes the removed
                    // task.
                    f.setFullWidget(getApplicationContext());

                    //Google Analytics: Deleting task in Feed
                    TimeItApplication app = (TimeItApplication)getApplicationContext();
                    Tracker t = app.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("InfoActivity") //Category
                            .setAction("Task Deletion in Feed") //Action
                            .setLabel("Task Deletion")
                            .build());

                    //Go back to MainActivity
                    finish();
                }
            });
            // Cancel only closes the dialog; nothing is deleted.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Do nothing
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Loads every category ordered by ascending priority and shows them in a list dialog with an
     * extra "add new category" entry at the end. Picking an existing category applies it at once;
     * picking the last entry opens the add-category screen.
     */
    public void onCategoryClick(View v){
        //Make category list
        final ArrayList<Category> categoryList = new ArrayList<Category>();
        ArrayList<String> categoryNameList = new ArrayList<String>();

        DbHelper dbHelper = new DbHelper(InfoActivity.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Get the cursor
        Cursor cursor = db.query("categoty",
                new String[]{"_id", "name", "colorid", "priority"},
                null, null, null, null, "priority ASC");

        // categoryList and categoryNameList are filled in step, so each index points to the same
        // category in both; the name list gets one extra entry after the loop.
        while(cursor.moveToNext()){
            long catId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String strName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long catColorId = cursor.getLong(cursor.getColumnIndexOrThrow("colorid"));
            long catPriority = cursor.getLong(cursor.getColumnIndexOrThrow("priority"));
            Category category = new Category(catId, strName, catColorId, catPriority);

            categoryList.add(category);
            categoryNameList.add(strName);
        }

        // Added after the loop, so its position equals categoryList.size(); the click handler uses
        // that to tell it apart from a real category.
        categoryNameList.add(getResources().getString(R.string.timer_addnewcategory)); //Add new category button

        //Release
        cursor.close();
        db.close();
        dbHelper.close();

        //Create AlertDialog
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryNameList){
            // Each row is restyled as it is drawn: 18sp light sans-serif text in the dark colour,
            // with padding of 60 left, 40 top, 20 right and 40 bottom.
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view = super.getView(position, convertView, parent);

                //Set Parameters
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(18);
                tv.setTextColor(getResources().getColor(R.color.text_dark));
                tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                tv.setPadding(60, 40, 20, 40);

                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Check if the last item is clicked. If they are, create and start SettingsCategoryActivity to add new category.
                //If not (category is already made), move the category to TimeActivity.
                if (which == categoryList.size()) {
                    //Add new category.
                    Intent settingsAddCategoryintent = new Intent(getApplicationContext(), SettingsCategoryEditActivity.class);
                    // Call type 0 and request code 0 pair with case 0 in onActivityResult, which
                    // applies the category created there.
                    settingsAddCategoryintent.putExtra("calltype", 0);
                    startActivityForResult(settingsAddCategoryintent, 0);
                } else {
                    //Select category (take it in current task)
                    Category newCategoryToMove = categoryList.get(which);

                    // Choosing the category already set changes nothing and sets no flags.
                    if(mTask.getCategory().getId() != newCategoryToMove.getId()) {
                        mTask.setCategory(newCategoryToMove);
                        mCategoryNameTv.setText(newCategoryToMove.getName());

                        // Choosing the default category again greys out the label and icon, so
                        // confirming will fail the category check.
                        if(mTask.getCategory().getId() == Category.DEFAULT_CATEGORY_ID){
                            mCategoryNameTv.setTextColor(getResources().getColor(R.color.text_light));
                            mConfirmButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_64_light));
                        } else {
                            mCategoryNameTv.setTextColor(getResources().getColor(R.color.text_dark));
                            mConfirmButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_64_blue));
                            if (!mTask.getCategory().getName().equals(mRecommendedCategory)) {
                            }
                        }

                        //Update widgets
                        TimeItApplication app = (TimeItApplication)getApplication();
                        // The widgets are redrawn right away so they show the new category before
                        // anything is saved.
                        app.updateWidgets(TimeItApplication.TIMER_ACTION_CATEGORY_CHANGED);

                        // mCategoryChanged makes onEditTimeConfirmClick send a
                        // category-modification event; mModified makes a MODIFY confirm write the
                        // task.
                        mCategoryChanged = true;
                        mModified = true;
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the start and end time dialog, with five pickers each for year, month, day, hour and
     * minute. The pickers are seeded from the task and all share one listener that edits the
     * minute-cut working calendars.
     */
    public void onTimeClick(View v){
        //Edit time in taskdata
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_info_edit_time, null);

        mStartTimePickerCal = Calendar.getInstance();
        // Cuts off seconds and milliseconds, e.g. a time of 125,432 ms drops 125,432 % 60,000 =
        // 5,432 ms and becomes 120,000 ms; isTimeChanged compares against the same cut values.
        mStartTimePickerCal.setTimeInMillis(mTask.getStartTimeInMillis() - mTask.getStartTimeInMillis() % 60000); // Truncate seconds
        mEndTimePickerCal = Calendar.getInstance();
        mEndTimePickerCal.setTimeInMillis(mTask.getEndTimeInMillis() - mTask.getEndTimeInMillis() % 60000); // Truncate seconds

        mStartYearPicker = (NumberPicker)customView.findViewById(R.id.info_edit_starttime_yearpicker);
        mStartMonthPicker = (NumberPicker)customView.findViewById(R.id.info_edit_starttime_monthpicker);
        mStartDatePicker = (NumberPicker)customView.findViewById(R.id.info_edit_starttime_datepicker);
        mStartHourPicker = (NumberPicker)customView.findViewById(R.id.info_edit_starttime_hourpicker);
        mStartMinPicker = (NumberPicker)customView.findViewById(R.id.info_edit_starttime_minpicker);
        // The year can range from 30 years before the task's year up to that year; wrapping is off
        // so scrolling stops at either end instead of jumping around.
        mStartYearPicker.setMaxValue(mTask.getStartTimeCalendar().get(Calendar.YEAR));
        mStartYearPicker.setMinValue(mTask.getStartTimeCalendar().get(Calendar.YEAR) - 30);
        mStartYearPicker.setValue(mTask.getStartTimeCalendar().get(Calendar.YEAR));
        mStartYearPicker.setTag("syear");
        mStartYearPicker.setOnValueChangedListener(onPickerValueChangedListener);
        // Blocking focus for descendants stops the picker's inner text field from taking focus and
        // opening the keyboard.
        mStartYearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartYearPicker.setWrapSelectorWheel(false);
        // Values 0 to 11 match Calendar.MONTH numbering, and the month names are shown in their
        // place.
        mStartMonthPicker.setMaxValue(11);
        mStartMonthPicker.setValue(mTask.getStartTimeCalendar().get(Calendar.MONTH));
        mStartMonthPicker.setMinValue(0);
        String[] monthArray = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        mStartMonthPicker.setDisplayedValues(monthArray);
        mStartMonthPicker.setTag("smonth");
        mStartMonthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartMonthPicker.setOnValueChangedListener(onPickerValueChangedListener);
        // The day range follows the real length of the task's month, e.g. 1 to 30 for April.
        mStartDatePicker.setMaxValue(mTask.getStartTimeCalendar().getActualMaximum(Calendar.DAY_OF_MONTH));
        mStartDatePicker.setValue(mTask.getStartTimeCalendar().get(Calendar.DAY_OF_MONTH));
        mStartDatePicker.setMinValue(1);
        mStartDatePicker.setTag("sdate");
        mStartDatePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartDatePicker.setOnValueChangedListener(onPickerValueChangedListener);
        mStartHourPicker.setMaxValue(23);
        mStartHourPicker.setValue(mTask.getStartTimeCalendar().get(Calendar.HOUR_OF_DAY));
        mStartHourPicker.setMinValue(0);
        mStartHourPicker.setTag("shour");
        mStartHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartHourPicker.setOnValueChangedListener(onPickerValueChangedListener);
        mStartMinPicker.setMaxValue(59);
        mStartMinPicker.setValue(mTask.getStartTimeCalendar().get(Calendar.MINUTE));
        mStartMinPicker.setMinValue(0);
        mStartMinPicker.setTag("smin");
        mStartMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mStartMinPicker.setOnValueChangedListener(onPickerValueChangedListener);
        mEndYearPicker = (NumberPicker)customView.findViewById(R.id.info_edit_endtime_yearpicker);
        mEndMonthPicker = (NumberPicker)customView.findViewById(R.id.info_edit_endtime_monthpicker);
        mEndDatePicker = (NumberPicker)customView.findViewById(R.id.info_edit_endtime_datepicker);
        mEndHourPicker = (NumberPicker)customView.findViewById(R.id.info_edit_endtime_hourpicker);
        mEndMinPicker = (NumberPicker)customView.findViewById(R.id.info_edit_endtime_minpicker);
        // The end pickers repeat the start setup, reading from the task's end calendar and using
        // "e" tags.
        mEndYearPicker.setMaxValue(mTask.getEndTimeCalendar().get(Calendar.YEAR));
        mEndYearPicker.setMinValue(mTask.getEndTimeCalendar().get(Calendar.YEAR) - 30);
        mEndYearPicker.setValue(mTask.getEndTimeCalendar().get(Calendar.YEAR));
        mEndYearPicker.setTag("eyear");
        mEndYearPicker.setOnValueChangedListener(onPickerValueChangedListener);
        mEndYearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndYearPicker.setWrapSelectorWheel(false);
        mEndMonthPicker.setMaxValue(11);
        mEndMonthPicker.setValue(mTask.getEndTimeCalendar().get(Calendar.MONTH));
        mEndMonthPicker.setMinValue(0);
        mEndMonthPicker.setDisplayedValues(monthArray);
        mEndMonthPicker.setTag("emonth");
        mEndMonthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndMonthPicker.setOnValueChangedListener(onPickerValueChangedListener);
        mEndDatePicker.setMaxValue(mTask.getEndTimeCalendar().getActualMaximum(Calendar.DAY_OF_MONTH));
        mEndDatePicker.setValue(mTask.getEndTimeCalendar().get(Calendar.DAY_OF_MONTH));
        mEndDatePicker.setMinValue(1);
        mEndDatePicker.setTag("edate");
        mEndDatePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndDatePicker.setOnValueChangedListener(onPickerValueChangedListener);
        mEndHourPicker.setMaxValue(23);
        mEndHourPicker.setValue(mTask.getEndTimeCalendar().get(Calendar.HOUR_OF_DAY));
        mEndHourPicker.setMinValue(0);
        mEndHourPicker.setTag("ehour");
        mEndHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndHourPicker.setOnValueChangedListener(onPickerValueChangedListener);
        mEndMinPicker.setMaxValue(59);
        mEndMinPicker.setValue(mTask.getEndTimeCalendar().get(Calendar.MINUTE));
        mEndMinPicker.setMinValue(0);
        mEndMinPicker.setTag("emin");
        mEndMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndMinPicker.setOnValueChangedListener(onPickerValueChangedListener);

        builder.setView(customView);
        // The dialog is kept in a field so that onEditTimeConfirmClick and onEditTimerCancelClick
        // can dismiss it.
        mEditTimeDialog = builder.create();
        mEditTimeDialog.show();
    }

    //Change date and time when the picker's variables is changed.
    private NumberPicker.OnValueChangeListener onPickerValueChangedListener = new NumberPicker.OnValueChangeListener(){
        // Chooses the calendar and field from the picker's tag. Year and month are moved by the
        // change in value, and day, hour and minute are set directly; each change adds one to the
        // GACount slot for that field, shared by start and end.
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal){
            String tag = (String) picker.getTag();
            if (tag == "syear") {
                mStartTimePickerCal.add(Calendar.YEAR, newVal - oldVal);
                // Value 1 is February, the only month whose length depends on the year; e.g. going
                // from 2020 to 2021 lowers the day maximum from 29 to 28.
                if (mStartMonthPicker.getValue() == 1) {
                    mStartDatePicker.setMaxValue(mStartTimePickerCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                GACount[0]++;
            } else if (tag == "smonth") {
                // Adding the month difference keeps the day within range, since Calendar.add
                // clamps it; e.g. 31 January plus one month becomes the last day of February.
                mStartTimePickerCal.add(Calendar.MONTH, newVal - oldVal);
                // The day picker's maximum is recomputed for the new month, e.g. moving from
                // January to April lowers it from 31 to 30.
                mStartDatePicker.setMaxValue(mStartTimePickerCal.getActualMaximum(Calendar.DAY_OF_MONTH));

                GACount[1]++;
            } else if (tag == "sdate") {
                // The day, hour and minute pickers write their value straight into the calendar.
                mStartTimePickerCal.set(Calendar.DAY_OF_MONTH, newVal);

                GACount[2]++;
            } else if (tag == "shour") {
                mStartTimePickerCal.set(Calendar.HOUR_OF_DAY, newVal);

                GACount[3]++;
            } else if (tag == "smin") {
                mStartTimePickerCal.set(Calendar.MINUTE, newVal);

                GACount[4]++;
            } else if (tag == "eyear") {
                // End-year changes mirror the start handling, re-checking the day maximum only
                // when February is selected.
                mEndTimePickerCal.add(Calendar.YEAR, newVal - oldVal);
                if (mEndMonthPicker.getValue() == 1) {
                    mEndDatePicker.setMaxValue(mEndTimePickerCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                GACount[0]++;
            } else if (tag == "emonth") {
                // End-month changes mirror the start handling.
                mEndTimePickerCal.add(Calendar.MONTH, newVal - oldVal);
                mEndDatePicker.setMaxValue(mEndTimePickerCal.getActualMaximum(Calendar.DAY_OF_MONTH));

                GACount[1]++;
            } else if (tag == "edate") {
                mEndTimePickerCal.set(Calendar.DAY_OF_MONTH, newVal);

                GACount[2]++;
            } else if (tag == "ehour") {
                mEndTimePickerCal.set(Calendar.HOUR_OF_DAY, newVal);

                GACount[3]++;
            } else if (tag == "emin") {
                mEndTimePickerCal.set(Calendar.MINUTE, newVal);

                GACount[4]++;
            }
        }
    };

    /**
     * If the times are invalid, isTimeValid has already shown an error and the dialog stays open.
     * If they are valid but unchanged, the dialog just closes. Otherwise the times are copied into
     * the task, the elapsed label is updated and mModified is set.
     */
    public void onEditTimeConfirmClick(View v){
        if(isTimeValid()) {
            if(isTimeChanged()) {
                mTask.setStartTime(mStartTimePickerCal.getTimeInMillis());
                mTask.setEndTime(mEndTimePickerCal.getTimeInMillis());
                // The label now shows the start-to-end span through getTotalTimeInMillis rather
                // than the pause-aware total shown in onResume.
                mElapsedTimeTv.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS, mTask.getTotalTimeInMillis()));

                mModified = true;

                //Google Analytics: Time Modification in Feed
                if(mRequestType == REQUEST_TYPE_MODIFY){
                    TimeItApplication app = (TimeItApplication)getApplicationContext();
                    Tracker t = app.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("InfoActivity") //Category
                            .setAction("Modification in Feed") //Action
                            .setLabel("Time")
                            .build());
                }

                //If saving the running task, update widget
                if(mRequestType == REQUEST_TYPE_SAVE || mRequestType == REQUEST_TYPE_SAVE_FROM_NOTI) {
                    // When the timer's task is being saved, the widgets are redrawn to show the
                    // edited times.
                    TimeItApplication app = (TimeItApplication) getApplication();
                    app.updateWidgets(TimeItApplication.TIMER_ACTION_TIMEMODIFIED);
                }
            }
            mEditTimeDialog.dismiss();
        }

        // Sent on every press of the time confirm button once a category change has happened,
        // whether or not the times were valid.
        if(mCategoryChanged){
            TimeItApplication app = (TimeItApplication)getApplication();
            Tracker t = app.getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("InfoActivity") //Category
                    .setAction("Modification in Feed") //Action
                    .setLabel("Category") //Label
                    .build());
        }
    }

    public void onEditTimerCancelClick(View v) {
        // Closing the dialog drops the picker edits; the task keeps its times, and the next
        // onTimeClick rebuilds the calendars from it.
        mEditTimeDialog.dismiss();
    }

    /**
     * Internal Helper functions
     */
    private boolean isTimeChanged(){
        // Compares the pickers with the task's minute-cut times, so opening the dialog and
        // confirming without moving anything counts as unchanged even if the task's seconds are
        // not zero.
        return !(mStartTimePickerCal.getTimeInMillis() == mTask.getStartTimeInMillis() - mTask.getStartTimeInMillis() % 60000 && mEndTimePickerCal.getTimeInMillis() == mTask.getEndTimeInMillis() - mTask.getEndTimeInMillis() % 60000);
    }

    /**
     * Returns true only when the start is not after the end and the range does not overlap the
     * running task or a stored task; every rejection shows an error dialog before returning false.
     */
    private boolean isTimeValid(){
        long startTime = mStartTimePickerCal.getTimeInMillis();
        long endTime = mEndTimePickerCal.getTimeInMillis();
        boolean valid = false;

        // A start equal to the end passes this check, so zero-length ranges reach the overlap
        // checks.
        if(startTime > endTime){
            //Pop Up Dialog of Error
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.info_error_timeoverlapped)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (mRequestType == REQUEST_TYPE_ADD && ((TimeItApplication)getApplication()).getTimerState() == TimeItApplication.TIMER_STATE_RUNNING){
            //Invoked from TimeActivity but the timer is running. Have to check if the times are validated.
            TimeItApplication app = (TimeItApplication)getApplication();
            // Applies only to an ADD made while the timer runs: the new range is checked against
            // the span from the running task's start to now.
            long currentTaskStartedTime = app.getCurrentTask().getStartTimeInMillis();

            // Rejects the range if its end or its start falls strictly inside the running span, or
            // if it starts before and ends after that span. For example, with the timer started at
            // 10:00 and now 11:00, a range from 09:30 to 10:30 is rejected because its end is
            // inside.
            if((endTime > currentTaskStartedTime && endTime < System.currentTimeMillis())
                 ||(startTime > currentTaskStartedTime && startTime < System.currentTimeMillis())
                 ||(endTime > System.currentTimeMillis()) && (startTime < currentTaskStartedTime)){ //Saved time overlaps the period when timer is running

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.info_error_timeduplicated)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                valid = true;
            }

        } else {
            // Every other case checks the stored tasks in the database.
            DbHelper dbHelper = new DbHelper(getApplicationContext());
            // The query matches rows where the new start or the new end falls strictly inside a
            // stored range, or the new range strictly encloses one. Each stored bound is lowered
            // by its start's leftover milliseconds so it lines up with the minute-cut picker
            // values.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("task", new String[]{"_id"},
                    "(" + startTime + " > starttime - starttime%(60*1000) AND " +
                            startTime + " < finishtime - starttime%(60*1000)) OR " +
                            "(" + endTime + " > starttime - starttime%(60*1000) AND " +
                            endTime + " < finishtime - starttime%(60*1000)) OR " +
                            "(" + startTime + " < starttime - starttime%(60*1000) AND " +
                            endTime + " > finishtime - starttime%(60*1000))", null, null, null, null);


            // One match is accepted only if its id is the task being edited, since a task always
            // overlaps its own old times; any other match, or more than one, is rejected.
            if(cursor.getCount() >= 1){
                //Check if the only duplicated task is the one that is being modified.
                cursor.moveToFirst();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if(cursor.getCount() == 1 && id == mTask.getId()){
                    valid = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.info_error_timeduplicated)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                valid = true;
            }

            cursor.close();
            dbHelper.close();
            db.close();
        }

        // Stays false unless one branch above set it to true.
        return valid;
    }

    //GoogleAnalytics
    @Override
    public void onStart(){
        super.onStart();
        // Reports the start and stop of this activity to Google Analytics alongside the explicit
        // screen view sent in onCreate.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disconnects the wearable client connected in onCreate.
        mGoogleApiClient.disconnect();
    }
}
