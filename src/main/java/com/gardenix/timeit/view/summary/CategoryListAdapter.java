/*
 * Supplies list rows that each pair a Category with a Long total, shown as the category's name,
 * that total formatted as hours and minutes, and a colored circle. getView reuses rows the list
 * hands back by keeping their child views in a holder stored in the row's tag, and it rebuilds the
 * circle on every bind. Entries keep their insertion order, are changed through addItem and
 * removeItem, and a row's position doubles as its id.
 */
package com.gardenix.timeit.view.summary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.shape.Circle;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Map;

public class CategoryListAdapter extends BaseAdapter {

    /**
     * Stored in each row's tag so a recycled row skips its three findViewById lookups.
     */
    private class CategoryListHolder {
        public LinearLayout mCircleView;
        public TextView mNameTextView;
        public TextView mTimeTextView;
    }

    /**
     * Backing list in display order; each value is passed to
     * Utility.getElapsedTimeStringFromMillis with the colon hour-minute format.
     */
    private ArrayList<Map.Entry<Category, Long> > mList;

    public CategoryListAdapter() {
        mList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Map.Entry<Category, Long> getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so an entry's id shifts when removeItem drops an entry ahead of
        // it.
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        View item = view;
        LinearLayout holder_circle;
        TextView holder_name;
        TextView holder_time;

        Map.Entry<Category, Long> item_content = mList.get(i);
        Category c = item_content.getKey();
        String time_format = Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, item_content.getValue());

        //if convertView is null then inflate the layout
        if(item==null)
        {
            int layout = R.layout.custom_summary_detail_item;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item=inflater.inflate(layout, viewGroup ,false);

            holder_circle = (LinearLayout)item.findViewById(R.id.summary_detail_item_circle);
            holder_name = (TextView)item.findViewById(R.id.summary_detail_item_name);
            holder_time = (TextView)item.findViewById(R.id.summary_detail_item_time);

            CategoryListHolder holder = new CategoryListHolder();
            holder.mCircleView = holder_circle;
            holder.mNameTextView = holder_name;
            holder.mTimeTextView = holder_time;

            // The else branch reads this tag back, so every row handed to getView is assumed to
            // have been inflated here.
            item.setTag(holder);
        }
        else
        {
            CategoryListHolder holder = (CategoryListHolder)item.getTag();
            holder_circle = holder.mCircleView;
            holder_name = holder.mNameTextView;
            holder_time = holder.mTimeTextView;
        }
        holder_name.setText(c.getName());
        holder_time.setText(time_format);

        // Built fresh on every bind: a 70 by 70 bitmap with centre (35, 35) and radius 35 makes
        // the circle touch all four edges, and the layout width 96 is the 70 plus 13 padding on
        // each side.
        Circle cir = new Circle(context);
        Bitmap bitmap = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        cir.setColor(c.getColorCodeInInteger(context));
        cir.setCx(35);
        cir.setCy(35);
        cir.setRadius(35);
        cir.setPadding(13, 0, 13, 0);
        cir.setLayoutParams(new ViewGroup.LayoutParams(96, 70));
        cir.draw(canvas);

        // A recycled row still holds the circle of its last bind.
        holder_circle.removeAllViews();
        holder_circle.addView(cir);

        return item;
    }

    public void addItem(Map.Entry<Category, Long> item) {
        mList.add(item);
    }

    public void removeItem(int pos) {
        mList.remove(pos);
    }
}
