package com.gardenix.timeit.view.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the home screen's daily charts, inflated from fragment_home. It pages like a
 * plain ViewPager.
 */
public class DailyChartViewPager extends ViewPager {

    public DailyChartViewPager(Context context) {
        super(context);
    }

    public DailyChartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
