/*
 * Suggests categories and daily task slots from the tasks already logged in the task table.
 * getPredictedCategory reduces a time range and the 50 most recently finished tasks to times of
 * day. It then finds up to ten tasks nearest by start and end, and returns a category only when at
 * least three of them share it. getRecommendedTasks splits the last four weeks of tasks at a given
 * start time, estimates each category's mean daily count from the older part, and runs a small
 * k-means per category over start, end and duration to produce recommended slots. It then compares
 * those slots and counts with the tasks after the split, and logs the results and sends them as
 * analytics events through one instance shared via getInstance.
 */
package com.gardenix.timeit.smartlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SmartLogEngine {
    private final static String TAG = "SmartLogEngine";

    /**
     * Lazily created shared instance; getInstance fills it on the first call and returns the same
     * object afterwards, whatever context later callers pass.
     */
    private static SmartLogEngine mSmartLogEngine = null;

    /**
     * Always the application context (see getInstance), used to open the database, build Task
     * objects and reach the analytics tracker.
     */
    private Context mContext = null;

    /**
     * Number of day rows in the per-day count table of meanNumCatPerDay; every task's day offset
     * from the newest task must stay below it.
     */
    private static final int NUM_DAY = 200;
    /**
     * Look-back window of getRecommendedTasks in weeks: only tasks finishing after local midnight
     * four weeks before now are read.
     */
    private static final int NUM_WEEK = 4;

    private SmartLogEngine(Context context) {
        mContext = context;
    }

    public static SmartLogEngine getInstance(Context context) {
        if (mSmartLogEngine == null) {
            // Stores the application context rather than the caller's, so the long-lived instance
            // does not keep an Activity or other short-lived context alive.
            mSmartLogEngine = new SmartLogEngine(context.getApplicationContext());
        }
        return mSmartLogEngine;
    }

    /**
     * Returns the category most common among the up to ten recorded tasks whose start and end
     * times of day lie closest to those of the target range, or null when no tasks exist or no
     * category appears at least three times. Dates are ignored: a task from last month at 09:00 to
     * 10:00 matches a target of 09:00 to 10:00 today exactly.
     */
    public Category getPredictedCategory(long targetStart, long targetEnd) {
        ArrayList<ComparableDistanceBasedTask> distanceBasedTaskList = new ArrayList<ComparableDistanceBasedTask>();

        // Reduce the target to milliseconds after its own local midnight, so it is comparable with
        // the tasks reduced the same way below.
        targetStart = calculateAdjustedTime(targetStart);
        targetEnd = calculateAdjustedTime(targetEnd);

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads only the 50 tasks with the latest finish time; older history takes no part in the
        // prediction.
        Cursor cursor = db.query("task",
                new String[] { "starttime",
                        "finishtime", "categoryid",
                        "memo" }, null, null, null, null,
                "finishtime" + " DESC", Integer.toString(50));
        while (cursor.moveToNext()) {
            long startTime = cursor.getLong(cursor.getColumnIndex("starttime"));
            long finishTime = cursor.getLong(cursor.getColumnIndex("finishtime"));
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryid"));
            String memo = cursor.getString(cursor.getColumnIndex("memo"));

            Task task = new Task(mContext);
            task.setStartTime(startTime);
            task.setEndTime(finishTime);
            // The category is looked up on the same open database handle, before that handle is
            // closed below.
            task.setCategory(Category.retrieveCategoryFromDB(mContext, db, categoryId));
            task.setMemo(memo);

            // only the time of day counts: the distance is taken between the
            // offsets from midnight of the start and end times
            long taskStart = calculateAdjustedTime(startTime);
            long taskEnd = calculateAdjustedTime(finishTime);

            ArrayList<DistanceVector> vectors = new ArrayList<DistanceVector>();
            // Each vector holds one coordinate pair: task start against target start, task end
            // against target end. Example: target 09:00 to 10:00 and task 09:30 to 10:00 give
            // differences of 1,800,000 and 0 ms, so a distance of 1,800,000.
            DistanceVector startVector = new DistanceVector(taskStart, targetStart);
            DistanceVector endVector = new DistanceVector(taskEnd, targetEnd);
            vectors.add(startVector);
            vectors.add(endVector);

            double distance = calculateDistance(vectors);
            distanceBasedTaskList.add(new ComparableDistanceBasedTask(task, distance));
        }

        // Closed only after all rows, and their categories, have been read.
        cursor.close();
        db.close();

        // An empty task table gives null, the same result as having no clear winner.
        if (distanceBasedTaskList.size() == 0) {
            Log.d(TAG, "There is no tasks. Terminate smartlog feature.");
            return null;
        }

        // Ascending by distance, so the nearest tasks come first; equal distances keep query order
        // because Collections.sort is stable.
        Collections.sort(distanceBasedTaskList, new Comparator<ComparableDistanceBasedTask>() {

            @Override
            public int compare(ComparableDistanceBasedTask lhs, ComparableDistanceBasedTask rhs) {
                if (lhs.getDistance() < rhs.getDistance()) {
                    return -1;
                }

                if (lhs.getDistance() > rhs.getDistance()) {
                    return 1;
                }

                return 0;
            }
        });

        HashMap<Category, Integer> categoryList = new HashMap<Category, Integer>();

        // Counts categories among at most the ten nearest tasks; with fewer tasks, all of them are
        // counted. The map groups by the Category objects' own equality.
        for (int i = 0; i < 10 && i < distanceBasedTaskList.size(); i++) {
            Task task = distanceBasedTaskList.get(i).getTask();

            // Increments an existing count; removing before putting gives the same result as a
            // plain put.
            if (categoryList.containsKey(task.getCategory()) == true) {
                int count = categoryList.get(task.getCategory());
                categoryList.remove(task.getCategory());
                categoryList.put(task.getCategory(), count + 1);
            } else {
                categoryList.put(task.getCategory(), 1);
            }
        }

        ArrayList<ComparableCategory> categoryArrayList = new ArrayList<ComparableCategory>();

        for (Map.Entry<Category, Integer> map : categoryList.entrySet()) {
            categoryArrayList.add(new ComparableCategory(map.getKey(), map.getValue()));
        }

        // Descending by count; ties keep the HashMap's iteration order, which is unspecified, so
        // which tied category comes first is not fixed.
        Collections.sort(categoryArrayList, new Comparator<ComparableCategory>() {

            @Override
            public int compare(ComparableCategory lhs, ComparableCategory rhs) {
                if (lhs.getCount() > rhs.getCount()) {
                    return -1;
                } else if (lhs.getCount() < rhs.getCount()) {
                    return 1;
                }

                return 0;
            }

        });

        // The list is non-empty here, because at least one task was counted.
        ComparableCategory categoryObject = categoryArrayList.get(0);

        // At least three of the nearest ten must agree. Counts 3, 2, 2, 2, 1 return the first
        // category, while 2, 2, 2, 2, 2 return null.
        if (categoryObject.getCount() >= 3.0f) {
            return categoryObject.getCategory();
        }

        return null;
    }

    /**
     * Returns the milliseconds from local midnight of the instant's own day to the instant, in the
     * default time zone. Example: 14:30:00 local gives 52,200,000.
     */
    private long calculateAdjustedTime(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return timeInMillis - cal.getTimeInMillis();
    }

    /**
     * Euclidean length of the differences: the square root of the sum of squared next minus prev
     * over all vectors. Two vectors with differences 3 and 4 give 5.
     */
    private double calculateDistance(ArrayList<DistanceVector> vectors) {
        double distance = 0.0;

        for (DistanceVector vector : vectors) {
            double prev = vector.getPrevValue();
            double next = vector.getNextValue();
            double diff = next - prev;

            distance += (diff * diff);
        }

        distance = Math.sqrt(distance);
        return distance;
    }

    /**
     * Pairs a task with its distance to the target; it is not Comparable itself, and its ordering
     * comes from the comparator in getPredictedCategory.
     */
    private class ComparableDistanceBasedTask {
        private Task mTask = null;
        private double mDistance = 0.0d;

        public ComparableDistanceBasedTask(Task task, double distance) {
            mTask = task;
            mDistance = distance;
        }

        public Task getTask() {
            return mTask;
        }

        public double getDistance() {
            return mDistance;
        }
    }

    /**
     * One dimension of a distance: calculateDistance uses only next minus prev, so which value is
     * prev affects only the sign, which squaring removes.
     */
    private class DistanceVector {
        private double mPrevValue;
        private double mNextValue;

        public DistanceVector(double prevValue, double nextValue) {
            mPrevValue = prevValue;
            mNextValue = nextValue;
        }

        public double getPrevValue() {
            return mPrevValue;
        }

        public double getNextValue() {
            return mNextValue;
        }
    }

    /**
     * A category with the number of nearest tasks that carry it, sorted by that count in
     * getPredictedCategory.
     */
    private class ComparableCategory {

        private final Category mCategory;
        private int mCount;

        public ComparableCategory(Category category, int count) {
            mCategory = category;
            mCount = count;
        }

        public Category getCategory() {
            return mCategory;
        }

        public int getCount() {
            return mCount;
        }
    }

    /**
     * Builds recommended task slots from the last four weeks of history. It logs how well they
     * match the tasks starting between todayStartTime and today's local midnight and sends the
     * same figures as analytics events. Tasks starting before todayStartTime form the history.
     * Returns null when either group is empty, otherwise every category's slots, possibly none.
     */
    public ArrayList<Task> getRecommendedTasks(long todayStartTime) {
        ArrayList<Task> mRecommendedTasks = new ArrayList<Task>();
        Calendar calendar = Calendar.getInstance();
        // Four weeks back, then truncated to local midnight of that day; tasks must finish after
        // this instant.
        calendar.add(Calendar.WEEK_OF_YEAR, -NUM_WEEK);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        ArrayList<Task> enteredTask = new ArrayList<Task>();

        ArrayList<Task> recentTasks =
                Task.retrieveTasksFromDB(mContext, "finishtime" + " > ?",
                        new String[] { Long.toString(calendar.getTimeInMillis()) }, null, null,
                        "starttime" + " DESC");

        // All categories; their list order fixes the index used in the mean arrays and by
        // clusteringResult.
        ArrayList<Category> mCategories = Category.retrieveCategoriesFromDB(mContext, null, null, null, null, null, null);

        ArrayList<Task> tasksForToday = new ArrayList<Task>();

        Calendar calendarForToday = Calendar.getInstance();
        calendarForToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarForToday.set(Calendar.MINUTE, 0);
        calendarForToday.set(Calendar.SECOND, 0);
        calendarForToday.set(Calendar.MILLISECOND, 0);

        // recentTasks is ordered by start time, newest first, so enteredTask keeps that order, and
        // meanNumCatPerDay relies on its first entry being the newest. Tasks starting at or after
        // today's midnight fall in neither list.
        for (int i = 0; i < recentTasks.size(); i++) {
            if (recentTasks.get(i).getStartTimeInMillis() < todayStartTime) {
                enteredTask.add(recentTasks.get(i));
            } else if (recentTasks.get(i).getStartTimeInMillis() < calendarForToday.getTimeInMillis()) {
                tasksForToday.add(recentTasks.get(i));
            }
        }
        Log.d(TAG, "<Task List>");

        for (int i = 0; i < enteredTask.size(); i++) {
            TaskFormatter formatter = new TaskFormatter(enteredTask.get(i));

            Log.d(TAG, "Task" + (i + 1) + " : " + formatter.getCategory() + formatter.startTimePrint1() + " ~ " + formatter.endTimePrint1());
        }

        Log.d(TAG, "<Yesterday Tasks>");
        for (int i = 0; i < tasksForToday.size(); i++) {
            TaskFormatter formatter = new TaskFormatter(tasksForToday.get(i));

            Log.d(TAG, "Task " + (i + 1) + ": " + formatter.getCategory() + formatter.startTimePrint1() + " ~ " + formatter.endTimePrint1());
        }

        // With no history, an analytics event is sent and null, not an empty list, is returned.
        if ((enteredTask.size() == 0 || enteredTask == null)) {
            Log.d(TAG, "There is no pre-entered task.");

            ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("SmartLog")
                            .setAction("7. No Pre-Entered Task")
                            .setLabel("There's no pre-entered task.")
                            .build());

            return null;

        }

        // With history but nothing in the second group, a 0 percent entered event is sent and null
        // is returned.
        if (tasksForToday.size() == 0 || tasksForToday == null) {
            Log.d(TAG, "Yesterday Is 0% Entered");
            ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("SmartLog")
                            .setAction("1. Yesterday Entered Percentage")
                            .setValue(0)
                            .build());

            return null;
        }

        double[] meanList = new double[mCategories.size()];

        // Mean daily count per category for the history and for the second group, both indexed
        // like mCategories.
        meanList = meanNumCatPerDay(enteredTask, mCategories);
        double[] meanForToday = meanNumCatPerDay(tasksForToday, mCategories);

        double samepoint = 0;

        for (int i = 0; i < meanList.length; i++) {
            // A category scores when both means round to the same whole number; for example, 1.4
            // and 0.6 both round to 1.
            if (Math.round(meanList[i]) == Math.round(meanForToday[i])) {
                samepoint++;
            }
        }

        // Percentage of matching categories; 3 of 4 categories give 75.0.
        double hitRate = (samepoint * 100) / meanList.length;

        // Concatenates every category's cluster slots into one list; a category whose rounded mean
        // is 0 adds nothing.
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i) != null) {
                ArrayList<Task> rec = clusteringResult(i, meanList, enteredTask, mCategories);

                mRecommendedTasks.addAll(rec);
            }
        }

        // For each task of the second group, picks the same-category recommended slot with the
        // smallest distance built from the absolute start and end differences. It then reports how
        // much of the task that slot overlaps, and the distance.
        for (int i = 0; i < tasksForToday.size(); i++) {
            double inDur = 0;
            int index = -1;

            TaskFormatter formatter = new TaskFormatter(tasksForToday.get(i));
            // A slot is chosen only if its distance is below this starting value.
            double minDist = 99999999;
            for (int j = 0; j < mRecommendedTasks.size(); j++) {
                TaskFormatter resTaskF = new TaskFormatter(mRecommendedTasks.get(j));

                if (tasksForToday.get(i).getCategory().getId() == mRecommendedTasks.get(j).getCategory().getId()) {
                    // The point holds the start and end differences with a zero third value, and
                    // its distance to the origin ranks the candidates.
                    SmartlogPoint forTodayP =
                            new SmartlogPoint(Math.abs(formatter.startTimeOfToday() - resTaskF.startTimeOfToday()),
                                    Math.abs(formatter.endTimeOfToday() - resTaskF.endTimeOfToday()), 0);

                    SmartlogPoint originP = new SmartlogPoint(0, 0, 0);

                    double dist = forTodayP.distance(originP);

                    // Strictly smaller, so among equal distances the earliest slot in the list
                    // wins.
                    if (minDist > dist) {
                        minDist = dist;
                        index = j;
                    }

                }
            }

            // no recommended task of the same category
            if (index == -1) {
                continue;
            }

            TaskFormatter minResultTask = new TaskFormatter(mRecommendedTasks.get(index));
            // Overlap as a percentage of this task's own duration; for example, 30 minutes of
            // overlap on a 60-minute task gives 50.
            inDur = (formatter.overlappedTime(minResultTask) * 100) / formatter.getDuration();

            Log.d(TAG, "3. Overlapped Percentage : " + inDur + "%. ");

            Tracker t = ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
            // The percentage is cast to long for the event value, dropping any fraction.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("SmartLog")
                    .setAction("3. Overlapped Percentage")
                    .setValue((long) inDur)
                    .build());

            Log.d(TAG, "4. Distance Difference : " + Math.round(minDist));
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("SmartLog")
                    .setAction("4. Distance Difference")
                    .setValue(Math.round(minDist))
                    .build());

        }

        Log.d(TAG, "<----------------- Result!! ----------------->");

        for (int i = 0; i < mRecommendedTasks.size(); i++) {
            Task task = mRecommendedTasks.get(i);
            TaskFormatter t = new TaskFormatter(task);
            Log.d(TAG, t.getCategory() + " :  " + t.startTimePrint1() + "   ~   " + t.endTimePrint1());

        }

        // Yesterday tasks percentage.
        long Durration = 0;

        Log.d(TAG, "");
        Log.d(TAG, "Google analytics information!!!");

        for (int i = 0; i < tasksForToday.size(); i++) {
            TaskFormatter t = new TaskFormatter(tasksForToday.get(i));
            Durration += t.getDuration();

        }
        // Divides total milliseconds by 864,000, one percent of a day, giving the share of a day
        // covered; for example, tasks totalling 6 hours (21,600,000 ms) give 25.
        Durration = Durration / (1000 * 60 * 60 * 24 / 100);

        Log.d(TAG, "1. Yesterday tasks are " + Durration + "% entered");

        Tracker t = ((TimeItApplication) mContext.getApplicationContext()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("SmartLog")
                .setAction("1. Yesterday Entered Percentage")
                .setValue(Durration)
                .build());

        Log.d(TAG, "2. MeanNumCat hit rate is " + hitRate + "%");
        // Sends the hit rate from the mean comparison above, cast to long.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("SmartLog")
                .setAction("2. MeanNumCat Hit Rate")
                .setValue((long) hitRate)
                .build());

        return mRecommendedTasks;
    }

    /**
     * Returns, for each category in list order, the mean number of tasks per day over the span
     * from the newest to the oldest task. The list must be non-empty and ordered newest first,
     * which getRecommendedTasks ensures through its early returns and query order.
     */
    private double[] meanNumCatPerDay(ArrayList<Task> enteredTasks, ArrayList<Category> categories) {

        /* calculate mean value per day */
        double[] meanList = new double[categories.size()];

        int[][] numevent = new int[NUM_DAY][categories.size()];

        int startDay = 0;
        for (int i = 0; i < NUM_DAY; i++) {
            for (int j = 0; j < categories.size(); j++) {
                numevent[i][j] = 0;
            }

        }

        // The first task, the newest, fixes day 0; each later task's row is how many days earlier
        // it starts.
        TaskFormatter baseTask = new TaskFormatter(enteredTasks.get(0));

        // A day key of year times 365 plus getStartD; only differences between keys are used.
        startDay = (int) (baseTask.getStartYear() * 365 + baseTask.getStartD());

        int dayref = 0;
        int catIndex = 0;
        for (int i = 0; i < enteredTasks.size(); i++) {
            Task task = enteredTasks.get(i);
            TaskFormatter formatter = new TaskFormatter(task);

            // Row index for this task; it must lie between 0 and NUM_DAY - 1 for the increment
            // below.
            dayref = (int) (startDay - formatter.getStartYear() * 365 - formatter.getStartD());

            for (int j = 0; j < categories.size(); j++) {
                if (formatter.getCategoryid() == categories.get(j).getId()) {

                    catIndex = j;
                }

            }
            numevent[dayref][catIndex]++;

        }

        // dayref now holds the last task's offset, which is the oldest day given the newest-first
        // order, so rows 0 to dayref cover the whole span.
        for (int i = 0; i <= dayref; i++) {
            for (int j = 0; j < categories.size(); j++) {
                meanList[j] += numevent[i][j];
            }

        }

        // The span counts both end days: tasks over day offsets 0 to 2 divide by 3, so 6 tasks of
        // one category give 2.0 per day.
        dayref++;
        for (int i = 0; i < categories.size(); i++) {

            meanList[i] /= dayref;

        }

        Log.d(TAG, "========= Mean number of tasks Per Day, Category ===========");
        Log.d(TAG, " Date : " + dayref);
        for (int i = 0; i < categories.size(); i++)
            Log.d(TAG, categories.get(i).getName() + " : " + meanList[i] + " times/Day ");

        return meanList;
    }

    /**
     * Runs k-means for one category over its tasks' start, end and duration, with k derived from
     * meanNumList at indexCat. Returns one Task per non-empty cluster, holding that centroid's
     * start and end and the category.
     */
    private ArrayList<Task> clusteringResult(int indexCat, double[] meanNumList, ArrayList<Task> enteredTasks,
                                              ArrayList<Category> categories) {
        Calendar cal = Calendar.getInstance();
        ArrayList<SmartlogPoint> Centroid = new ArrayList<SmartlogPoint>();
        ArrayList<SmartlogPoint> previousCentroid = new ArrayList<SmartlogPoint>();
        int k = 0;

        // k is the rounded mean daily count for this category, so a category averaging 0.4 per day
        // gets k = 0 and yields no recommended tasks. It is at most 5, the number of initial
        // centroids below.
        k = Math.min(Math.round((float) meanNumList[indexCat]), 5);

        // Per-cluster lists of indexes into enteredTasks; with k of 0 the array has length 0.
        ArrayList<Integer>[] cluster = new ArrayList[k];
        ArrayList<Task> resulttasks = new ArrayList<Task>();

        Log.d(TAG, " ====< Cluster of " + categories.get(indexCat).getName() + " >====");

        // initial centroids: 00:00, 23:59:59, 12:00, 06:00 and 18:00
        cal.set(1970, Calendar.JANUARY, 2, 0, 0, 0);
        // Only the first k centroids are used, so this order matters: k = 1 starts at midnight, k
        // = 2 adds the end of the day, and k = 3 adds noon. Start and end hold the same instant,
        // and the third value starts at 1000.
        Centroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));
        // previousCentroid gets separate objects with equal values, so copying into it later
        // leaves Centroid untouched.
        previousCentroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));

        cal.set(1970, Calendar.JANUARY, 2, 23, 59, 59);
        Centroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));
        previousCentroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));

        cal.set(1970, Calendar.JANUARY, 2, 12, 0, 0);
        Centroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));
        previousCentroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));

        cal.set(1970, Calendar.JANUARY, 2, 6, 0, 0);
        Centroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));
        previousCentroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));

        cal.set(1970, Calendar.JANUARY, 2, 18, 0, 0);
        Centroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));
        previousCentroid.add(new SmartlogPoint(cal.getTimeInMillis(), cal.getTimeInMillis(), 1000));

        Log.d(TAG, "num of clustering k : " + k);

        // calcualate centroid
        int clusterNum = 0;

        // Each pass snapshots the centroids, reassigns the tasks and moves each centroid to its
        // cluster mean.
        while (true) {
            clusterNum++;

            Log.d(TAG, clusterNum + "th clustering...");

            // Snapshot of the current centroids, compared with the moved ones at the end of the
            // pass.
            for (int i = 0; i < k; i++) {
                previousCentroid.get(i).setX(Centroid.get(i).getX());
                previousCentroid.get(i).setY(Centroid.get(i).getY());
                previousCentroid.get(i).setZ(Centroid.get(i).getZ());

                Log.d(TAG, "previous" + i + " X : " + previousCentroid.get(i).getX() + ", Y : "
                        + previousCentroid.get(i).getY() + ", Z : " + previousCentroid.get(i).getZ());

            }

            // Clusters are rebuilt from empty on every pass.
            for (int i = 0; i < k; i++) {

                cluster[i] = new ArrayList<Integer>();
            }

            for (int i = 0; i < enteredTasks.size(); i++) {
                // Only tasks of this category are clustered; the stored indexes still refer to
                // positions in the full list.
                if (enteredTasks.get(i).getCategory().getId() != (categories.get(indexCat).getId())) {
                    continue;
                }

                ArrayList<Double> distance = new ArrayList<Double>();

                TaskFormatter formatter = new TaskFormatter(enteredTasks.get(i));

                long startOfToday = formatter.startTimeOfToday();
                long endOfToday = formatter.endTimeOfToday();
                // The duration coordinate is end minus start, as returned by the formatter.
                long Durr = endOfToday - startOfToday;

                Log.d(TAG, "[" + i + "th task]" + "start time of today " + startOfToday + " end time of today "
                        + endOfToday + " dur " + Durr);

                for (int j = 0; j < k; j++) {
                    double dist = 0;

                    double sDist = (startOfToday - Centroid.get(j).getX());
                    Log.d(TAG, "sDistance : " + sDist);

                    double eDist = endOfToday - Centroid.get(j).getY();
                    Log.d(TAG, "eDistance : " + eDist);

                    double durDist = Durr - Centroid.get(j).getZ();

                    dist = Math.sqrt(sDist * sDist + eDist * eDist + durDist * durDist);

                    distance.add(dist);
                }

                int cIndex = 0;
                // Finds the index of the nearest centroid; the strict comparison gives ties to the
                // lower index.
                for (int j = 0; j < k; j++) {

                    if (distance.get(cIndex) > distance.get(j)) {
                        cIndex = j;
                    }
                }
                // With k = 0 no centroid is compared and cIndex stays 0; the array is empty, so
                // this guard skips the add.
                if (cluster.length != 0)
                    cluster[cIndex].add(i);
                Log.d(TAG, "\t\t" + cIndex + "th cluster is chosen.");

            }

            for (int i = 0; i < k; i++) {
                // A centroid that drew no task keeps its place.
                if (cluster[i].isEmpty()) {
                    continue;
                }

                double centroidStart = 0;
                double centroidEnd = 0;
                double centroidDur = 0;

                for (int j = 0; j < cluster[i].size(); j++) {
                    TaskFormatter formatter = new TaskFormatter(enteredTasks.get(cluster[i].get(j)));

                    centroidStart = centroidStart + formatter.startTimeOfToday();
                    centroidEnd = centroidEnd + formatter.endTimeOfToday();
                    centroidDur = centroidDur + formatter.getDuration();

                }

                // The new centroid is the mean of the members' start, end and duration, truncated
                // to long.
                Centroid.set(
                        i,
                        new SmartlogPoint((long) (centroidStart / cluster[i].size()), (long) (centroidEnd / cluster[i]
                                .size()), (long) (centroidDur / cluster[i].size())));

                Log.d(TAG,
                        "New cent " + i + "\t\tstart : " + Centroid.get(i).getX() + ",\tend : "
                                + Centroid.get(i).getY() + ", dur : " + Centroid.get(i).getZ());

            }

            double Dist = 0;
            for (int i = 0; i < k; i++) {
                // Total movement of all centroids in this pass, as measured by
                // SmartlogPoint.distance.
                Dist = Dist + Centroid.get(i).distance(previousCentroid.get(i));

            }

            Log.d(TAG, "distance : " + Dist);

            // Stops when the centroids moved less than 100 in total, or after the 21st pass. With
            // k = 0 the total is 0, so the first pass ends the loop.
            if (Dist < 100 || clusterNum > 20) {
                break;
            }

        }

        Log.d(TAG, "Number of cluster : " + k);
        Log.d(TAG, "Number of repitition : " + clusterNum);

        for (int i = 0; i < k; i++) {

            Log.d(TAG, "------------- cluster " + (i + 1) + "-------------");
            // A centroid that drew no task recommends nothing.
            if (cluster[i].isEmpty()) {
                continue;
            }

            String clusterTasks = "";
            for (int j = 0; j < cluster[i].size(); j++)
                clusterTasks = clusterTasks + "Task " + (cluster[i].get(j) + 1) + " , ";

            Log.d(TAG, "cluster size : " + cluster[i].size());
            Log.d(TAG, clusterTasks);

            Log.d(TAG, "centroid : " + Centroid.get(i).getX() + " : " + Centroid.get(i).getY()
                    + ", duration : " + Centroid.get(i).getZ());

            // Each non-empty cluster becomes one recommended Task; the centroid's duration is not
            // carried into it, and no memo is set.
            Task result = new Task(mContext);

            result.setStartTime(Centroid.get(i).getX());
            result.setEndTime(Centroid.get(i).getY());
            result.setCategory(categories.get(indexCat));

            resulttasks.add(result);

            TaskFormatter cResult = new TaskFormatter(result);
            Log.d(TAG,
                    "Centroid time " + cResult.getStartTimeHour() + ":" + cResult.getStartTimeMin() + " ~ "
                            + cResult.getEndTimeHour() + ":" + cResult.getEndTimeMin());
            Log.d(TAG, "------------------------------------- ");

        }

        return resulttasks;

    }

}
