/* Stand-in for ironSource's rewarded video listener: see IronSource. */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public interface RewardedVideoListener {
    void onRewardedVideoAvailabilityChanged(boolean available);
    void onRewardedVideoAdOpened();
    void onRewardedVideoAdClosed();
    void onRewardedVideoAdRewarded(Placement placement);
    void onRewardedVideoAdEnded();
    void onRewardedVideoAdShowFailed(IronSourceError error);
    void onRewardedVideoAdStarted();
    void onRewardedVideoAdClicked(Placement placement);
}
