package com.gardenix.timeit.view.feed;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedFragment extends Fragment {
    public static final String KEY = "Feed";

    /**
     * Page size. Each loadTasksFromDB call appends at most this many tasks after the ones already
     * shown.
     */
    private static final int NUM_TASKS_LOADED_AT_ONCE = 50;

    private int mCurrentlyShownTaskNum;
    private int mTotalTaskNum;

    private FeedAdapter mFeedAdapter;

    public static FeedFragment newInstance(String param1, String param2) {
        FeedFragment fragment = new FeedFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        mFeedAdapter = new FeedAdapter(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView feedList = (ListView) getView().findViewById(R.id.feed_list);

        feedList.removeAllViewsInLayout();

        // Clear out the existing items
        mFeedAdapter.clear();
        // Assign adapter to the list
        feedList.setAdapter(mFeedAdapter);
        // Reset the currently shown task num
        mCurrentlyShownTaskNum = 0;
        // Add dummy header for UI
        Task dummyHeader = new Task(getActivity());
        // The feed is rebuilt from the first page on every resume. Index 0 always holds this
        // placeholder, which FeedAdapter shows as the head row.
        mFeedAdapter.add(dummyHeader);

        loadTasksFromDB();
    }

    public void loadTasksFromDB() {
        DbHelper dbHelper = new DbHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Figure out how many tasks the db contains
        mTotalTaskNum = (int)DatabaseUtils.queryNumEntries(db, "task");

        // Get task IDs from the db
        List<Long> taskIdList = new ArrayList<>();
        String tableName =  "task";
        String[] columns_ReturnedFrom_Query = { BaseColumns._ID };
        String whereClause = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "finishtime DESC";
        // SQLite "offset,count" limit. With 50 tasks already shown this is "50,50", i.e. rows 51
        // to 100 ordered by newest finish time.
        String limit = new StringBuilder().append(mCurrentlyShownTaskNum).append(",").append(NUM_TASKS_LOADED_AT_ONCE).toString();

        Cursor cursor = db.query(tableName,
                columns_ReturnedFrom_Query,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                limit);

        while (cursor.moveToNext()) {
            // Get the concerned information
            long rowid = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            // Save data into list
            taskIdList.add(rowid);
        }
        cursor.close();
        db.close();
        dbHelper.close();

        // Tasks are grouped by the calendar day of their end time, in the default locale and time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Task referenceTask = new Task(getActivity());
        Task currentTask = referenceTask;

        // Extract information from the task list
        if (taskIdList.size() != 0) {
            // An empty page adds nothing, so an empty table shows just the header.
            currentTask = Task.retrieveTaskFromDB(getActivity(), taskIdList.get(0));
            referenceTask = currentTask;

            // If the task is the first add the task's date
            if (mCurrentlyShownTaskNum == 0) {
                // The first task overall always gets a date row, right after the header.
                Task dummyTask = new Task(getActivity());
                dummyTask.setEndTime(currentTask.getEndTimeInMillis());
                mFeedAdapter.addDate(dummyTask);
            }
            // If the previous added task has been finished on a different date than the current one
            else if (!format.format(((Task) mFeedAdapter.getItem(mFeedAdapter.getItemNum() - 1)).getEndTimeDate()).equals(format.format(currentTask.getEndTimeDate()))){
                Task dummyTask = new Task(getActivity());
                dummyTask.setEndTime(currentTask.getEndTimeInMillis());
                mFeedAdapter.addDate(dummyTask);
            }

            mFeedAdapter.add(currentTask);
        }

        for (int i = 1; i < taskIdList.size(); i++) {
            currentTask = Task.retrieveTaskFromDB(getActivity(), taskIdList.get(i));

            // referenceTask is the first task of the current day group. A new date row starts
            // whenever the day changes.
            if (!format.format(referenceTask.getEndTimeDate()).equals(format.format(currentTask.getEndTimeDate()))) {
                Task dummyTask = new Task(getActivity());
                dummyTask.setEndTime(currentTask.getEndTimeInMillis());
                mFeedAdapter.addDate(dummyTask);

                referenceTask = currentTask;
            }

            mFeedAdapter.add(currentTask);
        }

        // Update the number of tasks currently shown in the list view
        mCurrentlyShownTaskNum += taskIdList.size();
        // If there are tasks remaining, add a dummy "more" task to the adapter
        if (mCurrentlyShownTaskNum < mTotalTaskNum) {
            Task dummyTask = new Task(getActivity());
            mFeedAdapter.addMore(dummyTask);
        }

        // Notify the list view that the dataset for data has changed
        mFeedAdapter.notifyDataSetChanged();
    }
}
