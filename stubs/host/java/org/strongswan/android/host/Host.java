/*
 * Stand-in for the Android host, shared by the start and the tests. Under Robolectric, Android
 * records startActivity, startService and bindService without carrying them out: this class does
 * that part, as a phone would. It keeps the task's activity stack (results, finishing, CLEAR_TASK),
 * runs started services, binds the one VpnStateService of the process, lets the main looper's time
 * and the app's background tasks run until all is quiet, and says what the screen shows. It also
 * starts the API stand-in and points the Firestore stand-in at it.
 */
package org.strongswan.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

public final class Host {

    private static ApiServer api;
    /** AsyncTask's tasks run one after another, as Android's serial executor runs them. */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
    private static final AtomicInteger busy = new AtomicInteger();

    /** One live activity of the task, with the request it was started for. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private static final List<Entry> task = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The intents of every service start, in order. */
    public static final List<Intent> startedServices = new ArrayList<>();
    /** Intents for other apps (home, browser), which the host only records. */
    public static final List<Intent> external = new ArrayList<>();
    private static Activity last;
    private static VpnStateService vpnState;

    private Host() {
    }

    /** The API stand-in, started once for the JVM and emptied by each start(). */
    public static ApiServer api() {
        return api;
    }

    /**
     * A fresh device: the API stand-in without accounts, Firestore's "domains" pointing at it, and
     * a new app process.
     */
    public static void start() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "vpn-host");
        dir.mkdirs();
        if (api == null) {
            api = new ApiServer(new File(System.getProperty("stubs.dir", "stubs"), "api/data.json"), new File(dir, "api-trust.p12"));
        }
        api.reset();
        File firestore = new File(dir, "firestore.json");
        try (Writer writer = new FileWriter(firestore)) {
            writer.write("{\"domains\": [{\"url\": \"" + api.host() + "\"}]}");
        }
        System.setProperty("firestore.data", firestore.getAbsolutePath());
        // What ran before belongs to an earlier device, which is gone.
        task.clear();
        services.clear();
        last = null;
        newProcess();
    }

    /**
     * Ends the app's process and starts a new one: the activities and services go, the app's
     * singletons are forgotten, and the saved preferences and files stay.
     */
    public static void newProcess() throws Exception {
        for (int i = task.size() - 1; i >= 0; i--) {
            end(task.get(i).controller);
        }
        task.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        external.clear();
        startedServices.clear();
        forget("org.strongswan.android.netmapclient.api.RetrofitHelper", "instance");
        forget("org.strongswan.android.netmapclient.api.ProfileManager", "instance");
        forget("org.strongswan.android.netmapclient.utils.PreferencesManager", "prefs");
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            busy.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        // The user has given the app the VPN consent before.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnStateService> state = Robolectric.buildService(VpnStateService.class).create();
        vpnState = state.get();
        services.put(VpnStateService.class, state);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), vpnState.onBind(new Intent()));
    }

    private static void forget(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The process's VpnStateService, as MainActivity binds it. */
    public static VpnStateService vpnState() {
        return vpnState;
    }

    /** A tap on the app's icon: the launcher intent, then whatever the app goes on to. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        return launch(intent);
    }

    /** Starts the activity as the system would for an intent from outside (a notification). */
    public static Activity launch(Intent intent) {
        open(intent, null, -1);
        settle();
        return top();
    }

    /** As launch(intent), but hands the activity over before the app has run on: a tap at once. */
    public static Activity open(Intent intent) {
        open(intent, null, -1);
        return top();
    }

    /** The activity on top of the task, or null when the app is in the background. */
    public static Activity top() {
        for (int i = task.size() - 1; i >= 0; i--) {
            Activity activity = task.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** The device turns: the top activity is rebuilt from its saved state. */
    public static Activity rotate() {
        ActivityController<? extends Activity> controller = task.get(task.size() - 1).controller;
        // The configuration keeps its orientation here, unlike a real turn, where the rebuilt
        // activity gets the changed orientation.
        controller.recreate();
        last = controller.get();
        settle();
        return top();
    }

    /** The Back key on the top activity. */
    public static void back() {
        top().onBackPressed();
        settle();
    }

    /**
     * Lets the app run until it is quiet: the main looper's clock moves on, background tasks end,
     * and every started activity and service is carried out.
     */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 30_000;
        long quietUntil = System.currentTimeMillis() + 150;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (top() != null) {
                scroll(top().getWindow().getDecorView());
            }
            boolean acted = pump();
            long now = System.currentTimeMillis();
            if (acted || busy.get() > 0 || standInsWorking()) {
                quietUntil = now + 150;
            } else if (now >= quietUntil) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new IllegalStateException("The app did not settle within 30 s");
    }

    /** True while a stand-in's own thread (a Firestore read, a gateway lookup) is still running. */
    private static boolean standInsWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("firestore") || thread.getName().equals("charon")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric does not draw frames. A frame asks each view to move its scroll along, which is
     * what slides the drawer open or shut; this does that part of a frame.
     */
    private static void scroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static boolean pump() {
        boolean acted = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
            acted = true;
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> service : new ArrayList<>(services.entrySet())) {
            // A service that stopped itself is destroyed here even while bound, whereas Android
            // keeps a bound service alive until its clients unbind.
            if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                service.getValue().destroy();
                services.remove(service.getKey());
                acted = true;
            }
        }
        if (last != null) {
            List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(last).getNextStartedActivityForResult()) != null) {
                requests.add(request);
            }
            shadowOf(app).clearNextStartedActivities();
            Collections.reverse(requests);
            for (ShadowActivity.IntentForResult r : requests) {
                open(r.intent, top(), r.requestCode);
                acted = true;
            }
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            Entry entry = task.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing()) {
                boolean wasTop = i == task.size() - 1;
                task.remove(i);
                end(entry.controller);
                if (entry.requestCode >= 0 && !entry.caller.isFinishing()) {
                    ShadowActivity shadow = shadowOf(activity);
                    // The result reaches the caller while it is still stopped, before the restart
                    // below; Android calls onActivityResult after onStart, just before onResume.
                    shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (wasTop && !task.isEmpty()) {
                    // The activity below resumes only after the finished one is destroyed; Android
                    // resumes it first and stops and destroys the finished one afterwards.
                    task.get(task.size() - 1).controller.restart().resume();
                }
                acted = true;
            }
        }
        return acted;
    }

    private static void open(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        // Any intent without a component counts as another app's here, whereas Android resolves an
        // implicit intent and may match one of the app's own activities.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            external.add(intent);
            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME) && top() != null) {
                // The home screen comes to the front; the app's task stays behind it.
                task.get(task.size() - 1).controller.pause().stop();
            }
            return;
        }
        // CLEAR_TASK empties the task here on its own; Android honours it only together with
        // FLAG_ACTIVITY_NEW_TASK.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = task.size() - 1; i >= 0; i--) {
                task.get(i).controller.get().finish();
                end(task.get(i).controller);
            }
            task.clear();
        } else if (top() != null) {
            // The old top is stopped before the new activity is built, while Android creates and
            // resumes the new one before stopping the old.
            task.get(task.size() - 1).controller.pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            // Every intent builds a new activity on top: launch modes and flags such as
            // FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_CLEAR_TOP, which Android honours, are not
            // looked at.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            task.add(new Entry(controller, caller, requestCode));
            last = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes an activity through the rest of its life, from wherever it is. */
    private static void end(ActivityController<? extends Activity> controller) {
        try {
            controller.pause();
        } catch (RuntimeException alreadyPaused) {
            // a stopped activity is past pause
        }
        try {
            controller.stop();
        } catch (RuntimeException alreadyStopped) {
            // a stopped activity stays stopped
        }
        controller.destroy();
    }

    private static void startService(Intent intent) {
        startedServices.add(intent);
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceType = (Class<? extends Service>) type;
                controller = Robolectric.buildService(serviceType, intent).create();
                services.put(type, controller);
            }
            // Every start gets startId 1 here, whereas Android gives each start of a running
            // service a new, higher startId.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the screen shows: the top activity's name and the texts of its visible views (an
     * image by its description, an empty field by its hint), then a dialog shown over it.
     */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "Home screen (the app is in the background)\n";
        }
        out.append("Screen: ").append(top.getClass().getSimpleName()).append('\n');
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() > 0 ? textView.getText() : hint(textView.getHint());
        } else if (view instanceof ImageView) {
            text = view.getContentDescription();
        }
        if (text != null && text.length() > 0) {
            out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static CharSequence hint(CharSequence hint) {
        return hint == null ? null : "[" + hint + "]";
    }
}
