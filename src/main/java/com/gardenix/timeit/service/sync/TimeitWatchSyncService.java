/*
 * Runs on the watch to receive Wearable data items and to send timer commands back. Category items
 * are written into the local SQLite table through DbHelper_watch. Timer items from the handheld
 * update the timer state kept in TimeitWatchSharedPreferences. Each handled change is announced by
 * a broadcast whose action is one of the INTENT_SYNCSERVICE_ constants. Timer items whose sender
 * is not handheld are skipped, which covers the items this class writes with sender wear.
 */
package com.gardenix.timeit.service.sync;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardenix.timeit.database.DbHelper_watch;
import com.gardenix.timeit.sharedpreferences.TimeitWatchSharedPreferences;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;

public class TimeitWatchSyncService extends WearableListenerService {

    // data sender
    public static final String DATAITEM_SENDER = "sender";
    /**
     * Values of the sender field. Incoming timer items are acted on only when it holds the
     * handheld value.
     */
    public static final String DATAITEM_SENDER_HANDHELD = "handheld";
    public static final String DATAITEM_SENDER_WEAR = "wear";

    // data path
    private static final String DATAITEM_PATH_CATEGORY = "/category";
    /**
     * Paths are matched with contains in onDataChanged, and the category path is tested before the
     * timer path.
     */
    public static final String DATAITEM_PATH_TIMER = "/timer";
    public static final String DATAITEM_PATH_SAVETASK = "/savetask";

    // Category data item request type and data item type
    private static final String DATAITEM_REQUEST_TYPE_CATEGORY = "dataitemcategoryrequesttype";
    /**
     * Codes carried under the DATAITEM_REQUEST_TYPE_CATEGORY key of a category item. Any code
     * outside the switch cases opens and closes the database without changes.
     */
    private static final int DATAITEM_REQUEST_TYPE_CATEGORY_INITSYNC = 0;
    private static final int DATAITEM_REQUEST_TYPE_CATEGORY_ADD = 1;
    private static final int DATAITEM_REQUEST_TYPE_CATEGORY_MODIFY = 2;
    private static final int DATAITEM_REQUEST_TYPE_CATEGORY_DELETE = 3;
    /**
     * Payload keys: a list of category maps for the initial sync, or a single map for an added
     * category.
     */
    private static final String DATAITEM_TYPE_INIT_CATEGORYLIST = "initcategorylist";
    private static final String DATAITEM_TYPE_ADDED_CATEGORY = "addedcategory";
    private static final String DATAITEM_TYPE_MODIFIED_PRIORITIES = "dataitemcategorypriorities";

    // Timer data item request type and data item type
    public static final String DATAITEM_REQUEST_TYPE_TIMER = "dataitemtimerrequesttype";
    /**
     * Timer codes, read from items received from the handheld and written by sendTimerData.
     */
    public static final int DATAITEM_REQUEST_TYPE_TIMER_START = 0;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_PAUSE = 1;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_RESUME = 2;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_STOP = 3;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_CATEGORY_CHANGED = 4;
    /**
     * Extra keys in timer items. Resume copies the start-time and pause-total values into its
     * broadcast under these same names.
     */
    public static final String DATAITEM_TYPE_TIMER_STATE = "timerstate";
    public static final String DATAITEM_TYPE_TIMER_TASKSTARTTIME = "taskstarttime";
    public static final String DATAITEM_TYPE_TIMER_PAUSESTARTTIME = "pausestarttime";
    public static final String DATAITEM_TYPE_TIMER_TASKTOTALPAUSINGTIME = "tasktotalpausingtime";
    public static final String DATAITEM_TYPE_TIMER_SELECTEDCATEGORY = "selectedcategory";

    public static final String DATAITEM_TYPE_SAVETASK_CATEGORY_ID = "savetaskcategory";

    /**
     * Timer states stored in shared preferences: start and resume set running, and pause sets
     * pausing.
     */
    public static final int TIMER_STATE_READY = 0;
    public static final int TIMER_STATE_RUNNING = 1;
    public static final int TIMER_STATE_PAUSING = 2;

    /**
     * Keys of the HashMap given to sendTimerData.
     */
    public static final String HASHMAP_KEY_TIMERDATA_REQUESTTYPE = "timerdatarequesttype";
    public static final String HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY = "selectedcategory";


    // Broadcast actions sent by the sync service
    public static final String INTENT_SYNCSERVICE_INITSYNC_COMPLETED = "initsynccompleted";
    public static final String INTENT_SYNCSERVICE_ADD_NEW_CATEGORY = "addnewcategory";
    public static final String INTENT_SYNCSERVICE_TIMER_START = "timerstart";
    public static final String INTENT_SYNCSERVICE_TIMER_STOP = "timerstop";
    public static final String INTENT_SYNCSERVICE_TIMER_PAUSE = "timerpause";
    public static final String INTENT_SYNCSERVICE_TIMER_RESUME = "timerresume";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles each event in the buffer in turn. A category item changes the local database, and a
     * timer item from the handheld changes the stored timer state; each then sends a broadcast.
     * Items on other paths are ignored.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        int eventType;
        DataItem dataItem;
        DataMap dataMap;

        for(DataEvent event: dataEvents) {

            eventType = event.getType();

            // only changed data items are handled
            if(eventType != DataEvent.TYPE_CHANGED) {
                continue;
            }

            dataItem = event.getDataItem();
            String path = dataItem.getUri().getPath();

            // Any path containing /category takes this branch, even if it also contains /timer.
            if(path.contains(DATAITEM_PATH_CATEGORY)) {

                dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                int requestType = dataMap.getInt(DATAITEM_REQUEST_TYPE_CATEGORY);

                DbHelper_watch dbHelper = new DbHelper_watch(TimeitWatchSyncService.this);
                // The connection from getReadableDatabase is normally writable, and init and
                // insertCategory write through it.
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                Intent intent;

                switch (requestType) {
                    // Creates the table if needed and inserts the whole list, then signals that
                    // the initial sync is done. The broadcast goes out even if some inserts
                    // failed, because insertCategory only logs failures.
                    case DATAITEM_REQUEST_TYPE_CATEGORY_INITSYNC:
                        dbHelper.init(
                                TimeitWatchSyncService.this,
                                db,
                                dataMap.getDataMapArrayList(DATAITEM_TYPE_INIT_CATEGORYLIST));
                        intent = new Intent(INTENT_SYNCSERVICE_INITSYNC_COMPLETED);
                        sendBroadcast(intent);
                        break;

                    // Inserts one category. A duplicate id fails inside insertCategory and is only
                    // logged, and the broadcast is still sent.
                    case DATAITEM_REQUEST_TYPE_CATEGORY_ADD:
                        Log.v("timeitwatch","onDataChanged added category!!!");
                        dbHelper.insertCategory(db, dataMap.getDataMap(DATAITEM_TYPE_ADDED_CATEGORY));
                        intent = new Intent(INTENT_SYNCSERVICE_ADD_NEW_CATEGORY);
                        sendBroadcast(intent);
                        break;

                    case DATAITEM_REQUEST_TYPE_CATEGORY_MODIFY:
                        dataMap.getIntegerArrayList(DATAITEM_TYPE_MODIFIED_PRIORITIES);
                        break;
                    case DATAITEM_REQUEST_TYPE_CATEGORY_DELETE:
                        break;
                }

                // Runs after every category item, whatever its request type.
                db.close();
                dbHelper.close();

            } else if(path.contains(DATAITEM_PATH_TIMER)) {

                dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                String sender = dataMap.getString(DATAITEM_SENDER);
                Log.v("timeitwatch","WatchSyncService SENDER " + sender);

                // trigger when only if sender is handheld
                if(sender.equals(DATAITEM_SENDER_HANDHELD)) {
                    int requestType = dataMap.getInt(DATAITEM_REQUEST_TYPE_TIMER);

                    // A new preferences wrapper for each item. The timer values themselves persist
                    // in shared preferences between events.
                    TimeitWatchSharedPreferences timeitWatchSharedPreferences = new TimeitWatchSharedPreferences(TimeitWatchSyncService.this);

                    Intent intent;

                    long pausingTimeLapse;
                    long totalPausingTime;

                    switch(requestType) {
                        // The stored start time is the watch's clock when the item arrives, not a
                        // time taken from the item.
                        case DATAITEM_REQUEST_TYPE_TIMER_START:
                            Log.v("timeitwatch","WatchSyncService PATH : timer - TIMER START");
                            timeitWatchSharedPreferences.setTimerState(TIMER_STATE_RUNNING);
                            timeitWatchSharedPreferences.setTaskStartTime(System.currentTimeMillis());
                            intent = new Intent(INTENT_SYNCSERVICE_TIMER_START);
                            sendBroadcast(intent);
                            break;
                        case DATAITEM_REQUEST_TYPE_TIMER_PAUSE:
                            Log.v("timeitwatch","WatchSyncService PATH : timer - TIMER PAUSE");
                            timeitWatchSharedPreferences.setTimerState(TIMER_STATE_PAUSING);
                            // Records when this pause began, so resume can measure its length.
                            timeitWatchSharedPreferences.setPauseStartTime(System.currentTimeMillis());
                            intent = new Intent(INTENT_SYNCSERVICE_TIMER_PAUSE);
                            sendBroadcast(intent);
                            break;
                        case DATAITEM_REQUEST_TYPE_TIMER_RESUME:
                            Log.v("timeitwatch","WatchSyncService PATH : TIMER - TIMER RESUME");
                            timeitWatchSharedPreferences.setTimerState(TIMER_STATE_RUNNING);
                            // Adds this pause to the running total. Example: paused at 10,000 ms
                            // and resumed at 14,500 ms adds 4,500 ms to a previous total of 1,000
                            // ms, giving 5,500. The pause start is then cleared before the next
                            // pause.
                            pausingTimeLapse = System.currentTimeMillis() - timeitWatchSharedPreferences.getPauseStartTime();
                            totalPausingTime = timeitWatchSharedPreferences.getTaskTotalPausingTime() + pausingTimeLapse;
                            timeitWatchSharedPreferences.setTaskTotalPausingTime(totalPausingTime);
                            timeitWatchSharedPreferences.clearPauseStartTime();
                            intent = new Intent(INTENT_SYNCSERVICE_TIMER_RESUME);
                            // The broadcast carries the handheld's start time and pause total from
                            // the item, not the values just stored on the watch.
                            intent.putExtra(DATAITEM_TYPE_TIMER_TASKSTARTTIME,dataMap.getLong(DATAITEM_TYPE_TIMER_TASKSTARTTIME));
                            intent.putExtra(DATAITEM_TYPE_TIMER_TASKTOTALPAUSINGTIME,dataMap.getLong(DATAITEM_TYPE_TIMER_TASKTOTALPAUSINGTIME));
                            sendBroadcast(intent);
                            break;
                        case DATAITEM_REQUEST_TYPE_TIMER_STOP:
                            Log.v("timeitwatch","WatchSyncService PATH : timer - TIMER STOP");
                            timeitWatchSharedPreferences.clearTimer();
                            intent = new Intent(INTENT_SYNCSERVICE_TIMER_STOP);
                            sendBroadcast(intent);
                            break;
                    }
                } else {
                    Log.v("timeitwatch","WatchSyncService SENDER IS NOT HANDHELD");
                    // Nothing follows in the loop body, so this continue only makes the skip
                    // explicit.
                    continue;
                }
            }
        }
    }

    /**
     * Writes a timer command to the /timer data item with sender set to wear. The request type is
     * cast and unboxed from the map, so it must be present as an Integer, or the call throws. The
     * selected category is written only when the map holds one.
     */
    public static void sendTimerData(GoogleApiClient googleApiClient, HashMap timerData) {

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(DATAITEM_PATH_TIMER);
        DataMap dataMap = putDataMapReq.getDataMap();
        dataMap.putInt(DATAITEM_REQUEST_TYPE_TIMER,(Integer)timerData.get(HASHMAP_KEY_TIMERDATA_REQUESTTYPE));
        dataMap.putString(DATAITEM_SENDER,DATAITEM_SENDER_WEAR);

        if(timerData.get(HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY) != null) {
            dataMap.putInt(DATAITEM_TYPE_TIMER_SELECTEDCATEGORY,(Integer)timerData.get(HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY));
        }

        // Built once so the delete and the put target the same URI. Deleting first lets a command
        // identical to the previous one still arrive as a change, because putting unchanged data
        // raises no change event.
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        // delete data item first
        Wearable.DataApi.deleteDataItems(googleApiClient, putDataReq.getUri());
        // put data item
        Wearable.DataApi.putDataItem(googleApiClient, putDataReq)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    // Runs when the put completes and only logs the item's URI.
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        Log.v("timeitwatch","WatchSyncService SEND DATA "+putDataReq.getUri());
                    }
                });

    }

}
