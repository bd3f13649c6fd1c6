package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, shared by the tests and AppStart.
 * Robolectric only records startService and bindService, so this class runs every service the app
 * starts (one instance per class, as the system keeps it), hands the bound services their binders,
 * starts the activities the app launches, idles the main looper, and gives the MediaPlayer stand-in
 * a short clip for every data source (the live stream never ends). External storage is mounted.
 */
public final class TestHost {
    public static final String PACKAGE = "com.mivorio.dev295341.app1010503";
    /** Length of every episode as the MediaPlayer stand-in plays it. */
    public static final int CLIP_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Every intent the app started a service with, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** The local broadcasts recorded with record(), in order. */
    public final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    public TestHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Episodes play as short clips; the live stream never ends.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                Object source = ReflectionHelpers.getField(dataSource, "dataSource");
                boolean live = String.valueOf(source).endsWith("/live");
                return new ShadowMediaPlayer.MediaInfo(live ? Integer.MAX_VALUE : CLIP_MILLIS, 0);
            }
        });
        // A new process starts with no cache maps (the registry is static).
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        for (String launcher : launchers()) {
            AudioCacheService.registerCacheMap(launcher.substring(launcher.lastIndexOf('.') + 1) + "_cache.dat", null);
        }
        // The screens bind these two (with these actions); the system would create them on the first bind.
        bindable(AudioService.class, PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY");
        bindable(AudioCacheService.class, PACKAGE + ".AudioCache.action.START");
    }

    /**
     * Lets media "play": Robolectric's MediaPlayer stand-in gets media of this length, prepared at
     * once, for any data source (asset, file or url). A source given an exception with
     * ShadowMediaPlayer.addException still fails.
     */
    public static void setMediaInfo(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
            }
        });
    }

    /** The list screens the manifest declares as launchers, in manifest order. */
    public List<String> launchers() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Starts the launcher activity whose class ends with the given name (null: the first). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(String podcast) throws ClassNotFoundException {
        String name = null;
        for (String launcher : launchers()) {
            if (name == null && (podcast == null || launcher.endsWith("." + podcast))) {
                name = launcher;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("No launcher activity " + podcast);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, name);
        return (T) start(intent);
    }

    /** Starts the activity the app asked for last (startActivity is only recorded), or returns null. */
    public Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null ? start(intent) : null;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Runs started services and main-looper work until nothing is left to do now. */
    public void idle() {
        boolean ran = true;
        while (ran) {
            ran = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records bindService intents as started too; START is only ever bound.
                if (!(PACKAGE + ".audio.action.START").equals(intent.getAction())) {
                    run(intent);
                }
                ran = true;
            }
            ran |= stopSelfStopped();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                ran = true;
            }
        }
    }

    /** Lets the given time pass on the main looper (players and timers move on). */
    public void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            idle();
        }
    }

    /** Idles until the condition holds, letting background threads (network, workers) run. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; services started: " + startedActions());
            }
            Thread.sleep(20);
        }
    }

    /** The service instance the host runs for the class (created on first use). */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Records the local broadcasts with these actions (category DEFAULT, as the app sends them). */
    public void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Stops the activities and services, so no worker thread outlives the test. */
    public void shutdown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        idle();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        bound.add(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        started.add(intent);
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ShadowService shadow = shadowOf(service(type));
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            lastStartIds.put(type, ++startId);
            services.get(type).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A started service that stopped itself (stopSelf(), or stopSelf(id) with its latest start id)
     * is destroyed, so the next start creates a new instance. Bound services stay.
     */
    private boolean stopSelfStopped() {
        boolean stopped = false;
        Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            int id = shadow.getStopSelfId();
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()
                    && (id == -1 || Integer.valueOf(id).equals(lastStartIds.get(entry.getKey())))) {
                entry.getValue().destroy();
                it.remove();
                stopped = true;
            }
        }
        return stopped;
    }

    /** The actions of the started intents, in order (null actions as ""). */
    public List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            actions.add(intent.getAction() != null ? intent.getAction() : "");
        }
        return actions;
    }

    /** The view's context menu as the screen builds it on a long press: its entries by title. */
    public static Map<String, MenuItem> contextMenu(Activity activity, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        Map<String, MenuItem> items = new HashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    /** Long-presses the view and selects its context menu entry with the title. */
    public void contextMenu(Activity activity, View view, int title) {
        MenuItem found = contextMenu(activity, view).get(activity.getString(title));
        assertNotNull("menu entry " + activity.getString(title), found);
        activity.onContextItemSelected(found);
        idle();
    }

    /** Idles until the track-info dialog shows, and returns its content. */
    public View waitForTrackInfo() throws Exception {
        waitFor("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The texts of the visible rows of a list screen: "title | date | status". */
    public static List<String> rows(Activity activity) {
        ViewGroup recycler = (ViewGroup) activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_date) + " | " + text(row, R.id.row_status));
        }
        return rows;
    }

    public static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
