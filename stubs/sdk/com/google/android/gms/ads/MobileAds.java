/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which needs Play services and its
 * ad servers. Only the members the admob provider calls; loads succeed and report back on the
 * main thread unless a test has called failNextLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static int sNextLoadError = -1;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Makes the next ad load fail with this error code. For tests only. */
    public static void failNextLoad(int errorCode) {
        sNextLoadError = errorCode;
    }

    /** The error code the next load fails with, or -1; either way the next load after it succeeds. */
    public static int takeLoadError() {
        int error = sNextLoadError;
        sNextLoadError = -1;
        return error;
    }

    public static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
