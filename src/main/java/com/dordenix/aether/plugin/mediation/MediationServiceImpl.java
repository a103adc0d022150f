/*
 * Chooses among registered mediation providers for named placements and drives them. After
 * authentication it loads a provider list, from providers.json or the mediation endpoint, and
 * initializes the registered providers named in it. For each placement it fetches or reads cached
 * directives, applies client rules, orders the rest by weight and preloads the first usable
 * provider, falling back to later entries when a preload fails. Provider callbacks arrive through
 * this object's own listener methods, which update placement state, post telemetry and relay to
 * listeners. initialize and setRequestQueue must run before the first onActivityCreated, which
 * supplies the context and main-thread handler everything else uses.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the service and as the listener that providers report to. initModules registers
 * this object with each provider, and every provider callback below updates placement state before
 * it is relayed to mListeners with this object as the source.
 */
@AetherPlugin(id = "mediation", type = AetherPluginType.Service)
public class MediationServiceImpl extends ActivityLifecycleListener implements MediationService, AuthService.Listener, MediationService.Listener {

    private static String LOG_TAG = "AetherSDK#Mediation";

    /**
     * Supplied by initialize; the current account is read through it before every network request
     * and on the retry paths that wait for a login.
     */
    private AuthService mAuthService = null;
    /**
     * Every request goes through this queue, so setRequestQueue must have been called before any
     * preload, provider query or telemetry event.
     */
    private RequestQueue mRequestQueue = null;
    /**
     * Application context, used for the files directory holding providers.json and the
     * placement_<id>.json caches, and for the private preferences file holding URLs and interval
     * counters.
     */
    private WeakReference<Context> mAppContext;
    /**
     * The first created activity; initModules hands it to each provider.
     */
    private WeakReference<Activity> mActivity;
    /**
     * A plain list, so registering the same listener twice delivers each event to it twice, and
     * removeListener drops one occurrence.
     */
    private List<MediationService.Listener> mListeners = new ArrayList<>();
    /**
     * Base mediation URL without a trailing slash; "/mediation" is appended for both provider and
     * placement queries. It comes from the token's services, or from preferences in offline mode.
     */
    private String mMediationURL = null;
    /**
     * Telemetry endpoint; while it is null, start, click, stop and reward events are still relayed
     * but not reported.
     */
    private String mTelemetryURL = null;
    /**
     * Remaining retries and next delay for a failed provider query; parseProviders only decrements
     * the first and doubles the second, never resetting them.
     */
    private int mInitRetries = 3;
    private int mInitRetryDelay = 1000;
    /**
     * Main-looper handler created in onActivityCreated; every delayed retry and every provider
     * start is posted to it.
     */
    private Handler mHandler;

    /**
     * Maximum age in milliseconds, two minutes, at which a placement cache file still counts as
     * fresh.
     */
    private final int CACHE_DURATION = 120000;
    /**
     * Set to 0 in offline mode, which makes loadCachedJSON accept a cache file of any age;
     * authentication restores it.
     */
    private int mCacheTimeout = CACHE_DURATION;
    private boolean mIsOffline = false;
    /**
     * When true, a preload that finishes with auto-trigger set still marks the placement loaded
     * but does not start it.
     */
    private boolean mSilenced = false;

    /**
     * Provider name to its configuration from the provider list. The first entry for a name wins,
     * and an empty map is the condition under which the auth callbacks run initialQuery.
     */
    private Map<String, JSONObject> mProviderConfig = new HashMap<>();
    /**
     * Providers registered as plugins, keyed by the id that directive and provider-config keys
     * must match; an entry is removed if its initWithData fails.
     */
    private Map<String, MediationProvider> mProviders = new HashMap<>();
    /**
     * Placement id to its directives in trial order. Removing an entry makes the next startEvent
     * preload again, which happens after a stop, a start failure or a failed preload.
     */
    private Map<String, List<MediationPlacement>> mPlacements = new ConcurrentHashMap<>();
    /**
     * Interval-rule counters per placement, kept for the life of this object; persistent ones are
     * mirrored to preferences under INTERVAL_<placementId>.
     */
    private Map<String, IntervalRuleData> mIntervalCounts = new ConcurrentHashMap<>();

    /**
     * Last placement started by startEvent, for any placement id; its provider name is attached to
     * telemetry events.
     */
    private MediationPlacement mCurrentPlacement = null;

    public MediationServiceImpl() {}

    /**
     * Must run before the first onActivityCreated, which reads the account through the stored
     * service and registers for auth events.
     */
    @AetherPluginInitializer
    public void initialize(AuthService authService) {
        mAuthService = authService;
    }

    /**
     * Keeps only plugins whose class is a MediationProvider; a second registration under the same
     * id replaces the first.
     */
    @Override
    public void registerPlugin(String id, Class<?> clazz, Object plugin) {
        if (MediationProvider.class.isAssignableFrom(clazz)) {
            mProviders.put(id, (MediationProvider)plugin);
        }
    }

    /**
     * The public preload never auto-starts; startEvent uses the private overload with autoStart
     * true when no directives are held.
     */
    @Override
    public void preloadEvent(String placementId, JSONObject optData) {
        this.preloadEvent(placementId, optData, false);
    }

    /**
     * Wraps the caller's data under optData, keeps a retries counter in the wrapper, then picks a
     * source in order: a cache file younger than mCacheTimeout, a stale cache file when not logged
     * in, a delayed retry while no account exists, nothing when logged out, or a network query.
     * Every path that obtains directives ends in parseMediationResult with the wrapper as user
     * data.
     */
    private void preloadEvent(String placementId, JSONObject optData, boolean autoStart) {
        Log.i(LOG_TAG, "Preload Event " + placementId + " auto:" + Boolean.toString(autoStart));
        final String finalPlacementId = placementId;
        final JSONObject finalOptData;
        final boolean finalAutoStart = autoStart;

        try {
            finalOptData = new JSONObject();
            if(optData != null) {
                finalOptData.put("optData", optData);
            }
            // The counter comes from the caller's own retries key. When this method reschedules
            // itself the wrapper is passed back as optData, so the reads go 0, 1, 2 and so on, and
            // the eleventh call, reading 10, reports failure instead of rescheduling.
            int retries = 0;
            try {
                retries = optData != null && optData.has("retries") ? optData.getInt("retries") : 0;
                finalOptData.put("retries", retries + 1);
            } catch(JSONException exc) {
                // Probably doesn't matter
            }
            // Do we have usable cached data on disk?
            JSONObject cachedMediationData = loadCachedJSON(mAppContext.get().getFilesDir() + File.separator + "placement_" + finalPlacementId + ".json", mCacheTimeout, true);
            if(cachedMediationData != null) {
                // The cached status and directives are rebuilt into a response and parsed exactly
                // like a network reply. The stored meta object is not reused; the user data comes
                // from this call.
                int statusCode = cachedMediationData.getInt("status");
                finalOptData.put("placementId", finalPlacementId);
                if(finalAutoStart) {
                    finalOptData.put("autostart", true);
                }
                JSONArray body = cachedMediationData.getJSONArray("directives");
                AetherResponse response = new AetherResponse(statusCode, new HashMap<String, String>(), body);
                response.setUserData(finalOptData);
                parseMediationResult(response);
            } else {
                AetherAccount account = mAuthService.getAccount();
                // Do we have an unusable cached data but no connection?
                JSONObject cachedOld = loadCachedJSON(mAppContext.get().getFilesDir() + File.separator + "placement_" + finalPlacementId + ".json", mCacheTimeout, false);
                if((account == null || !account.isLoggedIn()) && cachedOld != null) {
                    int statusCode = cachedOld.getInt("status");
                    finalOptData.put("placementId", finalPlacementId);
                    if(finalAutoStart) {
                        finalOptData.put("autostart", true);
                    }
                    JSONArray body = cachedOld.getJSONArray("directives");
                    AetherResponse response = new AetherResponse(statusCode, new HashMap<String, String>(), body);
                    response.setUserData(finalOptData);
                    // Serves the stale directives now and schedules a background refresh. That
                    // refresh waits up to ten attempts for a login and only rewrites the file.
                    runCacheUpdate(10, finalPlacementId, finalOptData);
                    parseMediationResult(response);
                } else if(account == null) {
                    // An error we can retry on.
                    if(retries < 10) {
                        Log.w(LOG_TAG, "Cached data not available - rescheduling");
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                preloadEvent(finalPlacementId, finalOptData, finalAutoStart);
                            }
                        };
                        // Each retry runs a second later on the main-looper handler and receives
                        // the wrapper, so the counter keeps rising.
                        mHandler.postDelayed(r, 1000);
                    } else {
                        // Reached once the counter read is 10 or more; each listener gets a
                        // generic failure with code 1.
                        for(MediationService.Listener listener : mListeners) {
                            listener.didFailToPreload(this, finalPlacementId, new MediationError(0, 1, "", "Unable to fetch mediation data."));
                        }
                    }
                } else if(!account.isLoggedIn()) {
                    // Not logged in. The integrator should handle this.
                    Log.w(LOG_TAG, "User not logged in");
                } else {
                    finalOptData.put("placementId", finalPlacementId);
                    if (finalAutoStart) {
                        finalOptData.put("autostart", true);
                    }
                    // The placement id is sent as the query key; initialQuery uses the same
                    // endpoint with the key "providers".
                    JSONObject body = new JSONObject();
                    body.put("key", finalPlacementId);
                    AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", body, new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            parseMediationResult(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request becomes a response carrying an error body, and
                            // parseMediationResult reads refId, code and msg from it to report the
                            // failure.
                            AetherResponse response = standardErrorResponse(error);
                            response.setUserData(finalOptData);
                            parseMediationResult(response);
                        }
                    });
                    request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                    request.setUserData(finalOptData);
                    mRequestQueue.add(request);
                }
            }
        } catch(JSONException exc) {
            Log.e(LOG_TAG, "Error sending mediation request", exc);
        }
    }

    /**
     * Refreshes one placement's cache file without touching in-memory state. While nobody is
     * logged in it re-posts itself every 2000 ms with one fewer retry; starting from 10, that is
     * ten checks over about 18 seconds before it gives up.
     */
    public void runCacheUpdate(final int retries, final String placementId, final JSONObject userData) {
        if(retries <= 0) return;
        AetherAccount account = mAuthService.getAccount();
        if(account == null || !account.isLoggedIn()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    runCacheUpdate(retries - 1, placementId, userData);
                }
            };
            mHandler.postDelayed(runnable, 2000);
        } else {
            try {
                JSONObject body = new JSONObject();
                body.put("key", placementId);
                // Only cacheMediationResult consumes the reply, so a successful refresh takes
                // effect the next time preloadEvent reads the file.
                AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", body, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        cacheMediationResult(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AetherResponse response = standardErrorResponse(error);
                        response.setUserData(userData);
                        cacheMediationResult(response);
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                request.setUserData(userData);
                mRequestQueue.add(request);
            } catch(JSONException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * With no directives held for the placement, it preloads with autoStart set so that didPreload
     * starts the event later. Otherwise it starts the first loaded directive in trial order and
     * merges the caller's data into that directive's opt object.
     */
    @Override
    public void startEvent(String placementId, JSONObject optData) {
        Log.i(LOG_TAG, "Start Event " + placementId);
        final String finalPlacementId = placementId;
        final JSONObject finalOptData = optData;
        if(!mPlacements.containsKey(placementId)) {
            Log.i(LOG_TAG, "Placement " + placementId + " Not Found.");
            this.preloadEvent(placementId, optData, true);
        } else {
            boolean started = false;
            for(final MediationPlacement placement : mPlacements.get(placementId)) {
                // Only directives whose provider reported didPreload are eligible; entries not yet
                // tried or still loading are skipped.
                if(!placement.isLoaded()) continue;

                Log.d(LOG_TAG, "Starting Event " + placementId + " with provider: " + placement.getProviderName());
                if(optData != null) {
                    try {
                        // Caller keys overwrite same-named keys in an existing opt, and keys only
                        // in opt stay. A JSON error leaves opt as it was.
                        if(placement.getConfig().has("opt")) {
                            JSONObject opt = placement.getConfig().getJSONObject("opt");
                            Iterator<String> i = optData.keys();
                            while(i.hasNext()) {
                                String key = i.next();
                                opt.put(key, optData.get(key));
                            }
                        } else {
                            placement.getConfig().put("opt", optData);
                        }
                    } catch(JSONException exc) {
                        // Whatever, just use default data.
                    }
                }
                // Start the provider on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The provider receives the caller's optData as passed, possibly null, not
                        // the merged opt stored in the directive's config.
                        placement.getProvider().start(finalPlacementId, finalOptData);
                    }
                });
                // Marked before the posted start runs, so a stopEvent called right afterwards will
                // already try to stop this provider.
                placement.setStarted(true);
                mCurrentPlacement = placement;
                started = true;
                break;
            }
            // No loaded placement could be started.
            if(!started) {
                // With nothing loaded, the list is dropped without notifying listeners, and the
                // next startEvent begins a fresh preload.
                mPlacements.remove(placementId);
            }
        }
    }

    /**
     * Only gates auto-start in didPreload; explicit startEvent calls and listener relays are
     * unaffected.
     */
    @Override
    public void suppressEvents(Boolean toggle) {
        mSilenced = toggle;
    }

    /**
     * Stops every started directive of the placement, not only the current one, and clears its
     * started flag. The directive list stays until didStop removes it.
     */
    @Override
    public void stopEvent(String placementId) {
        if(mPlacements.containsKey(placementId)) {
            for(MediationPlacement placement : mPlacements.get(placementId)) {
                if(placement.isStarted()){
                    placement.getProvider().stop(placementId);
                    placement.setStarted(false);
                }
            }
        }
    }

    @Override
    public void registerListener(MediationService.Listener listener) {
        Log.i(LOG_TAG, "Register Listener");
        mListeners.add(listener);
    }

    @Override
    public void removeListener(MediationService.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
        mRequestQueue = queue;
    }

    /**
     * Re-enters online mode and takes the mediation and telemetry URLs from the token's services.
     * One trailing slash is stripped with the /$ pattern, and each URL is saved to preferences for
     * offline use. The provider query runs only while no provider configuration is loaded, so
     * later renewals do not repeat it.
     */
    @Override
    public void onAuthenticated(AetherAccount account) {
        if(account != null && account.isLoggedIn()) {
            mCacheTimeout = CACHE_DURATION;
            mIsOffline = false;

            for(AetherServiceInfo service : account.getToken().getServices()) {
                if(service.getName().equals("mediation")) {
                    mMediationURL = service.getUrl();
                    mMediationURL = mMediationURL.replaceAll("/$", "");
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putString("mediation_url", mMediationURL).apply();
                }
                if(service.getName().equals("telemetry")) {
                    mTelemetryURL = service.getUrl();
                    mTelemetryURL = mTelemetryURL.replaceAll("/$", "");
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putString("telemetry_url", mTelemetryURL).apply();
                }
            }

            if(mMediationURL != null && mProviderConfig.size() == 0) {
                initialQuery();
            }
        }
    }

    /**
     * A renewed login is handled exactly like a first one.
     */
    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        this.onAuthenticated(account);
    }

    @Override
    public void onLinkIdentity() {
    }

    /**
     * Switches to offline mode. A cache timeout of 0 makes any cached file usable, and the URLs
     * saved by an earlier onAuthenticated are restored. If no mediation URL was ever saved,
     * nothing further happens.
     */
    @Override
    public void onAuthenticationFailed(int status, long code, String refId, String msg) {
        Log.i(LOG_TAG, "Authentication Failure - Starting offline mode if possible");

        // At this point, if there is any cached data on disk, it's probably better to start in offline mode.
        mIsOffline = true;
        mCacheTimeout = 0;

        SharedPreferences sharedPreferences = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);

        mMediationURL = sharedPreferences.getString("mediation_url", null);
        mTelemetryURL = sharedPreferences.getString("telemetry_url", null);

        if(mMediationURL != null && mProviderConfig.size() == 0) {
            initialQuery();
        }
    }

    @Override
    public void onLinkIdentityFailed(int status, long code, String refId, String msg) {
    }

    /**
     * Only the first created activity is kept, for the providers; files and preferences use its
     * application context, which outlives it. File, preference and mHandler use elsewhere depends
     * on this having run. The current account is handled before the listener is registered so a
     * login that already happened is not missed.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(mAppContext != null) return;

        mActivity = new WeakReference<>(activity);
        mAppContext = new WeakReference<Context>(activity.getApplicationContext());
        mHandler = new Handler(Looper.getMainLooper());

        this.onAuthenticated(mAuthService.getAccount());
        mAuthService.registerListener(this);
    }

    /**
     * Returns this object so that the host registers it for activity callbacks; the methods below
     * forward each event.
     */
    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        // Each lifecycle callback runs the base handling first, then passes the same activity to
        // every registered provider that supplies a lifecycle listener; the four methods below
        // follow the same pattern.
        for(MediationProvider provider : mProviders.values()) {
            ActivityLifecycleListener listener = provider.getActivityLifecycleListener();
            if(listener != null) {
                listener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        for(MediationProvider provider : mProviders.values()) {
            ActivityLifecycleListener listener = provider.getActivityLifecycleListener();
            if(listener != null) {
                listener.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        for(MediationProvider provider : mProviders.values()) {
            ActivityLifecycleListener listener = provider.getActivityLifecycleListener();
            if(listener != null) {
                listener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        for(MediationProvider provider : mProviders.values()) {
            ActivityLifecycleListener listener = provider.getActivityLifecycleListener();
            if(listener != null) {
                listener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        for(MediationProvider provider : mProviders.values()) {
            ActivityLifecycleListener listener = provider.getActivityLifecycleListener();
            if(listener != null) {
                listener.onActivityDestroyed(activity);
            }
        }
    }

    /* MediationProvider Callbacks */

    @Override
    public void didPreload(Object source, String placementId, JSONObject rewards) {

        // Events for placements no longer held, for example after a stop removed them, are dropped
        // without reaching listeners. The reporting directive is found by comparing provider
        // references, so the flags go to whichever directive was bound to that provider.
        if(mPlacements.containsKey(placementId)) {
            for(MediationPlacement p : mPlacements.get(placementId)) {
                if(source == p.getProvider()) {
                    p.setLoaded(true);
                    // Should we auto-start this?
                    if(p.isAutoTrigger()) {
                        // The flag is cleared before starting, so a second didPreload cannot start
                        // the event again. Listeners hear about the preload only after that start
                        // has been posted.
                        p.setAutoTrigger(false);
                        if(!mSilenced) {
                            this.startEvent(placementId, null);
                        }
                        break;
                    }
                }
            }

            for(MediationService.Listener listener : mListeners) {
                listener.didPreload(this, placementId, rewards);
            }
        }
    }

    @Override
    public void didFailToPreload(Object source, String placementId, MediationError error) {
        // Falls back through the directive list in trial order. Entries already tried are skipped,
        // the next one with a registered provider is bound and preloaded, and entries naming
        // unknown providers are marked tried. For example, with directives a, b, c where a failed
        // and b is unregistered, b is marked tried and c is preloaded.
        if(mPlacements.containsKey(placementId)) {
            for (MediationPlacement p : mPlacements.get(placementId)) {
                if(p.isActive()) continue;
                if (mProviders.containsKey(p.getProviderName())) {
                    p.setProvider(mProviders.get(p.getProviderName()));
                    p.setActive(true);
                    // The provider receives the directive's config, including the merged user
                    // data.
                    p.getProvider().preload(placementId, p.getConfig());

                    // found one. we can leave this loop.
                    return;
                } else {
                    // There was a name key returned by mediation for which there is no available provider.
                    // Mark it as tried and move on.
                    p.setActive(true);
                }
            }
        }


        // If we were able to find no other providers to try, do a proper fail.
        mPlacements.remove(placementId);

        // Listeners get the failing provider's message in a new error with code 1, so error must
        // not be null here.
        for (MediationService.Listener listener : mListeners) {
            listener.didFailToPreload(this, placementId, new MediationError(0, 1, "", error.getMsg()));
        }
    }

    @Override
    public void didChangeAvailability(Object source, String placementId, JSONObject options, Boolean newValue) {
        // Relayed unchanged with this object as the source; placement state is not touched.
        for(MediationService.Listener listener : mListeners) {
            listener.didChangeAvailability(this, placementId, options, newValue);
        }
    }

    @Override
    public void didFailToStart(Object source, String placementId, MediationError error) {
        // Dropping the directives means the next startEvent preloads from scratch; the provider's
        // message is kept but re-coded as 300003.
        mPlacements.remove(placementId);
        for(MediationService.Listener listener : mListeners) {
            listener.didFailToStart(this, placementId, new MediationError(0, 300003, "", error.getMsg()));
        }
    }

    @Override
    public void didStart(Object source, String placementId, JSONObject options) {
        // Telemetry is sent only with a telemetry URL and a logged-in account. The payload is {k:
        // mediation:start, v: {p, d, prv, opt}}: p is the placement id, d is copied from options,
        // and prv is the provider of mCurrentPlacement. A missing d throws, which skips the report
        // and is only logged.
        AetherAccount account = mAuthService.getAccount();
        if(mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject telemetryOut = new JSONObject();
                JSONObject telemetryData = new JSONObject();
                telemetryData.put("p", placementId);
                telemetryData.put("d", options.getString("d"));
                if(mCurrentPlacement != null) {
                    telemetryData.put("prv", mCurrentPlacement.getProviderName());
                }
                if(options.has("opt")) {
                    telemetryData.put("opt", options.get("opt"));
                }
                telemetryOut.put("k", "mediation:start");
                telemetryOut.put("v", telemetryData);
                // The reply body is only logged, and a failed report is ignored and never retried.
                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, telemetryOut, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        JSONObject json = response.getJSONObject();
                        if(json != null) {
                            Log.i(LOG_TAG, json.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        // Listeners are notified whether or not the report was built.
        for(MediationService.Listener listener : mListeners) {
            listener.didStart(this, placementId, options);
        }
    }

    @Override
    public void didClick(Object source, String placementId, JSONObject options) {
        // Same report shape as didStart under key mediation:click; both replies are ignored.
        AetherAccount account = mAuthService.getAccount();
        if(mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject telemetryOut = new JSONObject();
                JSONObject telemetryData = new JSONObject();
                telemetryData.put("p", placementId);
                telemetryData.put("d", options.getString("d"));
                if(mCurrentPlacement != null) {
                    telemetryData.put("prv", mCurrentPlacement.getProviderName());
                }
                if(options.has("opt")) {
                    telemetryData.put("opt", options.get("opt"));
                }
                telemetryOut.put("k", "mediation:click");
                telemetryOut.put("v", telemetryData);
                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, telemetryOut, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for(MediationService.Listener listener : mListeners) {
            listener.didClick(this, placementId, options);
        }
    }

    @Override
    public void didStop(Object source, String placementId, JSONObject options) {
        // Reported as mediation:stop before the local cleanup below.
        AetherAccount account = mAuthService.getAccount();
        if(mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject telemetryOut = new JSONObject();
                JSONObject telemetryData = new JSONObject();
                telemetryData.put("p", placementId);
                telemetryData.put("d", options.getString("d"));
                if(mCurrentPlacement != null) {
                    telemetryData.put("prv", mCurrentPlacement.getProviderName());
                }
                if(options.has("opt")) {
                    telemetryData.put("opt", options.get("opt"));
                }
                telemetryOut.put("k", "mediation:stop");
                telemetryOut.put("v", telemetryData);
                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, telemetryOut, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        // The directives are discarded after every stop, so showing the placement again needs a
        // fresh preload, normally served from the cache file.
        mPlacements.remove(placementId);

        // Only a pending entry advances, so a stop that no allowed interval event preceded leaves
        // the counter alone. A persistent counter is saved as soon as it moves.
        if(mIntervalCounts.containsKey(placementId)) {
            IntervalRuleData data = mIntervalCounts.get(placementId);
            if(data.isPending()) {
                data.increment();
                data.markFinished();
                if(data.isPersistent()) {
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().putInt("INTERVAL_" + placementId, data.getCurrent()).apply();
                }
            }
        }

        for(MediationService.Listener listener : mListeners) {
            listener.didStop(this, placementId, options);
        }
    }

    @Override
    public void didConfirmReward(Object source, String placementId, JSONObject options, List<RewardItem> rewards) {
        AetherAccount account = mAuthService.getAccount();
        if(mTelemetryURL != null && account != null && account.isLoggedIn()) {
            try {
                JSONObject telemetryOut = new JSONObject();
                JSONObject telemetryData = new JSONObject();
                telemetryData.put("p", placementId);
                telemetryData.put("d", options.getString("d"));
                if(mCurrentPlacement != null) {
                    telemetryData.put("prv", mCurrentPlacement.getProviderName());
                }
                if(options.has("opt")) {
                    telemetryData.put("opt", options.get("opt"));
                }
                // Adds r, an array of {type, qty} objects built from the confirmed rewards, to the
                // usual report and sends it as mediation:reward.
                JSONArray rewardData = new JSONArray();
                for(RewardItem reward : rewards) {
                    JSONObject rewardItem = new JSONObject();
                    rewardItem.put("type", reward.getRewardType());
                    rewardItem.put("qty", reward.getRewardQty());
                    rewardData.put(rewardItem);
                }
                telemetryData.put("r", rewardData);

                telemetryOut.put("k", "mediation:reward");
                telemetryOut.put("v", telemetryData);
                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, telemetryOut, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for(MediationService.Listener listener : mListeners) {
            listener.didConfirmReward(this, placementId, options, rewards);
        }
    }

    @Override
    public void didFailReward(Object source, String placementId, MediationError error) {
        // Relayed with the provider's error object unchanged, unlike the preload and start
        // failures, which are re-wrapped.
        for(MediationService.Listener listener : mListeners) {
            listener.didFailReward(this, placementId, error);
        }
    }

    @Override
    public void didFailToInit(Object source, MediationError error) {
        // ignored
    }

    /* Private methods */

    private void parseProviders(AetherResponse response) {
        // Handles the provider-list reply, whether it came from the network or from
        // providers.json. A non-200 reply is reported when logged out and otherwise retried
        // through initialQuery with a doubling delay. A 200 reply has its provider configs merged,
        // is written back to the cache file, and leads to provider initialization.
        if(response.getStatusCode() != 200) {
            // Logged out: listeners are told at once and no retry is scheduled.
            if(mAuthService.getAccount() == null || !mAuthService.getAccount().isLoggedIn()) {
                for(MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 200008, "", "User is not logged in"));
                }
            } else if(mInitRetries > 0) {
                Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        initialQuery();
                    }
                };
                // With 3 retries and 1000 ms, the retries run after 1000, 2000 and 4000 ms; the
                // fourth failure reaches the branch below.
                mHandler.postDelayed(retry, mInitRetryDelay);
                mInitRetryDelay *= 2;
                mInitRetries--;
            } else {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 1000003, "", "A network error occurred."));
                }
            }
        } else {
            JSONArray allProviderData = response.getJSONArray();
            if(allProviderData == null) {
                for(MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), 1000002, "", "Unexpected data received."));
                }
            } else {
                try {
                    // The reply is an array of objects, each mapping provider names to their
                    // config. A name seen again in any group is logged, and its later config is
                    // ignored.
                    for (int i = 0; i < allProviderData.length(); i++) {
                        JSONObject configGroup = allProviderData.getJSONObject(i);
                        Iterator<String> iterator = configGroup.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject json = configGroup.getJSONObject(key);
                            if (mProviderConfig.containsKey(key)) {
                                Log.e(LOG_TAG, "Ignored duplicate provider: " + key);
                            } else {
                                mProviderConfig.put(key, json);
                            }
                        }
                    }
                    // The raw array is written back even when it came from the cache, which also
                    // renews the file's modification time.
                    File data = mAppContext.get().getFilesDir();
                    File provInfo = new File(data.getAbsolutePath() + File.separator + "providers.json");
                    if (!provInfo.exists()) {
                        provInfo.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(provInfo, false);
                    JSONObject providerData = new JSONObject();
                    providerData.put("status", response.getStatusCode());
                    providerData.put("providers", allProviderData);
                    fos.write(providerData.toString().getBytes());
                    fos.close();
                } catch (JSONException exc) {
                    Log.e(LOG_TAG, "Failed to parse provider list");
                } catch (IOException exc) {
                    Log.w(LOG_TAG, "Failed to cache provider list");
                }
                // Runs even when parsing or caching threw, so providers whose configs were read
                // before the error are still initialized.
                initModules();
            }
        }
    }

    private void cacheMediationResult(AetherResponse response) {
        if(response.getStatusCode() != 200) {
            // This method is used for scheduled caching and is "fire and forget".
            // There is no notification of success or failure back to the integrator.
            // And if we have an error here, we just don't update the cache.
            return;
        }
        try {
            JSONObject opts = response.getUserData();
            JSONArray mediationData = response.getJSONArray();

            // The placement id comes from the refresh request's user data. The layout matches what
            // parseMediationResult writes, so preloadEvent can read either.
            String placementId = opts.getString("placementId");

            File data = mAppContext.get().getFilesDir();
            File provInfo = new File(data.getAbsolutePath() + File.separator + "placement_" + placementId + ".json");
            if(!provInfo.exists()) {
                provInfo.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(provInfo, false);
            JSONObject placementData = new JSONObject();
            placementData.put("status", response.getStatusCode());
            placementData.put("meta", opts);
            placementData.put("directives", mediationData);
            fos.write(placementData.toString().getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a placement reply into MediationPlacement entries, applies client rules, orders the
     * rest by weight and starts preloading, then writes the reply to placement_<id>.json. The user
     * data must hold placementId; optData and autostart are optional.
     */
    private void parseMediationResult(AetherResponse volleyResponse) {
        String placementId = "";
        try {
            JSONArray placementList;
            final JSONObject opts = volleyResponse.getUserData();
            JSONObject optData = null;
            if(opts.has("optData")) {
                optData = opts.getJSONObject("optData");
            }
            placementId = opts.getString("placementId");
            boolean autostart = opts.has("autostart") && opts.getBoolean("autostart");

            // Error replies are reported with the server's refId, code and msg where present. They
            // are never cached, so a failed query does not overwrite a usable file.
            if(volleyResponse.getStatusCode() != 200) {
                JSONObject failInfo = volleyResponse.getJSONObject();
                String refId = "";
                long code = 1000003;
                String msg = "A network error has occurred.";

                if(failInfo.has("refId")) refId = (String)failInfo.get("refId");
                if(failInfo.has("code")) code = failInfo.getLong("code");
                if(failInfo.has("msg")) msg = (String)failInfo.get("msg");

                for(MediationService.Listener listener : mListeners) {
                    listener.didFailToPreload(this, placementId, new MediationError(volleyResponse.getStatusCode(), code, refId, msg));
                }
                return;
            } else {
                placementList = volleyResponse.getJSONArray();
                mPlacements.remove(placementId); // Remove any previous malformed placement data.
                Iterator<String> iterator;
                for (int i = 0; i < placementList.length(); i++) {
                    JSONObject group = placementList.getJSONObject(i);
                    iterator = group.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject json = group.getJSONObject(key);
                        // Each key of each group is one directive: the key is the provider name,
                        // the value is its config, and the weight defaults to 1.
                        int weight = 1;
                        if (json.has("weight")) {
                            weight = json.getInt("weight");
                        }
                        // Add userdata to json
                        JSONObject userData = volleyResponse.getUserData();
                        // User-data keys such as placementId, retries and autostart are copied
                        // into the config only where the server did not set them. opt is then
                        // replaced by the caller's optData when one was given.
                        if (userData != null) {
                            Iterator<String> dataIter = userData.keys();
                            while(dataIter.hasNext()) {
                                String dataKey = dataIter.next();
                                if(!json.has(dataKey)) {
                                    json.put(dataKey, userData.get(dataKey));
                                }
                            }
                        }
                        if(optData != null) {
                            json.put("opt", optData);
                        }

                        MediationPlacement placement = new MediationPlacement(key, weight, json);
                        if(autostart) {
                            placement.setAutoTrigger(autostart);
                        }
                        if (mPlacements.containsKey(placementId)) {
                            mPlacements.get(placementId).add(placement);
                        } else {
                            List<MediationPlacement> container = new ArrayList<>();
                            container.add(placement);
                            mPlacements.put(placementId, container);
                        }
                    }
                }
            }

            // Prioritize placements by weight
            boolean preloading = false;
            if(mPlacements.containsKey(placementId)) {
                // Clean up any client rules we may be responsible for
                List<MediationPlacement> sortablePlacements = resolveClientRules(placementId, mPlacements.get(placementId));
                sortablePlacements = prioritizePlacements(sortablePlacements);
                mPlacements.put(placementId, sortablePlacements);
                for(int i = 0; i < sortablePlacements.size(); i++) {
                    MediationPlacement p = sortablePlacements.get(i);
                    // Only the first directive naming a registered provider is considered. If that
                    // provider is not ready, the whole preload is retried a second later instead
                    // of moving on to the next entry. Unknown names are skipped.
                    if(mProviders.containsKey(p.getProviderName())) {
                        if(!mProviders.get(p.getProviderName()).isReady()) {
                            Log.i(LOG_TAG, "Provider " + p.getProviderName() + " Not ready. Rescheduling");
                            int retries = 0;
                            try {
                                // This counter continues the one preloadEvent keeps, and both
                                // increment it, so each cycle adds 2. With no caller value, the
                                // reads here are 1, 3, 5, 7 and 9, and the read of 11 reports
                                // failure.
                                retries = opts.has("retries") ? opts.getInt("retries") : 0;
                                opts.put("retries", retries + 1);
                            } catch(JSONException exc) {
                                // Shouldn't matter that much.
                            }
                            if(retries < 10) {
                                final String finalPlacementId = placementId;
                                final JSONObject finalMediationData = opts;
                                final boolean finalAutostart = autostart;
                                Runnable reTry = new Runnable() {
                                    @Override
                                    public void run() {
                                        preloadEvent(finalPlacementId, finalMediationData, finalAutostart);
                                    }
                                };
                                // The cache file is written below before this retry runs, so the
                                // retried preloadEvent normally finds a fresh file and skips the
                                // network.
                                mHandler.postDelayed(reTry, 1000);
                                preloading = true;
                                break;
                            } else {
                                for(MediationService.Listener listener : mListeners) {
                                    listener.didFailToPreload(this, placementId, new MediationError(0, 1, "", "No eligible providers are ready."));
                                }
                                // Returns before the cache write, so this path leaves any older
                                // file in place.
                                return;
                            }
                        } else {
                            // Binding the provider and marking the entry tried let didPreload find
                            // it by reference and let didFailToPreload skip it when falling back.
                            p.setProvider(mProviders.get(p.getProviderName()));
                            p.setActive(true);
                            p.getProvider().preload(placementId, p.getConfig());

                            // Got one! We can use this.
                            preloading = true;
                            break;
                        }
                    } else {
                        // There was a name key returned by mediation for which there is no available provider.
                        // Skip it.
                    }
                }
            }

            // A client rule denied the event, or no directive names a registered provider.
            if(!preloading) {
                mPlacements.remove(placementId);
                for(MediationService.Listener listener : mListeners) {
                    listener.didFailToPreload(this, placementId, new MediationError(0, 1, "", "No eligible providers are available."));
                }
            }

            // Reached after a successful preload start and after the no-provider failure alike, so
            // the directives are cached either way. The file stores the status, the user data as
            // meta, and the raw directive array.
            File data = mAppContext.get().getFilesDir();
            File provInfo = new File(data.getAbsolutePath() + File.separator + "placement_" + placementId + ".json");
            if(!provInfo.exists()) {
                provInfo.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(provInfo, false);
            JSONObject placementData = new JSONObject();
            placementData.put("status", volleyResponse.getStatusCode());
            placementData.put("meta", opts);
            placementData.put("directives", placementList);
            fos.write(placementData.toString().getBytes());
            fos.close();
        } catch(JSONException exc) {
            // A parse error, including a missing placementId, is reported with the id read so far,
            // which is an empty string if the failure came earlier.
            Log.e(LOG_TAG, "Error parsing mediation response", exc);
            for(MediationService.Listener listener : mListeners) {
                listener.didFailToPreload(this, placementId, new MediationError(0, 100001, "", exc.getMessage()));
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Error caching mediation to disk", e);
        }
    }

    /**
     * Delegates ordering to WeightedShuffledList, weighting each directive by its server weight
     * (default 1), and returns the list its shuffle produces.
     */
    List<MediationPlacement> prioritizePlacements(List<MediationPlacement> placements) {
        WeightedShuffledList<MediationPlacement> sortedPlacements = new WeightedShuffledList<>(placements, new WeightedShuffledList.WeightFunc<MediationPlacement>() {
            @Override
            public double weight(MediationPlacement item) {
                return item.getWeight();
            }
        });
        return sortedPlacements.shuffle();
    }

    /**
     * Every client entry is a rule that must pass, and a single failure returns an empty list.
     * Passing rules are dropped too, so the result holds only provider entries in their incoming
     * order; for example, [client, x, y] with the rule passing yields [x, y].
     */
    private List<MediationPlacement> resolveClientRules(String placementId, List<MediationPlacement> prioritizedPlacements) {
        List<MediationPlacement> client = new ArrayList<>();
        List<MediationPlacement> providers = new ArrayList<>();
        for(MediationPlacement placement : prioritizedPlacements) {
            if(placement.getProviderName().equals("client")) {
                client.add(placement);
            } else {
                providers.add(placement);
            }
        }
        for(MediationPlacement clientRule : client) {
            if(resolveClientRule(placementId, clientRule.getConfig())) {
                continue;
            } else {
                // This rule returned false. This means just return because there's nothing else to try.
                // It's kind of implied that if this rule is preventing the display of the thing,
                // that there aren't any of the other ad providers which could show it either.
                return Collections.emptyList();
            }
        }
        return providers;
    }

    /**
     * Only the first key of the rule's config is read, and its value must be an object. interval
     * is the only handled mode; an unknown mode, an empty config or a JSON error all deny.
     */
    private boolean resolveClientRule(String placementId, JSONObject rule) {
        try {
            Iterator<String> i = rule.keys();
            if(i.hasNext()) {
                String mode = i.next();
                JSONObject modeRules = rule.getJSONObject(mode);
                switch (mode) {
                    case "interval": return resolveIntervalRule(placementId, modeRules);
                    default: {
                        // Unrecognized rule. Because we don't recognize this kind of rule, we should just return.
                        Log.w(LOG_TAG, "Unrecognized client rule " + mode);
                        return false;
                    }
                }
            }
        } catch(JSONException exc) {
            Log.e(LOG_TAG, "Error resolving client rule " + rule.toString(), exc);
        }
        // No rule found or an error occurred. Don't show the ad.
        return false;
    }

    /**
     * Allows one event per period. The counter cycles from 0 to period-1, and only 0 allows. A
     * denial advances the counter at once, while an allowed event stays pending until didStop
     * advances it.
     */
    private boolean resolveIntervalRule(String placementId, JSONObject intervalRules) {
        boolean toggle = false;
        // Missing keys read as 0, which disables the range and, for period, denies the event.
        int min = intervalRules.optInt("min-period", 0);
        int max = intervalRules.optInt("max-period", 0);
        int period = 0;
        // A range overrides an absolute period
        if(max > min && min > 0 && max > 0) {
            // A valid range needs 0 < min < max. The chosen period is saved under
            // PERIOD_<placementId> and reused until an allowed event removes it. With min 2 and
            // max 5, nextInt(4) gives 0 to 3, so the period is 2 to 5.
            SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            if(!prefs.contains("PERIOD_" + placementId)) {
                period = (new Random().nextInt(max - min + 1)) + min;
                prefs.edit().putInt("PERIOD_" + placementId, period).apply();
            } else {
                period = prefs.getInt("PERIOD_" + placementId, 0);
            }
        } else {
            period = intervalRules.optInt("period", 0);
        }
        // persist keeps the counter across launches in preferences under INTERVAL_<placementId>.
        boolean persist = intervalRules.optBoolean("persist", false);
        if(period > 0) {
            int current = 0;
            if(persist) {
                SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                // A persistent counter with no saved value starts at 1, so its first event is
                // denied; a non-persistent one starts at 0, so its first event is allowed.
                current = prefs.getInt("INTERVAL_" + placementId, 1);
            } else {
                current = 0;
            }
            IntervalRuleData data;
            // An existing entry keeps its original period, persist flag and counter for the life
            // of this object; the values just computed are used only when no entry exists yet.
            if(mIntervalCounts.containsKey(placementId)) {
                data = mIntervalCounts.get(placementId);
            } else {
                data = new IntervalRuleData(period, persist, current);
            }
            // Period 3, not persistent: the first call sees 0, is allowed and pending, and didStop
            // makes it 1. The next two calls are denied and move it to 2 and then 0, and the
            // fourth call is allowed.
            toggle = data.getCurrent() == 0;

            // Mark as pending until the event stops.
            data.markPending();
            // Stored even when denied, so the counter advanced below is what the next request
            // sees.
            mIntervalCounts.put(placementId, data);

            if(!toggle) {
                // Denied: the cycle moves on without waiting for a stop, for example from 1 to 2
                // with period 3.
                data.increment();
                data.markFinished();
                if(data.isPersistent()) {
                    SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                    prefs.edit().putInt("INTERVAL_" + placementId, data.getCurrent()).apply();
                }
            } else {
                // If we're resetting the cycle, remove our persisted random period number
                // so a new one will be created if necessary.
                SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                // Allowed: the PERIOD_ key is removed, so the next range rule draws a new period;
                // the in-memory entry is not replaced.
                prefs.edit().remove("PERIOD_" + placementId).apply();
            }
        } else {
            Log.w(LOG_TAG, "interval rule requires a period of at least 1");
        }
        return toggle;
    }

    /**
     * Initializes each registered provider named in the provider configuration with the first
     * activity and that provider's config. A provider whose initWithData returns false is removed
     * from mProviders, so later directives naming it count as unknown; on success this object
     * becomes its listener. Config entries without a registered provider are ignored.
     */
    private void initModules() {
        Iterator<String> iterator = mProviderConfig.keySet().iterator();
        String key;
        JSONObject json;
        while(iterator.hasNext()) {
            key = iterator.next();
            json = mProviderConfig.get(key);
            if(mProviders.containsKey(key)) {
                MediationProvider provider = mProviders.get(key);
                if (!provider.initWithData(mActivity.get(), json)) {
                    // If it failed to init, discard it.
                    Log.e(LOG_TAG, "Provider Init Error for " + key);
                    mProviders.remove(key);
                } else {
                    provider.setMediationListener(this);
                }
            }
        }
    }

    /**
     * Loads the provider list, preferring providers.json at any age because timeoutError is false.
     * Without a cache it needs a logged-in account; otherwise it returns and waits for the next
     * onAuthenticated.
     */
    private void initialQuery() {
        try {
            JSONObject body = new JSONObject();
            body.put("key", "providers");
            String path = mAppContext.get().getFilesDir().getAbsolutePath() + File.separator + "providers.json";
            JSONObject provCache = loadCachedJSON(path, mCacheTimeout, false);
            if(provCache != null) {
                try {
                    int statusCode = provCache.getInt("status");
                    JSONArray providerList = provCache.getJSONArray("providers");
                    AetherResponse response = new AetherResponse(statusCode, new HashMap<String, String>(), providerList);
                    // Started before parsing, so the file is refreshed in the background even
                    // though the cached list is used for this session.
                    runCacheProviders(10);
                    parseProviders(response);
                } catch(JSONException exc) {
                    // Reached when the file parses but lacks status or providers. After the
                    // delete, the recursive call finds no cache and takes the network path, so the
                    // recursion happens only once.
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    new File(path).delete();
                    initialQuery();
                }
            } else {
                AetherAccount account = mAuthService.getAccount();
                if (account == null || !account.isLoggedIn()) {
                    Log.w(LOG_TAG, "Account not yet available");
                    return;
                }

                AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", body, new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        parseProviders(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        parseProviders(standardErrorResponse(e));
                    }
                });
                request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
                mRequestQueue.add(request);
            }
        } catch(JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Refreshes providers.json only, using the same waiting scheme as runCacheUpdate: ten checks
     * for a login, 2000 ms apart.
     */
    private void runCacheProviders(final int retries) {
        if(retries <= 0) return;
        try {
            JSONObject body = new JSONObject();
            body.put("key", "providers");

            AetherAccount account = mAuthService.getAccount();
            if(account == null || !account.isLoggedIn()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        runCacheProviders(retries - 1);
                    }
                };
                mHandler.postDelayed(runnable, 2000);
                return;
            }

            AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", body, new Response.Listener<AetherResponse>() {
                @Override
                public void onResponse(AetherResponse response) {
                    cacheProviders(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    cacheProviders(standardErrorResponse(e));
                }
            });
            request.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
            mRequestQueue.add(request);
        } catch(JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Only a 200 reply is written. The new list is not applied to mProviderConfig and takes effect
     * when initialQuery next reads the file.
     */
    private void cacheProviders(AetherResponse response) {
        if(response.getStatusCode() != 200) {
            return;
        } else {
            try {
                JSONArray allProviderData = response.getJSONArray();
                File data = mAppContext.get().getFilesDir();
                File provInfo = new File(data.getAbsolutePath() + File.separator + "providers.json");
                if(!provInfo.exists()) {
                    provInfo.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(provInfo, false);
                JSONObject providerData = new JSONObject();
                providerData.put("status", response.getStatusCode());
                providerData.put("providers", allProviderData);
                fos.write(providerData.toString().getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a Volley error into a response that the parsers and cache writers can handle like any
     * reply. With no network response the result has status 0, empty headers and a generated
     * payload. Otherwise the server's status, headers and JSON body are used, or a payload with
     * code 100001 if the body is not JSON.
     */
    private AetherResponse standardErrorResponse(VolleyError e) {
        int status;
        Map<String, String> headers;
        JSONObject body;

        long code = 1000003;

        if(e == null || e.networkResponse == null) {
            // If we get here, there was a loss of connectivity somewhere between the SDK and mediation.
            String refId = "";
            String msg = "Network Error.";
            status = 0;
            headers = Collections.emptyMap();
            body = createErrorPayload(status, code, refId, msg);
        } else {
            status = e.networkResponse.statusCode;
            headers = e.networkResponse.headers;
            try {
                // Decoded as UTF-8 whatever the response headers say.
                String data = new String(e.networkResponse.data, Charset.forName("UTF-8"));
                body = new JSONObject(data);
            } catch (JSONException exc) {
                body = createErrorPayload(status, 100001, "", "Could not parse error response from server.");
            }
        }

        return new AetherResponse(status, headers, body);
    }

    private JSONObject loadCachedJSON(String path, int timeout, boolean timeoutError) {
        try {
            File file = new File(path);
            if (file.exists()) {
                long delta = System.currentTimeMillis() - file.lastModified();
                // Reads the file when the timeout is 0, when its age is at most the timeout, or
                // when age is ignored. With timeout 120000, a file 90000 ms old loads either way,
                // while one 150000 ms old loads only when timeoutError is false.
                if (timeout == 0 || !(delta > timeout) || !timeoutError) {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
                    // The buffer is sized from available() before reading, and reading stops when
                    // available() reports 0. The bytes are decoded with the platform default
                    // charset.
                    ByteBuffer buffer = ByteBuffer.allocate(bufferedInputStream.available());
                    while (bufferedInputStream.available() > 0) {
                        byte[] bytes = new byte[256];
                        int read = bufferedInputStream.read(bytes);
                        buffer.put(bytes, 0, read);
                    }
                    bufferedInputStream.close();
                    String json = new String(buffer.array());
                    return new JSONObject(json);
                }
            }
        } catch(IOException exc) {
            Log.w(LOG_TAG, "Failed to load cached json " + path);
        } catch(JSONException exc) {
            Log.w(LOG_TAG, "Failed to parse cached json " + path);
        }
        // A missing, too old, unreadable or non-JSON file all yield null, which callers treat as
        // no cache.
        return null;
    }

    /**
     * Builds the error body that parseMediationResult reads: status, code, and optional refId and
     * msg. An empty refId is still included, since only null is omitted.
     */
    private JSONObject createErrorPayload(int status, long code, String refId, String msg) {
        JSONObject errPayload = new JSONObject();
        try {
            errPayload.put("status", status);
            errPayload.put("code", code);
            if (refId != null) {
                errPayload.put("refId", refId);
            }
            if (msg != null) {
                errPayload.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errPayload;
    }

    /**
     * Recursively converts a JSONObject into plain maps and lists; scalar values, including
     * JSONObject.NULL, are stored unchanged.
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Iterator<String> jsonIterator = json.keys();
        Map<String, Object> map = new HashMap<>();
        while(jsonIterator.hasNext()) {
            String key = jsonIterator.next();
            Object value = json.get(key);
            if(value instanceof JSONArray) {
                value = jsonToList((JSONArray)value);
                map.put(key, value);
            } else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
                map.put(key, value);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Array counterpart of jsonToMap, keeping element order.
     */
    private List<Object> jsonToList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if(value instanceof JSONArray) {
                value = jsonToList((JSONArray)value);
                list.add(value);
            } else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
                list.add(value);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * One directive for a placement: the provider name and weight from the server, its config
     * merged with the request's user data, and the provider bound once chosen. active means the
     * entry was tried or named an unknown provider, and loaded means its provider reported
     * didPreload. started is set by startEvent and cleared by stopEvent, and autoTrigger asks
     * didPreload to start the event.
     */
    private class MediationPlacement {
        private String mProviderName;
        private int mWeight;
        private JSONObject mConfig;
        private MediationProvider mProvider;
        private boolean mActive;
        private boolean mStarted;
        private boolean mLoaded;
        private boolean mAutoTrigger;

        /**
         * Every entry starts unbound with all flags false; parseMediationResult sets auto-trigger
         * afterwards.
         */
        public MediationPlacement(String provider, int weight, JSONObject config) {
            this.mProviderName = provider;
            this.mWeight = weight;
            this.mConfig = config;
            this.mProvider = null;
            this.mActive = false;
            this.mStarted = false;
            this.mLoaded = false;
            this.mAutoTrigger = false;
        }

        public String getProviderName() {
            return mProviderName;
        }

        public JSONObject getConfig() {
            return mConfig;
        }

        public int getWeight() {
            return mWeight;
        }

        public MediationProvider getProvider() {
            return mProvider;
        }

        public void setProvider(MediationProvider mProvider) {
            this.mProvider = mProvider;
        }

        public boolean isActive() {
            return mActive;
        }

        public void setActive(boolean mActive) {
            this.mActive = mActive;
        }

        public boolean isStarted() {
            return mStarted;
        }

        public void setStarted(boolean mStarted) {
            this.mStarted = mStarted;
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        public void setLoaded(boolean mLoaded) {
            this.mLoaded = mLoaded;
        }

        public boolean isAutoTrigger() {
            return mAutoTrigger;
        }

        public void setAutoTrigger(boolean mAutoTrigger) {
            this.mAutoTrigger = mAutoTrigger;
        }
    }

    /**
     * Per-placement interval counter. current stays within 0 to period-1 because increment wraps
     * modulo period; pending marks an allowed event that has not stopped yet.
     */
    private class IntervalRuleData {
        private final int period;
        private final boolean persist;
        private int current;
        private boolean pending;

        public IntervalRuleData(int period, boolean persist, int current) {
            this.period = period;
            this.persist = persist;
            this.current = current;
            this.pending = false;
        }

        public int getPeriod() {
            return period;
        }

        public boolean isPersistent() {
            return persist;
        }

        public int getCurrent() {
            return current;
        }

        public void increment() {
            // With period 3 the counter goes 0 to 1, 1 to 2, and 2 back to 0. period is always
            // positive here because resolveIntervalRule creates entries only when period > 0.
            this.current = (this.current + 1) % this.period;
        }

        public void markPending() {
            this.pending = true;
        }

        public void markFinished() {
            this.pending = false;
        }

        public boolean isPending() {
            return this.pending;
        }
    }
}
