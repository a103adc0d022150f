/*
 * Adapts the ironSource SDK to the mediation service as a plugin that registers SDK listeners at
 * init, then tracks every preload request in adRequests, keyed by source ID and carrying its own
 * load state. preload creates or replaces a placement and either finds the SDK already has an ad
 * or waits for one, start shows it when the SDK still reports it ready, and stop acts only on
 * banners. The SDK's interstitial, rewarded video and offerwall listeners are not tied to a
 * placement, so each delegate scans adRequests for entries of its ad type in the matching state,
 * forwards the event to the mediation listener and removes entries once their ad closes or fails.
 * Calls must run initWithData, then preload, then start, because start fails for a source ID with
 * no entry and banner creation reads the activity stored at init.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.EBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the provider under id "ironsrc" for the "mediation" service as a service plugin.
 */
@AetherPlugin(id="ironsrc", svc="mediation", type= AetherPluginType.ServicePlugin)
public class IronsrcMediationProvider extends MediationProviderBase {
    /**
     * Same string as the id in the plugin annotation.
     */
    public static final String ID = "ironsrc";

    /**
     * Held weakly, so the provider does not keep the activity alive; banner creation and the
     * lifecycle checks read it through get(), which yields null once the activity is collected.
     */
    private WeakReference<Activity> activity;
    /**
     * Replaced on every getActivityLifecycleListener call; only the latest handler is kept here.
     */
    private LifecycleHandler lifecycleHandler;

    private MediationService.Listener listener;
    /**
     * Kept in a field, unlike the other delegates, because start calls onRewardedVideoAdOpened on
     * it directly.
     */
    private ISRewardedVideoDelegate rvideoDelegate;

    /**
     * Set only by initWithData: true once IronSource.init has been called, false when the auth
     * service lookup fails.
     */
    private boolean ready = false;

    /**
     * Idle at construction, Loading while waiting on the SDK, Loaded once an ad is available and
     * Showing once start has asked the SDK to show; the delegates pick entries by these states.
     */
    private enum LoadState { Idle, Loading, Loaded, Showing }

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    /**
     * Delegates read the listener through this on every event, so a listener set after init is
     * still reached.
     */
    public MediationService.Listener getMediationListener() {
        return this.listener;
    }

    @Override
    public boolean initWithData(Context ctx, JSONObject data) {
        // The cast throws ClassCastException unless ctx is an Activity; the SDK init, the
        // validation call and banner creation all take an activity.
        this.activity = new WeakReference<Activity>((Activity) ctx);
        // Throws IllegalArgumentException when data lacks "key", before any SDK call is made.
        ISInitData configData = new ISInitData(data);

        // Listeners are set before IronSource.init; every delegate reads adRequests, which stays
        // empty until the first preload.
        IronSource.setInterstitialListener(new ISInterstitialDelegate(this));
        this.rvideoDelegate = new ISRewardedVideoDelegate(this);
        IronSource.setRewardedVideoListener(this.rvideoDelegate);
        IronSource.setOfferwallListener(new ISOfferWallDelegate(this));

        // Set the verbose logging output.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
                Log.v("IRONSRC", message);
            }
        });

        // Integration validation runs only when the config's "validate" flag is true; a missing
        // flag counts as false.
        if(configData.shouldValidate()) {
            IntegrationHelper.validateIntegration((Activity) ctx);
        }

        // Update userId
        try {
            // When no auth service exists, getService throws and init stops before IronSource.init
            // with ready false, though the listeners above stay registered; an account without a
            // UID only skips setUserId.
            AuthService authService = (AuthService) AetherSDK.getService("auth");
            AetherAccount account = authService.getAccount();
            if(account != null && account.getUID() != null) {
                IronSource.setUserId(account.getUID());
            }
        } catch(ServiceNotFoundException e) {
            e.printStackTrace();
            this.ready = false;
            return false;
        }

        // The app key is the "key" field that ISInitData already required to be present.
        IronSource.init((Activity) ctx, configData.getKey());
        this.ready = true;

        return true;
    }

    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        // Each call builds a new handler and overwrites the stored one.
        lifecycleHandler = new LifecycleHandler();
        return lifecycleHandler;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void preload(String sourceID, JSONObject request) {
        // An existing placement for the same source ID is retired first: a load still pending is
        // reported as failed with code 7 and removed, and a banner it owns is torn down.
        ISPlacement previous = null;
        if((previous = adRequests.get(sourceID)) != null) {
            if(previous.state == LoadState.Loading) {
                if(listener != null) {
                    listener.didFailToPreload(this, sourceID, new MediationError(0, 7L, null, "Load interrupted by preload"));
                }
                adRequests.remove(sourceID);
            }
            // A banner being replaced is taken down, as stop() does.
            if(previous.bannerDelegate != null) {
                // The wrapper view is destroyed before the SDK banner, in the same order stop
                // uses.
                previous.bannerDelegate.adViewWrapper.destroy();
                IronSource.destroyBanner(previous.bannerDelegate.banner);
            }
        }

        // Throws IllegalArgumentException when the request lacks "adtype"; any old placement has
        // already been torn down by this point.
        ISPlacement placement = new ISPlacement(request);
        adRequests.put(sourceID, placement);

        switch(placement.getAdType()) {
            case "interstitial":
                // The SDK holds one interstitial for all placements; if one is ready the placement
                // is Loaded at once and gets both didPreload and availability true, otherwise
                // onInterstitialAdReady or onInterstitialAdLoadFailed settles it later.
                if(IronSource.isInterstitialReady()) {
                    placement.state = LoadState.Loaded;

                    if(listener != null) {
                        listener.didPreload(this, sourceID, request);
                        listener.didChangeAvailability(this, sourceID, request, true);
                    }
                } else {
                    placement.state = LoadState.Loading;
                    IronSource.loadInterstitial();
                }
                break;
            case "rvideo":
                // Rewarded video is not loaded explicitly here; a Loading entry waits for
                // onRewardedVideoAvailabilityChanged(true). An immediate hit sends didPreload
                // only, with no availability event.
                if(IronSource.isRewardedVideoAvailable()) {
                    placement.state = LoadState.Loaded;
                    if(listener != null) {
                        listener.didPreload(this, sourceID, request);
                    }
                } else {
                    placement.state = LoadState.Loading;
                }
                break;
            case "crosspromo":
                // Same pattern as rewarded video, settled by onOfferwallAvailable(true) when the
                // offerwall is not yet available.
                if(IronSource.isOfferwallAvailable()) {
                    placement.state = LoadState.Loaded;

                    if(listener != null) {
                        listener.didPreload(this, sourceID, request);
                    }
                } else {
                    placement.state = LoadState.Loading;
                }
                break;
            case "banner":
                // Each banner placement gets its own delegate and SDK layout, so the banner
                // callbacks can find their entry by delegate identity.
                placement.state = LoadState.Loading;
                final String targetAdUnit = placement.getAdUnit();
                ISBannerDelegate delegate = new ISBannerDelegate(this);

                // Uses the activity stored at init; get() returns null if it has since been
                // collected.
                delegate.banner = IronSource.createBanner(this.activity.get(), placement.getAdSize());
                delegate.banner.setBannerListener(delegate);

                placement.bannerDelegate = delegate;
                // The wrapper spans the full width and places the layout at "pos", "bottom" by
                // default; it is only made visible when start calls show.
                placement.bannerDelegate.adViewWrapper.setFullWidth(true);
                placement.bannerDelegate.adViewWrapper.setAdView(delegate.banner, placement.getAdPos());

                // A configured "adunit" is passed to the SDK as the placement name; without it the
                // SDK's default banner placement is loaded.
                if(targetAdUnit != null) {
                    IronSource.loadBanner(delegate.banner, targetAdUnit);
                } else {
                    IronSource.loadBanner(delegate.banner);
                }
                break;
            default:
                if(listener != null) {
                    // The placement stays stored in Idle state, so a later start for it reaches
                    // the default branch and reports the same code 6.
                    listener.didFailToPreload(this, sourceID, new MediationError(0, 6L, null, "Unsupported ad type"));
                }
                break;
        }
    }

    @Override
    public void start(String sourceID, JSONObject extras) {
        // No entry means the source ID was never preloaded or its entry was removed after a
        // failure, a close or an interrupted load; that case is reported as code 7.
        ISPlacement mediationRequest = adRequests.get(sourceID);

        if(mediationRequest != null) {
            // Extras from the caller are merged into the stored placement before any show attempt.
            mediationRequest.mergeExtra(extras);

            switch(mediationRequest.getAdType()) {
                case "interstitial":
                    // Readiness is asked of the SDK again rather than taken from the stored state;
                    // the shared interstitial can already have been shown for another source ID,
                    // which yields code 8 here.
                    if (IronSource.isInterstitialReady()) {
                        // Showing is set before the SDK call, since the show, close, fail and
                        // click callbacks find the entry by this state.
                        mediationRequest.state = LoadState.Showing;

                        final String targetAdUnit = mediationRequest.getAdUnit();
                        if (targetAdUnit != null) {
                            IronSource.showInterstitial(targetAdUnit);
                        } else {
                            IronSource.showInterstitial();
                        }
                    } else if(listener != null) {
                        listener.didFailToStart(this, sourceID, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    }
                    break;
                case "rvideo":
                    if (IronSource.isRewardedVideoAvailable()) {
                        mediationRequest.state = LoadState.Showing;

                        final String targetAdUnit = mediationRequest.getAdUnit();
                        if (targetAdUnit != null) {
                            IronSource.showRewardedVideo(targetAdUnit);
                        } else {
                            IronSource.showRewardedVideo();
                        }

                        // Runs the opened callback at once; its lastKV check sends didStart only
                        // once per entry, so a later SDK call for the same entry adds nothing.
                        rvideoDelegate.onRewardedVideoAdOpened();
                    } else if(listener != null) {
                        listener.didFailToStart(this, sourceID, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    }
                    break;
                case "crosspromo":
                    if(IronSource.isOfferwallAvailable()) {
                        mediationRequest.state = LoadState.Showing;

                        final String targetAdUnit = mediationRequest.getAdUnit();
                        if (targetAdUnit != null) {
                            IronSource.showOfferwall(targetAdUnit);
                        } else {
                            IronSource.showOfferwall();
                        }
                    } else if(listener != null) {
                        listener.didFailToStart(this, sourceID, new MediationError(0, 8L, null, "Ad no longer valid. Please preload again."));
                    }
                    break;
                case "banner":
                    // Banners are shown without a readiness or state check; the wrapper becomes
                    // visible and didStart fires immediately, and the state does not change to
                    // Showing.
                    mediationRequest.bannerDelegate.adViewWrapper.show();

                    if(listener != null) {
                        listener.didStart(this, sourceID, mediationRequest.getConfig());
                    }
                    break;
                default:
                    if(listener != null) {
                        listener.didFailToStart(this, sourceID, new MediationError(0, 6L, null, "Unsupported ad type"));
                    }
                    break;
            }

        } else if(listener != null) {
            listener.didFailToStart(this, sourceID, new MediationError(0, 7L, null, "Loading previously interrupted"));
        }
    }

    @Override
    public void stop(String sourceID) {
        // Only banners have a stop action; other ad types and unknown source IDs do nothing, and
        // the banner entry itself stays in adRequests after teardown.
        ISPlacement mediationRequest = adRequests.get(sourceID);

        if(mediationRequest != null) {
            switch(mediationRequest.getAdType()) {
                case "banner":
                    mediationRequest.bannerDelegate.adViewWrapper.destroy();
                    IronSource.destroyBanner(mediationRequest.bannerDelegate.banner);

                    if(listener != null) {
                        listener.didStop(this, sourceID, mediationRequest.getConfig());
                    }
                    break;
            }
        }
    }

    /**
     * Init config for the provider: "key" is required and checked in the constructor, "validate"
     * is optional.
     */
    private class ISInitData extends ProviderSchema {
        public ISInitData(JSONObject data) {
            super(data);
            if(!data.has("key")) {
                throw new IllegalArgumentException("Invalid configuration detected.");
            }
        }

        public String getKey() {
            return getConfig().optString("key", null);
        }

        public Boolean shouldValidate() {
            return getConfig().optBoolean("validate", false);
        }
    }

    /**
     * One preload request: its JSON config, its mutable load state and, for banners only, the
     * delegate that owns the SDK layout and wrapper.
     */
    private class ISPlacement extends ProviderSchema {
        public ISPlacement(JSONObject data) {
            super(data);
            if(!data.has("adtype")) {
                throw new IllegalArgumentException("Invalid placement configuration");
            }

            this.state = LoadState.Idle;
        }

        public LoadState state;
        public ISBannerDelegate bannerDelegate;

        public String getAdType() {
            return getConfig().optString("adtype", null);
        }
        public String getAdUnit() {
            return getConfig().optString("adunit", null);
        }
        /**
         * Maps "size" to an SDK size: "large", "rect" and "smart" have their own sizes, and any
         * other or missing value gives the standard banner, e.g. "medium" becomes BANNER.
         */
        public EBannerSize getAdSize() {
            switch(getConfig().optString("size", "banner")) {
                case "large":
                    return EBannerSize.LARGE;
                case "rect":
                    return EBannerSize.RECTANGLE;
                case "smart":
                    return EBannerSize.SMART;
                case "banner":
                default:
                    return EBannerSize.BANNER;
            }
        }
        public String getAdPos() {
            return getConfig().optString("pos", "bottom");
        }
    }

    /**
     * Every callback fans out to all interstitial entries in the state that fits the event,
     * because the SDK reports one shared interstitial rather than one per placement.
     */
    private class ISInterstitialDelegate implements InterstitialListener {
        private IronsrcMediationProvider parent;
        /**
         * The entry that most recently reached Showing; the close callback uses it to decide which
         * entry gets configured rewards.
         */
        private HashMap.Entry<String, ISPlacement> lastShown = null;

        public ISInterstitialDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        @Override
        public void onInterstitialAdReady() {
            // Every Loading interstitial becomes Loaded and gets didPreload, then every Loaded
            // one, including those just promoted, gets availability true; e.g. Loading entries A
            // and B each receive didPreload followed by didChangeAvailability(true).
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("interstitial")) {
                    if (entry.getValue().state == LoadState.Loading) {
                        entry.getValue().state = LoadState.Loaded;

                        if(parent.getMediationListener() != null) {
                            parent.getMediationListener().didPreload(parent, entry.getKey(), entry.getValue().getConfig());
                        }
                    }

                    if (entry.getValue().state == LoadState.Loaded && parent.getMediationListener() != null) {
                        parent.getMediationListener().didChangeAvailability(parent, entry.getKey(), entry.getValue().getConfig(), true);
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError e) {
            // Only entries still Loading are failed and removed; Loaded and Showing ones stay.
            // Removing through the iterator avoids ConcurrentModificationException while looping
            // over the map.
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if (entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Loading) {
                    if(parent.getMediationListener() != null) {
                        parent.getMediationListener().didFailToPreload(parent, entry.getKey(), new MediationError(0, e.getErrorCode(), null, e.getErrorMessage()));
                    }
                    iterator.remove();
                }
            }
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // Showing entries get didStart, while entries still Loaded are told availability is
            // false because the one shared ad is now in use; with several Showing entries,
            // lastShown ends as the last one the loop visits.
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("interstitial")) {
                    if (entry.getValue().state == LoadState.Showing) {
                        lastShown = entry;

                        if(parent.getMediationListener() != null) {
                            parent.getMediationListener().didStart(parent, entry.getKey(), entry.getValue().getConfig());
                        }
                    }

                    if (entry.getValue().state == LoadState.Loaded && parent.getMediationListener() != null) {
                        parent.getMediationListener().didChangeAvailability(parent, entry.getKey(), entry.getValue().getConfig(), false);
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdOpened() {

        }

        @Override
        public void onInterstitialAdClosed() {
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Showing) {

                    // Rewards are confirmed only for the lastShown entry and only when its config
                    // lists rewards; lastShown is cleared only in that case.
                    if(lastShown == entry) {
                        List<RewardItem> rewards = lastShown.getValue().getRewards();

                        if (rewards.size() > 0) {
                            if (parent.getMediationListener() != null) {
                                parent.getMediationListener().didConfirmReward(parent, entry.getKey(), entry.getValue().getConfig(), rewards);
                            }

                            lastShown = null;
                        }
                    }

                    if(parent.getMediationListener() != null) {
                        parent.getMediationListener().didStop(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                    // A closed entry is removed, so a later start for that source ID reports code
                    // 7 until it is preloaded again.
                    iterator.remove();
                }
            }

            // If any interstitial still waits in Loaded state, availability true is sent again at
            // once when the SDK already has a new ad; otherwise a new load is requested, and
            // onInterstitialAdReady then sends availability true to those entries.
            boolean nonShowingAdRequest = false;
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Loaded) {
                    nonShowingAdRequest = true;
                    break;
                }
            }

            if(nonShowingAdRequest) {
                if(IronSource.isInterstitialReady()) {
                    for (HashMap.Entry<String, ISPlacement> entry : adRequests.entrySet()) {
                        if (entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Loaded && parent.getMediationListener() != null) {
                            parent.getMediationListener().didChangeAvailability(parent, entry.getKey(), entry.getValue().getConfig(), true);
                        }
                    }
                } else {
                    IronSource.loadInterstitial();
                }
            }
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError e) {
            // Show failures pass the SDK error code and message to didFailToStart and drop every
            // Showing interstitial entry.
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Showing) {
                    if(parent.getMediationListener() != null) {
                        parent.getMediationListener().didFailToStart(parent, entry.getKey(), new MediationError(0, e.getErrorCode(), null, e.getErrorMessage()));
                    }
                    iterator.remove();
                }
            }
        }

        @Override
        public void onInterstitialAdClicked() {
            // A click is reported for every interstitial entry in Showing state.
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("interstitial") && entry.getValue().state == LoadState.Showing) {
                    if (parent.getMediationListener() != null) {
                        parent.getMediationListener().didClick(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                }
            }
        }
    }

    /**
     * Follows the interstitial pattern for rewarded video; lastKV records the entry that opened
     * and is the entry rewards are confirmed against.
     */
    private class ISRewardedVideoDelegate implements RewardedVideoListener {
        private IronsrcMediationProvider parent;
        private HashMap.Entry<String, ISPlacement> lastKV = null;

        public ISRewardedVideoDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean availability) {
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("rvideo")) {
                    // Only a true availability promotes a Loading entry; Loaded entries then
                    // receive the new value either way, so a false value tells them the video is
                    // gone while they stay Loaded.
                    if (entry.getValue().state == LoadState.Loading && availability) {
                        entry.getValue().state = LoadState.Loaded;

                        if(parent.getMediationListener() != null) {
                            parent.getMediationListener().didPreload(parent, entry.getKey(), entry.getValue().getConfig());
                        }
                    }

                    if (entry.getValue().state == LoadState.Loaded && parent.getMediationListener() != null) {
                        parent.getMediationListener().didChangeAvailability(parent, entry.getKey(), entry.getValue().getConfig(), availability);
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("rvideo")) {
                    // Records each Showing entry not already held in lastKV and sends it didStart;
                    // start calls this right after showing, so the entry is recorded before the
                    // SDK's own callbacks arrive.
                    if (lastKV != entry && entry.getValue().state == LoadState.Showing) {
                        if(parent.getMediationListener() != null) {
                            parent.getMediationListener().didStart(parent, entry.getKey(), entry.getValue().getConfig());
                        }
                        lastKV = entry;
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Showing entries get didStop and are removed; lastKV is not touched here, so a reward
            // arriving after close still finds its entry.
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("rvideo") && entry.getValue().state == LoadState.Showing) {
                    if (parent.getMediationListener() != null) {
                        parent.getMediationListener().didStop(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                    iterator.remove();
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Configured rewards win; without them one item is built from the SDK placement, e.g.
            // reward name "coins" with amount 10 gives a single coins item of 10. Nothing happens
            // and lastKV stays set when no listener is present; otherwise lastKV is cleared after
            // sending.
            if (lastKV != null && parent.getMediationListener() != null) {
                List<RewardItem> plainRewards = lastKV.getValue().getRewards();

                if(plainRewards.size() > 0) {
                    parent.getMediationListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), plainRewards);
                } else {
                    List<RewardItem> rewards = new ArrayList<>();
                    rewards.add(new RewardItem(placement.getRewardName(), placement.getRewardAmount()));

                    parent.getMediationListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), rewards);
                }

                lastKV = null;
            }
        }

        @Override
        public void onRewardedVideoAdEnded() {
            // Sends only configured rewards; whichever of this and onRewardedVideoAdRewarded runs
            // first with configured rewards clears lastKV, so the other sends nothing, while
            // without configured rewards confirmation is left to the rewarded callback.
            if (lastKV != null && parent.getMediationListener() != null) {
                List<RewardItem> plainRewards = lastKV.getValue().getRewards();

                if(plainRewards.size() > 0) {
                    parent.getMediationListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), plainRewards);
                    lastKV = null;
                }
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError e) {
            // Show failures pass the SDK error to didFailToStart and drop every Showing rewarded
            // video entry.
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("rvideo") && entry.getValue().state == LoadState.Showing) {
                    if (parent.getMediationListener() != null) {
                        parent.getMediationListener().didFailToStart(parent, entry.getKey(), new MediationError(0, e.getErrorCode(), null, e.getErrorMessage()));
                    }
                    iterator.remove();
                }
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // A click is reported for every rewarded video entry in Showing state.
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("rvideo") && entry.getValue().state == LoadState.Showing) {
                    if (parent.getMediationListener() != null) {
                        parent.getMediationListener().didClick(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                }
            }
        }
    }

    /**
     * Serves the "crosspromo" placements through the offerwall; lastKV records the entry that
     * opened and is the one credits are paid to.
     */
    private class ISOfferWallDelegate implements OfferwallListener {
        private IronsrcMediationProvider parent;
        private HashMap.Entry<String, ISPlacement> lastKV = null;

        public ISOfferWallDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        @Override
        public void onOfferwallAvailable(boolean availability) {
            // Same rule as rewarded video availability: only true promotes a Loading entry, and
            // Loaded entries get the value either way.
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("crosspromo")) {
                    if (entry.getValue().state == LoadState.Loading && availability) {
                        entry.getValue().state = LoadState.Loaded;

                        if(hasListener()) {
                            getListener().didPreload(parent, entry.getKey(), entry.getValue().getConfig());
                        }
                    }

                    if (entry.getValue().state == LoadState.Loaded && hasListener()) {
                        getListener().didChangeAvailability(parent, entry.getKey(), entry.getValue().getConfig(), availability);
                    }
                }
            }
        }

        @Override
        public void onOfferwallOpened() {
            // Every Showing entry gets didStart, and lastKV ends as the last one the loop visits.
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("crosspromo") && entry.getValue().state == LoadState.Showing) {
                    if (hasListener()) {
                        getListener().didStart(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                    lastKV = entry;
                }
            }
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError e) {
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("crosspromo") && entry.getValue().state == LoadState.Showing) {
                    if (hasListener()) {
                        getListener().didFailToStart(parent, entry.getKey(), new MediationError(0, e.getErrorCode(), null, e.getErrorMessage()));
                    }
                    iterator.remove();
                }
            }
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            // Each configured reward quantity is multiplied by the credit count, e.g. a reward of
            // 5 gems with 3 credits gives 15 gems; without configured rewards a single "credits"
            // item of the credit count is sent. Returns true whenever an opened entry exists, even
            // with no listener, and false when none has opened.
            if(lastKV != null) {
                List<RewardItem> rewards = lastKV.getValue().getRewards();

                if(rewards.size() > 0) {
                    List<RewardItem> rewardMulti = new ArrayList<>();

                    for(RewardItem reward: rewards) {
                        rewardMulti.add(new RewardItem(reward.getRewardType(), reward.getRewardQty() * credits));
                    }

                    if (hasListener()) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), rewardMulti);
                    }
                } else {
                    List<RewardItem> rewardMulti = new ArrayList<>();
                    rewardMulti.add(new RewardItem("credits", credits));

                    if (hasListener()) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), rewardMulti);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Failures to fetch credits are not forwarded.
         */
        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError e) {
        }

        @Override
        public void onOfferwallClosed() {
            // Showing offerwall entries get didStop and are removed from adRequests.
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                if(entry.getValue().getAdType().equals("crosspromo") && entry.getValue().state == LoadState.Showing) {
                    if (hasListener()) {
                        getListener().didStop(parent, entry.getKey(), entry.getValue().getConfig());
                    }
                    iterator.remove();
                }
            }
        }

    }

    /**
     * One instance per banner placement; it owns the SDK layout and the wrapper view, and finds
     * its entry by delegate identity rather than by state.
     */
    private class ISBannerDelegate implements BannerListener {
        private IronsrcMediationProvider parent;
        public IronSourceBannerLayout banner;
        public AetherBannerAd adViewWrapper = null;

        public ISBannerDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
            // The wrapper is built on the activity stored at init, so the provider must be
            // initialized before any banner preload.
            this.adViewWrapper = new AetherBannerAd(parent.activity.get());
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        /**
         * Returns the first banner entry whose delegate is this one, or null once that entry has
         * been removed or replaced by a new preload, in which case the callbacks using it do
         * nothing.
         */
        private HashMap.Entry<String, ISPlacement> findPlacement() {
            for(HashMap.Entry<String, ISPlacement> entry: adRequests.entrySet()) {
                if(entry.getValue().getAdType().equals("banner") && entry.getValue().bannerDelegate == this) {
                    return entry;
                }
            }

            return null;
        }

        @Override
        public void onBannerAdLoaded() {
            HashMap.Entry<String, ISPlacement> adRequest;
            if((adRequest = findPlacement()) != null) {
                // Banners move to Loaded and get didPreload only; no availability event is sent
                // for them.
                adRequest.getValue().state = LoadState.Loaded;
                if(hasListener()) {
                    getListener().didPreload(parent, adRequest.getKey(), adRequest.getValue().getConfig());
                }
            }
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError e) {
            Iterator<HashMap.Entry<String, ISPlacement>> iterator = adRequests.entrySet().iterator();

            while(iterator.hasNext()) {
                HashMap.Entry<String, ISPlacement> entry = iterator.next();

                // On a failed load the matching entry is reported with the SDK error, its SDK
                // layout is destroyed and the entry removed, so start for that source ID then
                // reports code 7.
                if(entry.getValue().getAdType().equals("banner") && entry.getValue().bannerDelegate == this) {
                    if(hasListener()) {
                        getListener().didFailToPreload(parent, entry.getKey(), new MediationError(0, e.getErrorCode(), null, e.getErrorMessage()));
                    }

                    IronSource.destroyBanner(banner);
                    iterator.remove();
                }
            }
        }

        @Override
        public void onBannerAdClicked() {
            HashMap.Entry<String, ISPlacement> adRequest;
            if((adRequest = findPlacement()) != null && hasListener()) {
                getListener().didClick(parent, adRequest.getKey(), adRequest.getValue().getConfig());
            }
        }

        @Override
        public void onBannerAdScreenPresented() {

        }

        @Override
        public void onBannerAdScreenDismissed() {

        }

        @Override
        public void onBannerAdLeftApplication() {

        }
    }

    /**
     * Forwards resume and pause to the SDK only for the activity stored at init; any other
     * activity, or a reference that has been collected and now reads null, is ignored.
     */
    private class LifecycleHandler extends ActivityLifecycleListener {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);

            if(IronsrcMediationProvider.this.activity != null && activity == IronsrcMediationProvider.this.activity.get()) {
                IronSource.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);

            if(IronsrcMediationProvider.this.activity != null && activity == IronsrcMediationProvider.this.activity.get()) {
                IronSource.onPause(activity);
            }
        }
    }

    /**
     * Keyed by source ID with one placement per key: preload puts entries, and the delegates
     * remove them after a failure, a close or a failed show.
     */
    public HashMap<String, ISPlacement> adRequests = new HashMap<>();
}
