/* Stand-in for ironSource's banner layout (see IronSource): a plain coloured view of the banner's size. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final EBannerSize mSize;
    BannerListener mListener;
    boolean mDestroyed = false;

    IronSourceBannerLayout(Activity activity, EBannerSize size) {
        super(activity);
        mSize = size;
        setBackgroundColor(Color.rgb(0x99, 0x33, 0x66));
        // A tap on the banner is a click on the ad.
        setOnClickListener(view -> mListener.onBannerAdClicked());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (mSize.width * density), (int) (mSize.height * density));
    }

    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
