package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import com.dordenix.aether.core.ActivityLifecycleListener;

import org.json.JSONObject;

/**
 * An ad network the mediation service can preload and start placements on. It reports back
 * through the listener it is given.
 */
public interface MediationProvider {
    void setMediationListener(MediationService.Listener listener);

    // Called with the provider's config from the mediation server; false discards the provider.
    boolean initWithData(Context activityContext, JSONObject data);

    boolean isReady();

    void preload(String placementId, JSONObject data);

    void start(String placementId, JSONObject data);

    void stop(String placementId);

    // Receives the activity lifecycle events the service gets; null for none.
    ActivityLifecycleListener getActivityLifecycleListener();
}
