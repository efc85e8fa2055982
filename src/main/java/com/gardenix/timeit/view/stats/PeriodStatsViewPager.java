package com.gardenix.timeit.view.stats;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the period stats screen, inflated from activity_stats_period. It pages like a
 * plain ViewPager.
 */
public class PeriodStatsViewPager extends ViewPager {

    public PeriodStatsViewPager(Context context) {
        super(context);
    }

    public PeriodStatsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
