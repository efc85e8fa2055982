/*
 * Drives the medium widget: a start/stop button and a chronometer over a background and divider
 * shaded by the saved opacity. setMediumWidget reads the timer state held by TimeItApplication and
 * picks the icon, chronometer base and click targets for that state. It then pushes one
 * RemoteViews to every placed instance. onUpdate runs it and then may show the status bar widget;
 * WidgetMediumConfigureActivity calls it directly after saving the opacity.
 */
package com.gardenix.timeit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.notification.StatusBarWidget;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

/**
 * Widget Class that controls on/off and message change for widget
 */
public class WidgetMedium extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    //Called when the widgets need to be updated
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each pass updates every placed instance through the ComponentName, so n ids push the
        // same views n times.
        for (int i = 0; i < appWidgetIds.length; i++) {
            setMediumWidget(context);
        }

        //Update Status Bar
        StatusBarWidget statusBarWidget = new StatusBarWidget(context);
        // Shows the status bar widget for OPTION_ALWAYS, or for OPTION_ONTRACKING while the timer
        // is not READY; in every other case nothing is called here, so this path never hides it.
        if(statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ALWAYS || (statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ONTRACKING && ((TimeItApplication)context.getApplicationContext()).getTimerState() != TimeItApplication.TIMER_STATE_READY)) {
            statusBarWidget.show();
        }
    }

    public void setMediumWidget(Context context) {

        // Get Timer State
        int state = ((TimeItApplication) context.getApplicationContext()).getTimerState();
        // Get Saved Opacity
        SharedPreferences pref = context.getSharedPreferences("WIDGET_OPACITY", Context.MODE_PRIVATE);
        // The same key is written by both configure screens and read by WidgetSmall, so the last
        // saved value applies to both sizes; 50 is used until anything is saved. Percent maps to
        // alpha with integer division: 50 gives 255 × 50 / 100 = 127.
        int percent = pref.getInt("WIDGET_OPACITY", 50);

        // Set Message
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_medium);

        // Set Background color opacity
        views.setInt(R.id.widget_medium_background, "setAlpha", 255 * percent / 100);

        // Set Divider color opacity
        views.setInt(R.id.widget_medium_divider, "setAlpha", 255 * percent / 100);

        ComponentName cn = new ComponentName(context, WidgetMedium.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Widget is set if there is no timer running OR Time Editor or Timer is Running
        PendingIntent pendingIntent = null, chronometerPendingIntent = null;
        // READY: a play icon that starts TimerService tagged as called from this widget, and a
        // stopped chronometer reset to now and shown as 00:00. Tapping the chronometer opens
        // MainActivity.
        if(state == TimeItApplication.TIMER_STATE_READY) {
            views.setImageViewResource(R.id.widget_medium_button, R.drawable.ic_play_100_blue);
            // Show Timer Start Information
            Intent intent = new Intent(context, TimerService.class).putExtra(TimerService.CALLED_FROM, TimerService.CALLED_FROM_WIDGET_MEDIUM);
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Reset Chronometer
            long base = SystemClock.elapsedRealtime();
            Intent goToMainActivity = new Intent(context, MainActivity.class);
            chronometerPendingIntent = PendingIntent.getActivity(context, 0, goToMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setChronometer(R.id.widget_medium_chronometer, base, null, false);
            views.setTextViewText(R.id.widget_medium_chronometer, "00:00");
        } else {
            // A chronometer shows elapsedRealtime minus its base, so the values from
            // TimeItApplication are used directly as the base: RUNNING lets it tick and PAUSING
            // freezes it. Any other non-READY state keeps the layout's icon and chronometer but
            // still gets the stop and timer click targets below.
            if(state == TimeItApplication.TIMER_STATE_RUNNING) {
                // Get Time Diff to display
                long MillisDiffToDisplay = ((TimeItApplication) context.getApplicationContext()).getElapsedTimeForChronometerWhenRunning();
                views.setImageViewResource(R.id.widget_medium_button, R.drawable.ic_stop_100_blue);
                // Reset Chronometer
                views.setChronometer(R.id.widget_medium_chronometer, MillisDiffToDisplay, null, true);
            } else if(state == TimeItApplication.TIMER_STATE_PAUSING) {
                // Get Time Diff to display
                long MillisDiffToDisplay = ((TimeItApplication) context.getApplicationContext()).getElapsedTimeForChronometerWhenPausing();
                views.setImageViewResource(R.id.widget_medium_button, R.drawable.ic_stop_100_blue);
                // Reset Chronometer
                views.setChronometer(R.id.widget_medium_chronometer, MillisDiffToDisplay, null, false);
            }

            // Widget Stop
            Intent manualStopIntent = new Intent(context, InfoActivity.class).putExtra(InfoActivity.REQUEST_TYPE, InfoActivity.REQUEST_TYPE_SAVE);
            // Several PendingIntents here use request code 0; different target components keep
            // them apart, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            pendingIntent = PendingIntent.getActivity(context, 0, manualStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Clicking on Timer ->
            Intent timerActivityIntent = new Intent(context, TimerActivity.class);
            // Build TimerActivity back stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The manifest parent stack is placed under TimerActivity, so Back from it goes
            // through its declared parents.
            stackBuilder.addParentStack(TimerActivity.class);
            stackBuilder.addNextIntent(timerActivityIntent);
            chronometerPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        views.setOnClickPendingIntent(R.id.widget_medium_button, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_medium_chronometer, chronometerPendingIntent);

        // Sent through the ComponentName, so every placed medium widget gets the same views.
        appWidgetManager.updateAppWidget(cn, views);
    }

    /**
     * True when at least one medium widget is placed.
     */
    public boolean isWidgetMediumOn(Context context) {

        ComponentName widget = new ComponentName(context, WidgetMedium.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int appWidgetIds[] = manager.getAppWidgetIds(widget);
        if(appWidgetIds.length == 0)
            return false;
        else
            return true;
    }
}
