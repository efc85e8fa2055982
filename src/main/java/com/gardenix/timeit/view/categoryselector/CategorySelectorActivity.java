/*
 * Shows the categories from Category.getCategoryList as a grid of cards, three to a row. The
 * adapter then returns the chosen category's id to the calling activity.
 */
package com.gardenix.timeit.view.categoryselector;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.datastructure.Category;

import java.util.HashMap;
import java.util.List;

public class CategorySelectorActivity extends AppCompatActivity {
    /**
     * Extra key under which the chosen category's id is placed in the result intent. Callers read
     * the id back with this same key.
     */
    public final static String RESULT_EXTRANAME_CATEGORY_ID = "categoryid";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private List<HashMap> mDataset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the view
        setContentView(R.layout.activity_category_selector);

        // Bind view components with their adapters
        mRecyclerView = (RecyclerView) findViewById(R.id.categoryselector_recyclerview);
        mRecyclerView.addItemDecoration(new CategoryItemDecoration(2)); // This variable has the magnitude of the spacing between the categories
        // Three columns per row.
        mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mDataset = Category.getCategoryList(this);
        // The adapter gets the activity itself, not just a context, because it looks up this
        // recycler view by id, sets the result and finishes the activity.
        mAdapter = new CategorySelectorAdapter(this, mDataset);
        mRecyclerView.setAdapter(mAdapter);
    }
}
