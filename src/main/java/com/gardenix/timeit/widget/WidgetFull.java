/*
 * Builds the large widget that shows today's tracked time as a pie chart, a total and a
 * per-category list. setFullWidget returns early when no instance is placed. For basic users it
 * shows only a notice. For premium users it draws the chart into a bitmap, sums the chart values
 * for the total, and binds the list to WidgetFullRemoteViewsService. WidgetFullRemoteViewsFactory
 * supplies the rows by querying the same day range again when the host is told the list data
 * changed. Every update goes to all placed instances at once through the provider's ComponentName.
 */
package com.gardenix.timeit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.gardenix.timeit.R;
import com.gardenix.timeit.chart.ChartData;
import com.gardenix.timeit.chart.ChartView;
import com.gardenix.timeit.chart.PieChart;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class WidgetFull extends AppWidgetProvider {

    private static final String TAG = "WidgetFull";

    /**
     * Bundle Info for WidgetList
     */
    public static final String WIDGETFULL_LISTVIEW_DATA_BUNDLE = "widgetfulldatabundle";
    public static final String WIDGETFULL_LISTVIEW_DATA_BUNDLE_CHARTDATA = "widgetfullchartdata";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each pass updates every placed instance through the ComponentName, so n ids push the
        // same views n times.
        for (int i = 0; i < appWidgetIds.length; i++) {
            setFullWidget(context);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void setFullWidget(Context context) {

        Log.v(TAG, "WidgetFull : setFullWidget() Called");

        // Check if there is a Widget
        if (!isWidgetFullOn(context))
            return;

        // Basic Information
        ComponentName widget = new ComponentName(context, WidgetFull.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views;

        int appWidgetIds[] = manager.getAppWidgetIds(widget);
        views = new RemoteViews(context.getPackageName(), R.layout.view_widget_full);

        //Check if Premium or Not
        if(!Utility.isPremium(context)) {

            Log.v(TAG, "InAppBilling - WidgeFull, Basic");

            // Basic users get only the notice: this branch sets no chart, list adapter or click
            // target.
            views.setViewVisibility(R.id.widget_full_totaltime_layout, View.GONE);
            views.setViewVisibility(R.id.widget_full_tv_basic, View.VISIBLE);

            manager.updateAppWidget(widget, views);
        }

        //Premium
        else {

            Log.v(TAG, "InAppBilling - WidgeFull, Premium");

            views.setViewVisibility(R.id.widget_full_totaltime_layout, View.VISIBLE);
            views.setViewVisibility(R.id.widget_full_tv_basic, View.GONE);

            //Draw Pie Chart here
            PieChart chart = drawDailyStatsChart(context);
            ChartView view = new ChartView(context, chart);

            // A 250 dp square at 4 bytes per pixel, carried inside the RemoteViews to the host
            // through a binder buffer of 1 MB. At 750 px that would be 750 × 750 × 4 = 2,250,000
            // bytes, so a side is kept to 400 px (640,000 bytes); the ImageView scales it to fit.
            int chartSize = (int) Math.min(Utility.dpToPx(context, 250), 400);
            Bitmap bitmap = Bitmap.createBitmap(chartSize, chartSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The chart view is laid out at its measured size and drawn onto the bitmap canvas,
            // because a RemoteViews can carry a Bitmap but not a live custom view.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);

            views.setImageViewBitmap(R.id.widget_full_chart_imageview, bitmap);

            //Display total daily tracked - Set value on Total Time
            ArrayList<ChartData> list = chart.getChartDataSet();
            // Sums the same data set the chart was built from, read as milliseconds; for example,
            // 1,800,000 and 900,000 give 2,700,000 ms, which is 45 minutes.
            long totalTime = 0;
            for(int i = 0; i < list.size(); i++) {
                totalTime += list.get(i).getCategoryValue();
            }
            views.setTextViewText(R.id.widget_full_totaltime_value, Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HM, totalTime));

            // Connect the ListView to the RemoteViewsService
            Intent intent = new Intent(context, WidgetFullRemoteViewsService.class);
            // Indexing element 0 relies on the isWidgetFullOn check above having found at least
            // one id.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
            // Intent.filterEquals ignores extras, so the intent's own URI is set as its data; this
            // makes the service intent differ per widget id.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_full_listview, intent);

            // Set onClick on MainActivity
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_full_layout, pendingIntent);

            manager.updateAppWidget(widget, views);
            // Must come after updateAppWidget: it makes the host call the factory's
            // onDataSetChanged, which re-queries today's rows so the list matches the chart just
            // drawn.
            manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_full_listview);
        }
    }

    /**
     * Fetches category totals for the current day's range from getFromAndToTimeInMillis and wraps
     * them in a PieChart with a fully transparent inner circle.
     */
    private PieChart drawDailyStatsChart(Context context) {

        // Get Current Day from and to
        long fromAndTo[] = Utility.getFromAndToTimeInMillis(context, Calendar.getInstance());
        long from = fromAndTo[0];
        long to = fromAndTo[1];

        // Get ChartDataSet from from and to
        ArrayList<ChartData> chartDataSet = Task.getDailyStatsChartDataList(context, from, to);

        // ChartData to PieChart
        PieChart chart = new PieChart(context, chartDataSet);

        //Set alpha to 0 for xml pie chart
        chart.setInnerCircleAlpha(0);

        return chart;
    }

    /**
     * True when at least one instance of this provider is placed; setFullWidget uses it as the
     * guard before reading appWidgetIds[0].
     */
    public boolean isWidgetFullOn(Context context) {
        ComponentName widget = new ComponentName(context, WidgetFull.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int appWidgetIds[] = manager.getAppWidgetIds(widget);
        if(appWidgetIds.length == 0)
            return false;
        else
            return true;
    }
}
