/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (see MobileAds): show plays the video through,
 * rewards the user with 10 "coins" and closes.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { mListener = listener; }

    public boolean isLoaded() { return mLoaded; }

    public void loadAd(String adUnitId, AdRequest request) {
        final int error = MobileAds.takeLoadError();
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                mLoaded = error < 0;
                if (mLoaded) {
                    mListener.onRewardedVideoAdLoaded();
                } else {
                    mListener.onRewardedVideoAdFailedToLoad(error);
                }
            }
        });
    }

    /**
     * Plays and rewards even when no ad is loaded, whereas the real show only shows a loaded ad.
     */
    public void show() {
        mLoaded = false;
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                mListener.onRewarded(new RewardItem() {
                    @Override
                    public String getType() { return "coins"; }

                    @Override
                    public int getAmount() { return 10; }
                });
                mListener.onRewardedVideoAdClosed();
            }
        });
    }
}
