/*
 * Supplies the watch's GridViewPager with one full-screen page per category, coloured with that
 * category's colour code, laid out as one row per category and a single column. The category list
 * is read once in the constructor, so a changed list shows up only when a new adapter is built, as
 * MainActivity_watch does on each refresh. Each page's View doubles as its key object:
 * instantiateItem adds and returns it, isViewFromObject matches it, and destroyItem removes it.
 */
package com.gardenix.timeit.view.main;

import android.app.Activity;
import android.graphics.Color;
import android.support.wearable.view.GridPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category_watch;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class CategoryAdapter_watch extends GridPagerAdapter {
    private Activity mActivity;
    /**
     * Snapshot taken at construction; row indexes map one to one onto this list.
     */
    private List<Category_watch> mList;
    private Chronometer mChronometer;
    GoogleApiClient mGoogleApiClient;

    public CategoryAdapter_watch(Activity activity, GoogleApiClient googleApiClient) {
        this.mActivity = activity;
        this.mList = Category_watch.getCategoryList(activity);
        // Looked up in the activity's content view, so the adapter must be built after
        // setContentView or this is null.
        this.mChronometer = (Chronometer) activity.findViewById(R.id.main_chronometer);
        this.mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getRowCount() {
        return mList.size();
    }

    @Override
    public int getColumnCount(int row) {
        // A single column means each category occupies exactly one page and vertical paging moves
        // between categories.
        return 1;
    }

    @Override
    protected Object instantiateItem(ViewGroup container, int row, int column) {
        View view = new View(mActivity);
        if (column == 0) {
            Log.v("timeitwatch", "instantiateItem row = " + row + " col = " + column);
            Category_watch category = mList.get(row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            // Color.parseColor throws IllegalArgumentException if the stored code is not a colour
            // string it accepts, such as "#RRGGBB".
            view.setBackgroundColor(Color.parseColor(category.getColorCode()));
            container.addView(view);

        }
        else {
            Category_watch category = mList.get(row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            view.setBackgroundColor(Color.RED);
            container.addView(view);
        }
        return view;
    }

    /**
     * The pager row equals the list index; a row outside the list throws
     * IndexOutOfBoundsException.
     */
    public Category_watch getItem(int pos) {
        return mList.get(pos);
    }

    @Override
    protected void destroyItem(ViewGroup container, int row, int column, Object object) {
        // The object is the View that instantiateItem added, so removing it undoes that add.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

}
