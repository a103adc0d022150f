/*
 * Stand-in for Google Mobile Ads' InterstitialAd (see MobileAds): show opens the ad and closes it
 * again, as a user dismissing it would.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener mAdListener;
    private String mAdUnitId;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) { mAdListener = listener; }
    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

    /**
     * Never sends the request or checks the ad unit ID, whereas the real loadAd throws
     * IllegalStateException when no ID was set.
     */
    public void loadAd(AdRequest request) {
        final int error = MobileAds.takeLoadError();
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                mLoaded = error < 0;
                if (mLoaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public boolean isLoaded() { return mLoaded; }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdOpened();
                mAdListener.onAdClosed();
            }
        });
    }
}
