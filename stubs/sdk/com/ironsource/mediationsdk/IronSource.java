/*
 * Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk), whose ad servers can't
 * be reached. Only the members the ironsrc provider calls. Loads succeed and shows open, reward and
 * close as a user watching to the end would, each reported on the main thread, unless a test has
 * called failNextCall. What it is asked to do is logged under the tag "IronSource".
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    /** The SDK's own reward for a rewarded video, and the credits an offerwall visit earns. */
    static final Placement VIDEO_REWARD = new Placement("coins", 10);
    static final int OFFERWALL_CREDITS = 3;

    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static OfferwallListener sOfferwallListener;
    private static boolean sInterstitialReady;
    private static boolean sRewardedVideoAvailable;
    private static boolean sOfferwallAvailable;
    private static IronSourceError sNextError;

    /** Makes the next load or show fail with this error. For tests only. */
    public static void failNextCall(int errorCode, String message) {
        sNextError = new IronSourceError(errorCode, message);
    }

    /**
     * There is a single pending error, and whichever load or show comes next takes it, whatever
     * its ad type.
     */
    private static IronSourceError takeError() {
        IronSourceError error = sNextError;
        sNextError = null;
        return error;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setInterstitialListener(InterstitialListener listener) { sInterstitialListener = listener; }
    public static void setRewardedVideoListener(RewardedVideoListener listener) { sRewardedVideoListener = listener; }
    public static void setOfferwallListener(OfferwallListener listener) { sOfferwallListener = listener; }
    /**
     * The listener is dropped and never called, whereas the real SDK passes its log messages to a
     * listener set here.
     */
    public static void setLogListener(LogListener listener) { }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    /** Starts a session: nothing is loaded yet; the rewarded video and the offerwall load at once. */
    public static void init(Activity activity, String appKey) {
        Log.i(TAG, "init " + appKey);
        sInterstitialReady = false;
        sRewardedVideoAvailable = false;
        sOfferwallAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                sRewardedVideoAvailable = true;
                sOfferwallAvailable = true;
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                if (sOfferwallListener != null) sOfferwallListener.onOfferwallAvailable(true);
            }
        });
    }

    public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
    public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }

    public static boolean isInterstitialReady() { return sInterstitialReady; }
    public static boolean isRewardedVideoAvailable() { return sRewardedVideoAvailable; }
    public static boolean isOfferwallAvailable() { return sOfferwallAvailable; }

    public static void loadInterstitial() {
        final IronSourceError error = takeError();
        post(new Runnable() {
            @Override
            public void run() {
                sInterstitialReady = error == null;
                if (error != null) {
                    sInterstitialListener.onInterstitialAdLoadFailed(error);
                } else {
                    sInterstitialListener.onInterstitialAdReady();
                }
            }
        });
    }

    public static void showInterstitial() { showInterstitial(null); }

    /**
     * Shows even when no interstitial is ready, whereas the real SDK reports
     * onInterstitialAdShowFailed when asked to show with nothing ready.
     */
    public static void showInterstitial(String placementName) {
        final IronSourceError error = takeError();
        sInterstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    sInterstitialListener.onInterstitialAdShowFailed(error);
                    return;
                }
                sInterstitialListener.onInterstitialAdOpened();
                sInterstitialListener.onInterstitialAdShowSucceeded();
                sInterstitialListener.onInterstitialAdClosed();
            }
        });
    }

    public static void showRewardedVideo() { showRewardedVideo(null); }

    /**
     * Plays even when no video is available and gives VIDEO_REWARD whatever the placement name,
     * whereas the real SDK reports onRewardedVideoAdShowFailed when none is available and takes
     * the reward from the placement.
     */
    public static void showRewardedVideo(String placementName) {
        final IronSourceError error = takeError();
        sRewardedVideoAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    sRewardedVideoListener.onRewardedVideoAdShowFailed(error);
                    return;
                }
                sRewardedVideoListener.onRewardedVideoAdOpened();
                sRewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
                sRewardedVideoListener.onRewardedVideoAdStarted();
                sRewardedVideoListener.onRewardedVideoAdEnded();
                sRewardedVideoListener.onRewardedVideoAdRewarded(VIDEO_REWARD);
                sRewardedVideoListener.onRewardedVideoAdClosed();
                // The next video loads by itself.
                sRewardedVideoAvailable = true;
                sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
            }
        });
    }

    public static void showOfferwall() { showOfferwall(null); }

    public static void showOfferwall(String placementName) {
        final IronSourceError error = takeError();
        post(new Runnable() {
            @Override
            public void run() {
                if (sOfferwallListener == null) {
                    return;
                }
                if (error != null) {
                    sOfferwallListener.onOfferwallShowFailed(error);
                    return;
                }
                sOfferwallListener.onOfferwallOpened();
                sOfferwallListener.onOfferwallAdCredited(OFFERWALL_CREDITS, OFFERWALL_CREDITS, false);
                sOfferwallListener.onOfferwallClosed();
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, EBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) { loadBanner(banner, null); }

    public static void loadBanner(final IronSourceBannerLayout banner, String placementName) {
        final IronSourceError error = takeError();
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    banner.mListener.onBannerAdLoadFailed(error);
                } else {
                    banner.mListener.onBannerAdLoaded();
                }
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.mDestroyed = true;
    }
}
