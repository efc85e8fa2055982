/*
 * On any received broadcast, shows the status bar widget when its option is always-on, or when it
 * is on-tracking and the stored timer state is running or pausing. The state comes from shared
 * preferences, so it is still available after a reboot.
 */
package com.gardenix.timeit.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.notification.StatusBarWidget;

/**
 * restores the status bar widget after the device boots
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        StatusBarWidget statusBarWidget = new StatusBarWidget(context);
        if(statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ALWAYS){
            statusBarWidget.show();
        } else if(statusBarWidget.getCurrentOption() == StatusBarWidget.OPTION_ONTRACKING){
            // The cast requires the application context to be TimeItApplication.
            TimeItApplication application = (TimeItApplication) context.getApplicationContext();
            if(application.getTimerState() != TimeItApplication.TIMER_STATE_READY){
                statusBarWidget.show();
            }
        }
	}

}
