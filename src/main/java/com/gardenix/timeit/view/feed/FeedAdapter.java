/*
 * Builds the rows of the task feed list from one flat list of Task objects. The list holds a
 * header row, date rows, task rows and an optional trailing "more" row. The row type is not stored
 * on the Task; getItemViewType derives it from the position. It checks the recorded date positions
 * first, then position 0, then the last position while more tasks remain. Callers fill the list
 * through add, addDate and addMore in display order. FeedFragment, for example, adds a dummy
 * header, then a date row before each new day, then the tasks, then a "more" row, and calls
 * notifyDataSetChanged. Clicking the "more" row drops it and asks FeedFragment to load the next
 * page.
 */
package com.gardenix.timeit.view.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.info.InfoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FeedAdapter extends BaseAdapter {
    public static final String TAG = "FeedAdapter";

    /**
     * Row type ids mirror the Holder constants, so getItemViewType results and getHolderType
     * results can be compared directly.
     */
    private final int FEEDITEM_TYPE_TASK = Holder.HOLDER_TYPE_TASK;
    private final int FEEDITEM_TYPE_DATE = Holder.HOLDER_TYPE_DATE;
    private final int FEEDITEM_TYPE_HEAD = Holder.HOLDER_TYPE_HEAD;
    private final int FEEDITEM_TYPE_MORE = Holder.HOLDER_TYPE_MORE;

    /**
     * Kept for the "more" row's click handler, which needs a FragmentActivity to find
     * FeedFragment. getView otherwise uses the parent's context.
     */
    private Context mContext;

    /**
     * True while a "more" row sits at the end of mList. The more row's click handler clears it
     * when that row is removed, and clear() with the rows.
     */
    private boolean mHasRemainingTasks;

    /**
     * Every row in display order. Header, date and "more" rows are placeholder Tasks.
     */
    private ArrayList<Task> mList;
    /**
     * Positions in mList of the date rows. Each is the index the row had when addDate appended it.
     */
    private ArrayList<Integer> mDateList;


    public FeedAdapter(Context context) {
        mList = new ArrayList<>();

        mDateList = new ArrayList<>();

        mContext = context;
    }

    public void add(Task object) {
        mList.add(object);
    }

    /**
     * Records the index just appended. For example, with only the header present the date row
     * lands at 1, so 1 is stored.
     */
    public void addDate(Task object) {
        mList.add(object);
        mDateList.add(mList.size() - 1);
    }

    /**
     * Must be the last addition, because the "more" row is only recognised at the final position.
     */
    public void addMore(Task object) {
        mList.add(object);

        mHasRemainingTasks = true;
    }

    public int getItemNum() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Date positions win over everything else. For [header, date, task, task, more] with
        // remaining tasks: 1 gives DATE, 0 gives HEAD, 4 gives MORE, and 2 and 3 give TASK.
        if (mDateList.contains(position)) {
            return FEEDITEM_TYPE_DATE;
        } else if (position == 0) {
            return FEEDITEM_TYPE_HEAD;
        } else if (position == mList.size() - 1 && mHasRemainingTasks) {
            return FEEDITEM_TYPE_MORE;
        } else {
            return FEEDITEM_TYPE_TASK;
        }
    }

    public void remove(int position) {
        mList.remove(position);
    }

    /**
     * All three fields are reset together. Otherwise old date positions or the "more" flag would
     * mislabel rows added afterwards.
     */
    public void clear() {
        mList.clear();

        mDateList.clear();
        mHasRemainingTasks = false;
    }

    /**
     * Tags a row view with the kind of row it was built for. getView compares this kind with the
     * requested type before reusing a view.
     */
    private abstract class Holder {
        public static final int HOLDER_TYPE_TASK = 0;
        public static final int HOLDER_TYPE_DATE = 1;
        public static final int HOLDER_TYPE_HEAD = 2;
        public static final int HOLDER_TYPE_MORE = 3;

        private int mHolderType;

        public abstract int getHolderType();
    }

    private class TaskHolder extends Holder{
        public TextView mCategoryNameTextView;
        public TextView mStartEndTimeTextView;
        public TextView mElapsedTimeTextView;
        public TextView mPausedTimeTextView;
        public TextView mMemoTextView;
        public LinearLayout mPauseTimeContainer;

        @Override
        public int getHolderType() {
            return FEEDITEM_TYPE_TASK;
        }
    }

    private class DateHolder extends Holder{
        public TextView mDateTextView;

        @Override
        public int getHolderType() {
            return FEEDITEM_TYPE_DATE;
        }
    }

    private class HeadHolder extends Holder{
        public TextView mTempTextView;

        @Override
        public int getHolderType() {
            return FEEDITEM_TYPE_HEAD;
        }
    }

    private class MoreHolder extends Holder{
        public TextView mMoreTextView;

        @Override
        public int getHolderType() {
            return FEEDITEM_TYPE_MORE;
        }
    }

    @Override
    public View getView(final int pos, View inflatedView, final ViewGroup parent) {
        final Context context = parent.getContext();

        // For header, date and "more" rows this is a placeholder Task.
        final Task task = mList.get(pos);

        TextView categoryNameTextView;
        TextView startEndTimeTextView;
        TextView elapsedTimeTextView;
        TextView pausedTimeTextView;
        TextView memoTextView;
        LinearLayout pauseTimeContainer;

        TextView dateTextView;

        int itemViewType = getItemViewType(pos);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Holder holder = null;

        if (inflatedView != null) {
            holder = (Holder) inflatedView.getTag();
        }

        if (itemViewType == FEEDITEM_TYPE_TASK) {
            // A recycled view may belong to another row type, so it is only reused when the holder
            // type matches.
            if (holder == null || holder.getHolderType() != FEEDITEM_TYPE_TASK) {
                inflatedView = vi.inflate(R.layout.custom_feed_task, parent, false);

                categoryNameTextView = (TextView) inflatedView.findViewById(R.id.feed_category_name_tv);
                startEndTimeTextView = (TextView) inflatedView.findViewById(R.id.feed_start_end_time_tv);
                elapsedTimeTextView = (TextView) inflatedView.findViewById(R.id.feed_elapsed_time_tv);
                pausedTimeTextView = (TextView) inflatedView.findViewById(R.id.feed_paused_time_tv);
                memoTextView = (TextView) inflatedView.findViewById(R.id.feed_memo_tv);

                pauseTimeContainer = (LinearLayout) inflatedView.findViewById(R.id.feed_pause_time_container);

                holder = new TaskHolder();
                ((TaskHolder) holder).mCategoryNameTextView = categoryNameTextView;
                ((TaskHolder) holder).mStartEndTimeTextView = startEndTimeTextView;
                ((TaskHolder) holder).mElapsedTimeTextView = elapsedTimeTextView;
                ((TaskHolder) holder).mPausedTimeTextView = pausedTimeTextView;
                ((TaskHolder) holder).mMemoTextView = memoTextView;

                ((TaskHolder) holder).mPauseTimeContainer = pauseTimeContainer;

            } else {
                categoryNameTextView = ((TaskHolder) holder).mCategoryNameTextView;
                startEndTimeTextView = ((TaskHolder) holder).mStartEndTimeTextView;
                elapsedTimeTextView = ((TaskHolder) holder).mElapsedTimeTextView;
                pausedTimeTextView = ((TaskHolder) holder).mPausedTimeTextView;
                memoTextView = ((TaskHolder) holder).mMemoTextView;

                pauseTimeContainer = ((TaskHolder) holder).mPauseTimeContainer;
            }

            // Apply proper values

            // Category name
            categoryNameTextView.setText(task.getCategory().getName());

            // Memo text
            if (task.getMemo().length() > 0) {
                memoTextView.setVisibility(View.VISIBLE);
                memoTextView.setText(task.getMemo());
            } else {
                memoTextView.setVisibility(View.GONE);
            }

            // Visibility of paused time (hidden if the task wasn't paused)
            if (task.getPauseList().size() > 0) {
                pauseTimeContainer.setVisibility(View.VISIBLE);
                pausedTimeTextView.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, task.getTotalPausingTimeInMillis()));
            } else {
                pauseTimeContainer.setVisibility(View.GONE);
            }

            // Start ~ End time
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            startEndTimeTextView.setText(timeFormat.format(task.getStartTimeInMillis()) + " - " + timeFormat.format(task.getEndTimeInMillis()));
            // Elapsed time
            long elapsedTime = task.getTotalTaskTimeInMillis();
            elapsedTimeTextView.setText(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, elapsedTime));

            // Theme color
            View feedLayout = inflatedView.findViewById(R.id.feed_leftbar);
            // The left bar's background must be a LayerDrawable with a GradientDrawable layer
            // whose id is feed_left_category_color. Only that layer is recoloured to the category
            // colour.
            LayerDrawable backgroundLayer = (LayerDrawable) feedLayout.getBackground();
            GradientDrawable categoryColorLayer = (GradientDrawable) backgroundLayer.findDrawableByLayerId(R.id.feed_left_category_color);
            categoryColorLayer.setColor(Color.parseColor(task.getCategory().getCategoryColorCode(context)));

            // onclick listener
            inflatedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent infoIntent = new Intent(context, InfoActivity.class);
                    infoIntent.putExtra("requestType", InfoActivity.REQUEST_TYPE_MODIFY);
                    infoIntent.putExtra("task", task);
                    ((Activity) context).startActivityForResult(infoIntent, 1);
                }
            });
        } else if (itemViewType == FEEDITEM_TYPE_DATE){
            if (holder == null || holder.getHolderType() != FEEDITEM_TYPE_DATE) {
                inflatedView = vi.inflate(R.layout.custom_feed_date, parent, false);

                dateTextView = (TextView) inflatedView.findViewById(R.id.feed_date_tv);

                holder = new DateHolder();

                ((DateHolder) holder).mDateTextView = dateTextView;
            } else {
                dateTextView = ((DateHolder) holder).mDateTextView;
            }

            // Apply proper texts
            // Date text
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            dateTextView.setText(dateFormat.format(mList.get(pos).getEndTimeDate()));

            // onclick listener
            inflatedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).setSelection(pos);
                }
            });
        } else if (itemViewType == FEEDITEM_TYPE_MORE) {
            if (holder == null || holder.getHolderType() != FEEDITEM_TYPE_MORE) {
                inflatedView = vi.inflate(R.layout.custom_feed_more, parent, false);

                holder = new MoreHolder();
            }

            // Apply proper texts
            // Nothing to apply

            // onclick listener
            inflatedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the "more" row and clearing the flag first matters. The next page
                    // is then appended right after the last real task, and the last task is not
                    // classed as MORE. The fragment adds a new "more" row if tasks still remain.
                    mList.remove(mList.size() - 1);
                    mHasRemainingTasks = false;

                    // Needs a FeedFragment added under the tag FeedFragment.KEY. loadTasksFromDB
                    // appends the next page and calls notifyDataSetChanged.
                    FeedFragment feedFragment = (FeedFragment) ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag(FeedFragment.KEY);
                    feedFragment.loadTasksFromDB();
                }
            });
        } else if (itemViewType == FEEDITEM_TYPE_HEAD) {
            // The header row has no data to bind; it only supplies its layout.
            if (holder == null || holder.getHolderType() != FEEDITEM_TYPE_HEAD) {
                inflatedView = vi.inflate(R.layout.custom_feed_header, parent, false);

                holder = new HeadHolder();
            }
        }

        return inflatedView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows before it are added or removed.
        return position;
    }
}
