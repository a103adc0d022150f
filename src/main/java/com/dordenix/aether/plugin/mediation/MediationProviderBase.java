package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.ActivityLifecycleListener;

/**
 * Defaults for providers: stop does nothing and there is no lifecycle listener.
 */
public abstract class MediationProviderBase implements MediationProvider {
    @Override
    public void stop(String placementId) {
    }

    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        return null;
    }
}
