package com.gardenix.timeit.view.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/*
This class is for fragment adapter for viewpager.
Main slide page is implemented using viewpager and this class gives main activity
the fragments for each ID.
 */
public class ChartSlidePagerAdapter extends FragmentStatePagerAdapter {
    // create fragments to use
    ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    /**
     * Pages are created in the order today, daily stats, last seven days, and each one's position
     * in this list is its page index.
     */
    public ChartSlidePagerAdapter(FragmentManager fm) {
        super(fm);
        mFragments.add(new TodayFragment());
        mFragments.add(new DailyStatsFragment());
        mFragments.add(new LastSevenDaysFragment());
    }

    // returns corresponding fragment for each ID
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    // total number of fragments that viewpager slide pages
    @Override
    public int getCount() {
        // Must equal the number of fragments added to mFragments, or getItem throws for the
        // positions that have no fragment.
        return 3;
    }

    // call this method when target date changes.
    // this method will make the viewpager redraw
    public void changeDate(ViewPager pager) {
        // make adpter null, then viewpager will turn to initial state
        pager.setAdapter(null);

        // remove current fragments
        mFragments.clear();

        // create new fragments for viewpager
        mFragments.add(new TodayFragment());
        mFragments.add(new DailyStatsFragment());
        mFragments.add(new LastSevenDaysFragment());

        // Reattaching makes the pager call getItem again, so it gets the new instances, whose
        // onResume reads the newly saved date.
        pager.setAdapter(this);
    }
}
