/*
 * Adapts the AppsFlyer SDK to the analytics provider contract. The service calls initialize with
 * the first activity, which stores the application context and starts tracking at once when a
 * string resource holds the key. Otherwise startSession, called before or after initialize, starts
 * tracking with a key from its config map. Events are forwarded to AppsFlyer, with parameter
 * values converted to numbers where they parse.
 */
package com.dordenix.aether.plugin.analytics.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@AetherPlugin(id = "appsflyer", type = AetherPluginType.ServicePlugin, svc = AnalyticsService.ID)
public class AppsFlyerProvider extends ActivityLifecycleListener implements AnalyticsProvider {
    private WeakReference<Context> mContext;
    private AppsFlyerConversionListener mConversionListener;
    private String mApiKey = null;

    private String LOG_TAG = "AetherMediation#AppsFlyer";

    @Override
    public int getFilterBit() {
        return AnalyticsService.Provider_AppsFlyer;
    }

    @Override
    public void initialize(Context ctx) {
        // The application context, which lives as long as the app, not the first activity.
        mContext = new WeakReference<>(ctx.getApplicationContext());

        // AppsFlyer issues its attribution callbacks to this object; only failures are logged.
        mConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(LOG_TAG, "Attribution Failure: " + errorMessage);
            }
        };

        int startResId = ctx.getResources().getIdentifier("APPSFLYER_APIKEY", "string", ctx.getPackageName());
        if (startResId != 0) {
            // Marks that tracking already started from the resource key, so startSession will not
            // start it again.
            quickInit = true;
            mApiKey = ctx.getResources().getString(startResId);

            AppsFlyerLib.getInstance().init(mApiKey, mConversionListener, ctx.getApplicationContext());
            // The cast requires ctx to be an Activity, which holds when it comes from the
            // service's onActivityCreated.
            AppsFlyerLib.getInstance().startTracking(((Activity)ctx).getApplication());
        } else if (mApiKey != null) {
            // startSession ran before a context existed; start with its saved key now.
            startSession(new HashMap<String, String>());
        }
    }

    private boolean quickInit = false;

    @Override
    public void startSession(Map<String, String> config) {
        // A config key replaces the resource key, but only takes effect when quickInit is false.
        // It is kept before the context check so that initialize can start with it later.
        if (config.containsKey("appsflyer")) {
            mApiKey = config.get("appsflyer");
        }

        if (mContext == null) {
            Log.i(LOG_TAG, "Application Context Not Found. Deferring.");
            return;
        }

        if (quickInit == false && mApiKey != null) {
            // Reached only with a stored key and no prior resource start; for example, a deferred
            // startSession with key K leaves mApiKey = K, and initialize then calls back here with
            // an empty map.
            AppsFlyerLib.getInstance().init(mApiKey, mConversionListener, mContext.get().getApplicationContext());
            AppsFlyerLib.getInstance().setDebugLog(true);
            // The cast relies on mContext holding the application context stored by initialize.
            AppsFlyerLib.getInstance().startTracking((Application) mContext.get());
        }
    }

    @Override
    public void logEvent(String event) {
        // mContext is set only by initialize, so events need initialize to have run first.
        AppsFlyerLib.getInstance().trackEvent(mContext.get(), event, new HashMap<String, Object>());
    }

    @Override
    public void logEvent(String event, Map<String, String> params) {
        Map<String, Object> eventValues = new HashMap<>();
        for (String paramName : params.keySet()) {
            try {
                // Each value is tried as an int, then a float, else kept as text: "42" gives
                // Integer 42, "3.5" gives Float 3.5, "3000000000" overflows int and becomes Float
                // 3.0E9, and "abc" stays a String.
                eventValues.put(paramName, Integer.parseInt(params.get(paramName)));
            } catch (NumberFormatException ex) {
                try {
                    eventValues.put(paramName, Float.parseFloat(params.get(paramName)));
                } catch (NumberFormatException ex2) {
                    eventValues.put(paramName, params.get(paramName));
                }
            }
        }
        AppsFlyerLib.getInstance().trackEvent(mContext.get(), event, eventValues);
    }
}
