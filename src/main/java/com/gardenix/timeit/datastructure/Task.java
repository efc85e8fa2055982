/*
 * Holds one timed activity and moves it between memory, an SQLite database and Android parcels.
 * The activity has a start and end in epoch milliseconds, pauses, a category, a memo and a few
 * extra fields. Rows are read from the "task" table, with the category read from "categoty" or
 * through Category.retrieveCategoryFromDB, and pauses read from the "pause" table by taskid;
 * updateTaskIntoDB writes a task back and rewrites its pause rows. The static chart builders query
 * the tasks that overlap a time window, clip them with the instance time getters, and turn them
 * into ChartData slices: either a timeline with untracked gaps or per-category totals. Each
 * database method opens its own DbHelper and closes it before returning normally.
 */
package com.gardenix.timeit.datastructure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.view.main.LongValueComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Parcelable so a task can travel between Android components; writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order.
 */
public class Task implements Parcelable {
    /**
     * Id 0 marks a task that has never been stored: updateTaskIntoDB inserts such a task and
     * replaces the 0 with the new row id, while any other id is updated in place.
     */
    public static final int UNDEFINED_TASK_ID = 0;

    public static final String TAG = "Task";

    //DO add necessary fields when building DB
    private long mTaskId;
    /**
     * Start of the task in epoch milliseconds, stored in the starttime column.
     */
    private long mStartTimeInMillis;
    /**
     * End of the task in epoch milliseconds, stored in the finishtime column; it stays 0 until
     * set, so the total-time getters give 0 minus the start for a task that only has a start.
     */
    private long mEndTimeInMillis;
    /**
     * Pauses inside the task; their summed durations are subtracted by getTotalTaskTimeInMillis,
     * and updateTaskIntoDB rewrites the task's pause rows from this whole list.
     */
    private List<Pause> mPauseList;

    private Category mCategory;
    /**
     * Tags, location, photos and share information travel only through parcels; the database
     * methods here read and write just the category id, times and memo.
     */
    private List<Integer> mTagList;
    private String mMemo;
    private int mLocation;
    private List<Integer> mPhotoList;
    private int mShareInformation;

    /**
     * Builds an unsaved task with id 0, both times 0, empty lists and memo, and the default
     * Category for the context; location and share information keep their default 0.
     */
    public Task(Context context){
        mTaskId = UNDEFINED_TASK_ID;
        mStartTimeInMillis = 0;
        mEndTimeInMillis = 0;
        mPauseList = new ArrayList<>();
        mTagList = new ArrayList<>();
        mMemo = "";
        mPhotoList = new ArrayList<>();

        mCategory = new Category(context);
    }

    /**
     * Same defaults as the one-argument constructor but with a known start, for a task already
     * under way; its end stays 0 until setEndTime is called.
     */
    public Task(Context context, long startTimeInMillis){
        mTaskId = UNDEFINED_TASK_ID;
        mStartTimeInMillis = startTimeInMillis;
        mEndTimeInMillis = 0;
        mPauseList = new ArrayList<>();
        mTagList = new ArrayList<>();
        mMemo = "";
        mPhotoList = new ArrayList<>();

        mCategory  = new Category(context);
    }

    public void addTag(String tag){

    }

    public void addLocation(int location){
        mLocation = location;
    }

    public void removeLocation(){

    }

    /**
     * Wall-clock span from start to end with pauses included, e.g. 09:00 to 11:00 gives 7,200,000.
     */
    public long getTotalTimeInMillis() {
        return (mEndTimeInMillis - mStartTimeInMillis);
    }
    /**
     * Span less the summed pauses, e.g. a two-hour task with one 30-minute pause gives 7,200,000 −
     * 1,800,000 = 5,400,000.
     */
    public long getTotalTaskTimeInMillis(){
        return getTotalTimeInMillis() - getTotalPausingTimeInMillis();
    }
    /**
     * Clock hours the task touches, counted from the top of its first hour, e.g. 09:00 to 11:45
     * touches 9, 10 and 11 and gives 3.
     */
    public int getClockHourCount(){
        // Calendar in the device's default time zone, so hour boundaries follow that zone.
        Calendar start = getStartTimeCalendar();
        // Adds the offset into the start hour back onto the span, truncates to whole hours and
        // adds one for the first hour. For 09:30 to 10:15 this is 45 + 30 = 75 minutes, which is 1
        // whole hour, giving 2. An end exactly on the hour, 09:00 to 10:00, also gives 2.
        return (int) ((getTotalTimeInMillis() + start.get(Calendar.MINUTE) * 60000L
                + start.get(Calendar.SECOND) * 1000L + start.get(Calendar.MILLISECOND)) / 1000 / 60 / 60) + 1;
    }
    /**
     * Time within the window from..to, whose end is its last millisecond. A task crossing either
     * end counts only its part inside, pauses included, to one past the end, so 23:00 to 01:00
     * gives one hour to each day; the other tasks count getTotalTaskTimeInMillis.
     */
    public long getTaskTimeInMillisWithin(long from, long to){
        // Clipping applies when either edge lies outside the window; a task wholly inside is
        // measured net of its pauses.
        if (mStartTimeInMillis < from || mEndTimeInMillis > to) {
            // to + 1 turns the inclusive last millisecond into an exclusive end: with window
            // 0..999 and task 500..1500 the result is min(1500, 1000) − max(500, 0) = 500.
            return Math.min(mEndTimeInMillis, to + 1) - Math.max(mStartTimeInMillis, from);
        }
        return getTotalTaskTimeInMillis();
    }
    /**
     * Adds up getDurationInMillis of every pause in list order; with no pauses the result is 0.
     */
    public long getTotalPausingTimeInMillis(){
        Iterator<Pause> pauseListIterator;
        pauseListIterator = mPauseList.listIterator();

        long totalPausingTimeInMillis = 0;
        while(pauseListIterator.hasNext()){
            totalPausingTimeInMillis += pauseListIterator.next().getDurationInMillis();
        }
        return totalPausingTimeInMillis;
    }

    /**
     * Wraps the two epoch times in a new Pause and appends it to the end of the list.
     */
    public void addPause(long mStartTime, long mEndTime){
        Pause pause = new Pause(mStartTime, mEndTime);
        mPauseList.add(pause);
    }

    public void addPause(Pause pause){
        mPauseList.add(pause);
    }


    /**
     * Removes by position in the pause list; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removePause(int index){
        mPauseList.remove(index);
    }

    public void removeAllPause(){
        mPauseList.clear();
    }

    public void setMemo(String mMemo) {
        this.mMemo = mMemo;
    }

    public long getId() {
        return mTaskId;
    }

    /**
     * Set by the database loaders and after a successful insert in updateTaskIntoDB.
     */
    public void setTaskId(long mTaskId) {
        this.mTaskId = mTaskId;
    }

    public long getStartTimeInMillis() {
        return mStartTimeInMillis;
    }

    /**
     * A fresh Date on each call, so a caller changing it leaves the task untouched.
     */
    public Date getStartTimeDate(){
        Date date = new Date();
        date.setTime(mStartTimeInMillis);
        return date;
    }
    /**
     * A fresh Calendar in the default zone and locale on each call.
     */
    public Calendar getStartTimeCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartTimeInMillis);
        return calendar;
    }

    public void setStartTime(long mStartTimeInMillis) {
        this.mStartTimeInMillis = mStartTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return mEndTimeInMillis;
    }

    public Date getEndTimeDate(){
        Date date = new Date();
        date.setTime(mEndTimeInMillis);
        return date;
    }
    public Calendar getEndTimeCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mEndTimeInMillis);
        return calendar;
    }

    public void setEndTime(long mEndTimeInMillis) {
        this.mEndTimeInMillis = mEndTimeInMillis;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category mCategory) {
        this.mCategory = mCategory;
    }

    /**
     * Returns the live list, so changes made by the caller change this task.
     */
    public List<Integer> getTagList() {
        return mTagList;
    }

    public String getMemo() {
        return mMemo;
    }

    public int getLocation() {
        return mLocation;
    }

    public List<Integer> getPhotoList() {
        return mPhotoList;
    }

    /**
     * Keeps the caller's list object itself as the task's photo list.
     */
    public void setPhotoList(List<Integer> mPhotoList) {
        this.mPhotoList = mPhotoList;
    }

    public int getShareInformation() {
        return mShareInformation;
    }

    public void setShareInformation(int mShareInformation) {
        this.mShareInformation = mShareInformation;
    }

    /**
     * Returns the live list; updateTaskIntoDB saves whatever it holds at the moment of the call.
     */
    public List<Pause> getPauseList() {
        return mPauseList;
    }





    //****************************STATIC METHODS****************************************************
    public static Task retrieveTaskFromDB(Context context, long taskId){
        // The helper and readable database stay open through all three queries and are closed only
        // after the pauses are read.
        DbHelper taskDbHelper = new DbHelper(context);
        SQLiteDatabase taskDb = taskDbHelper.getReadableDatabase();

        long taskStartTimeInMillis, taskEndTimeInMillis;
        String taskMemo, taskCategoryName;
        long taskCategoryPriority, taskCategoryId, taskCategoryColorId;
        Category category;
        Task task;

        taskStartTimeInMillis = 0;
        taskEndTimeInMillis = 0;
        taskMemo = "";
        taskCategoryId = 0;
        taskCategoryName = "";
        taskCategoryPriority =0;
        taskCategoryColorId = 0;

        // Looks up the row with this id; the id is concatenated into the selection rather than
        // bound.
        Cursor taskCursor = taskDb.query(
                "task",  // The table to query
                new String[] {          //The columns to return
                        "categoryid",
                        "starttime",
                        "finishtime",
                        "memo"
                },
                "_id=" + taskId,
                null, //selection arguments
                null, //grouped by
                null, //filtered by row groups
                null  //sort order
        );

        // If several rows matched, the last one's values win; if none matched, the zero and empty
        // defaults above remain, so an unknown id yields a task whose times and category id are 0.
        while(taskCursor.moveToNext()){
            taskStartTimeInMillis = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("starttime")
            );
            taskEndTimeInMillis = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("finishtime")
            );
            taskCategoryId = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("categoryid")
            );
            taskMemo = taskCursor.getString(
                    taskCursor.getColumnIndexOrThrow("memo")
            );
        }
        taskCursor.close();

        // Category fields come from the "categoty" table row whose _id is the task's categoryid.
        Cursor categoryCursor = taskDb.query(
                "categoty",  // The table to query
                new String[] {          //The columns to return
                        "colorid",
                        "name",
                        "priority"
                },
                "_id=" + taskCategoryId,
                null, //selection arguments
                null, //grouped by
                null, //filtered by row groups
                null  //sort order
        );

        // A missing category row leaves an empty name and a color id and priority of 0.
        while(categoryCursor.moveToNext()){
            taskCategoryName = categoryCursor.getString(
                    categoryCursor.getColumnIndexOrThrow("name")
            );
            taskCategoryColorId = categoryCursor.getLong(
                    categoryCursor.getColumnIndexOrThrow("colorid")
            );
            taskCategoryPriority = categoryCursor.getLong(
                    categoryCursor.getColumnIndexOrThrow("priority")
            );
        }
        categoryCursor.close();

        // Built directly from the values read, through the four-argument constructor instead of
        // Category.retrieveCategoryFromDB.
        category = new Category(
                taskCategoryId,
                taskCategoryName,
                taskCategoryColorId,
                taskCategoryPriority
        );

        // Starts from the Context constructor's defaults and overwrites id, times, category and
        // memo; tags, photos and location keep their defaults.
        task = new Task(context);
        task.setTaskId(taskId);
        task.setStartTime(taskStartTimeInMillis);
        task.setEndTime(taskEndTimeInMillis);
        task.setCategory(category);
        task.setMemo(taskMemo);



        // Every pause row with this taskid, in whatever order the database returns, since no sort
        // order is given.
        Cursor pauseCursor = taskDb.query(
                "pause",   // The table to query
                new String[] {            //The columns to return
                        "_id",
                        "starttime",
                        "finishtime"
                },
                "taskid=" + taskId,
                null, //selection arguments
                null, //grouped by
                null, //filtered by row groups
                null  //sort order
        );

        while(pauseCursor.moveToNext()){
            long pauseStartTime = pauseCursor.getLong(
                    pauseCursor.getColumnIndexOrThrow("starttime")
            );
            long pauseEndTime = pauseCursor.getLong(
                    pauseCursor.getColumnIndexOrThrow("finishtime")
            );
            task.addPause(new Pause(pauseStartTime, pauseEndTime));
        }
        pauseCursor.close();
        taskDb.close();
        taskDbHelper.close();
        return task;
    }

    /**
     * Runs one query on the task table with the caller's selection, arguments, grouping, having
     * and ordering, and builds a Task for each row in cursor order, each with its category and
     * pauses loaded. An empty list comes back when nothing matches.
     */
    public static ArrayList<Task> retrieveTasksFromDB(
            Context context,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String sortOrder){

        ArrayList<Task> dailyTasksList = new ArrayList<Task>();

        DbHelper taskDbHelper = new DbHelper(context);
        SQLiteDatabase taskDb = taskDbHelper.getReadableDatabase();

        // The selection and arguments go straight to SQLiteDatabase.query, so each '?' in
        // selection is bound from selectionArgs in order.
        Cursor taskCursor = taskDb.query(
                "task",  // The table to query
                new String[] {          //The columns to return
                        "_id",
                        "categoryid",
                        "starttime",
                        "finishtime",
                        "memo"
                },
                selection,
                selectionArgs, //selection arguments
                groupBy, //grouped by
                having, //filtered by row groups
                sortOrder  //sort order
        );

        while(taskCursor.moveToNext()){
            long taskStartTimeInMillis, taskEndTimeInMillis;
            long taskId, taskCategoryId;
            String taskMemo;
            Task task;

            taskId = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("_id")
            );
            taskCategoryId = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("categoryid")
            );
            taskStartTimeInMillis = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("starttime")
            );
            taskEndTimeInMillis = taskCursor.getLong(
                    taskCursor.getColumnIndexOrThrow("finishtime")
            );
            taskMemo = taskCursor.getString(
                    taskCursor.getColumnIndexOrThrow("memo")
            );

            task = new Task(context);
            task.setTaskId(taskId);
            // Passes the already open database so the category lookup shares it; taskDb must
            // therefore stay open until this loop ends.
            task.setCategory(Category.retrieveCategoryFromDB(context, taskDb, taskCategoryId));
            task.setStartTime(taskStartTimeInMillis);
            task.setEndTime(taskEndTimeInMillis);
            task.setMemo(taskMemo);

            // One extra query per task for its pauses, closed before moving to the next task row.
            Cursor pauseCursor = taskDb.query(
                    "pause",   // The table to query
                    new String[] {            //The columns to return
                            "_id",
                            "starttime",
                            "finishtime"
                    },
                    "taskid=" + taskId,
                    null, //selection arguments
                    null, //grouped by
                    null, //filtered by row groups
                    null  //sort order
            );

            while(pauseCursor.moveToNext() ){
                long pauseStartTime = pauseCursor.getLong(
                        pauseCursor.getColumnIndexOrThrow("starttime")
                );
                long pauseEndTime = pauseCursor.getLong(
                        pauseCursor.getColumnIndexOrThrow("finishtime")
                );
                task.addPause(new Pause(pauseStartTime, pauseEndTime));
            }
            pauseCursor.close();
            dailyTasksList.add(task);
        }
        taskCursor.close();
        taskDb.close();
        taskDbHelper.close();
        return dailyTasksList;
    }

    /**
     * Saves the task's category id, times and memo, then makes the task's pause rows match its
     * in-memory pause list.
     */
    public static void updateTaskIntoDB(Context context, Task mCurrentTask){
        DbHelper taskDbHelper = new DbHelper(context);
        SQLiteDatabase taskDb = taskDbHelper.getWritableDatabase();

        ContentValues taskValue = new ContentValues();
        taskValue.put("categoryid", mCurrentTask.getCategory().getId());
        taskValue.put("starttime", mCurrentTask.getStartTimeInMillis());
        taskValue.put("finishtime", mCurrentTask.getEndTimeInMillis());
        taskValue.put("memo", mCurrentTask.getMemo());

        // Insert a new row for this task in the database, returning the ID of that new row
        if (mCurrentTask.getId() == Task.UNDEFINED_TASK_ID){
            // insert returns the new row id, or -1 when the row could not be written.
            long insertedId = taskDb.insert("task", null, taskValue);
            // On failure the task keeps id 0 and its pauses are not written, so a later call
            // attempts the insert again.
            if(insertedId == -1){
                Log.e(TAG, "Task insertion failed.");
                taskDb.close();
                taskDbHelper.close();
                return;
            }else{
                // The new id goes back into the task, so the pause rows below and any later save
                // use it.
                mCurrentTask.setTaskId(insertedId);
            }
        }else{
            // Overwrites the row with this id; if no such row exists nothing is written, but the
            // pause rows below are still replaced.
            taskDb.update("task",
                    taskValue,
                    "_id=" + mCurrentTask.getId(),
                    null
            );
        }


        //delete old pauses from database and insert new pauses into database
        taskDb.delete("pause", "taskid = ?",
                new String[]{ Long.toString(mCurrentTask.getId()) });

        // Runs after the delete above, so removed pauses vanish from the table and the stored
        // pauses match the list. A failed pause insert is only logged, and the loop goes on with
        // the next pause.
        Iterator<Pause> pauseIterator = mCurrentTask.getPauseList().iterator();
        while (pauseIterator.hasNext()) {
            Pause pause = pauseIterator.next();
            ContentValues pauseValue = new ContentValues();
            pauseValue.put("taskid", mCurrentTask.getId());
            pauseValue.put("starttime", pause.getStartTimeInMillis());
            pauseValue.put("finishtime", pause.getEndTimeInMillis());
            long insertedId = taskDb.insert("pause", null, pauseValue);
            if(insertedId == -1){
                Log.e(TAG, "Pause insertion failed.");
            }
        }

        taskDb.close();
        taskDbHelper.close();
    }
    /**
     * Totals getTotalTaskTimeInMillis per category and returns the entries ordered from largest
     * total to smallest. Tasks whose Category objects are equal as HashMap keys share one total.
     */
    public static SortedSet<Map.Entry<Category,Long>> combineTasksByCategory(ArrayList<Task> tasks){
        Map<Category, Long> categoryTimeMap = new HashMap<Category, Long>();

        Iterator<Task> taskIterator = tasks.iterator();
        while(taskIterator.hasNext()){
            Task task = taskIterator.next();
            Category category = task.getCategory();
            long duration = task.getTotalTaskTimeInMillis();
            // The first task of a category starts its total; later ones add to it.
            if( !categoryTimeMap.containsKey(category) ){
                categoryTimeMap.put(category, duration);
            }else{
                categoryTimeMap.put(category, categoryTimeMap.get(category) + duration);
            }
        }

        SortedSet<Map.Entry<Category,Long>> sortedTaskTimeMapEntries = new TreeSet<Map.Entry<Category,Long>>(
                new Comparator<Map.Entry<Category,Long>>() {
                    @Override
                    public int compare(Map.Entry<Category,Long> o1, Map.Entry<Category,Long> o2) {
                        // Never returns 0, so two categories with the same total are both kept in
                        // the set rather than one being dropped as a duplicate.
                        if(o1.getValue() >= o2.getValue()){
                            return -1;
                        }else{
                            return 1;
                        }
                    }
                }
        );
        sortedTaskTimeMapEntries.addAll(categoryTimeMap.entrySet());
        return sortedTaskTimeMapEntries;
    }

    /**
     * Builds a timeline for the window startTime..endTime. For each overlapping task, in order of
     * finish time, it adds a slice for the gap since the previous task's end, then one for the
     * task's clipped span in its category color. Gaps are marked past or future against the
     * current time, and a gap containing now is split in two. A closing slice fills from the last
     * task's end to endTime.
     */
    public static ArrayList<ChartData> getDailyChartDataset(
            Context context, long startTime, long endTime){
        long durationInMillis;

        ArrayList<ChartData> timeDistribution = new ArrayList<>();

        // Today 24 hours  screen + Pie Chart: tasksDurationList [startOfDay ~ endOfDay]
        String[] tasksDurationListSelectionArgs = new String[2];
        tasksDurationListSelectionArgs[0] = Long.toString(startTime);
        tasksDurationListSelectionArgs[1] = Long.toString(endTime);
        // "finishtime > ? AND starttime < ?" selects every task overlapping the window, including
        // those that start before it or end after it.
        ArrayList<Task> tasksDurationList = Task.retrieveTasksFromDB(
                context,
                //After retrieving, make as the tasksDurationList
                "finishtime > ? AND starttime < ?",
                tasksDurationListSelectionArgs,
                null,
                null,
                "finishtime ASC"
        );

        //startOfDay: end of the last charted segment, beginning at startTime
        long startOfDay = startTime;

        // one day minus one millisecond
        long untrackedTimeDurationInMillis = 86399999L;

        Iterator<Task> tasksDurationIterator = tasksDurationList.iterator();
        while(tasksDurationIterator.hasNext()){
            Task task = tasksDurationIterator.next();
            boolean startTimeBeforeStartOfDay =
                    task.getStartTimeInMillis() < startTime;
            boolean endTimeAfterEndOfDay =
                    task.getEndTimeInMillis() > endTime;
            long mStartTimeInDurationChartMillis;

            // A task crossing the start is measured from startTime and one crossing the end is
            // measured up to endTime; a task crossing both edges takes the first branch. These
            // durations include pauses, unlike the statistics chart.
            if(startTimeBeforeStartOfDay){
                durationInMillis = task.getEndTimeInMillis() - startTime;
                mStartTimeInDurationChartMillis = startTime;
            }else if (endTimeAfterEndOfDay){
                durationInMillis = endTime - task.getStartTimeInMillis();
                mStartTimeInDurationChartMillis = task.getStartTimeInMillis();
            }else{
                durationInMillis = task.getTotalTimeInMillis();
                mStartTimeInDurationChartMillis = task.getStartTimeInMillis();
            }

            // Charts the gap from startOfDay to the segment's start. Example: previous end 08:00,
            // now 10:00, next task at 12:00 gives a two-hour past slice and a two-hour future
            // slice. If the task starts at 09:00 instead, the whole hour is past, and if now is
            // before 08:00 the whole gap is future.
            if(System.currentTimeMillis() > startOfDay){
                if(mStartTimeInDurationChartMillis > System.currentTimeMillis()){
                    long untrackedTimeInPastInMillis = System.currentTimeMillis() - startOfDay;
                    timeDistribution.add(new ChartData("Untracked Time Past",
                            untrackedTimeInPastInMillis,
                            context.getResources().getColor(R.color.main_today_untracked_past)));
                    long untrackedTimeInFutureInMillis = mStartTimeInDurationChartMillis -
                            System.currentTimeMillis();
                    timeDistribution.add(new ChartData("Untracked Time Future",
                            untrackedTimeInFutureInMillis, context.getResources().
                            getColor(R.color.main_today_untracked_future)));
                }else{
                    timeDistribution.add(new ChartData("Untracked Time Past",
                            mStartTimeInDurationChartMillis - startOfDay,
                            context.getResources().getColor(R.color.main_today_untracked_past)));
                }
            }else{
                timeDistribution.add(new ChartData("Untracked Time Future",
                        mStartTimeInDurationChartMillis - startOfDay,
                        context.getResources().getColor(R.color.main_today_untracked_future)));
            }
            // Tracks how much of the day is still uncharted; the gap and then the task span are
            // taken off.
            untrackedTimeDurationInMillis -=
                    mStartTimeInDurationChartMillis - startOfDay;

            // A task that hasn't started yet gets a faded color. Its leading '#' is replaced by
            // "#44", so a #RRGGBB code becomes #44RRGGBB, alpha 0x44, before Color.parseColor
            // reads it.
            String taskCategoryColorPattern = task.getCategory().getCategoryColorCode(context);
            if(task.getStartTimeInMillis() > System.currentTimeMillis())
            {
                taskCategoryColorPattern = "#44" + taskCategoryColorPattern.substring(1);
            }

            timeDistribution.add(
                    new ChartData(task.getCategory().getName(),
                            durationInMillis,
                            Color.parseColor(
                                    taskCategoryColorPattern
                            )));
            untrackedTimeDurationInMillis -= durationInMillis;
            // The next gap is measured from this task's end.
            startOfDay = task.getEndTimeInMillis();
        }

        // Zero means the slices already fill the day. Example: window 0..86,399,999 and one task
        // 0..86,400,000 crosses the end, so its slice is 86,399,999, its gap is 0, the remainder
        // reaches 0 and no closing slice is added.
        if(untrackedTimeDurationInMillis != 0){
            // With now inside the window, the remainder is split at now if the last task ended
            // before now; otherwise it is all future.
            if(endTime > System.currentTimeMillis() && System.currentTimeMillis() > startTime){
                if(System.currentTimeMillis() > startOfDay){
                    long untrackedTimeInPastInMillis = System.currentTimeMillis() - startOfDay;
                    timeDistribution.add(
                            new ChartData("Untracked Time Past",
                                    untrackedTimeInPastInMillis,
                                    context.getResources()
                                            .getColor(R.color.main_today_untracked_past))
                    );
                    long untrackedTimeInFutureInMillis = endTime - System.currentTimeMillis();
                    timeDistribution.add(
                            new ChartData("Untracked Time Future",
                                    untrackedTimeInFutureInMillis,
                                    context.getResources()
                                            .getColor(R.color.main_today_untracked_future))
                    );
                }else{
                    timeDistribution.add(
                            new ChartData("Untracked Time Future",
                                    endTime - startOfDay,
                                    context.getResources()
                                            .getColor(R.color.main_today_untracked_future))
                    );
                }
            }else{
                // A window wholly in the past gets a past slice; one that has not begun, or that
                // ends exactly now, gets a future slice.
                if(endTime < System.currentTimeMillis()){
                    timeDistribution.add(
                            new ChartData("Untracked Time Past",
                                    endTime - startOfDay,
                                    context.getResources()
                                            .getColor(R.color.main_today_untracked_past))
                    );
                }else{
                    timeDistribution.add(
                            new ChartData("Untracked Time Future",
                                    endTime - startOfDay,
                                    context.getResources()
                                            .getColor(R.color.main_today_untracked_future))
                    );
                }
            }
        }
        return timeDistribution;
    }


    /**
     * Sums each category's time inside the period and returns one slice per category with its name
     * and color. Tasks wholly inside count net of pauses; tasks crossing an edge count their
     * clipped span with pauses included.
     */
    public static ArrayList<ChartData> getDailyStatsChartDataList(
            Context context, long startOfTimePeriod, long endOfTimePeriod){
        long durationInMillis;

        ArrayList<ChartData> dailyStatisticsChartDataList = new ArrayList<>();
        // Daily Statistics screen + Pie Chart: tasksDurationList [startOfTimePeriod ~ endOfTimePeriod]
        String[] tasksDurationListSelectionArgs = new String[2];
        tasksDurationListSelectionArgs[0] = Long.toString(startOfTimePeriod);
        tasksDurationListSelectionArgs[1] = Long.toString(endOfTimePeriod);
        ArrayList<Task> tasksDurationList = Task.retrieveTasksFromDB(
                context,
                "finishtime > ? AND starttime < ?",           //After retrieving, make as the tasksDurationList
                tasksDurationListSelectionArgs,
                null,
                null,
                "finishtime ASC"
        );

        // Keyed by category id rather than the Category object, so tasks group by their stored
        // category id.
        HashMap<Long,Long> categoryDurationHashMap = new HashMap<>();

        Iterator<Task> tasksDurationIterator;
        tasksDurationIterator = tasksDurationList.iterator();
        while(tasksDurationIterator.hasNext()){
            Task task = tasksDurationIterator.next();
            long tasksCategoryId = task.getCategory().getId();
            // Tasks crossing the window's start or end are clipped to it.
            durationInMillis = task.getTaskTimeInMillisWithin(startOfTimePeriod, endOfTimePeriod);
            if( !categoryDurationHashMap.containsKey(tasksCategoryId) )
            {
                categoryDurationHashMap.put(tasksCategoryId, durationInMillis);
            }else
            {
                categoryDurationHashMap.put(tasksCategoryId,
                        categoryDurationHashMap.get(tasksCategoryId) + durationInMillis);
            }
        }

        // The TreeMap orders its keys through a LongValueComparator built over the totals map;
        // descendingMap below walks that order backwards.
        LongValueComparator valueComparator = new LongValueComparator(categoryDurationHashMap);
        TreeMap<Long,Long> categoryDurationSortedMap = new TreeMap<Long,Long>(valueComparator);
        categoryDurationSortedMap.putAll(categoryDurationHashMap);

        DbHelper chartDbHelper = new DbHelper(context);
        // One database is opened for all category lookups in the loop and closed after it.
        SQLiteDatabase chartDb = chartDbHelper.getReadableDatabase();
        Iterator<Map.Entry<Long,Long>> categoryDurationIterator =
                categoryDurationSortedMap.descendingMap().entrySet().iterator();
        while(categoryDurationIterator.hasNext()){
            Map.Entry<Long,Long> categoryDurationSortedEntry = categoryDurationIterator.next();
            long categoryId = categoryDurationSortedEntry.getKey();
            long categoryDurationInMillis = categoryDurationSortedEntry.getValue();

            Category mCurrentCategory = Category.retrieveCategoryFromDB(
                    context,
                    chartDb,
                    categoryId
            );


            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            String categoryColorString =
                    mCurrentCategory.getCategoryColorCode(context);
            String categoryName = mCurrentCategory.getName();

            dailyStatisticsChartDataList.add(
                    new ChartData(
                            categoryName,
                            categoryDurationInMillis,
                            Color.parseColor(categoryColorString)
                    )
            );
        }
        chartDb.close();
        chartDbHelper.close();


        // With no task in the period, a single unlabeled slice of value 1 in the untracked-future
        // color is returned, so callers always get at least one entry.
        if(dailyStatisticsChartDataList.size() == 0){
            dailyStatisticsChartDataList.add(
                    new ChartData("",
                            1.0f,
                            context.getResources()
                                    .getColor(R.color.main_today_untracked_future)));
        }

        return  dailyStatisticsChartDataList;

    }
    //-----------------------Parcelable------------------------------------------------
    private Task(Parcel in) {
        mTaskId = in.readLong();
        mStartTimeInMillis = in.readLong();
        mEndTimeInMillis = in.readLong();
        // Fields start null in this constructor, so the list is always created here before
        // readTypedList fills it with Pause.CREATOR.
        if (mPauseList == null) {
            mPauseList = new ArrayList<>();
        }
        in.readTypedList(mPauseList, Pause.CREATOR);
        // Category's class loader lets the nested parcelable be rebuilt.
        mCategory = in.readParcelable(Category.class.getClassLoader());
        mTagList = new ArrayList<>();
        // Tags and photos were written with writeList and are read back into fresh lists.
        in.readList(mTagList, List.class.getClassLoader());
        mMemo = in.readString();
        mLocation = in.readInt();
        mPhotoList = new ArrayList<>();
        in.readList(mPhotoList, List.class.getClassLoader());
        mShareInformation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTaskId);
        dest.writeLong(mStartTimeInMillis);
        dest.writeLong(mEndTimeInMillis);
        dest.writeTypedList(mPauseList);
        // Flags 0: the category is written with no special parcel flags.
        dest.writeParcelable(mCategory, 0);
        dest.writeList(mTagList);
        dest.writeString(mMemo);
        dest.writeInt(mLocation);
        dest.writeList(mPhotoList);
        dest.writeInt(mShareInformation);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android calls this to rebuild a Task from a Parcel and to create typed arrays of tasks.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
