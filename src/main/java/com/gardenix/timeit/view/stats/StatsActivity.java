/*
 * Shows weekly or monthly statistics as swipeable pages, starting from the type and date passed in
 * the launching intent. A pager adapter keeps three pages: the period before, the current period
 * and the one after, with the current one at index 1. When a swipe settles on another page, the
 * listener moves the shared calendar by one period and builds a page one period beyond the new
 * current one. It then drops the page at the far end and jumps back to index 1 without animation.
 * A type button restarts the screen with the other type for the same date, and a more button
 * reveals every category row in its page.
 */
package com.gardenix.timeit.view.stats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;

public class StatsActivity extends FragmentActivity {
	private ViewPager mPager;
	private StatsSlidePagerAdapter mPagerAdapter;
		
	/**
	 * Type of every page; the adapter and the swipe listener both read it to decide whether to
	 * step by weeks or by months.
	 */
	private int mStatsType;
	/**
	 * Date of the middle page; the swipe listener moves it one period per completed swipe and
	 * onTypeClick hands it to the next screen.
	 */
	private Calendar mStatsCalendar;
	
	private int mCurrentViewPosition;
	
	public static final String TAG = "StatsActivity"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getActionBar().hide();
	    setContentView(R.layout.activity_stats);
	    
	    mStatsCalendar = Calendar.getInstance();
	    
	    // Check data from intent
	    Intent intent = getIntent();
	    // Without extras the screen opens on the weekly view of the current time.
	    mStatsType = intent.getIntExtra(Stats.INTENT_TYPE, Stats.TYPE_WEEKLY);
	    
	    long calendarTimeInMillis= intent.getLongExtra(Stats.INTENT_CALENDAR, System.currentTimeMillis()); 
	    mStatsCalendar.setTimeInMillis(calendarTimeInMillis);

	    // Set up view pager (for sliding between weeks or months)
        mPager = (ViewPager) findViewById(R.id.stats_pager);
        // The adapter reads mStatsType and mStatsCalendar in its constructor, so both must be set
        // before this line.
        mPagerAdapter = new StatsSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Index 1 is the current period; false skips the scroll animation.
        mPager.setCurrentItem(1, false);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	// Both start at 1 to match the initial page; each onPageSelected moves the previous
        	// newPosition into oldPosition.
        	private int oldPosition = 1;
        	private int newPosition = 1;
			
			@Override
			public void onPageSelected(int position) {
				oldPosition = newPosition;
				newPosition = position;
				Log.d(TAG, "onPageSelected, oldPosition: " + oldPosition);
				Log.d(TAG, "onPageSelected, newPosition: " + newPosition);
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Pages are rebuilt only once scrolling has reached idle and the settled page
				// differs from the one before the swipe.
				if(state == ViewPager.SCROLL_STATE_IDLE){
					if(oldPosition != newPosition){
						Log.d(TAG, "onPageScollState");
						// A lower index means one period back. Example, weekly with pages W-1, W,
						// W+1: the calendar becomes W-1, W-2 is added in front giving W-2, W-1, W,
						// W+1, and removing the last leaves W-2, W-1, W with W-1 in the middle.
						if(oldPosition > newPosition){
							// The clone is taken before the shift, so it moves two periods to land
							// one beyond the new middle.
							Calendar newStatsCalendar = (Calendar) mStatsCalendar.clone();
							if(mStatsType == Stats.TYPE_WEEKLY){
								mStatsCalendar.add(Calendar.WEEK_OF_YEAR, -1);
								newStatsCalendar.add(Calendar.WEEK_OF_YEAR, -2);
							} else if(mStatsType == Stats.TYPE_MONTHLY){
								mStatsCalendar.add(Calendar.MONTH, -1);
								newStatsCalendar.add(Calendar.MONTH, -2);
							}
							mPagerAdapter.addFirst(StatsSlidePageFragment.newInstance(mStatsType, newStatsCalendar.getTimeInMillis()));
							mPagerAdapter.removeLast(mPager);
						} else if(oldPosition < newPosition){
							Calendar newStatsCalendar = (Calendar) mStatsCalendar.clone();
							if(mStatsType == Stats.TYPE_WEEKLY){
								mStatsCalendar.add(Calendar.WEEK_OF_YEAR, 1);
								newStatsCalendar.add(Calendar.WEEK_OF_YEAR, 2);
							} else if(mStatsType == Stats.TYPE_MONTHLY){
								mStatsCalendar.add(Calendar.MONTH, 1);
								newStatsCalendar.add(Calendar.MONTH, 2);
							}
							mPagerAdapter.addLast(StatsSlidePageFragment.newInstance(mStatsType, newStatsCalendar.getTimeInMillis()));
							mPagerAdapter.removeFirst(mPager);
						}
						// After the list changes the pager is put back on index 1, which now holds
						// the shifted calendar's period.
						mPagerAdapter.notifyDataSetChanged();
						mPager.setCurrentItem(1, false);
						// Back on the middle page: a drag that snaps back must not count as a swipe.
						oldPosition = newPosition = 1;
					} else {
						Log.d(TAG, "oldPosition == newPosition!");
					}
				}
			}
		});
        
        
        // Get tracker.
        Tracker t = ((TimeItApplication) getApplication()).getTracker(TimeItApplication.TrackerName.TIMEIT_TRACKER);
        
        // Set screen name.
        t.setScreenName("StatsActivity");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	
	
	private class StatsSlidePagerAdapter extends FragmentStatePagerAdapter{

		/**
		 * Pages in date order, index 0 the earliest; getItem and getCount both read this list.
		 */
		private ArrayList<Fragment> mFragmentList;
		
		public StatsSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentList = new ArrayList<Fragment>();
			
			// Create starting fragment for the 3 views (prev, current and next)
			Calendar mPrevCalendar = (Calendar) mStatsCalendar.clone();
			Calendar mNextCalendar = (Calendar) mStatsCalendar.clone();
			
			/*
			 * In init, add fragments in the following order for positions 0, 1 and 2
			 * 0 - previous
			 * 1 - current
			 * 2 - next
			 */
			
			if(mStatsType == Stats.TYPE_WEEKLY){
				mPrevCalendar.add(Calendar.WEEK_OF_YEAR, -1);
				mNextCalendar.add(Calendar.WEEK_OF_YEAR, 1);
			} else if(mStatsType == Stats.TYPE_MONTHLY){
				mPrevCalendar.add(Calendar.MONTH, -1);
				mNextCalendar.add(Calendar.MONTH, 1);
			}
			addLast(StatsSlidePageFragment.newInstance(mStatsType, mPrevCalendar.getTimeInMillis()));
			addLast(StatsSlidePageFragment.newInstance(mStatsType, mStatsCalendar.getTimeInMillis()));
			addLast(StatsSlidePageFragment.newInstance(mStatsType, mNextCalendar.getTimeInMillis()));
		}
				

		@Override
        public Fragment getItem(int position) {
			return mFragmentList.get(position);
        }

		@Override
        public int getCount() {
            return mFragmentList.size();
        }
		
		public void addFirst(Fragment fragment){
			addFragment(fragment, 0);
		}
		
		public void addLast(Fragment fragment){
			addFragment(fragment, mFragmentList.size());
		}
		
		public void addFragment(Fragment fragment, int position){
			mFragmentList.add(position, fragment);
		}
		
		public void removeFirst(ViewPager pager){
			removeFragment(pager, 0);
		}
		
		public void removeLast(ViewPager pager){
			removeFragment(pager, mFragmentList.size()-1);
		}
		
		/**
		 * Detaching and reattaching the adapter around the removal makes the pager drop its pages
		 * and read the list again; position must lie within the list or ArrayList throws.
		 */
		public void removeFragment(ViewPager pager, int position){
			pager.setAdapter(null);
			mFragmentList.remove(position);
			pager.setAdapter(this);
		}
    }

	public void onTypeClick(View v) {
		// Cycles through the types: weekly 0 becomes (0+1)%2 = 1, monthly 1 becomes (1+1)%2 = 0.
		int newType = (mStatsType+1)%Stats.NUM_TYPES;
		Intent intent = new Intent(this, StatsActivity.class);
		intent.putExtra(Stats.INTENT_TYPE, newType);
		// Passing the middle page's date keeps the new screen on the same week or month.
		intent.putExtra(Stats.INTENT_CALENDAR, mStatsCalendar.getTimeInMillis());
		// Finishing first makes the new screen replace this one instead of stacking above it.
		finish();
		
		StatsActivity.this.startActivity(intent);
	}	

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so Google Analytics sees the activity's visible
		// span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	
	public void onMoreClick(View v) {
		// The rows are looked up in the tapped button's page, as the pager holds several pages.
		LinearLayout containerLayout = (LinearLayout) ((View) v.getParent())
				.findViewById(R.id.stats_bycategory_category);
		// Every child row is cast to LinearLayout and made visible, whatever its previous
		// visibility.
		for(int i=0; i<containerLayout.getChildCount(); i++){
			LinearLayout child = (LinearLayout) containerLayout.getChildAt(i);
			child.setVisibility(View.VISIBLE);
		}
		
		// The button hides itself once all rows are shown.
		v.setVisibility(View.GONE);
	}
	

}
