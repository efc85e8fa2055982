/*
 * Adapter contract for lists whose items can be swapped and then refreshed.
 */
package com.gardenix.timeit.view.settings;

import android.widget.BaseAdapter;

public abstract class DragAndDropListViewAdapter extends BaseAdapter {

    public abstract void swapElements(int indexOne, int indexTwo);
    public abstract void updateListItem();
}
