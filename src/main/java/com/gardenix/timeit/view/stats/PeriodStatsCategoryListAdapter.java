/*
 * Binds each ChartData entry to a list row. The row shows the category name, the value as a short
 * hours-and-minutes duration through Utility.updateTimeDurationTextView, and a circle in the
 * category's color. A row passed back by the ListView is reused, and every bind resets all three
 * parts.
 */
package com.gardenix.timeit.view.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.shape.Circle;
import com.gardenix.timeit.utility.Utility;

import java.util.List;

public class PeriodStatsCategoryListAdapter extends BaseAdapter {

    private List<ChartData> mDataset;
    private Context mContext;

    public PeriodStatsCategoryListAdapter(Context context, List<ChartData> data) {
        mContext = context;
        mDataset = data;
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the entries carry no other key here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View localView = convertView;

        if (localView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, so the root layout parameters from the XML are
            // not resolved against the list.
            localView = inflater.inflate(R.layout.view_stats_period_categorytime_list, null);
        }

        FrameLayout frameLayout = (FrameLayout)localView.findViewById(R.id.stats_period_categorytime_list_icon);

        TextView categoryTextView = (TextView)localView.findViewById(R.id.stats_period_categorytime_list_name);
        categoryTextView.setText(mDataset.get(position).getCategoryName());

        // The float value is cast to long and used as the duration in milliseconds, which drops
        // any fraction.
        Utility.updateTimeDurationTextView(
                localView,
                Utility.TIMEDURATION_NOTATION_SHORT,
                (long) mDataset.get(position).getCategoryValue(),
                R.id.stats_period_categorytime_list_hours,
                R.id.stats_period_categorytime_list_hours_notation,
                R.id.stats_period_categorytime_list_minutes,
                R.id.stats_period_categorytime_list_minutes_notation);

        // Each bind makes a new circle with a 7 dp radius, centred 12 dp from the top and left of
        // the icon frame.
        Circle circle = new Circle(mContext);
        circle.setColor(mDataset.get(position).getCategoryColor());
        circle.setRadius((int)Utility.dpToPx(mContext, 7));
        circle.setCx((int)Utility.dpToPx(mContext, 12));
        circle.setCy((int)Utility.dpToPx(mContext, 12));
        // A recycled row still holds the circle of its last bind.
        frameLayout.removeAllViews();
        frameLayout.addView(circle);

        return localView;
    }
}
