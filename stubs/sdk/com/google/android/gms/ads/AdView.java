/*
 * Stand-in for Google Mobile Ads' banner view (see MobileAds): a plain coloured View of the ad's
 * size that reports its load to the listener on the main thread. While on screen it loads a new
 * ad every minute, and a tap opens the ad's page, which the user then closes.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdListener mAdListener;
    private AdSize mAdSize;
    private String mAdUnitId;
    private static final long REFRESH_MILLIS = 60000;
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            loadAd(new AdRequest.Builder().build());
            postDelayed(this, REFRESH_MILLIS);
        }
    };

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdListener.onAdOpened();
                mAdListener.onAdClicked();
                mAdListener.onAdClosed();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(mRefresh, REFRESH_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mRefresh);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (mAdSize.getWidth() * density), (int) (mAdSize.getHeight() * density));
    }

    public void setAdSize(AdSize adSize) { mAdSize = adSize; }
    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { mAdListener = listener; }

    public void loadAd(AdRequest request) {
        final int error = MobileAds.takeLoadError();
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (error >= 0) {
                    mAdListener.onAdFailedToLoad(error);
                } else {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }
}
