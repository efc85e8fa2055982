// Stand-in for the Wear support library's GridPagerAdapter (com.google.android.support:wearable is not served): only the members TimeIt uses.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a GridViewPager: rows, each with its own number of columns. A page is
 * made by instantiateItem, which adds its view to the container, and removed by destroyItem.
 */
public abstract class GridPagerAdapter {

    public GridPagerAdapter() {
    }

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    protected abstract Object instantiateItem(ViewGroup container, int row, int column);

    protected abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
