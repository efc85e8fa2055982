/*
 * Binds each map in the dataset to a category card, using the Category under "category" and a
 * colour string under "colorcode". It recolours a card while it is pressed and returns the tapped
 * category's id to the hosting activity. Touch and click listeners are attached once per card, in
 * onCreateViewHolder. At event time they find their item through the card's layout position in the
 * RecyclerView, so they follow whatever data the card was last bound to. The dataset list is the
 * same reference the activity passes in.
 */
package com.gardenix.timeit.view.categoryselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category;

import java.util.HashMap;
import java.util.List;

public class CategorySelectorAdapter extends RecyclerView.Adapter<CategorySelectorAdapter.ViewHolder> {
    /**
     * Each map must hold a Category under "category" and a colour string under "colorcode". Bind
     * and the listeners cast both values without checking.
     */
    private List<HashMap> mDataset;
    /**
     * Used to find the recycler view, resolve category colours, set the result and finish.
     */
    private Activity mActivity;

    // Initiliaze fields
    public CategorySelectorAdapter (Activity activity, List<HashMap> dataset) {
        mActivity = activity;
        mDataset = dataset;
    }

    @Override
    public CategorySelectorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_categoryselector_categorycard, parent, false);

        // set up the listeners for touch (animations)
        v.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Responses differ when an user taps
                if (event.getAction() == MotionEvent.ACTION_DOWN) { // If user presses
                    RecyclerView recyclerView = (RecyclerView) mActivity.findViewById(R.id.categoryselector_recyclerview);
                    // The layout position of this card indexes straight into mDataset. The grid
                    // shows the list one-to-one and in order, which is what makes this work.
                    int itemPosition = recyclerView.getChildLayoutPosition(v);
                    HashMap tappedItem = mDataset.get(itemPosition);
                    Category category = (Category) tappedItem.get("category");

                    // Get views to animate
                    RelativeLayout bgLayout = (RelativeLayout) v.findViewById(R.id.categoryselector_categorycard_bglayout);
                    TextView categoryNameTextView = (TextView)  v.findViewById(R.id.categoryselector_categorycard_categoryname);
                    TextView categoryIconTextView = (TextView) v.findViewById(R.id.categoryselector_categorycard_categoryicon);

                    // Change background colour for held item
                    bgLayout.setBackgroundColor(category.getColorCodeInInteger(mActivity));
                    categoryNameTextView.setTextColor(Color.parseColor("#ffffff"));
                    categoryIconTextView.setTextColor(Color.parseColor("#ffffff"));
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) { // If user lifts a finger after touching
                    // Locate the selected item
                    RecyclerView recyclerView = (RecyclerView) mActivity.findViewById(R.id.categoryselector_recyclerview);
                    int itemPosition = recyclerView.getChildLayoutPosition(v);
                    HashMap tappedItem = mDataset.get(itemPosition);
                    Category category = (Category) tappedItem.get("category");

                    // Get views to animate
                    RelativeLayout bgLayout = (RelativeLayout) v.findViewById(R.id.categoryselector_categorycard_bglayout);
                    TextView categoryNameTextView = (TextView) v.findViewById(R.id.categoryselector_categorycard_categoryname);
                    TextView categoryIconTextView = (TextView) v.findViewById(R.id.categoryselector_categorycard_categoryicon);


                    // Set UI to default overall black-and-white, with colored icons
                    bgLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    categoryNameTextView.setTextColor(Color.parseColor("#444444"));
                    categoryIconTextView.setTextColor(category.getColorCodeInInteger(mActivity));
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) { // If user stops tapping (mainly by scrolling)
                    // Locate the selected item
                    RecyclerView recyclerView = (RecyclerView) mActivity.findViewById(R.id.categoryselector_recyclerview);
                    int itemPosition = recyclerView.getChildLayoutPosition(v);
                    HashMap tappedItem = mDataset.get(itemPosition);
                    Category category = (Category) tappedItem.get("category");

                    // Get views to animate
                    RelativeLayout bgLayout = (RelativeLayout) v.findViewById(R.id.categoryselector_categorycard_bglayout);
                    TextView categoryNameTextView = (TextView) v.findViewById(R.id.categoryselector_categorycard_categoryname);
                    TextView categoryIconTextView = (TextView) v.findViewById(R.id.categoryselector_categorycard_categoryicon);

                    // Set UI to default overall black-and-white, with colored icons
                    bgLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    categoryNameTextView.setTextColor(Color.parseColor("#444444"));
                    categoryIconTextView.setTextColor(category.getColorCodeInInteger(mActivity));
                }
                // Returning false leaves the touch unconsumed, so the view's own click handling
                // still runs and the click listener below fires after ACTION_UP.
                return false;
            }
        });
        // A click ends the selection: it sends the category id back with RESULT_OK and closes the
        // activity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locate the selected item
                RecyclerView recyclerView = (RecyclerView) mActivity.findViewById(R.id.categoryselector_recyclerview);
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                HashMap tappedItem = mDataset.get(itemPosition);
                Category category = (Category) tappedItem.get("category");

                // Return the selected category's id to the caller
                Intent returnIntent = new Intent();
                returnIntent.putExtra(CategorySelectorActivity.RESULT_EXTRANAME_CATEGORY_ID, category.getId());
                // The result must be set before finish(), so it reaches the caller when the
                // activity closes.
                mActivity.setResult(Activity.RESULT_OK, returnIntent);

                RelativeLayout bgLayout = (RelativeLayout) v.findViewById(R.id.categoryselector_categorycard_bglayout);

                mActivity.finish();
            }
        });
        // The card layout's root must be a LinearLayout, or this cast throws.
        ViewHolder vh = new ViewHolder((LinearLayout) v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the data
        HashMap data = mDataset.get(position);
        Category category = (Category) data.get("category");
        // Color.parseColor throws IllegalArgumentException when the string is not a recognised
        // colour, for example "#RRGGBB" or "#AARRGGBB".
        String categoryColorCode = (String) data.get("colorcode");

        // Put appropriate value for each views
        // - category name
        TextView textView = (TextView) holder.mLinearLayout.findViewById(R.id.categoryselector_categorycard_categoryname);
        textView.setText(category.getName());
        // set UI
        TextView categoryIconTextView = (TextView) holder.mLinearLayout.findViewById(R.id.categoryselector_categorycard_categoryicon);
        // Only the name and icon colour are set here. The pressed and released colours come from
        // the touch listener.
        categoryIconTextView.setTextColor(Color.parseColor(categoryColorCode));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Keeps the card's root layout so that bind can look up its child views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLinearLayout;

        public ViewHolder(LinearLayout v) {
            super(v);
            mLinearLayout = v;
        }
    }
}
