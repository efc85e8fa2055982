package com.gardenix.timeit.view.stats;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Seven consecutive days, one fragment each, titled by day of month.
 */
public class PeriodStatsViewPagerAdapter extends FragmentStatePagerAdapter {

    private Calendar mTargetDate;
    private List<Calendar> mDataset;

    /**
     * Constructor
     * @param fragmentManager FragmentManager
     * @param targetDate baseline to start or end with (depends on boolean param)
     * @param targetIsEndDate sets target date as end date (the six days before it come first). If false, sets target date as start date
     */
    public PeriodStatsViewPagerAdapter(FragmentManager fragmentManager, Calendar targetDate, boolean targetIsEndDate) {
        super(fragmentManager);
        mTargetDate = targetDate;
        mDataset = new ArrayList<>();

        for (int i=0; i < 7; i++) {
            // Each day is a clone, so later changes to the caller's Calendar do not move the tabs.
            Calendar calendar = (Calendar)targetDate.clone();

            if (targetIsEndDate) {
                // For a target on the 15th, true gives the 9th to the 15th and false gives the
                // 15th to the 21st.
                calendar.add(Calendar.DATE, -6 + i);
            } else {
                calendar.add(Calendar.DATE, i);
            }
            mDataset.add(calendar);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return PeriodStatsFragment.newInstance(mDataset.get(position).getTimeInMillis());
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only the day of the month is shown, e.g. "15".
        return Integer.toString(mDataset.get(position).get(Calendar.DATE));
    }

    /**
     * Returns the list's own Calendar, so callers should copy its millis rather than change it.
     */
    public Calendar getDisplayedDateCalendar(int position) {
        return mDataset.get(position);
    }
}
