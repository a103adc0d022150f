/*
 * Adapts the Flurry SDK to the analytics provider contract and listens for its session start.
 * initialize and startSession can run in either order: whichever runs second has both the
 * application context and the config, and builds the agent once a key is known. A "flurry" entry
 * in the config map overrides the key from the FLURRY_API_KEY string resource. Events go straight
 * to the static FlurryAgent calls.
 */
package com.dordenix.aether.plugin.analytics.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;

import java.lang.ref.WeakReference;
import java.util.Map;

@AetherPlugin(id = "flurry", type = AetherPluginType.ServicePlugin, svc = AnalyticsService.ID)
public class FlurryAnalyticsProvider extends ActivityLifecycleListener implements AnalyticsProvider, FlurryAgentListener {
    private static final String LOG_TAG = "AetherSDK#Flurry";

    private WeakReference<Context> mContext;
    private String mApiKey = null;
    /**
     * Null until startSession runs; initialize checks it to learn whether a session was requested
     * first.
     */
    private Map<String, String> mConfig = null;

    @Override
    public int getFilterBit() { return AnalyticsService.Provider_Flurry; }

    @Override
    public void initialize(Context context) {
        mContext = new WeakReference<Context>(context.getApplicationContext());

        int startResId = context.getResources().getIdentifier("FLURRY_API_KEY", "string", context.getPackageName());
        if (startResId != 0) {
            mApiKey = context.getResources().getString(startResId);
        }

        // startSession ran first, so its config key, when present, wins over the resource key read
        // just above.
        if (mConfig != null) {
            if (mConfig.containsKey("flurry")) {
                mApiKey = mConfig.get("flurry");
            }

            if (mApiKey != null) {
                // Sessions continue across gaps of up to 10000 ms, that is 10 seconds; uncaught
                // exceptions are captured and this object is set as the agent's listener.
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10000)
                        .withLogEnabled(true)
                        .withLogLevel(Log.INFO)
                        .withListener(this)
                        .build(mContext.get(), mApiKey);
            }
        } else if (mApiKey != null) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogEnabled(true)
                    .withLogLevel(Log.INFO)
                    .withListener(this)
                    .build(mContext.get(), mApiKey);
        }
    }

    @Override
    public void startSession(Map<String, String> config) {
        this.mConfig = config;
        if (mContext == null) {
            Log.i(LOG_TAG, "Application Context Not Found. Deferring.");
            return;
        }

        // With a context present, initialize has already read the resource key, so a config key
        // here replaces it.
        if (config.containsKey("flurry")) {
            mApiKey = config.get("flurry");
        }

        if (mApiKey != null) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogEnabled(true)
                    .withLogLevel(Log.INFO)
                    .withListener(this)
                    .build(mContext.get(), mApiKey);
        }
    }

    @Override
    public void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        // The parameter map is passed to Flurry as is, with no type conversion.
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * Called by Flurry through the listener set in the builders; nothing is done here.
     */
    @Override
    public void onSessionStarted() {
        // Flurry ready.
    }
}
