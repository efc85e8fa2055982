/*
 * Drives phone and watch sync in one process across the phone's TimeitSyncService, the watch's
 * TimeitWatchSyncService, TimerService, InfoActivity and the watch screens MainActivity_watch and
 * SaveActivity_watch. setUp puts a fresh RecordingClient in the static sClient, which
 * ShadowBuilder hands out from every build, so each test starts with no puts or messages. lastPut
 * and lastMap read back the newest request on a path, and events and message turn requests into
 * the objects the listeners take, so a test alternates one side's send call with the other side's
 * listener.
 */
package com.gardenix.timeit.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.gardenix.timeit.R;
import com.gardenix.timeit.application.TimeItApplication;
import com.gardenix.timeit.database.DbHelper;
import com.gardenix.timeit.datastructure.Category;
import com.gardenix.timeit.datastructure.Category_watch;
import com.gardenix.timeit.datastructure.Task;
import com.gardenix.timeit.service.timer.TimerService;
import com.gardenix.timeit.sharedpreferences.TimeitWatchSharedPreferences;
import com.gardenix.timeit.utility.Utility;
import com.gardenix.timeit.view.info.InfoActivity;
import com.gardenix.timeit.view.main.MainActivity_watch;
import com.gardenix.timeit.view.save.SaveActivity_watch;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Phone-watch sync. No Play services here: every GoogleApiClient the app builds is a
 * RecordingClient that keeps what is put or sent, and the tests play the other node by calling the
 * listeners with events made from those requests. view.main is instrumented so that the watch
 * screen's System.currentTimeMillis follows the looper's clock, as its Chronometer does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearSyncTest.ShadowBuilder.class,
        instrumentedPackages = {"com.google.android.gms.common.api", "com.gardenix.timeit.view.main"})
public class WearSyncTest {

    // Static so the ShadowBuilder shadow can return it; setUp replaces it before each test.
    private static RecordingClient sClient;
    private TimeItApplication mApp;

    @Before
    public void setUp() {
        sClient = new RecordingClient();
        mApp = (TimeItApplication) RuntimeEnvironment.getApplication();
    }

    // Job 1: the phone answers /initsync, acts on the watch's timer requests and saves its task.
    @Test
    public void phoneServesInitSyncTimerAndSaveFromWatch() throws Exception {
        // Seeds the ten categories that the /initsync answer carries.
        new DbHelper(mApp).init(mApp);
        ServiceController<TimeitSyncService> controller = Robolectric.buildService(TimeitSyncService.class).create();
        TimeitSyncService phone = controller.get();

        // The answer is a /category put with request type 0 carrying the whole list as DataMaps in
        // seeded order, book first.
        phone.onMessageReceived(message("/initsync"));
        DataMap category = lastMap("/category");
        assertEquals(0, category.getInt("dataitemcategoryrequesttype"));
        ArrayList<DataMap> list = category.getDataMapArrayList("initcategorylist");
        assertEquals(10, list.size());
        assertEquals(mApp.getString(R.string.db_init_category_book), list.get(0).getString("datamapcategoryname"));
        assertEquals("#00dddd", list.get(0).getString("datamapcategorycolorcode"));

        // The watch starts, pauses, resumes: each request starts TimerService with calltype 4.
        shadowOf(mApp).clearStartedServices();
        for (int type = 0; type < 3; type++) {
            // Each pass plays the watch: its send records a /timer put, the phone reads it as a
            // data change, and the started TimerService intent is run through create and
            // startCommand so the app's timer state moves. Types 0, 1 and 2 give states 1, 2 and
            // 1.
            TimeitWatchSyncService.sendTimerData(sClient, timerRequest(type));
            phone.onDataChanged(events(lastPut("/timer")));
            Intent started = shadowOf(mApp).getNextStartedService();
            assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
            assertEquals(4, started.getIntExtra("calltype", -1));
            Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
            assertEquals(type == 1 ? 2 : 1, mApp.getTimerState());
        }
        // The phone's own item is skipped, and the watch's item after it in the buffer still acts.
        TimeitSyncService.sendTimerData(sClient, timerRequest(1));
        PutDataRequest own = lastPut("/timer");
        phone.onDataChanged(events(own));
        assertNull(shadowOf(mApp).getNextStartedService());
        TimeitWatchSyncService.sendTimerData(sClient, timerRequest(1));
        phone.onDataChanged(events(own, lastPut("/timer")));
        assertEquals(TimerService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // A hand-built /savetask item from wear with category 3 makes the phone store the running
        // task under that category, stop its timer and broadcast the stop action with calltype 4.
        PutDataMapRequest save = PutDataMapRequest.create("/savetask");
        save.getDataMap().putString("sender", "wear");
        save.getDataMap().putLong("savetaskcategory", 3);
        phone.onDataChanged(events(save.asPutDataRequest()));
        List<Task> tasks = Task.retrieveTasksFromDB(mApp, null, null, null, null, null);
        assertEquals(1, tasks.size());
        assertEquals(3, tasks.get(0).getCategory().getId());
        assertEquals(0, mApp.getTimerState());
        Intent stop = lastBroadcast();
        assertEquals("com.gardenix.timeit.TIMER_ACTION_STOP", stop.getAction());
        assertEquals(4, stop.getIntExtra("calltype", -1));

        // Destroyed, the listener's thread ends.
        Thread listener = phone.getLooper().getThread();
        controller.destroy();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    // Job 1, saved on the watch while paused: the open pause is kept, as the phone's save keeps it.
    @Test
    public void saveFromWatchWhilePausedKeepsThePause() {
        new DbHelper(mApp).init(mApp);
        TimeitSyncService phone = Robolectric.buildService(TimeitSyncService.class).create().get();
        // Run for 300 s, then paused for 120 s.
        long now = System.currentTimeMillis();
        // Started 420 s ago, paused 120 s ago with the pause still open, so the running time is
        // 420 - 120 = 300 s.
        mApp.createNewTask().setStartTime(now - 420000);
        mApp.createNewPause().setStartTime(now - 120000);
        mApp.setTimerState(TimeItApplication.TIMER_STATE_PAUSING);

        PutDataMapRequest save = PutDataMapRequest.create("/savetask");
        save.getDataMap().putString("sender", "wear");
        save.getDataMap().putLong("savetaskcategory", 3);
        phone.onDataChanged(events(save.asPutDataRequest()));
        Task task = Task.retrieveTasksFromDB(mApp, null, null, null, null, null).get(0);
        // Time passing between now and the save lengthens the open pause, hence the one-second
        // delta on it, while the task time is asserted exactly.
        assertEquals(300000, task.getTotalTaskTimeInMillis());
        assertEquals(120000, task.getTotalPausingTimeInMillis(), 1000);
    }

    // Job 2: the phone's start, pause, resume (TimerService) and stop (InfoActivity's save) put
    // /timer from "handheld" with their request type.
    @Test
    public void phoneTimerPutsTimerItemsForWatch() {
        new DbHelper(mApp).init(mApp);
        // Each startCommand with this same intent moves the timer one step, and the /timer put
        // after it carries the step as its request type, 0 then 1 then 2, from handheld.
        Intent fromStatusBar = new Intent(mApp, TimerService.class).putExtra("calltype", 1);
        for (int type = 0; type < 3; type++) {
            Robolectric.buildService(TimerService.class, fromStatusBar).create().startCommand(0, 1);
            assertEquals(type, lastMap("/timer").getInt("dataitemtimerrequesttype"));
            assertEquals("handheld", lastMap("/timer").getString("sender"));
        }
        // The current task gets category 3, then InfoActivity opened with requestType 0 confirms;
        // that leaves timer state 0 and puts /timer with request type 3.
        mApp.getCurrentTask().setCategory(Category.retrieveCategoryFromDB(mApp, 3));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
                new Intent(mApp, InfoActivity.class).putExtra("requestType", 0)).setup().get();
        info.onConfirmClick(null);
        assertEquals(0, mApp.getTimerState());
        assertEquals(3, lastMap("/timer").getInt("dataitemtimerrequesttype"));
    }

    // Job 3: the watch stores the phone's categories and follows the phone's timer.
    @Test
    public void watchAppliesCategoriesAndPhoneTimer() {
        // Nothing is seeded here; the watch knows categories only from the /category items below.
        TimeitWatchSyncService watch = Robolectric.buildService(TimeitWatchSyncService.class).create().get();
        // Type 0 carries the initial list, one category with id 4, and is acknowledged by an
        // initsynccompleted broadcast; type 1 adds id 7 and broadcasts addnewcategory.
        PutDataMapRequest init = PutDataMapRequest.create("/category");
        init.getDataMap().putInt("dataitemcategoryrequesttype", 0);
        init.getDataMap().putDataMapArrayList("initcategorylist", new ArrayList<>(Collections.singletonList(
                Utility.getCategoryDataMap(4L, "Work", 1L, "#112233", 1L))));
        watch.onDataChanged(events(init.asPutDataRequest()));
        assertEquals("initsynccompleted", lastBroadcast().getAction());

        PutDataMapRequest add = PutDataMapRequest.create("/category");
        add.getDataMap().putInt("dataitemcategoryrequesttype", 1);
        add.getDataMap().putDataMap("addedcategory", Utility.getCategoryDataMap(7L, "Run", 2L, "#445566", 0L));
        watch.onDataChanged(events(add.asPutDataRequest()));
        assertEquals("addnewcategory", lastBroadcast().getAction());
        // Read-back order is not insertion order: Run, added second, comes first.
        List<Category_watch> categories = Category_watch.getCategoryList(mApp);
        assertEquals(2, categories.size());
        assertEquals("Run", categories.get(0).getName());
        assertEquals(4, categories.get(1).getId());

        TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(mApp);
        // The phone's four request types move the watch's stored state through 1, 2, 1 and 0, each
        // with its own broadcast, and the stop leaves the stored start time at 0.
        String[] actions = {"timerstart", "timerpause", "timerresume", "timerstop"};
        int[] states = {1, 2, 1, 0};
        for (int type = 0; type < 4; type++) {
            TimeitSyncService.sendTimerData(sClient, timerRequest(type));
            watch.onDataChanged(events(lastPut("/timer")));
            assertEquals(actions[type], lastBroadcast().getAction());
            assertEquals(states[type], pref.getTimerState());
        }
        assertEquals(0, pref.getTaskStartTime());
        // The watch's own item is skipped, and the phone's item after it in the buffer still acts.
        TimeitWatchSyncService.sendTimerData(sClient, timerRequest(0));
        PutDataRequest own = lastPut("/timer");
        watch.onDataChanged(events(own));
        assertEquals(0, pref.getTimerState());
        TimeitSyncService.sendTimerData(sClient, timerRequest(0));
        watch.onDataChanged(events(own, lastPut("/timer")));
        assertEquals(1, pref.getTimerState());
    }

    // Job 4: the companion screen syncs on first run, pages the categories, runs the timer and saves.
    @Test
    public void watchScreenSyncsPagesTimesAndSaves() {
        new DbHelper(mApp).init(mApp);
        // AsyncTask work now runs on a separate thread that the caller joins; see
        // runOffMainThread.
        ShadowPausedAsyncTask.overrideExecutor(WearSyncTest::runOffMainThread);
        MainActivity_watch activity = Robolectric.buildActivity(MainActivity_watch.class).setup().get();
        // On first run the screen sends /initsync to the one node RecordingClient reports,
        // recorded as node id and path joined.
        assertEquals(Collections.singletonList("phone /initsync"), sClient.messages);

        // The phone answers the message; its /category item reaches the watch's service.
        Robolectric.buildService(TimeitSyncService.class).create().get().onMessageReceived(message("/initsync"));
        Robolectric.buildService(TimeitWatchSyncService.class).create().get().onDataChanged(events(lastPut("/category")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView name = activity.findViewById(R.id.main_categoryname);
        assertEquals(mApp.getString(R.string.db_init_category_book), name.getText().toString());
        GridViewPager pager = activity.findViewById(R.id.main_categorypager);
        assertEquals(10, pager.getAdapter().getRowCount());
        // Jumping to row 2 without smooth scrolling must switch the name label and the page
        // background to the third stored category.
        pager.setCurrentItem(2, 0);
        Category_watch third = Category_watch.getCategoryList(mApp).get(2);
        assertEquals(third.getName(), name.getText().toString());
        assertEquals(Color.parseColor(third.getColorCode()),
                ((ColorDrawable) pager.getChildAt(0).getBackground()).getColor());

        TimeitWatchSharedPreferences pref = new TimeitWatchSharedPreferences(mApp);
        // Start/pause is one button toggling states 1, 2, 1, each click putting /timer from wear
        // with types 0, 1, 2; the five-second idles move the clock that the instrumented screen
        // reads.
        int[] states = {1, 2, 1};
        for (int type = 0; type < 3; type++) {
            activity.findViewById(R.id.main_button_startpause).performClick();
            assertEquals(states[type], pref.getTimerState());
            assertEquals(type, lastMap("/timer").getInt("dataitemtimerrequesttype"));
            assertEquals("wear", lastMap("/timer").getString("sender"));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // Started 15 s ago, paused for 5 s of it: the chronometer's base reads 10 s.
        Chronometer chronometer = activity.findViewById(R.id.main_chronometer);
        // The idles place start at 0 s, pause at 5 s and resume at 10 s, so only the middle 5 s is
        // paused; 100 ms of slack.
        assertEquals(10000, SystemClock.elapsedRealtime() - chronometer.getBase(), 100);

        // Stop opens SaveActivity_watch with the category on screen; building that activity puts
        // /savetask from wear with that id, resets the stored state to 0 and finishes it.
        activity.findViewById(R.id.main_button_stop).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity_watch.class.getName(), save.getComponent().getClassName());
        assertEquals(third.getId(), save.getLongExtra("selectedcategory", -1));
        SaveActivity_watch saveActivity = Robolectric.buildActivity(SaveActivity_watch.class, save).setup().get();
        assertEquals("wear", lastMap("/savetask").getString("sender"));
        assertEquals(third.getId(), lastMap("/savetask").getLong("savetaskcategory"));
        assertEquals(0, pref.getTimerState());
        assertTrue(saveActivity.isFinishing());
    }

    // Job 4, first run: stop before the sync has brought categories opens nothing, and a sync that
    // completes while the screen is paused still fills the pager.
    @Test
    public void watchScreenPausedThroughFirstSync() {
        new DbHelper(mApp).init(mApp);
        ShadowPausedAsyncTask.overrideExecutor(WearSyncTest::runOffMainThread);
        ActivityController<MainActivity_watch> controller =
                Robolectric.buildActivity(MainActivity_watch.class).setup();
        MainActivity_watch activity = controller.get();
        // Before any sync the pager is empty, so stop must open nothing even after a start click.
        activity.findViewById(R.id.main_button_startpause).performClick();
        activity.findViewById(R.id.main_button_stop).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The whole sync runs while the screen is paused; after resume the pager must hold all
        // ten, the first-run flag be cleared, and stop now open the save screen.
        controller.pause();
        Robolectric.buildService(TimeitSyncService.class).create().get().onMessageReceived(message("/initsync"));
        Robolectric.buildService(TimeitWatchSyncService.class).create().get().onDataChanged(events(lastPut("/category")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.resume();
        GridViewPager pager = activity.findViewById(R.id.main_categorypager);
        assertEquals(10, pager.getAdapter().getRowCount());
        assertFalse(mApp.getSharedPreferences(TimeitWatchSharedPreferences.TIMEITWATCH_PREF, 0)
                .getBoolean(TimeitWatchSharedPreferences.ISFIRSTRUNNING, true));
        activity.findViewById(R.id.main_button_stop).performClick();
        assertEquals(SaveActivity_watch.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Runs the task on its own thread but waits for it, so the caller sees the result as if run
    // inline; an interrupt while waiting is rethrown unchecked.
    private static void runOffMainThread(Runnable runnable) {
        // Wearable's await() refuses the main thread, which is the test thread here.
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Newest broadcast sent through the application; throws an index error when none was sent.
    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    // Scans every recorded put and keeps the last whose URI path matches, or null when none does.
    private static PutDataRequest lastPut(String path) {
        PutDataRequest last = null;
        for (PutDataRequest put : sClient.puts) {
            if (put.getUri().getPath().equals(path)) {
                last = put;
            }
        }
        return last;
    }

    private static DataMap lastMap(String path) {
        // Parses the put's bytes back into the DataMap the sender filled, so fields are read by
        // key.
        return DataMap.fromByteArray(lastPut(path).getData());
    }

    // The map the sendTimerData methods take, holding only the request type.
    private static HashMap<String, Integer> timerRequest(int type) {
        HashMap<String, Integer> timer = new HashMap<>();
        timer.put("timerdatarequesttype", type);
        return timer;
    }

    private static MessageEvent message(final String path) {
        // A minimal MessageEvent: fixed request id, the given path, an empty payload and source
        // node "watch".
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    /** The other node's view of puts: one changed item each, in one buffer. */
    private static DataEventBuffer events(final PutDataRequest... puts) {
        final List<DataEvent> events = new ArrayList<>();
        for (final PutDataRequest put : puts) {
            // Each put becomes a valid item that freezes to itself, exposing the put's URI and
            // bytes with no assets; setData is ignored.
            final DataItem item = new DataItem() {
                public Uri getUri() { return put.getUri(); }
                public byte[] getData() { return put.getData(); }
                public DataItem setData(byte[] data) { return this; }
                public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
                public DataItem freeze() { return this; }
                public boolean isDataValid() { return true; }
            };
            events.add(new DataEvent() {
                public DataItem getDataItem() { return item; }
                public int getType() { return DataEvent.TYPE_CHANGED; }
                public DataEvent freeze() { return this; }
                public boolean isDataValid() { return true; }
            });
        }
        // Iteration is overridden to walk the test's list; the wrapped DataHolder is empty, so the
        // events show only through iteration.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return events.iterator();
            }
        };
    }

    /** Every GoogleApiClient.Builder builds the test's RecordingClient. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowBuilder {
        /**
         * Replaces Builder.build, so app code gets sClient however it configured the builder.
         */
        @Implementation
        protected GoogleApiClient build() {
            return sClient;
        }
    }

    /**
     * Keeps each put data item and each message ("node path"); answers getConnectedNodes with one
     * node, "phone". Nothing is ever delivered.
     */
    static class RecordingClient extends GoogleApiClient {
        final List<PutDataRequest> puts = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            // Each enqueued call is asked, by reflection, for its failed result with a success
            // status, and that result's type tells which API call it is. A connected-nodes query
            // is completed with one nearby node "phone"; no other call is given a result here.
            Result failed = ReflectionHelpers.callInstanceMethod(call, "createFailedResult",
                    ReflectionHelpers.ClassParameter.from(Status.class, Status.RESULT_SUCCESS));
            if (failed instanceof NodeApi.GetConnectedNodesResult) {
                call.setResult((R) new NodeApi.GetConnectedNodesResult() {
                    public List<Node> getNodes() { return Collections.<Node>singletonList(new Node() {
                        public String getId() { return "phone"; }
                        public String getDisplayName() { return "phone"; }
                        public boolean isNearby() { return true; }
                    }); }
                    public Status getStatus() { return Status.RESULT_SUCCESS; }
                });
            }
            List<String> strings = new ArrayList<>();
            // Then each declared field of the call is read: a PutDataRequest is kept as a put, and
            // the String fields are joined with spaces into one message entry, such as "phone
            // /initsync".
            for (Field field : call.getClass().getDeclaredFields()) {
                Object value = ReflectionHelpers.getField(call, field.getName());
                if (value instanceof PutDataRequest) {
                    puts.add((PutDataRequest) value);
                } else if (value instanceof String) {
                    strings.add((String) value);
                }
            }
            if (!strings.isEmpty()) {
                messages.add(String.join(" ", strings));
            }
            return call;
        }

        /**
         * Connection methods do nothing and report not connected; callbacks are neither stored nor
         * invoked.
         */
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public boolean hasConnectedApi(Api<?> api) { return false; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return null; }
        @Override public void connect() { }
        @Override public ConnectionResult blockingConnect() { return null; }
        @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return null; }
        @Override public void disconnect() { }
        @Override public void reconnect() { }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) { }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
