package com.meldelix.sdk.mobileads.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.adserver.AdServer;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.AmazonPrebidContext;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.EOSContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Does the Unity host's part, under Robolectric: the game's Activity, the ad server stand-in the SDK is pointed at, and
 * Unity's calls into UnityHelper, made from Unity's own thread while Android's main looper runs.
 */
public class UnityHost {

    public static final String APP_ID = "5001";

    public final Activity activity;
    public final AdServer server;
    /** The activities Android started for the SDK (the full-screen ads), newest last. */
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public UnityHost() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity's static state outlives a host within the JVM, so it is set and cleared for each
        // one.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        // the device's media player takes any video as one of 15 seconds
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // Port 0 takes any free port; the SDK is pointed at it before any start.
        server = new AdServer(0).start();
        ApiCall.setDefaultURL(server.getBaseUrl());
    }

    /** UnityHelper.start, from Unity's thread, with the objects Unity passes. */
    public void start(String appId) {
        final UserContext userContext = new UserContext();
        final ZadeContext zadeContext = new ZadeContext.ZadeContextBuilder(userContext)
                .setAmazonPrebidContext(new AmazonPrebidContext(null))
                .setEOSContext(new EOSContext(Collections.singletonMap("platform", "android")))
                .build();
        final ClientConfigOptions options = new ClientConfigOptions();
        run(() -> UnityHelper.start(activity, zadeContext, ZapAnonymousAuthorization.getSharedInstance(appId), appId, 7,
                options, "2022.3.10f1", "1.4.0"));
    }

    /** Runs a call of Unity's on a worker thread, running the main looper until it returns. */
    public <T> T call(Callable<T> unityCall) {
        FutureTask<T> task = new FutureTask<>(unityCall);
        // The call runs off the main thread because it may wait on work posted to the main looper,
        // which this thread keeps running. Running the call on the main thread itself would block
        // forever.
        new Thread(task, "UnityMain").start();
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    // The short wait lets the looper run again every 5 ms; the call's own
                    // exception comes out wrapped in a RuntimeException.
                    return task.get(5, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // go on running the main looper
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a call of Unity's that returns nothing, as call() does. */
    public void run(Runnable unityCall) {
        call(Executors.callable(unityCall));
    }

    /** Runs the main looper, letting the clock go on, until Unity receives the method; its message, or null. */
    public String waitFor(String method) {
        // The trailing space keeps a method from matching a longer one it prefixes, such as
        // OnCustomContentClick against OnCustomContentClickHandled. The first match wins, so
        // earlier messages of the same method must be cleared to see a newer one.
        String prefix = "MeldelixMobileAdsObject." + method + " ";
        String[] found = new String[1];
        waitUntil(() -> {
            // Held while iterating, and also by the clear in UnityMemoryThresholdTest, so a change
            // made meanwhile does not break the loop.
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith(prefix)) {
                        found[0] = message.substring(prefix.length());
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper, letting the clock go on, until the condition holds (at most a minute of the clock). */
    public boolean waitUntil(BooleanSupplier condition) {
        // 3000 steps of 20 ms are 60 s of the looper's clock. On timeout this returns false rather
        // than throwing, and waitFor then returns null.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            runFor(20);
        }
        return false;
    }

    /** The events of the type the ad server has received, in order. */
    public List<JsonNode> events(String type) {
        return server.getEvents().stream().filter(e -> type.equals(e.path("type").asText()))
                .collect(Collectors.toList());
    }

    /**
     * Runs the main looper, letting the clock go on, until the ad server has received an event of the type for the slot;
     * the first such event, or null.
     */
    public JsonNode event(String type, String slot) {
        Supplier<JsonNode> first = () -> events(type).stream()
                .filter(e -> slot.equals(e.path("adSlotName").asText())).findFirst().orElse(null);
        waitUntil(() -> first.get() != null);
        return first.get();
    }

    /** Runs the main looper while the clock goes on by the given milliseconds, giving the SDK's threads time too. */
    public void runFor(long millis) {
        // The clock moves in steps of 20 ms and rounds up: 3500 ms is 175 steps, 30 ms is two. The
        // 5 ms of real sleep lets the SDK's own threads, such as the ad server calls, make
        // progress, since the looper's clock is not real time.
        for (long ran = 0; ran < millis; ran += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            runActivities();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Does Android's part for the activities the SDK starts and finishes (a browser, another app, is not run). */
    private void runActivities() {
        // One started activity is taken per step. Intents with no component, like an ACTION_VIEW
        // for a browser, are consumed and dropped.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null) {
            try {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> controller : started) {
            // The isDestroyed check keeps a finished activity from being destroyed twice;
            // controllers stay in the list either way.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** A WebView whose page, once given, finishes loading as a web engine's would (Robolectric's WebView has none). */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl) {
            // The load callbacks run around super, which still records the data that
            // getLastLoadDataWithBaseURL returns to the tests.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            performNoPageLoadClientCallbacks();
        }
    }
}
