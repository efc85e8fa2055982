/*
 * Shows the summary for one day. It finds or creates the day row for the selected date, shows that
 * row's memo and photos, and sums the day's task time per category into a pie chart, a row of
 * coloured icons and a short list. It also lets the memo be edited and saved back to the row.
 * onCreateView reads the date and state from the arguments, then calls getDayIdFromDB before
 * fillContents and before any memo save, because both work on mDayId. Each photo is shown sharp on
 * one layer. A blurred copy is made by FastBlur and handed back through processFinish, and it
 * fades in as the scroll view moves down.
 */
package com.gardenix.timeit.view.summary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.shape.Circle;
import com.gardenix.timeit.utility.AsyncResponse;
import com.gardenix.timeit.utility.BlurParam;
import com.gardenix.timeit.utility.FastBlur;
import com.gardenix.timeit.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements AsyncResponse of Bitmap so that the blur task started in fillContents can deliver its
 * result to processFinish on this fragment.
 */
public class SummaryFragment extends Fragment implements AsyncResponse<Bitmap>
{
    //LOG
	private static final String TAG = "SummaryFragment";
	
	//request code
	private static final int REQUEST_TAKE_PHOTO = 1;

	//max item in list
	private static final int MAX_ITEM_IN_LIST = 4;
    
    //bundle state
    public static final String BUNDLE_STATE = "state";
    /**
     * Values that newInstance and setState store in mState as given, with no range check; getState
     * hands the value back.
     */
    public static final int STATE_PREV = 0;
    public static final int STATE_CURRENT = 1;
    public static final int STATE_NEXT = 2;
    private int mState;
    
    //selected date
    private Calendar mSelectedDateCalendar;
    /**
     * Argument key for the selected date in epoch milliseconds, read back in onCreateView.
     */
    public static final String BUNDLE_CALENDAR_IN_MILLIS = "calendarInMillis";
    
    //dayid
    private long mDayId;
    
    //UI
    private FrameLayout mFrame;
	private ScrollView mScrollView;
    /**
     * mPhotoBg holds the sharp photo, and mPhotoBgBlur holds the blurred copy whose alpha follows
     * the scroll position.
     */
    private LinearLayout mPhotoBg;
    private LinearLayout mPhotoBgBlur;
	private LinearLayout mTopMargin;
    private TextView mMemo;
	private EditText mMemoEdit;
	private LinearLayout mBriefPart;
	private TextView mBriefTime;
	private TextView mDate;
    private LinearLayout mCategoryIconList;
    private ListView mCategoryList;
	private LinearLayout mDetail;
	private TextView mDetailTitle;
	private LinearLayout mDailyChart;
	private TextView mDetailChartText;
	private TextView mDetailChartSubText;
	private CategoryListAdapter mCategoryListAdapter;
	
	//screen height
	private int mScreenHeight;
	
	//factory
	public static final SummaryFragment newInstance(int state, long calendarInMillis)
	{
		// The date and state travel in the arguments Bundle so that a fragment the framework
		// re-creates gets the same values back in onCreateView.
		SummaryFragment f = new SummaryFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_STATE, state);
		bundle.putLong(BUNDLE_CALENDAR_IN_MILLIS, calendarInMillis);
		f.setArguments(bundle);

		return f;
	}
	
	//on create view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_summary, container, false);

        //UI mapping
        mFrame = (FrameLayout)view.findViewById(R.id.summary_frame);    
        mScrollView = (ScrollView)view.findViewById(R.id.summary_scrollview);   	
        mPhotoBg = (LinearLayout)view.findViewById(R.id.summary_photobg);
        mPhotoBgBlur = (LinearLayout)view.findViewById(R.id.summary_photobg_blur);
		mTopMargin = (LinearLayout)view.findViewById(R.id.summary_topmargin);
        mMemo = (TextView)view.findViewById(R.id.summary_memotextview);
		mMemoEdit = (EditText)view.findViewById(R.id.summary_memoedittext);
		mBriefPart = (LinearLayout)view.findViewById(R.id.summary_briefpart);
		mBriefTime = (TextView)view.findViewById(R.id.summary_brieftime);
		mDate = (TextView)view.findViewById(R.id.summary_date);
        mCategoryIconList = (LinearLayout)view.findViewById(R.id.summary_categoryicons);
        mCategoryList = (ListView)view.findViewById(R.id.summary_categorylist);
		mDetail = (LinearLayout)view.findViewById(R.id.summary_detail);
		mDetailTitle = (TextView)view.findViewById(R.id.summary_detailtitle);
		mDailyChart = (LinearLayout)view.findViewById(R.id.summary_dailychart);
		mDetailChartText = (TextView)view.findViewById(R.id.summary_detailcharttext);
		mDetailChartSubText = (TextView)view.findViewById(R.id.summary_detailchartsubtext);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Full screen height in pixels; the scroll listener uses a third of it as the fade
		// distance.
		mScreenHeight = displaymetrics.heightPixels;

		//background blur effect
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				// Alpha is the scroll offset over a third of the screen height, using integer
				// division, and is capped at 1. For example, on a 1920 px screen the distance is
				// 640, so scrollY 320 gives 0.5 and anything from 640 up gives a fully opaque
				// blur.
				int scrollY = mScrollView.getScrollY();
				float alpha = (float)scrollY/(mScreenHeight/3);
				if(alpha>1) alpha=1f;
				mPhotoBgBlur.setAlpha(alpha);
			}
		});

        //read selected date and state from arguments
        Bundle args = getArguments();
        // The instance uses the default time zone, so the day bounds and the yyyy-MM-dd key below
        // are both local dates.
        mSelectedDateCalendar = Calendar.getInstance();
		// This key holds the millisecond value passed to newInstance as calendarInMillis.
		mSelectedDateCalendar.setTimeInMillis(args.getLong(BUNDLE_CALENDAR_IN_MILLIS));
        mState = args.getInt(BUNDLE_STATE);

        // Must run after mSelectedDateCalendar is set, because it formats that date to find or
        // insert the day row.
        mDayId = getDayIdFromDB();

		mCategoryListAdapter = new CategoryListAdapter();
		// A null divider removes the separator lines between list rows.
		mCategoryList.setDivider(null);
		mCategoryList.setAdapter(mCategoryListAdapter);

		// A tap swaps the read-only memo for the edit field, copies the current text across,
		// focuses the field and asks for the soft keyboard.
		mMemo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String memoText = mMemo.getText().toString();
				mMemo.setVisibility(View.GONE);
				mMemoEdit.setVisibility(View.VISIBLE);
				mMemoEdit.setText(memoText);
				// Focusable-in-touch-mode is switched on here and back off on Done, so the field
				// only takes focus while editing.
				mMemoEdit.setFocusableInTouchMode(true);
				mMemoEdit.requestFocus();

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mMemoEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		mMemoEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the Done action saves. Any other action returns false, which leaves the
				// event to the default handling.
				if (actionId== EditorInfo.IME_ACTION_DONE)
				{
					String memoText = mMemoEdit.getText().toString();
					mMemoEdit.setVisibility(View.GONE);
					mMemoEdit.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mMemoEdit.getWindowToken(), 0);

					mMemo.setVisibility(View.VISIBLE);
					mMemo.setText(memoText);

					//update db
					DbHelper dbHelper = new DbHelper(getActivity().getApplicationContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("comment", memoText);
					String selection = "_id = ?";
					String[] selectionArgs = { Long.toString(mDayId) };
					db.update("day", values, selection, selectionArgs);
					db.close();
					dbHelper.close();

					return true;
				}

				return false;
			}
		});

		//retrieve data from db
		Calendar startTime = (Calendar)mSelectedDateCalendar.clone();
		// startTime becomes local midnight of the selected day.
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		Calendar endTime = (Calendar)mSelectedDateCalendar.clone();
		// Each field is set to its actual maximum, so endTime is 23:59:59.999 of the same day.
		endTime.set(Calendar.HOUR_OF_DAY, endTime.getActualMaximum(Calendar.HOUR_OF_DAY));
		endTime.set(Calendar.MINUTE, endTime.getActualMaximum(Calendar.MINUTE));
		endTime.set(Calendar.SECOND, endTime.getActualMaximum(Calendar.SECOND));
		endTime.set(Calendar.MILLISECOND, endTime.getActualMaximum(Calendar.MILLISECOND));

		//fill contents
		fillContents(startTime, endTime);
		
		return view;
	}
	
	//on resume
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Queries the day row, its linked photos and the day's tasks, then fills the memo, background,
	 * list, icons, chart, total and date text.
	 */
	private void fillContents(Calendar startTime, Calendar endTime)
	{
		// One readable database serves the day, relation and photo queries; it is closed only
		// after all of their cursors.
		DbHelper dbHelper = new DbHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// retrieve date, comment column from day table
		String[] projection =
			{
					"_id",
					"date",
					"comment"
			};

		String selection = "_id = ?";
		String[] selectionArgs = { Long.toString(mDayId) };
		String sortOrder = null;
		String groupBy = null;

		Cursor c = db.query
				(
						"day",
						projection,
						selection,
						selectionArgs,
						groupBy,
						null,
						sortOrder
				);

		//memo
		if(c.moveToNext())
		{
			// Runs only if a day row with mDayId exists; otherwise the memo views keep their
			// layout defaults.
			String comment = c.getString(c.getColumnIndex("comment"));
			mMemo.setText(comment);
			mMemoEdit.setText(comment);

			mMemo.setVisibility(View.VISIBLE);
		}

		//photo
		ArrayList<Long> photoList = new ArrayList<Long>();

		// retrieve photo id from photo relation table
		String[] relProjection =
				{
						"photoid"
				};

		String relSelection = "dayid = ?";
		String[] relSelectionArgs = { Long.toString(mDayId) };
		String relSortOrder = null;
		String relGroupBy = null;

		Cursor relCursor = db.query
				(
						"photo_day_relation",
						relProjection,
						relSelection,
						relSelectionArgs,
						relGroupBy,
						null,
						relSortOrder
				);

		// All photo ids are gathered first, and each one is then looked up in the photo table by
		// _id.
		while(relCursor.moveToNext())
		{
			Long photoId = relCursor.getLong(relCursor.getColumnIndex("photoid"));
			photoList.add(photoId);
		}

		//for all photos
		for(Long photoId : photoList)
		{
			// retrieve photo from photo table
			String[] photoProjection =
					{
							"_id",
							"path"
					};

			String photoSelection = "_id = ?";
			String[] photoSelectionArgs = { Long.toString(photoId) };
			String photoSortOrder = null;
			String photoGroupBy = null;

			Cursor photoCursor = db.query
					(
							"photo",
							photoProjection,
							photoSelection,
							photoSelectionArgs,
							photoGroupBy,
							null,
							photoSortOrder
					);

			//set background as photo
			while (photoCursor.moveToNext())
			{
				String photoPath = photoCursor.getString(photoCursor.getColumnIndex("path"));
				// With several photos, each scaled image replaces the background in turn, so the
				// last one read stays on mPhotoBg. Each photo also starts its own blur task.
				Bitmap bitmap = Utility.getScaleDownedImage(getActivity(), photoPath);

				//blur photo for the background
				if (bitmap != null)
				{
					BlurParam param = new BlurParam(bitmap, 0.2f, 4);
					FastBlur fastBlur = new FastBlur();
					// The result comes back asynchronously in processFinish, after fillContents
					// has returned.
					fastBlur.setDelegate(this);
					fastBlur.execute(param);

					mPhotoBg.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			}
			photoCursor.close();
		}

		c.close();
		relCursor.close();
		db.close();
		dbHelper.close();

		//daily summary + date
		ArrayList<ChartData> dailyDataSet = new ArrayList<ChartData>();
		// totalTime sums every category, but index lets only the first MAX_ITEM_IN_LIST (4)
		// entries into the list, while the chart and icon row get them all.
		long totalTime = 0;
		int index = 0;

		// Only tasks that both start and finish inside the day match, so a task crossing midnight
		// is counted on neither day. The tasks are merged into entries of category to total
		// milliseconds.
		for(Map.Entry<Category, Long> entry : Task.combineTasksByCategory
		(
				Task.retrieveTasksFromDB
				(
					getActivity(),
					"starttime >= ? AND finishtime<= ?",
					new String[]{Long.toString(startTime.getTimeInMillis()), Long.toString(endTime.getTimeInMillis())},
					null,
					null,
					null
				)
		))
		{
			Category category = entry.getKey();
			Long time = entry.getValue();
			String name = category.getName();
			// Declared final so the icon's click listener can capture it.
			final int color = Color.parseColor(category.getCategoryColorCode(getActivity()));
			totalTime += time;

			if(index<MAX_ITEM_IN_LIST)
			{
				mCategoryListAdapter.addItem(entry);
			}

			dailyDataSet.add(new ChartData(name, time, color));

			Circle circle = new Circle(getActivity());
			// A circle of radius 32 centred at 32,32 exactly fills this 64 by 64 bitmap.
			Bitmap bitmap = Bitmap.createBitmap(2 * 32, 2 * 32, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			circle.setColor(color);
			circle.setCx(32);
			circle.setCy(32);
			circle.setRadius(32);
			circle.setPadding(13, 0, 13, 0);
			// Tapping an icon tints the whole frame with that category's colour.
			circle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mFrame.setBackgroundColor(color);
				}
			});

			// Fixed size of 90 by 70 in pixels, not dp.
			circle.setLayoutParams(new ViewGroup.LayoutParams(90, 70));
			circle.draw(canvas);

			mCategoryIconList.addView(circle);

			index++;
		}

		//if there is no data
		if(dailyDataSet.size() == 0)
		{
			// With no tasks, one unnamed slice of value 1 keeps the pie chart drawable, and the
			// frame gets a fixed colour.
			dailyDataSet.add(new ChartData("", 1, getResources().getColor(R.color.main_today_future)));
			mFrame.setBackgroundColor(Color.parseColor("#00d8ff"));
		}
		else
		{
			// Otherwise the frame starts with the colour of the first category in the combined
			// map's iteration order.
			mFrame.setBackgroundColor(dailyDataSet.get(0).getCategoryColor());
		}

		PieChart dailyChart = new PieChart(getActivity(), dailyDataSet);
		dailyChart.setInnerCircleColor(Color.parseColor("#ff000000"));
		// Alpha 0 makes the inner circle fully transparent whatever its colour.
		dailyChart.setInnerCircleAlpha(0);
		dailyChart.setOuterStrokeWidth(33);
		ChartView dailyChartView = new ChartView(getActivity(), dailyChart);

		dailyChartView.setDrawingCacheEnabled(true);
		mDailyChart.addView
		(
			dailyChartView
		);

		//set text
		String totalTimeString = Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, totalTime);
		// The same H:MM total is shown in the brief header and at the centre of the chart.
		mBriefTime.setText(totalTimeString);
		mDetailChartText.setText(totalTimeString);

		//set date
		if(Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN))
		{
			// For Korean locales the text is the short month name, a space, the day and the 일
			// suffix.
			int day = startTime.get(Calendar.DAY_OF_MONTH);
			String dateText = startTime.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + day + "일";
			mDate.setText(dateText);
			mDetailChartSubText.setText(dateText);
		}
		else
		{
			// Other locales use the default-locale "MMM d" pattern, for example "Mar 5".
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
			Date date = new Date(startTime.getTimeInMillis());
			String dateText = formatter.format(date);
			mDate.setText(dateText);
			mDetailChartSubText.setText(dateText);
		}
	}

	/**
	 * Formats the selected date as yyyy-MM-dd and returns the _id of the first day row with that
	 * date. If there is none, it inserts a row holding only the date and returns its new id, which
	 * is -1 if SQLite's insert fails.
	 */
	private long getDayIdFromDB()
	{
		//format the selected date
		Date currentDate = new Date();
		long currentDateInMillis = mSelectedDateCalendar.getTimeInMillis();
		currentDate.setTime(currentDateInMillis);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateString = simpleDateFormat.format(currentDate);

		long dayId;

		DbHelper dbHelper = new DbHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// retrieve date, comment column from day table
		String[] projection =
				{
						"_id",
						"date",
						"comment"
				};

		String selection = "date = ?";
		String[] selectionArgs = { currentDateString };
		String sortOrder = null;
		String groupBy = null;

		Cursor c = db.query
				(
						"day",
						projection,
						selection,
						selectionArgs,
						groupBy,
						null,
						sortOrder
				);

		//if already have data
		if(c.moveToNext())
		{
			//get date id
			dayId = c.getLong(c.getColumnIndex("_id"));
		}
		else // no data in database
		{
			//insert into database
			ContentValues values = new ContentValues();
			SimpleDateFormat simpleDateFormatForDB = new SimpleDateFormat("yyyy-MM-dd");
			values.put("date", simpleDateFormatForDB.format(currentDate));

			dayId = db.insert("day", null, values);
		}

		c.close();
		db.close();
		dbHelper.close();

		return dayId;
	}

	@Override
	public void processFinish(Bitmap output)
	{
		// The blur finishes later. If the fragment has been detached by then, getResources would
		// throw, so the result is dropped.
		if(isAdded())
			mPhotoBgBlur.setBackgroundDrawable(new BitmapDrawable(getResources(), output));
	}
	
	/**
	 * Calculate sample size
	 * @param options
	 *        options
	 * @param reqWidth
	 *        request width
	 * @param reqHeight
	 * 		  request height
	 * @return 
	 *          Appropriate sample size
	 */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
    {
        /* Raw height and width of image */
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The scale uses the shorter side: height for landscape and width for portrait. For
        // example, a 4000 by 3000 image asked for 800 by 600 gives round(3000/600) = 5; an image
        // within both limits keeps 1.
        if (height > reqHeight || width > reqWidth) 
        {
            /* Calculate ratios of height and width to requested height and width */
            if(width > height)
            {
            	// Landscape
	            inSampleSize = Math.round((float) height / (float) reqHeight);
            }
            else
            {
            	// Portrait
	            inSampleSize = Math.round((float) width / (float) reqWidth);            	
            }
        }

        return inSampleSize;
    }
    
	/**
	 * Fragment state setter
	 */
	public void setState(int state)
	{
		// The value is stored as given, with no check against the STATE constants.
		this.mState = state;
	}
	
	/**
	 * Fragment state getter
	 */
	public int getState()
	{
		return this.mState;
	}
	
	/**
	 * Selected date getter
	 */
	public Calendar getSelectedDateCalendar()
	{
		// Returns the field itself, and Calendar is mutable, so a caller that changes it changes
		// this fragment's selected date.
		return this.mSelectedDateCalendar;
	}
}
