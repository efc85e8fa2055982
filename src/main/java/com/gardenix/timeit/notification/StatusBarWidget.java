/*
 * Builds and posts the single ongoing status-bar notification for the timer, and reads which
 * display option the user picked. show() builds the notification from the application's current
 * timer state and current task, registers the channel on Android O and later, then posts it under
 * NOTIFICATION_ID, so each later call replaces the earlier one. The tap target, buttons and title
 * all depend on getTimerState(), so show() has to be called again after each state change to keep
 * the notification current. cancel() removes it, and getCurrentOption() maps the stored preference
 * string to one of the OPTION_ constants.
 */
package com.gardenix.timeit.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.main.MainActivity;
import com.gardenix.timeit.view.timer.TimerActivity;

public class StatusBarWidget {
    private static final String TAG="StatusBarWidget";
    private Context mContext;
    /**
     * A fixed id, so posting again with it updates the same notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The channel created in show() and the builder in buildNotification() both use this id; on
     * Android O and later a notification needs a channel with a matching id to appear.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "TIME IT";

    /**
     * These values double as indexes into the preference_key_statusbarwidget_optionkey string
     * array read in getCurrentOption(); OPTION_DEFAULT points at the same entry as
     * OPTION_ONTRACKING.
     */
    public static final int OPTION_ALWAYS=0;
    public static final int OPTION_ONTRACKING=1;
    public static final int OPTION_DONOTUSE=2;
    public static final int OPTION_DEFAULT=1;

    /**
     * The context's getApplicationContext() must be a TimeItApplication, because building the
     * notification casts it.
     */
    public StatusBarWidget(Context context){
        mContext=context;
    }


    @SuppressWarnings("deprecation")
    public void show(){
        // Building before the channel exists works because the channel id is only a string held by
        // the builder until notify() runs.
        Notification notification = buildNotification();

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        /*required Android O
        create notification channel*/
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.app_name);
            String description = mContext.getString(R.string.app_name);
            // createNotificationChannel on an id that already exists only refreshes the name and
            // description, so running this on each show() keeps the user's channel settings.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // The same id is used each time, so a running timer's elapsed-time title is refreshed in
        // place; setOnlyAlertOnce keeps these refreshes silent.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    /**
     * Every state-dependent part comes from TimeItApplication: the tap target from one
     * getTimerState() read, and the buttons and title from a second read.
     * getCurrentTask().getCategory() must be non-null, since it supplies the color and the text.
     */
    private Notification buildNotification(){
        TimeItApplication timeItApplication = (TimeItApplication) mContext.getApplicationContext();
        TaskStackBuilder stackBuilder;
        Intent activityIntent;
        PendingIntent activityPendingIntent;

        stackBuilder = TaskStackBuilder.create(mContext);
        int timerState = timeItApplication.getTimerState();
        // Only TIMER_STATE_READY opens MainActivity. Every other state, including an unknown one,
        // opens TimerActivity.
        if (timerState == TimeItApplication.TIMER_STATE_READY) {
            activityIntent = new Intent(mContext, MainActivity.class);
            stackBuilder.addParentStack(MainActivity.class);
        } else if (timerState == TimeItApplication.TIMER_STATE_RUNNING) {
            activityIntent = new Intent(mContext, TimerActivity.class);
            stackBuilder.addParentStack(TimerActivity.class);
        } else {
            activityIntent = new Intent(mContext, TimerActivity.class);
            stackBuilder.addParentStack(TimerActivity.class);
        }

        // addParentStack puts the target activity's declared parents ahead of the intent itself,
        // so Back from the opened screen walks up that chain.
        stackBuilder.addNextIntent(activityIntent);
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent from an earlier call take this call's
        // extras instead of keeping the old ones.
        activityPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        // One service intent backs both the start and the pause button; it carries only the
        // status-bar origin and no action, so which of start, pause or resume happens is left to
        // TimerService.
        Intent startOrPauseStatusbarIntent = new Intent(mContext, TimerService.class);
        // add intent data
        startOrPauseStatusbarIntent.putExtra(TimerService.CALLED_FROM, TimerService.CALLED_FROM_STATUSBAR);
        PendingIntent startOrPausePendingIntent =
                PendingIntent.getService(mContext, 0, startOrPauseStatusbarIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The save button opens InfoActivity in save mode. NEW_TASK is needed to start an activity
        // from a notification, and CLEAR_TOP removes activities stacked above an existing
        // InfoActivity.
        Intent saveIntent = new Intent(mContext, InfoActivity.class);
        saveIntent.putExtra(InfoActivity.REQUEST_TYPE, InfoActivity.REQUEST_TYPE_SAVE_FROM_NOTI);
        saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent savePendingIntent =
                PendingIntent.getActivity(mContext, 0, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing stops the user from swiping the notification away; the color is read from the
        // current task's category, so that category object must exist even when no category is
        // chosen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_data_usage_white_24dp)
                .setContentText(getCurrentCategoryName())
                .setColorized(true)
                .setColor(timeItApplication.getCurrentTask().getCategory().getColorCodeInInteger(mContext))
                .setShowWhen(false)
                .setContentIntent(activityPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // can appear on lockscreen
                .setOnlyAlertOnce(true);// when called setContentTitle, don't make sound;

        int getstate = timeItApplication.getTimerState();
        // RUNNING and PAUSING both add the save button and title the notification with the elapsed
        // time from their own getter; any state other than these three leaves the notification
        // with no buttons and no title.
        if (getstate == TimeItApplication.TIMER_STATE_READY) {
            builder.addAction(R.drawable.ic_play_arrow_black_24dp, mContext.getString(R.string.home_start), startOrPausePendingIntent)
                    .setContentTitle(mContext.getString(R.string.app_name));
        } else if (getstate == TimeItApplication.TIMER_STATE_RUNNING){//timing
            // startOrPausePendingIntent is labelled Pause here and Start in the other two states;
            // only the icon and label differ.
            builder.addAction(R.drawable.ic_pause_black_24dp, mContext.getString(R.string.pause), startOrPausePendingIntent)
                    .addAction(R.drawable.ic_stop_black_24dp, mContext.getString(R.string.save), savePendingIntent)
                    .setContentTitle(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO,
                    timeItApplication.getElapsedTimeWhenRunning()));
        } else if (getstate == TimeItApplication.TIMER_STATE_PAUSING){//pausing
            builder.addAction(R.drawable.ic_play_arrow_black_24dp, mContext.getString(R.string.home_start), startOrPausePendingIntent)
                    .addAction(R.drawable.ic_stop_black_24dp, mContext.getString(R.string.save), savePendingIntent)
                    .setContentTitle(Utility.getElapsedTimeStringFromMillis(Utility.TIME_FORMAT_COLON_HMS_AUTO,
                    timeItApplication.getElapsedTimeWhenPausing()));
        }

        return builder.build();
    }

    /**
     * When the current task's category reports isNotSet(), the category-unselected resource text
     * is shown instead of its name.
     */
    private String getCurrentCategoryName(){
        TimeItApplication timeItApplication = (TimeItApplication) mContext.getApplicationContext();

        if(timeItApplication.getCurrentTask().getCategory().isNotSet()){
            return mContext.getResources().getString(R.string.info_error_categoryunselected);
        }
        else {
            return timeItApplication.getCurrentTask().getCategory().getName();
        }
    }



    /**
     * cancelAll() removes every notification this app has posted, not only NOTIFICATION_ID.
     */
    public void cancel(){
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Reads the string stored under preference_key_statusbarwidget, defaulting to the ONTRACKING
     * entry of the option-key array, then compares it with each entry by index. For example, a
     * stored value equal to entry 2 returns OPTION_DONOTUSE (2), and a value matching no entry
     * returns OPTION_DEFAULT (1). The array needs at least three entries.
     */
    public int getCurrentOption() {
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(mContext);
        String preferenceKeyStatusBarWidget=mContext.getResources().getString(R.string.preference_key_statusbarwidget);
        String[] statusBarWidgetOptionKeys=mContext.getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey);
        String currentOptionKey=preferences.getString(preferenceKeyStatusBarWidget,statusBarWidgetOptionKeys[OPTION_DEFAULT]);

        if(currentOptionKey.equals(mContext.getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[OPTION_ALWAYS])){
            return OPTION_ALWAYS;
        }
        else if(currentOptionKey.equals(mContext.getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[OPTION_ONTRACKING])){
            return OPTION_ONTRACKING;
        }
        else if(currentOptionKey.equals(mContext.getResources().getStringArray(R.array.preference_key_statusbarwidget_optionkey)[OPTION_DONOTUSE])){
            return OPTION_DONOTUSE;
        }
        else return OPTION_DEFAULT;
    }

}
