/*
 * A mediation provider that shows nothing. Preload stores each placement's data and reports
 * didPreload. Start looks that data up and reports didStart and then didStop right away, or
 * didFailToStart when the placement was never preloaded. Init and readiness always succeed, and
 * each event is dropped while no listener is set.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import android.content.Context;

import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Dispatch mediation provider doesn't show any ad. It only dispatches
 * the start and stop events of a preloaded placement.
 *
 */

@AetherPlugin(id = "dispatch", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class DispatchMediationProvider extends MediationProviderBase {

	private MediationService.Listener listener;
	/**
	 * Preload data is keyed by placement ID. A repeat preload replaces the entry, and start never
	 * removes it, so a placement can be started again.
	 */
	private HashMap<String, JSONObject> requests = new HashMap<>();

	@Override
	public void setMediationListener(MediationService.Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean initWithData(Context activityContext, JSONObject data) {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void preload(String placementID, JSONObject data) {
		requests.put(placementID, data);

		if (listener != null)
			listener.didPreload(this, placementID, data);
	}

	@Override
	public void start(String placementID, JSONObject customData) {
		JSONObject data = requests.get(placementID);

		if (data != null) {
			// Both events carry the stored preload data, not the customData given to start.
			if (listener != null)
				listener.didStart(this, placementID, data);

			if (listener != null)
				listener.didStop(this, placementID, data);
		} else {
			if (listener != null)
				listener.didFailToStart(this, placementID, new MediationError(0, 8, null, "Placement not found."));
		}
	}
}
