/*
 * Serves ad placements through the AdMob SDK and turns SDK callbacks into calls on one
 * MediationService.Listener. initWithData must run first: it holds the activity weakly and sets up
 * a single shared rewarded-video instance. preload parses a placement, starts loading by ad type
 * and records it in mAdRequests under its id; start shows what preload recorded, and stop tears
 * down banners. Entries leave the map on an interstitial or rewarded close, on load failures
 * before a banner starts, and when a banner is stopped. Rewarded callbacks carry no placement id,
 * so they work from the id saved by the last start.
 */
package com.dordenix.aether.plugin.mediation.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/*
 * Mediation provider for AdMob
 */

@AetherPlugin(id = "admob", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class AdmobMediationProvider extends MediationProviderBase implements RewardedVideoAdListener {
    /**
     * Every call site checks this for null, so events are dropped while no listener is set.
     */
    private MediationService.Listener mListener = null;
    /**
     * Weak so the provider does not keep the activity alive. Each use calls get() at the moment it
     * needs the activity.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Maps each placement id to its parsed config and SDK objects. Preloading the same id again
     * replaces the earlier entry.
     */
    private HashMap<String, AdmobPlacement> mAdRequests = new HashMap<>();
    private RewardedVideoAd mRewardedVideo = null;
    /**
     * Id last passed to start for an "rvideo" placement. The open, close and reward callbacks look
     * the placement up by it.
     */
    private String mLastRewardedVideo = "";
    /**
     * Set when a rewarded video opens and cleared once its reward is delivered, so one opening
     * confirms at most one reward.
     */
    private AdmobPlacement mLastPlacement = null;
    private boolean ready = false;

    /**
     * Adds to a placement's config the SDK objects created for it; which field is filled depends
     * on the ad type.
     */
    private class AdmobPlacement extends ProviderSchema {
        public InterstitialAd mInterstitialAd = null;
        public AdView mAdView = null;
        public AetherBannerAd mAdViewWrapper = null;

        public AdmobPlacement(JSONObject config)
        {
            super(config);
            // Both keys are required. This exception reaches preload's caller with no listener
            // report.
            if (!config.has(s_ADUNIT) || !config.has(s_ADTYPE)) {
                throw new IllegalArgumentException("Malformed Admob placement");
            }
        }

        public String getAdUnit()
        {
            return mConfig.optString(s_ADUNIT, null);
        }

        public String getAdType()
        {
            return mConfig.optString(s_ADTYPE, null);
        }

        /**
         * "bottom" falls through to AetherBannerAd's bottom-center default.
         */
        public String getAdPos()
        {
            return mConfig.optString(s_ADPOS, "bottom");
        }
    }

    @Override
    public void setMediationListener(MediationService.Listener listener)
    {
        mListener = listener;
    }

    /**
     * ctx must be an Activity, or the cast throws ClassCastException. The listener is set on the
     * shared rewarded instance, so every rvideo placement's events arrive through this class's
     * RewardedVideoAdListener methods.
     */
    @Override
    public boolean initWithData(Context ctx, JSONObject data)
    {
        mActivity = new WeakReference<>((Activity) ctx);
        mRewardedVideo = MobileAds.getRewardedVideoAdInstance(ctx);
        mRewardedVideo.setRewardedVideoAdListener(this);
        ready = true;

        return true;
    }

    @Override
    public boolean isReady() { return ready; }

    @Override
    public void preload(final String placementId, final JSONObject data)
    {
        final AdmobPlacement admobPlacement = new AdmobPlacement(data);

        switch (admobPlacement.getAdType()) {
            // "video" and "interstitial" are handled alike, both as an InterstitialAd.
            case "video":
            case "interstitial":
                {
                    InterstitialAd interstitialAd = new InterstitialAd(mActivity.get());
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            if (mListener != null) {
                                mListener.didStop(AdmobMediationProvider.this, placementId, data);
                            }
                            // An interstitial is used once: closing it drops the entry, so showing
                            // it again needs a new preload.
                            mAdRequests.remove(placementId);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (mListener != null) {
                                mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
                            }
                            mAdRequests.remove(placementId);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            if (mListener != null) {
                                mListener.didStart(AdmobMediationProvider.this, placementId, data);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (mListener != null) {
                                mListener.didPreload(AdmobMediationProvider.this, placementId, data);
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            if (mListener != null) {
                                mListener.didClick(AdmobMediationProvider.this, placementId, data);
                            }
                        }
                    });
                    interstitialAd.setAdUnitId(admobPlacement.getAdUnit());
                    AdRequest request = new AdRequest.Builder().build();
                    interstitialAd.loadAd(request);
                    admobPlacement.mInterstitialAd = interstitialAd;
                    mAdRequests.put(placementId, admobPlacement);
                }
                break;
            case "rvideo":
                {
                    // Stored before loading, so that onRewardedVideoAdLoaded, which reports every
                    // stored rvideo entry, includes this one.
                    mAdRequests.put(placementId, admobPlacement);
                    // With one shared rewarded instance, an ad already loaded for another
                    // placement satisfies this one at once.
                    if (mRewardedVideo.isLoaded()) {
                        if (mListener != null) {
                            mListener.didPreload(this, placementId, data);
                        }
                    }
                    else {
                        AdRequest request = new AdRequest.Builder().build();
                        mRewardedVideo.loadAd(admobPlacement.getAdUnit(), request);
                    }
                }
                break;
            case "banner":
                {
                    final AdView adview = new AdView(mActivity.get());
                    adview.setAdSize(AdSize.BANNER);
                    adview.setAdUnitId(admobPlacement.getAdUnit());
                    final AdListener bannerListener = new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // A banner closes the page its tap opened, and the user is back with
                            // the banner still shown: it stays until stop().
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // A started banner keeps its place when one of its refreshes fails.
                            if (admobPlacement.mAdViewWrapper != null) {
                                return;
                            }
                            if (mListener != null) {
                                mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
                            }
                            mAdRequests.remove(placementId);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // onAdOpened fires when the banner opens an overlay, so a banner
                            // already started by start() reports didStart again.
                            if (mListener != null) {
                                mListener.didStart(AdmobMediationProvider.this, placementId, data);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (mListener != null) {
                                mListener.didPreload(AdmobMediationProvider.this, placementId, data);
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            if (mListener != null) {
                                mListener.didClick(AdmobMediationProvider.this, placementId, data);
                            }
                        }
                    };
                    // Listener attachment and loading go through runOnUiThread, while the AdView
                    // is stored right away, so start can find it before the first load finishes.
                    mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adview.setAdListener(bannerListener);
                            AdRequest request = new AdRequest.Builder().build();
                            adview.loadAd(request);
                        }
                    });
                    admobPlacement.mAdView = adview;
                    mAdRequests.put(placementId, admobPlacement);
                }
                break;
            // Unknown types are reported and not stored, so start and stop only ever see the four
            // known types.
            default:
                if (mListener != null) {
                    mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, 0, "", "Unrecognized ad type"));
                }
                break;
        }
    }

    /**
     * Shows only what preload stored; start never loads anything itself.
     */
    @Override
    public void start(String placementId, JSONObject data) {
        AdmobPlacement admobPlacement = mAdRequests.get(placementId);
        if (admobPlacement == null) {
            if (mListener != null) {
                mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "placement not found"));
            }
        }
        else {
            switch (admobPlacement.getAdType()) {
                case "video":
                case "interstitial":
                    if (admobPlacement.mInterstitialAd == null) {
                        if (mListener != null) {
                            mListener.didFailToStart(AdmobMediationProvider.this, placementId, new MediationError(0, 0, "", "InterstitialAd object not found."));
                        }
                    }
                    else if (!admobPlacement.mInterstitialAd.isLoaded()) {
                        if (mListener != null) {
                            mListener.didFailToStart(AdmobMediationProvider.this, placementId, new MediationError(0, 0, "", "InterstitialAd not loaded."));
                        }
                    }
                    else {
                        admobPlacement.mInterstitialAd.show();
                    }
                    break;
                case "rvideo":
                    // The shared instance may have shown or lost its ad since preload, so
                    // readiness is checked again here; the error text calls that case expired.
                    if (mRewardedVideo.isLoaded()) {
                        // Saved before show so onRewardedVideoAdOpened can match the SDK callback
                        // to this placement.
                        mLastRewardedVideo = placementId;
                        mRewardedVideo.show();
                    } else {
                        if (mListener != null) {
                            mListener.didFailToStart(AdmobMediationProvider.this, placementId, new MediationError(0, 0, "", "Rewarded video expired."));
                        }
                    }
                    break;
                case "banner":
                    // Each start wraps the preloaded AdView in a new AetherBannerAd and hands its
                    // window to the UI thread. didStart is sent at once rather than after the
                    // window appears.
                    admobPlacement.mAdViewWrapper = new AetherBannerAd(mActivity.get());
                    admobPlacement.mAdViewWrapper.setAdView(admobPlacement.mAdView, admobPlacement.getAdPos());
                    admobPlacement.mAdViewWrapper.show();
                    if (mListener != null) {
                        mListener.didStart(this, placementId, admobPlacement.getConfig());
                    }
                    break;
            }
        }
    }

    /**
     * Only banners react; interstitials and rewarded videos end through the SDK close callbacks.
     */
    @Override
    public void stop(String placementId) {
        AdmobPlacement admobPlacement = mAdRequests.get(placementId);
        if (admobPlacement != null) {
            switch (admobPlacement.getAdType()) {
                case "banner":
                    // A banner stopped before its start ran has no wrapper yet.
                    if (admobPlacement.mAdViewWrapper != null) {
                        admobPlacement.mAdViewWrapper.destroy();
                    }
                    if (mListener != null) {
                        mListener.didStop(this, placementId, admobPlacement.getConfig());
                    }
                    mAdRequests.remove(placementId);
                    break;
            }
        }
    }

    /**
     * The SDK callback names no placement, so every stored rvideo entry gets didPreload. For
     * example, with A and B preloaded as rvideo, one load reports both.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        Iterator<Map.Entry<String, AdmobPlacement>> iterator = mAdRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AdmobPlacement> entry = iterator.next();
            if ("rvideo".equals(entry.getValue().getAdType())) {
                if (mListener != null) {
                    mListener.didPreload(this, entry.getKey(), entry.getValue().getConfig());
                }
            }
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Null when the saved id has no stored entry. In that case no didStart is sent and
        // mLastPlacement becomes null, which blocks the reward.
        AdmobPlacement admobPlacement = mAdRequests.get(mLastRewardedVideo);
        mLastPlacement = admobPlacement;
        if (admobPlacement != null) {
            if (mListener != null) {
                mListener.didStart(this, mLastRewardedVideo, admobPlacement.getConfig());
            }
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        AdmobPlacement admobPlacement = mAdRequests.get(mLastRewardedVideo);
        if (admobPlacement != null) {
            if (mListener != null) {
                mListener.didStop(this, mLastRewardedVideo, admobPlacement.getConfig());
            }
        }
        // Only the shown placement is removed; other stored rvideo entries stay.
        mAdRequests.remove(mLastRewardedVideo);
    }

    /**
     * Converts the SDK reward into a one-item list of the mediation RewardItem type. That type is
     * named in full because the SDK class has the same simple name.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (mLastPlacement != null && mListener != null) {
            ArrayList<com.dordenix.aether.plugin.mediation.RewardItem> rewardItems = new ArrayList<>();
            rewardItems.add(new com.dordenix.aether.plugin.mediation.RewardItem(rewardItem.getType(), rewardItem.getAmount()));
            mListener.didConfirmReward(this, mLastRewardedVideo, mLastPlacement.getConfig(), rewardItems);
            mLastPlacement = null;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * A failed load on the shared instance fails every stored rvideo placement: each is reported
     * and removed.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Iterator<Map.Entry<String, AdmobPlacement>> iterator = mAdRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AdmobPlacement> entry = iterator.next();
            if ("rvideo".equals(entry.getValue().getAdType())) {
                if (mListener != null) {
                    mListener.didFailToPreload(this, entry.getKey(), new MediationError(0, errorCode, "", ""));
                }
                // Removing through the iterator avoids the ConcurrentModificationException that
                // mAdRequests.remove would raise mid-loop.
                iterator.remove();
            }
        }
    }
}
