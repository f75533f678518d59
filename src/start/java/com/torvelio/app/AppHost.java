package com.torvelio.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: launches MainActivity with its real
 * Capacitor bridge, hands the bridge calls as the WebView's JS does, collects what the bridge
 * sends back to JS, starts and stops the services that the app asks for, and lets the app's time
 * pass.
 */
public class AppHost {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> activity;
    private final Object bridge;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private int read = 0;
    private int callbackId = 0;
    private int startId = 0;

    public AppHost() {
        this(true);
    }

    /** With shown false the activity is resumed but not yet laid out on a screen. */
    public AppHost(boolean shown) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebViewShadow.scripts.clear();
        // A new launch is a new process: no service instance survives from an earlier one.
        AlarmMonitorService.serviceInstance = null;
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        activity = shown ? launch.setup() : launch.create().start().postCreate(null).resume();
        bridge = shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        settle();
    }

    /** Calls a plugin method as the web layer does; returns its answer, or null when none came. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        if ("addListener".equals(methodName)) listeners.put(id, options.getString("eventName"));
        JSONObject message = new JSONObject()
            .put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options);
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        settle();
        for (JSONObject answer : received) {
            if (id.equals(answer.optString("callbackId"))) return answer;
        }
        return null;
    }

    /** The data of every event of that name sent to JS so far. */
    public List<JSONObject> events(String eventName) {
        settle();
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : received) {
            if (eventName.equals(listeners.get(message.optString("callbackId")))) {
                events.add(message.optJSONObject("data"));
            }
        }
        return events;
    }

    /** What was sent to JS since the last call of this. */
    public List<JSONObject> unread() {
        settle();
        List<JSONObject> fresh = new ArrayList<>(received.subList(read, received.size()));
        read = received.size();
        return fresh;
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /** Lets ms of the app's time pass, in half-second steps. */
    public void advance(long ms) throws Exception {
        for (long passed = 0; passed < ms; passed += 500) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, ms - passed)));
            settle();
        }
    }

    /** Runs everything that is due: plugin and main loopers, heartbeat threads, services. */
    public void settle() {
        try {
            for (int round = 0; round < 50; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != getMainLooper()) shadowOf(looper).idle();
                }
                awaitAppThreads();
                shadowOf(getMainLooper()).idle();
                boolean changed = hostServices();
                collect();
                if (!changed && shadowOf(getMainLooper()).isIdle()) return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void collect() throws Exception {
        List<String> scripts = RecordingWebViewShadow.scripts;
        while (!scripts.isEmpty()) {
            String script = scripts.remove(0);
            if (script.startsWith(FROM_NATIVE)) {
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
    }

    // The heartbeat's fetches and the capture's encoding run on threads of their own: what they are
    // doing finishes before time moves on (for 30 s of real time at most).
    private static void awaitAppThreads() throws InterruptedException {
        for (int waited = 0; waited < 30_000 && appThreadBusy(); waited++) Thread.sleep(1);
    }

    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.torvelio.app.")) return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean hostServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = false;
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
            changed = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }
}
