/*
 * Links the handheld timer with a wearable through the Wearable Data Layer. The service connects a
 * GoogleApiClient in onCreate and disconnects it in onDestroy. In between, onMessageReceived
 * answers an init-sync message by publishing the whole category list under /category, and
 * onDataChanged reacts to /timer and /savetask items written by the other side. Items carry a
 * sender tag so each side can ignore what it wrote: sendTimerData stamps handheld on outgoing
 * timer data, and onDataChanged drops items whose sender is handheld or missing. Timer commands
 * are passed on to TimerService, while a save request closes and stores the current task, then
 * resets the timer to READY.
 */
package com.gardenix.timeit.service.sync;

import android.content.Intent;
import android.util.Log;

import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Pause;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.utility.Utility;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimeitSyncService extends WearableListenerService {

    private static final String TAG="TimeitSyncService";
    /**
     * Connected in onCreate and disconnected in onDestroy; onMessageReceived makes its Data API
     * calls through it.
     */
    GoogleApiClient mGoogleApiClient;

    //message paths
    public static final String MESSAGE_PATH_REQUEST_INITSYNC="/initsync";

    //datamap paths
    public static final String DATAITEM_PATH_TIMER="/timer";
    /**
     * onDataChanged matches these paths with contains() and tests /timer first, so any path
     * containing /timer goes to the timer branch.
     */
    public static final String DATAITEM_PATH_SAVETASK="/savetask";
    public static final String DATAITEM_PATH_CATEGORY="/category";

    //datamap dataitem
    public static final String DATAITEM_SENDER="sender";

    /**
     * Each side writes its own sender tag; this service skips items tagged handheld so it does not
     * act on data it published itself.
     */
    public static final String DATAITEM_SENDER_HANDHELD="handheld";
    public static final String DATAITEM_SENDER_WEAR="wear";

    public static final String DATAITEM_REQUEST_TYPE_TIMER="dataitemtimerrequesttype";
    public static final String DATAITEM_REQUEST_TYPE_CATEGORY="dataitemcategoryrequesttype";

    /**
     * Timer request types run START 0, PAUSE 1, RESUME 2, STOP 3, CATEGORY_CHANGED 4. They travel
     * as plain ints in the data map, so inserting or reordering a constant changes what each
     * number means to the other device.
     */
    public static final int DATAITEM_REQUEST_TYPE_TIMER_START=0;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_PAUSE=DATAITEM_REQUEST_TYPE_TIMER_START+1;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_RESUME=DATAITEM_REQUEST_TYPE_TIMER_PAUSE+1;
    public static final int DATAITEM_REQUEST_TYPE_TIMER_STOP=DATAITEM_REQUEST_TYPE_TIMER_RESUME+1;
    //the category has been changed
    public static final int DATAITEM_REQUEST_TYPE_TIMER_CATEGORY_CHANGED=DATAITEM_REQUEST_TYPE_TIMER_STOP+1;

    /**
     * Category request types form a separate sequence, INITSYNC 0, ADD 1, MODIFY 2, DELETE 3. They
     * share numbers with the timer types and are told apart only by the key they are stored under.
     */
    public static final int DATAITEM_REQUEST_TYPE_CATEGORY_INITSYNC=0;
    public static final int DATAITEM_REQUEST_TYPE_CATEGORY_ADD=DATAITEM_REQUEST_TYPE_CATEGORY_INITSYNC+1;
    public static final int DATAITEM_REQUEST_TYPE_CATEGORY_MODIFY=DATAITEM_REQUEST_TYPE_CATEGORY_ADD+1;
    public static final int DATAITEM_REQUEST_TYPE_CATEGORY_DELETE=DATAITEM_REQUEST_TYPE_CATEGORY_MODIFY+1;


    public static final String DATAITEM_TYPE_INIT_CATEGORYLIST="initcategorylist";
    public static final String DATAITEM_TYPE_ADDED_CATEGORY="addedcategory";
    public static final String DATAITEM_TYPE_MODIFIED_PRIORITIES="dataitemcategorypriorities";
    public static final String DATAITEM_TYPE_TIMER_TASKSTARTTIME="taskstarttime";
    public static final String DATAITEM_TYPE_TIMER_TASKTOTALPAUSINGTIME="tasktotalpausingtime";
    public static final String DATAITEM_TYPE_TIMER_PAUSESTARTTIME="pausestarttime";
    public static final String DATAITEM_TYPE_TIMER_SELECTEDCATEGORY="selectedcategory";
    public static final String DATAITEM_TYPE_TIMER_STATE="timerstate";

    public static final String DATAITEM_TYPE_SAVETASK_CATEGORY_ID="savetaskcategory";

    //datamap key
    public static final String DATAMAP_KEY_CATEGORY_ID="datamapcategoryid";
    public static final String DATAMAP_KEY_CATEGORY_NAME="datamapcategoryname";
    public static final String DATAMAP_KEY_CATEGORY_COLORID="datamapcategorycolorid";
    public static final String DATAMAP_KEY_CATEGORY_COLORCODE="datamapcategorycolorcode";
    public static final String DATAMAP_KEY_CATEGORY_PRIORITY="datamapcategorypriority";

    //hashmap key
    public static final String HASHMAP_KEY_TIMERDATA_REQUESTTYPE="timerdatarequesttype";
    /**
     * sendTimerData writes its data-map entries under these hash-map keys. Each key from
     * TASKSTARTTIME to STATE has the same text as its DATAITEM_TYPE_TIMER_ counterpart; for
     * example, both TASKSTARTTIME keys are "taskstarttime", so either constant names the same
     * entry.
     */
    public static final String HASHMAP_KEY_TIMERDATA_TASKSTARTTIME="taskstarttime";
    public static final String HASHMAP_KEY_TIMERDATA_TASKTOTALPAUSINGTIME="tasktotalpausingtime";
    public static final String HASHMAP_KEY_TIMERDATA_PAUSESTARTTIME="pausestarttime";
    public static final String HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY="selectedcategory";
    public static final String HASHMAP_KEY_TIMERDATA_STATE="timerstate";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("timeitwatch","TimeItSyncService onCreate");
        // Only the Wearable API is added, and connect() returns before the connection is up.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();// important

    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Any other message path is ignored.
        if(messageEvent.getPath().equals(MESSAGE_PATH_REQUEST_INITSYNC)){
            Log.v("timeitwatch","onMessageReceived: "+messageEvent.getPath());
            //send all data to wear
            //init category
            List<HashMap> categoryListData = Category.getCategoryList(this);
            ArrayList<DataMap> arrayListOfDataMap=new ArrayList<>();
            // Each map from Category.getCategoryList holds a Category object and its color-code
            // string, and becomes one DataMap with id, name, color id, color code and priority,
            // kept in list order.
            for(HashMap item : categoryListData){
                Category categoryItem=(Category)item.get(Category.HASHMAP_KEY_CATEGORY);
                String colorcode=(String)item.get(Category.HASHMAP_KEY_COLORCODE);
                DataMap dataMap= Utility.getCategoryDataMap(categoryItem.getId(),categoryItem.getName(),categoryItem.getColorId(), colorcode, categoryItem.getPriority());
                arrayListOfDataMap.add(dataMap);
                Log.v("timeitwatch",categoryItem.getName());
            }
            // All categories go into one data item: request type INITSYNC, plus the array of
            // per-category DataMaps under initcategorylist.
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create(DATAITEM_PATH_CATEGORY);
            DataMap dataMap=dataMapRequest.getDataMap();
            dataMap.putInt(DATAITEM_REQUEST_TYPE_CATEGORY,DATAITEM_REQUEST_TYPE_CATEGORY_INITSYNC);
            dataMap.putDataMapArrayList(DATAITEM_TYPE_INIT_CATEGORYLIST,arrayListOfDataMap);

            final PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            // The item at this URI is deleted before the new one is put. The Data Layer raises
            // onDataChanged only when an item's content changes, and deleting removes the old copy
            // that an identical list would otherwise match.
            Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataRequest.getUri());
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest)
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(final DataApi.DataItemResult result) {
                                Log.v("timeitwatch","sendarraylist "+putDataRequest.getUri());
                        }
                    });


        }
    }
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.v("timeitwatch",TAG+" onDataChanged");
        for (DataEvent event: dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = event.getDataItem();
                String path=item.getUri().getPath();
                if (path.contains(DATAITEM_PATH_TIMER)) { //timer
                    final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    // Items without a sender tag are skipped. The handheld check stops this device
                    // from reacting to the timer data that sendTimerData wrote.
                    if(dataMap.getString(DATAITEM_SENDER)==null){
                        Log.v("timeitwatch","INVALID!! TimeitSyncService SENDER IS SET TO NULL");
                        // Only this event is skipped; the rest of the buffer is still processed.
                        continue;
                    }else if(dataMap.getString(DATAITEM_SENDER).equals(DATAITEM_SENDER_HANDHELD)){
                        Log.v("timeitwatch","INVALID!! TimeitSyncService SENT FROM THIS DEVICE!");
                        continue;
                    }
                    // DataMap.getInt returns 0 when the key is absent, which is START, so an item
                    // with no request type still starts TimerService. STOP and CATEGORY_CHANGED
                    // match no case and do nothing here.
                    switch (dataMap.getInt(DATAITEM_REQUEST_TYPE_TIMER)){
                        case DATAITEM_REQUEST_TYPE_TIMER_START:
                        case DATAITEM_REQUEST_TYPE_TIMER_PAUSE:
                        case DATAITEM_REQUEST_TYPE_TIMER_RESUME:
                            // START, PAUSE and RESUME all send the same intent, marked only as
                            // coming from the wear device; the request type is not passed on, so
                            // which one to apply is left to TimerService.
                            Intent timerIntent=new Intent(this, TimerService.class);
                            timerIntent.putExtra(TimerService.CALLED_FROM, TimerService.CALLTYPE_FROM_WEAR);
                            startService(timerIntent);

                            break;
                    }

                }else if(path.contains(DATAITEM_PATH_SAVETASK)){
                    Log.v("timeitwatch","TimeitSyncService path savetask");
                    final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    if(dataMap.getString(DATAITEM_SENDER)==null){
                        Log.v("timeitwatch","INVALID!! TimeitSyncService SENDER IS SET TO NULL");
                        continue;
                    }else if(dataMap.getString(DATAITEM_SENDER).equals(DATAITEM_SENDER_HANDHELD)){
                        Log.v("timeitwatch","INVALID!! TimeitSyncService SENT FROM THIS DEVICE!");
                        continue;
                    }
                    // The category id defaults to 0 when the item has none, and that id is then
                    // looked up with Category.retrieveCategoryFromDB.
                    long savetaskcategoryid = dataMap.getLong(DATAITEM_TYPE_SAVETASK_CATEGORY_ID,0);

                    TimeItApplication application=(TimeItApplication)getApplication();
                    Task saveTask= application.getCurrentTask();
                    // The end time is the moment this device handles the item, not the moment the
                    // watch asked to save.
                    saveTask.setEndTime(System.currentTimeMillis());
                    // A pause still open is closed at the end and kept, as InfoActivity saves it.
                    if(application.getTimerState() == TimeItApplication.TIMER_STATE_PAUSING){
                        Pause pause = application.getCurrentPause();
                        // Example: a pause started at 10,000 ms and a save handled at 25,000 ms
                        // gives the pause an end of 25,000, so it counts 15,000 ms.
                        pause.setEndTime(saveTask.getEndTimeInMillis());
                        saveTask.addPause(pause);
                    }
                    saveTask.setCategory(Category.retrieveCategoryFromDB(this,savetaskcategoryid));
                    // The task is written to the database before clearCurrentTask() runs on the
                    // application.
                    Task.updateTaskIntoDB(this,saveTask);

                    // The application goes to READY and the widgets get the stop action before
                    // TimerService is stopped.
                    application.clearCurrentTask();
                    application.setTimerState(TimeItApplication.TIMER_STATE_READY);
                    application.updateWidgets(TimeItApplication.TIMER_ACTION_STOP);
                    Intent timerStopIntent =new Intent(this, TimerService.class);
                    stopService(timerStopIntent);

                    //send UI STOP
                    Log.v("timeitwatch","TimeitSyncService Send Stop Intent");
                    // The stop is then broadcast with TIMER_ACTION_STOP, tagged as coming from the
                    // wear device, to any registered receivers.
                    Intent timerServiceStopIntent=new Intent(TimeItApplication.TIMER_ACTION_STOP);
                    timerServiceStopIntent.putExtra(TimerService.CALLED_FROM, TimerService.CALLTYPE_FROM_WEAR);

                    sendBroadcast(timerServiceStopIntent);

                }

            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.v("timeitwatch","TimeitSyncService DATAITEM_DELETED");
                // DataItem deleted
            }
        }
    }
    /**
     * Publishes one timer update under /timer and always stamps the sender as handheld, so this
     * device's onDataChanged ignores it. The request type must be present as an Integer; a missing
     * value fails on unboxing. Each optional field is copied only when present; times must be Long
     * and the selected category Integer, or the cast throws ClassCastException.
     */
    public static void sendTimerData(GoogleApiClient googleApiClient, HashMap timerData){
        final PutDataMapRequest dataMapRequest = PutDataMapRequest.create(TimeitSyncService.DATAITEM_PATH_TIMER);
        DataMap dataMap=dataMapRequest.getDataMap();
        dataMap.putInt(TimeitSyncService.DATAITEM_REQUEST_TYPE_TIMER, (Integer)timerData.get(HASHMAP_KEY_TIMERDATA_REQUESTTYPE));
        dataMap.putString(DATAITEM_SENDER,DATAITEM_SENDER_HANDHELD);
        if(timerData.get(HASHMAP_KEY_TIMERDATA_TASKSTARTTIME)!=null)
            dataMap.putLong(HASHMAP_KEY_TIMERDATA_TASKSTARTTIME, (Long)timerData.get(HASHMAP_KEY_TIMERDATA_TASKSTARTTIME));
        if(timerData.get(HASHMAP_KEY_TIMERDATA_TASKTOTALPAUSINGTIME)!=null)
            dataMap.putLong(HASHMAP_KEY_TIMERDATA_TASKTOTALPAUSINGTIME, (Long)timerData.get(HASHMAP_KEY_TIMERDATA_TASKTOTALPAUSINGTIME));
        if(timerData.get(HASHMAP_KEY_TIMERDATA_PAUSESTARTTIME)!=null)
            dataMap.putLong(HASHMAP_KEY_TIMERDATA_PAUSESTARTTIME, (Long)timerData.get(HASHMAP_KEY_TIMERDATA_PAUSESTARTTIME));
        if(timerData.get(HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY)!=null)
            dataMap.putInt(HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY, (Integer) timerData.get(HASHMAP_KEY_TIMERDATA_SELECTEDCATEGORY));
        final PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        // This is the same delete-then-put as in onMessageReceived; repeated identical timer data,
        // such as two PAUSE requests with no optional fields, would otherwise match the stored
        // item unchanged.
        Wearable.DataApi.deleteDataItems(googleApiClient, putDataRequest.getUri());
        Wearable.DataApi.putDataItem(googleApiClient, putDataRequest)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(final DataApi.DataItemResult result) {
                        Log.v("timeitwatch",TAG+" SEND DATA to"+putDataRequest.getUri());
                    }
                });

    }
}
