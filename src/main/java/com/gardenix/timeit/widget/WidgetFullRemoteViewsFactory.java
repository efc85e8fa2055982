/*
 * Supplies one list row per category for the large widget, each showing the category name and its
 * tracked time in the category's colour. The host calls onDataSetChanged before reading rows, and
 * again whenever WidgetFull signals a change. That call reloads today's data into mChartDataset,
 * which getCount and getViewAt then read.
 */
package com.gardenix.timeit.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;

class WidgetFullRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "RemoteViewsFactory";

    private Context mContext;

    private int mAppWidgetId;

    /**
     * Null until the first onDataSetChanged; getCount and getViewAt depend on that call having run
     * first.
     */
    private ArrayList<ChartData> mChartDataset;

    public WidgetFullRemoteViewsFactory(Context context, Intent intent) {

        Log.v(TAG, "WidgetListView - WidgetFullRemoteViewsFactory()");

        mContext = context;

        //Get AppWidgetId
        this.mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {

        Log.v(TAG, "WidgetListView - onCreate()");
    }

    //Called 1st time
    @Override
    public void onDataSetChanged() {

        //Get from time and to time
        long fromAndToTimeInMillis[] = Utility.getFromAndToTimeInMillis(mContext, Calendar.getInstance());

        //Get ChartDatas using DB
        mChartDataset = Task.getDailyStatsChartDataList(mContext, fromAndToTimeInMillis[0], fromAndToTimeInMillis[1]);

        Log.v(TAG, "WidgetListView - onDataSetChanged()");
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {

        Log.v(TAG, "WidgetListView - getCount(), Size = " + String.valueOf(mChartDataset.size()));

        return mChartDataset.size();
    }

    //Called as many as 'getCount'
    @Override
    public RemoteViews getViewAt(int position) {

        Log.v(TAG, "WidgetListView - getViewAt(), Position = " + String.valueOf(position));

        //Get ChartData
        ChartData data = mChartDataset.get(position);

        //Get RemoteView
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_widgetfull_listview_data);

        // Display Category Name
        remoteViews.setTextViewText(R.id.widgetfull_listview_data_category, data.getCategoryName());
        // Set Category Color
        remoteViews.setTextColor(R.id.widgetfull_listview_data_category, data.getCategoryColor());
        // Display Category Value
        long categoryValue = (long) data.getCategoryValue();
        // The cast drops any fraction of a millisecond before the value is formatted with
        // TIME_FORMAT_COLON_HM.
        remoteViews.setTextViewText(R.id.widgetfull_listview_data_value, Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, categoryValue));
        // Set Chart Color
        remoteViews.setTextColor(R.id.widgetfull_listview_data_value, data.getCategoryColor());

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row inflates the same layout, so one view type is enough.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions and are reported as unstable, since each data change rebuilds the
        // list from a fresh query and a position can then hold a different category.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
