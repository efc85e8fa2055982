/*
 * Runs the timer's state machine as a started Android service. Each start command reads who sent
 * it, moves the timer state held by the application object between ready, running and pausing, and
 * then updates widgets, broadcasts the action and syncs the state through the Wearable API client.
 * The client is built and connected in onCreate, reused by every sync call, and disconnected in
 * onDestroy.
 */
package com.gardenix.timeit.service.timer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.service.sync.TimeitSyncService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

public class TimerService extends Service {

	// need to manage Timer state
	// need to send broadcast to apps when timer state is changed

	public static final String TAG = "TimerService";
	/**
	 * Intent extra key holding one of the CALLED_FROM values below; the same key is put on the
	 * outgoing broadcasts.
	 */
	public static final String CALLED_FROM = "calltype";
	public static final int CALLED_FROM_ACTIVITY = 0;
	public static final int CALLED_FROM_STATUSBAR = 1;
	public static final int CALLED_FROM_WIDGET_SMALL = 2;
	public static final int CALLED_FROM_WIDGET_MEDIUM = 3;
	public static final int CALLTYPE_FROM_WEAR = 4;
	/**
	 * Used when the extra is absent or the intent is null; such calls never change the timer
	 * state.
	 */
	public static final int CALLED_FROM_UNEXPECTED_OPERATION = -1;

	private GoogleApiClient mGoogleApiClient;

	public TimerService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Register wear
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.build();
		mGoogleApiClient.connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int calledFrom = CALLED_FROM_UNEXPECTED_OPERATION;
		// A sticky restart delivers a null intent, so the default value stays in place.
		if (intent != null) {
			calledFrom = intent.getIntExtra(CALLED_FROM, CALLED_FROM_UNEXPECTED_OPERATION);
		}
		Log.d(TAG, " calledFrom: " + calledFrom);
		TimeItApplication app = (TimeItApplication) getApplication();
		String action = "";
		Intent bcastIntent;
		// The state is read once, and every branch below decides from this snapshot.
		int timerState = app.getTimerState();

		// A stopped timer is started by any caller, including the activity, but not by a system
		// restart.
		if (timerState == TimeItApplication.TIMER_STATE_READY && calledFrom != CALLED_FROM_UNEXPECTED_OPERATION) {
			// start -> running
			app.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
			app.createNewTask();
			action = TimeItApplication.TIMER_ACTION_START;

			bcastIntent = new Intent(action);
			// The broadcast carries CALLED_FROM_STATUSBAR whatever the real caller was.
			bcastIntent.putExtra(CALLED_FROM, CALLED_FROM_STATUSBAR);
			sendBroadcast(bcastIntent);

			app.updateWidgets(action);

			// Sync timer data together with the request type.
			HashMap<String, Integer> extras = new HashMap<String, Integer>();
			extras.put(TimeitSyncService.HASHMAP_KEY_TIMERDATA_REQUESTTYPE, TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_START);
			TimeitSyncService.sendTimerData(mGoogleApiClient, extras);
		}
		else if (calledFrom == CALLED_FROM_UNEXPECTED_OPERATION) {
			Log.d(TAG, "TimerService is unexpectedly stopped and restarted.");
		}
		else if (calledFrom != CALLED_FROM_ACTIVITY) {
			int requestType = 0;
			if (timerState == TimeItApplication.TIMER_STATE_RUNNING) {
				// running -> pause
				app.setTimerState(TimeItApplication.TIMER_STATE_PAUSING);
				app.createNewPause();
				action = TimeItApplication.TIMER_ACTION_PAUSE;
				requestType = TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_PAUSE;
			}
			else if (timerState == TimeItApplication.TIMER_STATE_PAUSING){
				// pause -> running
				app.setTimerState(TimeItApplication.TIMER_STATE_RUNNING);
				app.resumeCurrentPause();
				action = TimeItApplication.TIMER_ACTION_RESUME;
				requestType = TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER_RESUME;
			}

			app.updateWidgets(action);

			bcastIntent = new Intent(action);
			bcastIntent.putExtra(CALLED_FROM, CALLED_FROM_STATUSBAR);
			sendBroadcast(bcastIntent);

			// Sync timer data together with the request type, unless the call came from the Wear.
			if (calledFrom != CALLTYPE_FROM_WEAR) {
				HashMap<String, Integer> extras = new HashMap<>();
				extras.put(TimeitSyncService.HASHMAP_KEY_TIMERDATA_REQUESTTYPE, requestType);
				TimeitSyncService.sendTimerData(mGoogleApiClient, extras);
			}
		}

		// The system recreates the service if it is killed, and that recreated call arrives with a
		// null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only by start
		// intents.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the connection opened in onCreate.
		mGoogleApiClient.disconnect();
	}
}
