package com.dordenix.aether.plugin.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Each analytics backend implements this; the service forwards calls to every registered provider.
 */
public interface AnalyticsProvider {
    // This provider's bit in the filtering bitmask.
    abstract int getFilterBit();

    // Called once the service sees the first activity being created.
    abstract void initialize(Context ctx);

    // Starts the provider's session with the given configuration.
    abstract void startSession(Map<String, String> config);

    // Called as often as needed by the service to report an
    // analytics event.
    abstract void logEvent(String eventName);
    /**
     * Same as the one-argument form, with string parameters attached to the event.
     */
    abstract void logEvent(String eventName, Map<String, String> parameters);
}
