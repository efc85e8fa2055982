package com.gardenix.timeit.view.categoryselector;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same spacing, in pixels, on every side of each category card.
 */
public class CategoryItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;

    public CategoryItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpacing, mSpacing, mSpacing, mSpacing);
    }
}
