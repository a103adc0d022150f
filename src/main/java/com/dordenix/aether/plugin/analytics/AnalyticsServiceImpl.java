/*
 * Keeps a map of analytics providers that the plugin framework registers, and sends each service
 * call on to them. The first activity creation hands that activity to every provider's initialize
 * and records the thread it ran on. Event logging then runs directly on that thread and is posted
 * to the main looper from any other thread. startSession reaches every provider at once on the
 * caller's thread, while logEvent is gated by the provider bitmask in filter.
 */
package com.dordenix.aether.plugin.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@AetherPlugin(id = AnalyticsService.ID, type = AetherPluginType.Service)
public class AnalyticsServiceImpl extends ActivityLifecycleListener implements AnalyticsService {
    // Constants
    private static final String LOG_TAG = "AetherSDK#ANL";

    /**
     * Keyed by plugin id; a second registration with the same id replaces the first, and iteration
     * order is unspecified.
     */
    private Map<String, AnalyticsProvider> mProviders;

    private int filter = AnalyticsService.Provider_All;
    /**
     * Stays 0 until onActivityCreated records the id; Java thread ids are positive, so until then
     * every logEvent is posted to the main looper.
     */
    private long mainThreadId = 0;
    private WeakReference<Context> mAppContext;

    public AnalyticsServiceImpl() {
        super();

        mProviders = new HashMap<>();
    }

    @AetherPluginInitializer
    public void initialize() {
    }

    @Override
    public void startSession(Map<String, String> parameters) {
        for (String provName : mProviders.keySet()) {
            AnalyticsProvider provider = mProviders.get(provName);
            provider.startSession(parameters);
        }
    }

    @Override
    public void setLogEventFilter(int mask) {
        filter = mask;
    }

    @Override
    public void logEvent(final String eventName) {
        Runnable performAction = new Runnable() {
            @Override
            public void run() {
                for (String provName : mProviders.keySet()) {
                    AnalyticsProvider provider = mProviders.get(provName);
                    // A provider passes only if all its bits are in filter: with filter
                    // Provider_Flurry (1), AppsFlyer's 2 & 1 = 0 is skipped while Flurry's 1 & 1 =
                    // 1 passes.
                    if ((provider.getFilterBit() & filter) == provider.getFilterBit()) {
                        provider.logEvent(eventName);
                    }
                }
            }
        };

        // If we are not on the main app thread. The main looper is there before any activity and
        // after the first one is gone.
        if (Thread.currentThread().getId() != mainThreadId) {
            new Handler(Looper.getMainLooper()).post(performAction);
        } else {
            performAction.run();
        }
    }

    @Override
    public void logEvent(final String eventName, final Map<String, String> parameters) {
        Runnable performAction = new Runnable() {
            @Override
            public void run() {
                for (String provName : mProviders.keySet()) {
                    AnalyticsProvider provider = mProviders.get(provName);
                    if ((provider.getFilterBit() & filter) == provider.getFilterBit()) {
                        provider.logEvent(eventName, parameters);
                    }
                }
            }
        };

        // If we are not on the main app thread.
        if (Thread.currentThread().getId() != mainThreadId) {
            new Handler(Looper.getMainLooper()).post(performAction);
        } else {
            performAction.run();
        }
    }

    @Override
    public void registerPlugin(String id, Class<?> intf, Object plugin) {
        // Only plugins registered under an interface assignable to AnalyticsProvider are kept;
        // others are ignored.
        if (AnalyticsProvider.class.isAssignableFrom(intf)) {
            mProviders.put(id, (AnalyticsProvider)plugin);
        }
    }

    @Override
    public void setRequestQueue(RequestQueue requestQueue) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Single application context, so we only need to initialize once.
        if (mAppContext != null) return;

        // Holds the activity weakly; the field serves only as the once-only marker tested above.
        mAppContext = new WeakReference<Context>(activity);

        mainThreadId = Thread.currentThread().getId();

        // Initialize all providers.
        for (String provName : mProviders.keySet()) {
            AnalyticsProvider provider = mProviders.get(provName);
            // Providers registered after this first activity get no initialize call from this
            // class.
            provider.initialize(activity);
        }
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() { return this; }
}
