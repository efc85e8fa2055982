package com.gardenix.timeit.view.save;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.gardenix.timeit.service.sync.TimeitWatchSyncService;
import com.gardenix.timeit.sharedpreferences.TimeitWatchSharedPreferences;
import com.gardenix.timeit.view.main.MainActivity_watch;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Watch save step, started by MainActivity_watch's stop button with the category id as a long
 * extra. It asks the handheld to save the running task under that category (a /savetask data item,
 * handled by TimeitSyncService on the handheld), clears the watch timer and closes.
 */
public class SaveActivity_watch extends Activity {

    private static final String TAG = "SaveActivity_watch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long categoryId = getIntent().getLongExtra(MainActivity_watch.INTENT_DATA_SELECTEDCATEGORY, 0);

        // The client lives on the application context and outlives this activity: the data calls
        // wait in its queue until it connects, and the put's callback disconnects it.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Wearable.API).build();
        googleApiClient.connect();
        sendSaveTaskData(googleApiClient, categoryId);

        new TimeitWatchSharedPreferences(this).clearTimer();
        finish();
    }

    /**
     * Writes the /savetask item marked with sender "wear", deleting the old one first so the
     * handheld sees a change even for the same category.
     */
    private static void sendSaveTaskData(final GoogleApiClient googleApiClient, long categoryId) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(TimeitWatchSyncService.DATAITEM_PATH_SAVETASK);
        putDataMapReq.getDataMap().putString(TimeitWatchSyncService.DATAITEM_SENDER, TimeitWatchSyncService.DATAITEM_SENDER_WEAR);
        putDataMapReq.getDataMap().putLong(TimeitWatchSyncService.DATAITEM_TYPE_SAVETASK_CATEGORY_ID, categoryId);
        final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        // delete data item first
        Wearable.DataApi.deleteDataItems(googleApiClient, putDataReq.getUri());
        // put data item
        Wearable.DataApi.putDataItem(googleApiClient, putDataReq)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        Log.v(TAG, "SEND DATA " + putDataReq.getUri() + " " + dataItemResult.getStatus());
                        googleApiClient.disconnect();
                    }
                });
    }
}
