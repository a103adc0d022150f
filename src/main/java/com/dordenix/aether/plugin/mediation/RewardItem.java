/*
 * Pairs a reward type name with its quantity, as parsed from a placement's "rewards" entries or
 * converted from the ad SDK's reward callback.
 */
package com.dordenix.aether.plugin.mediation;

public class RewardItem
{
    private String rewardType;
    private int rewardQty;

    public RewardItem(String rewardType, int rewardQty)
    {
        this.rewardType = rewardType;
        this.rewardQty = rewardQty;
    }

    public String getRewardType()
    {
        return rewardType;
    }

    public int getRewardQty()
    {
        return rewardQty;
    }
}
