/*
 * Draws the background hour grid of the timetable and handles drag events over it. onDraw lays out
 * 25 labelled horizontal lines, 0 to 24, starting at the owning TimeTable's top margin and spaced
 * one hour height apart. While an item is dragged near the top or bottom of the visible scroll
 * area, a worker thread posts a message every 50 ms to a Handler, which scrolls the parent
 * ScrollView. Leaving that edge band or ending the drag stops the thread, and a drop moves the
 * dragged view to the drop point.
 */
package com.gardenix.timeit.timetable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ScrollView;

import com.gardenix.timeit.utility.Utility;

public class TimeTableView extends View {
	
	private Context mContext;
	private TimeTable mTimeTable;

	private int mhLineColor;
	private float mhLineWidth;
	private float mhLineHeight;
	
	// Text for Hour
	private int mhHourTextColor;
	private float mhHourTextSize;
	
	// Auto scroll while dragging near the edges
	private float mAutoScrollThreshold;
	/**
	 * True while a scroll thread is active; it guards against starting a second thread during the
	 * same edge visit.
	 */
	private boolean mIsTimeTableScrolling;
	private TimeTableScrollThread mScrollThread;
	
	private ScrollView mParentScroll;
	
	
	/**
	 * Message codes for the handler: SCROLL_DOWN is chosen near the top edge and lowers the scroll
	 * offset, and SCROLL_UP is chosen near the bottom edge and raises it.
	 */
	final private int SCROLL_UP = 1;
	final private int SCROLL_DOWN = 2;
	
	public TimeTableView(Context context, TimeTable timeTable) {
		super(context);
		mContext = context;
		mTimeTable = timeTable;
		initialize();
		
	}
	
	private void initialize(){
		sethLineColor(Color.parseColor("#e3e3e3"));
		sethLineHeight(0.5f);
		// The hour height is already in pixels, so the threshold of 1.5 hour heights is not
		// converted again.
		setAutoScrollThreshold((float)(mTimeTable.getTimeTable1HourHeight() * 1.5));
		sethHourTextColor(Color.parseColor("#dddddd"));
		sethHourTextSize(15.0f);
		
		setIsTimeTableScrolling(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Overwrites any width set through sethLineWidth on every measure, so the lines always
		// take 80% of the measured width.
		mhLineWidth = (float) (MeasureSpec.getSize(widthMeasureSpec) * 0.8);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(mhLineHeight);
		p.setColor(mhLineColor);
		
		Rect textBounds = null;
		float height = mTimeTable.getTopMargin();
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(mhHourTextColor);
		textPaint.setTextSize(mhHourTextSize);
		textBounds = new Rect();
		
		// i counts the 25 lines and j is the label; they advance together, so both run from 0 to
		// 24. Each label is centred horizontally on the left margin and roughly vertically on its
		// line.
		for(int i = 0, j = 0; i < 25; i++, j++){
			
			textPaint.getTextBounds(String.valueOf(j), 0, String.valueOf(j).length(), textBounds);
			canvas.drawText(String.valueOf(j), mTimeTable.getLeftMargin() - textBounds.width()/2, height + (textBounds.height()/2), textPaint);
			// The line is centred: on a 1000 px canvas an 800 px line runs from 100 to 900.
			canvas.drawLine((canvas.getWidth() - mhLineWidth) / 2, height, (canvas.getWidth() + mhLineWidth) / 2, height, p);
			
			height += mTimeTable.getTimeTable1HourHeight();
		}
	
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		super.onDragEvent(event);
		
		// Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
		// receiving the rest of the drag.
		switch(event.getAction()){
		case DragEvent.ACTION_DRAG_STARTED:
			Log.i("timetable", "drag started");
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			Log.i("timetable", "drag location");
			mParentScroll = mTimeTable.getMainScroll();
			
			// The event Y is in this view's own coordinates, which span the whole day, so
			// subtracting the scroll offset gives the distance from the top of the visible area:
			// at scrollY 500, a drag at y 560 is 60 px from the top.
			int positionY = (int) (event.getY() - mParentScroll.getScrollY());
			// A running scroll stops once the pointer leaves the band that started it, and the
			// stored direction tells which band that was.
			if(isTimeTableScrolling()){
				if(mScrollThread.getScrollDirection() == SCROLL_DOWN){
					if(!(positionY < mAutoScrollThreshold)){
						setIsTimeTableScrolling(false);
						mScrollThread.stopScroll();
					}
				}else{
					if(!(positionY > mParentScroll.getHeight() - mAutoScrollThreshold)){
						setIsTimeTableScrolling(false);
						mScrollThread.stopScroll();
					}
				}
			}else{

				// A new thread is created each time because a Java Thread can be started only
				// once.
				if(positionY < mAutoScrollThreshold){
					Log.i("timatable", "Scroll Down");
					setIsTimeTableScrolling(true);
					mScrollThread = new TimeTableScrollThread();
					mScrollThread.setScrollDirection(SCROLL_DOWN);
					mScrollThread.start();
				}else if(positionY > mParentScroll.getHeight() - mAutoScrollThreshold){
					Log.i("timatable", "Scroll Up");
					setIsTimeTableScrolling(true);
					mScrollThread = new TimeTableScrollThread();
					mScrollThread.setScrollDirection(SCROLL_UP);
					mScrollThread.start();
				}
			}
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			Log.i("timetable", "drag entered");
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			Log.i("timetable", "drag exited");
			break;
		// Stops any running scroll so the worker loop does not keep posting after the drag.
		case DragEvent.ACTION_DRAG_ENDED:
			Log.i("timetable", "drag ended");
			if(isTimeTableScrolling()){
				setIsTimeTableScrolling(false);
				mScrollThread.stopScroll();
			}
			break;
		// The local state is the dragged view; its Y is set so that its centre sits on the drop
		// point.
		case DragEvent.ACTION_DROP:
			View view = (View)event.getLocalState();
			view.setY(event.getY() - view.getHeight()/2);
			view.setVisibility(View.VISIBLE);	// drop 할 때 다시 보이게 함
			return true;

		}
		return true;
	}
	
	/**
	 * Constructed inside the scroll thread's constructor, which runs on the UI thread during
	 * onDragEvent, so the Handler binds to that thread's Looper and scrollBy runs there.
	 */
	class TimeTableScrollHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
			case SCROLL_UP:
				mParentScroll.scrollBy(0, 40);
				break;
			case SCROLL_DOWN:
				mParentScroll.scrollBy(0, -40);
				break;
			}
		}
	}
	
	/**
	 * Posts its direction to the handler every 50 ms until stopScroll clears the flag, and exits
	 * by the end of its current sleep at the latest.
	 */
	class TimeTableScrollThread extends Thread{
		private int scrollDirection;
		/**
		 * volatile so that a stopScroll call from the UI thread is seen by the running loop.
		 */
		private volatile boolean isScrolling;

		private TimeTableScrollHandler mHandler;
		
		public TimeTableScrollThread(){
			isScrolling = true;
			mHandler = new TimeTableScrollHandler();
		}
		
		public boolean isTimeTableScrolling() {
			return isScrolling;
		}
		
		public void setScrollDirection(int direction){
			scrollDirection = direction;
		}

		public int getScrollDirection(){
			return scrollDirection;
		}
		
		public void stopScroll(){
			isScrolling = false;
		}
		
		@Override
		public void run() {
			super.run();
			
			while(isScrolling){
				Message msg = mHandler.obtainMessage();
				msg.what = getScrollDirection();
				mHandler.sendMessage(msg);
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public int gethLineColor() {
		return mhLineColor;
	}

	public void sethLineColor(int hLineColor) {
		this.mhLineColor = hLineColor;
	}

	public float gethLineWidth() {
		return mhLineWidth;
	}

	public void sethLineWidth(float width) {
		this.mhLineWidth = Utility.dpToPx((Activity)mContext, width);
	}

	public float gethLineHeight() {
		return mhLineHeight;
	}

	public void sethLineHeight(float height) {
		this.mhLineHeight = Utility.dpToPx((Activity)mContext, height);
	}

	public int gethHourTextColor() {
		return mhHourTextColor;
	}

	public void sethHourTextColor(int textColor) {
		this.mhHourTextColor = textColor;
	}

	public float gethHourTextSize() {
		return mhHourTextSize;
	}

	public void sethHourTextSize(float textSize) {
		this.mhHourTextSize = Utility.dpToPx((Activity)mContext, textSize);
	}

	public float getAutoScrollThreshold() {
		return mAutoScrollThreshold;
	}

	public void setAutoScrollThreshold(float minScrollThreshold) {
		this.mAutoScrollThreshold = minScrollThreshold;
	}

	public boolean isTimeTableScrolling() {
		return mIsTimeTableScrolling;
	}

	public void setIsTimeTableScrolling(boolean isTimeTableScrolling) {
		this.mIsTimeTableScrolling = isTimeTableScrolling;
	}
	
}
