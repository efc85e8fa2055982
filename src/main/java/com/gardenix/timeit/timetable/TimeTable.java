/*
 * Builds a scrollable one-day timetable and places task blocks on it. getTimeTable creates a
 * ScrollView holding a FrameLayout whose first child is a TimeTableView that draws the hour grid.
 * addNewItem later adds TimeTableItem blocks to that frame, placed by start time and sized by
 * length. Sizes are given in dp and stored in pixels through Utility.dpToPx, which receives the
 * context cast to Activity, so the context must be an Activity. getTimeTable must run before
 * addNewItem because the frame is created there, and calling it again replaces both the frame and
 * the scroll view.
 */
package com.gardenix.timeit.timetable;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.Calendar;

public class TimeTable {
	private Context mContext;
	private FrameLayout mMainFrame;
	private ScrollView mMainScroll;
	private TimeTableView mMainView;
	
	/**
	 * All sizes below hold pixels after conversion.
	 */
	private float mLeftMargin;
	private float mTopMargin;
	private float mRightMargin;
	private float mBottomMargin;
	private float mTimeTableWidth;
	private float mTimeTableHeight;
	private float mTimeTableItemWidth;
	private float mTimeTable1HourHeight;
	
	public TimeTable(Context context) {
		mContext = context;
		initialize();
	}
	
	/**
	 * The total height is 24 hour heights plus the top and bottom margins: at these defaults 20 +
	 * 20 + 60 × 24 = 1480 dp, already converted. The margins and hour height must therefore be set
	 * before that sum is taken.
	 */
	private void initialize(){
		setLeftMargin(15.0f);
		setTopMargin(20.0f);
		setRightMargin(0.0f);
		setBottomMargin(20.0f);
		setTimeTable1HourHeight(60.0f);
		setTimeTableHeight(mTopMargin + mBottomMargin + mTimeTable1HourHeight * 24);
		setTimeTableItemWidth(200.0f);
	}
	
	public ScrollView getTimeTable(){
		mMainFrame = new FrameLayout(mContext);
		ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainFrame.setLayoutParams(frameParams);
		
		TimeTableView backView = new TimeTableView(mContext, TimeTable.this);
		// A fixed height makes the grid span the whole day and gives the scroll view content to
		// scroll.
		LinearLayout.LayoutParams backViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)mTimeTableHeight);
		backView.setLayoutParams(backViewParams);
		
		mMainScroll = new ScrollView(mContext);
		ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainScroll.setLayoutParams(scrollParams);
		
		mMainFrame.addView(backView);
		mMainScroll.addView(mMainFrame);
		
		return mMainScroll;
		
	}
	
	
	/**
	 * Requires getTimeTable to have run. Blocks are centred horizontally at a fixed width, and
	 * their position and height use the grid's hour height so they line up with its lines.
	 */
	public void addNewItem(Task task){
		TimeTableItem item = new TimeTableItem(mContext);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(task.getStartTimeInMillis());
		// Seconds are ignored. A 09:30 start gives an offset of 9.5 hour heights below the top
		// margin, where TimeTableView draws the 0 line.
		item.setY(getTopMargin() + calendar.get(Calendar.HOUR_OF_DAY) * getTimeTable1HourHeight()
				 + (calendar.get(Calendar.MINUTE) / 60.0f) * getTimeTable1HourHeight());
		
		// Length in whole seconds is turned into hours, then pixels: a 90-minute task gives 5400 /
		// 3600 = 1.5 hour heights, and the cast truncates to whole pixels.
		int height = (int) (task.getTotalTimeInMillis() / 1000 / 3600.0f * getTimeTable1HourHeight());
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(task.getEndTimeInMillis());
		
		
		
		FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams((int) mTimeTableItemWidth, height);
		itemParams.gravity = Gravity.CENTER_HORIZONTAL;
		item.setLayoutParams(itemParams);
		
		mMainFrame.addView(item);
			
	}
	
	public ScrollView getMainScroll(){
		return mMainScroll;
	}

	public float getLeftMargin() {
		return mLeftMargin;
	}

	public void setLeftMargin(float padding) {
		mLeftMargin = Utility.dpToPx((Activity)mContext, padding);
	}

	public float getTopMargin() {
		return mTopMargin;
	}

	public void setTopMargin(float padding) {
		mTopMargin = Utility.dpToPx((Activity)mContext, padding);
	}

	public float getRightMargin() {
		return mRightMargin;
	}

	public void setRightMargin(float padding) {
		mRightMargin = Utility.dpToPx((Activity)mContext, padding);
	}

	public float getBottomMargin() {
		return mBottomMargin;
	}

	public void setBottomMargin(float padding) {
		mBottomMargin = Utility.dpToPx((Activity)mContext, padding);
	}

	public float getTimeTableWidth() {
		return mTimeTableWidth;
	}

	public void setTimeTableWidth(float width) {
		mTimeTableWidth = Utility.dpToPx((Activity)mContext, width);
	}

	public float getTimeTableHeight() {
		return mTimeTableHeight;
	}

	/**
	 * Takes pixels unchanged, unlike the other setters, because initialize passes a sum of values
	 * that are already converted.
	 */
	public void setTimeTableHeight(float height) {
		mTimeTableHeight = height;
	}

	public float getTimeTableItemWidth() {
		return mTimeTableItemWidth;
	}

	public void setTimeTableItemWidth(float itemWidth) {
		mTimeTableItemWidth = Utility.dpToPx((Activity)mContext, itemWidth);
	}

	public float getTimeTable1HourHeight() {
		return mTimeTable1HourHeight;
	}

	public void setTimeTable1HourHeight(float dp) {
		mTimeTable1HourHeight = Utility.dpToPx((Activity)mContext, dp);
	}

}
