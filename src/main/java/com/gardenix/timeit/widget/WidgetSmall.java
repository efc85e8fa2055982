/*
 * Drives the small widget: a single start/stop button over a background shaded by the saved
 * opacity. setSmallWidget reads the timer state from TimeItApplication. When the state is READY
 * the button starts TimerService tagged as called from this widget; otherwise it opens
 * InfoActivity with a save request. onUpdate runs it and may show the status bar widget, and
 * WidgetSmallConfigureActivity calls it directly after saving the opacity.
 */
package com.gardenix.timeit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.notification.StatusBarWidget;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.view.info.InfoActivity;

/**
 * Widget Class that controls on/off and message change for widget
 */
public class WidgetSmall extends AppWidgetProvider {

    /**
     * Nothing runs when the first instance is added or the last is removed; all redraws come
     * through onUpdate.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    //Called when the widgets need to be updated
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each pass updates every placed small widget through the ComponentName, so n ids push the
        // same views n times.
        for (int i = 0; i < appWidgetIds.length; i++) {
            setSmallWidget(context);
        }

        //Update Status Bar
        StatusBarWidget statusBarWidget = new StatusBarWidget(context);
        // Same rule as the medium widget: show for OPTION_ALWAYS, or for OPTION_ONTRACKING while
        // the timer is not READY, and never hide here.
        if(statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ALWAYS || (statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ONTRACKING && ((TimeItApplication)context.getApplicationContext()).getTimerState() != TimeItApplication.TIMER_STATE_READY)) {
            statusBarWidget.show();
        }
    }


    public void setSmallWidget(Context context) {

        // Get Timer State
        int state = ((TimeItApplication) context.getApplicationContext()).getTimerState();
        // Get Saved Opacity
        SharedPreferences pref = context.getSharedPreferences("WIDGET_OPACITY", Context.MODE_PRIVATE);
        // Same WIDGET_OPACITY key as the medium widget, with a default of 50; a saved 80 gives a
        // background alpha of 255 × 80 / 100 = 204.
        int percent = pref.getInt("WIDGET_OPACITY", 50);

        // Set Message
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_small);

        // Set opacity
        views.setInt(R.id.widget_small_background, "setAlpha", 255 * percent / 100);

        ComponentName widget = new ComponentName(context, WidgetSmall.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Widget is set if there is no timer running OR Time Editor or Timer is Running
        PendingIntent pendingIntent;
        // Any state other than READY, pausing included, gets the stop icon and the save screen;
        // unlike the medium widget, nothing here tells running from pausing.
        if(state == TimeItApplication.TIMER_STATE_READY) {
            Intent intent = new Intent(context, TimerService.class).putExtra(TimerService.CALLED_FROM, TimerService.CALLED_FROM_WIDGET_SMALL);
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setImageViewResource(R.id.widget_small_button, R.drawable.ic_play_100_blue);
        } else {
            Intent intent = new Intent(context, InfoActivity.class).putExtra(InfoActivity.REQUEST_TYPE, InfoActivity.REQUEST_TYPE_SAVE);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setImageViewResource(R.id.widget_small_button, R.drawable.ic_stop_100_blue);
        }

        views.setOnClickPendingIntent(R.id.widget_small_button, pendingIntent);
        // Sent through the ComponentName to every placed small widget at once.
        appWidgetManager.updateAppWidget(widget, views);
    }

    /**
     * True when at least one small widget is placed.
     */
    public boolean isWidgetSmallOn(Context context) {
        ComponentName widget = new ComponentName(context, WidgetSmall.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int appWidgetIds[] = manager.getAppWidgetIds(widget);
        if(appWidgetIds.length == 0)
            return false;
        else
            return true;
    }
}
