package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

/**
 * What every service registered with AetherSDK is.
 */
public interface AetherServicePlugin {
    // Receives every activity lifecycle event; null for none.
    Application.ActivityLifecycleCallbacks getActivityListener();

    void setRequestQueue(RequestQueue queue);

    // Attaches a plugin registered under this service.
    void registerPlugin(String id, Class<?> pluginClass, Object plugin);
}
