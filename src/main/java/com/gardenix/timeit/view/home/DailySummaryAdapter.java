/*
 * Feeds an expandable list with one group whose children are the per-category totals for one day.
 * The constructor asks Utility for the day's millisecond range and Task for the chart entries in
 * it, then drops some entries and marks every remaining one as checked. Child rows show a coloured
 * dot, name and duration, greyed when unchecked. The group row shows the sum of the checked
 * entries, so toggling a check and calling notifyDataSetChanged updates that total. Check state
 * lives only in this instance, so a fresh adapter starts with everything checked.
 */
package com.gardenix.timeit.view.home;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.shape.Circle;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailySummaryAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Index-aligned with mChildCheckedList; both keep the same length after the constructor.
     */
    private List<ChartData> mChartDataList;
    /**
     * One flag per chart entry; true means the entry counts toward the group total and is drawn in
     * its category colour.
     */
    private List<Boolean> mChildCheckedList;

    public DailySummaryAdapter(Context context, Calendar displyedCalendar) {
        mContext = context;
        long[] range = Utility.getFromAndToTimeInMillis(mContext, displyedCalendar);
        mChartDataList = Task.getDailyStatsChartDataList(mContext, range[0], range[1]);

        // Removes entries whose value is exactly 1. The i-- makes the loop look again at the
        // element that shifted into the removed slot, so two such entries in a row are both
        // removed.
        for (int i = 0; i < mChartDataList.size(); i++) {
            if (mChartDataList.get(i).getCategoryValue() == 1) {
                mChartDataList.remove(i);
                i--;
            }
        }

        mChildCheckedList = new ArrayList<>();
        // Every entry begins checked.
        for (int i = 0; i < mChartDataList.size(); i++) {
            mChildCheckedList.add(true);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is only one group, so groupPosition is ignored and children index straight into
        // the data list.
        return mChartDataList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChartDataList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group row draws itself from calculateTotalTime and needs no backing object.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        // Always a single group, which holds all entries.
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.view_home_dailysummary_group, null);
        }

        TextView totalTimeTextView = (TextView) view.findViewById(R.id.home_dailysummary_group_totaltime);
        // The total is recomputed at every bind, which is how a changed check shows up after
        // notifyDataSetChanged.
        Utility.updateTimeDurationTextView(view, Utility.TIMEDURATION_NOTATION_SHORT, calculateTotalTime(),
                R.id.home_dailysummary_group_totaltime_hours,
                R.id.home_dailysummary_group_totaltime_hours_notation,
                R.id.home_dailysummary_group_totaltime_minutes,
                R.id.home_dailysummary_group_totaltime_minutes_notation);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_home_dailysummary_item, null);
        }

        RelativeLayout colorRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.home_dailysummary_item_color);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.home_dailysummary_item_name);
        TextView hourTextView = (TextView) convertView.findViewById(R.id.home_dailysummary_item_time_hours);
        TextView hourNotationTextView = (TextView) convertView.findViewById(R.id.home_dailysummary_item_time_hours_notation);
        TextView minuteTextView = (TextView) convertView.findViewById(R.id.home_dailysummary_item_time_minutes);
        TextView minuteNotationTextView = (TextView) convertView.findViewById(R.id.home_dailysummary_item_time_minutes_notation);

        // A new dot is built at each bind: radius 6 dp, centred 10 dp from the top-left of its
        // container.
        Circle circle = new Circle(mContext);
        circle.setRadius((int) Utility.dpToPx(mContext, 6));
        circle.setCx((int) Utility.dpToPx(mContext, 10));
        circle.setCy((int) Utility.dpToPx(mContext, 10));

        // Checked rows use the category colour for the dot and the selected text colour. Unchecked
        // rows use the not-selected colour for both, so they look disabled.
        if (mChildCheckedList.get(childPosition)) {
            circle.setColor(mChartDataList.get(childPosition).getCategoryColor());
            nameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_selected));
            hourTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_selected));
            hourNotationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_selected));
            minuteTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_selected));
            minuteNotationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_selected));
        } else {
            circle.setColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
            nameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
            hourTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
            hourNotationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
            minuteTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
            minuteNotationTextView.setTextColor(ContextCompat.getColor(mContext, R.color.home_dailysummary_item_text_notselected));
        }

        nameTextView.setText(mChartDataList.get(childPosition).getCategoryName());
        // The entry's value is passed as the duration that Utility splits into hours and minutes.
        Utility.updateTimeDurationTextView(convertView, Utility.TIMEDURATION_NOTATION_SHORT, (long) mChartDataList.get(childPosition).getCategoryValue(),
                R.id.home_dailysummary_item_time_hours,
                R.id.home_dailysummary_item_time_hours_notation,
                R.id.home_dailysummary_item_time_minutes,
                R.id.home_dailysummary_item_time_minutes_notation);


        // A recycled row still holds the circle of its last bind.
        colorRelativeLayout.removeAllViews();
        colorRelativeLayout.addView(circle);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Index must be within the data list, otherwise List.set throws; callers must call
     * notifyDataSetChanged to redraw.
     */
    public void setChildChecked(int childIndex, boolean status) {
        mChildCheckedList.set(childIndex, status);
    }

    public boolean getChildChecked(int childIndex) {
        return mChildCheckedList.get(childIndex);
    }

    /**
     * Adds up the values of checked entries only. For example, values 3600000, 1800000 and 600000
     * with the last one unchecked give 5400000.
     */
    private long calculateTotalTime() {
        long returnTime = 0;

        for (int i = 0; i < mChartDataList.size(); i++) {
            ChartData chartData = mChartDataList.get(i);
            if (mChildCheckedList.get(i)) {
                returnTime += chartData.getCategoryValue();
            }
        }

        return returnTime;
    }
}
