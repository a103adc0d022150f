/*
 * Declares the analytics service: a session start, event logging, and a bitmask filter built from
 * the provider constants below.
 */
package com.dordenix.aether.plugin.analytics;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.Map;

public interface AnalyticsService extends AetherServicePlugin {
        String ID = "analytics";

        /**
         * All 32 bits are set (-1 as an int), so every provider bit passes the filter.
         */
        final int Provider_All = 0xFFFFFFFF;
        final int Provider_Flurry = 0x00000001;
        final int Provider_AppsFlyer = 0x00000002;

        abstract void startSession(Map<String, String> config);
        abstract void setLogEventFilter(int mask);
        abstract void logEvent(String eventName);
        abstract void logEvent(String eventName, Map<String, String> parameters);
}
