/*
 * Builds, up front, one DailyChartFragment per day for a window around a given date and serves
 * them to a ViewPager. Each fragment gets that day's time in milliseconds under "time_in_millis".
 * Position UNIT_SIZE is the given date, so a pager opened at getCount() / 2 shows that day.
 */
package com.gardenix.timeit.view.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyChartPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "DailyChartPagerAdapter";

    /**
     * Days on each side of the given date; the pager holds twice this many pages.
     */
    public static final int UNIT_SIZE = 365;

    private List<Fragment> mDataset;

    public DailyChartPagerAdapter(FragmentManager fragmentManager, Calendar currentDateCalendar) {
        super(fragmentManager);
        mDataset = new ArrayList<>();

        // Works on a copy so the caller's calendar is not shifted by the loop.
        currentDateCalendar = (Calendar)currentDateCalendar.clone();
        currentDateCalendar.add(Calendar.DATE, -UNIT_SIZE);

        // Covers 730 days: from 365 days before the given date up to 364 days after it.
        for (int i = 0; i < UNIT_SIZE * 2; i++) {
            DailyChartFragment dailyChartFragment = new DailyChartFragment();

            Bundle dailyChartFragmentBundle = new Bundle();
            dailyChartFragmentBundle.putLong("time_in_millis", currentDateCalendar.getTimeInMillis());
            dailyChartFragment.setArguments(dailyChartFragmentBundle);

            mDataset.add(dailyChartFragment);
            currentDateCalendar.add(Calendar.DATE, 1);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor instead of a new fragment.
        return mDataset.get(position);
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }
}
