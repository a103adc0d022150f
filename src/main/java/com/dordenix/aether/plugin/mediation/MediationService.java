/*
 * Runs ad placements through mediation providers. preloadEvent, startEvent and stopEvent ask for a
 * placement by its id, and outcomes come back through Listener. The same Listener type serves
 * providers reporting to the service and apps hearing from the service, which is why every
 * callback carries a source.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

import org.json.JSONObject;

public interface MediationService extends AetherServicePlugin {

    /**
     * Placement events. source is the provider that raised the event, or the service when it
     * passes the event on to its own listeners.
     */
    interface Listener {
        void didPreload(Object source, String placementId, JSONObject options);
        void didFailToPreload(Object source, String placementId, MediationError error);
        void didChangeAvailability(Object source, String placementId, JSONObject options, Boolean newValue);
        void didStart(Object source, String placementId, JSONObject options);
        void didFailToStart(Object source, String placementId, MediationError error);
        void didClick(Object source, String placementId, JSONObject options);
        void didStop(Object source, String placementId, JSONObject options);
        /**
         * rewards lists each item granted by one confirmed reward.
         */
        void didConfirmReward(Object source, String placementId, JSONObject options, List<RewardItem> rewards);
        void didFailReward(Object source, String placementId, MediationError error);
        /**
         * Not tied to a placement, so it carries no placement id.
         */
        void didFailToInit(Object source, MediationError error);
    }

    void preloadEvent(String placementId, JSONObject optData);
    void startEvent(String placementId, JSONObject optData);
    void stopEvent(String placementId);
    void suppressEvents(Boolean toggle);
    void registerListener(Listener listener);
    void removeListener(Listener listener);
}
