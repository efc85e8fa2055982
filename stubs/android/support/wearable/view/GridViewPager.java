// Stand-in for the Wear support library's GridViewPager (com.google.android.support:wearable is not served): only the members TimeIt uses.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows one page of a GridPagerAdapter at a time. setCurrentItem, or a fling (up/down for rows,
 * left/right for columns), destroys the shown page, instantiates the new one and reports it
 * through onPageSelected. There is no scrolling animation.
 */
public class GridViewPager extends FrameLayout {

    private GridPagerAdapter mAdapter;
    private OnPageChangeListener mOnPageChangeListener;
    // x is the column, y the row, as in the library.
    private final Point mCurrentItem = new Point();
    private Object mCurrentPage;
    private final GestureDetector mGestureDetector;

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                    setCurrentItem(mCurrentItem.y + (velocityY < 0 ? 1 : -1), 0);
                } else {
                    setCurrentItem(mCurrentItem.y, mCurrentItem.x + (velocityX < 0 ? 1 : -1));
                }
                return true;
            }
        });
    }

    /**
     * Replaces the adapter and shows its page (0, 0).
     */
    public void setAdapter(GridPagerAdapter adapter) {
        destroyCurrentPage();
        mAdapter = adapter;
        mCurrentItem.set(0, 0);
        if (isValidPage(0, 0)) {
            mCurrentPage = mAdapter.instantiateItem(this, 0, 0);
        }
    }

    public GridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public Point getCurrentItem() {
        return new Point(mCurrentItem);
    }

    /**
     * Shows the page at (row, column). A position outside the adapter's grid is ignored.
     */
    public void setCurrentItem(int row, int column) {
        if (!isValidPage(row, column) || (row == mCurrentItem.y && column == mCurrentItem.x)) {
            return;
        }
        destroyCurrentPage();
        mCurrentItem.set(column, row);
        mCurrentPage = mAdapter.instantiateItem(this, row, column);
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(row, column);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private boolean isValidPage(int row, int column) {
        return mAdapter != null && row >= 0 && row < mAdapter.getRowCount()
                && column >= 0 && column < mAdapter.getColumnCount(row);
    }

    private void destroyCurrentPage() {
        if (mCurrentPage != null) {
            mAdapter.destroyItem(this, mCurrentItem.y, mCurrentItem.x, mCurrentPage);
            mCurrentPage = null;
        }
    }
}
