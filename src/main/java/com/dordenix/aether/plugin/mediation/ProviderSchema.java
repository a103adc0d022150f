/*
 * Wraps one placement's JSON config and names the keys providers read from it; subclasses read the
 * same object through mConfig. mergeExtra copies another config's "extra" value in, and getRewards
 * turns the "rewards" array into RewardItem objects. Both swallow JSON errors.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderSchema {
    public static final String s_ADTYPE = "adtype";
    public static final String s_ADUNIT = "adunit";
    public static final String s_ADPOS = "pos";
    public static final String s_ADSIZE = "size";
    public static final String s_APPID = "appid";
    public static final String s_ADREQUEST = "adrequest";
    public static final String s_KEY = "key";
    public static final String s_SIG = "sig";
    public static final String s_PLACEMENT = "placement";
    public static final String s_TYPE = "type";
    public static final String s_QTY = "qty";
    public static final String s_MSG = "msg";
    public static final String s_REWARDS = "rewards";
    public static final String s_PLACEMENTS = "placements";
    public static final String s_TESTDEVICES = "testdevices";
    public static final String s_DEBUG = "debug";
    public static final String s_TAGS = "tags";

    /**
     * getConfig returns this same object, so a change made by mergeExtra shows in any config
     * reference a caller already holds.
     */
    protected JSONObject mConfig;
    public ProviderSchema(JSONObject config)
    {
        mConfig = config;
    }

    public JSONObject getConfig()
    {
        return mConfig;
    }

    /**
     * A null config, or one without "extra", leaves this config unchanged. An existing "extra"
     * here is replaced whole, not merged key by key.
     */
    public void mergeExtra(JSONObject config)
    {
        try {
            if (config != null && config.has("extra")) {
                mConfig.put("extra", config.get("extra"));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Each element needs a string "type" and an int "qty". The first malformed element ends
     * parsing and earlier items are kept: [{type:coin,qty:5},{type:gem}] gives one item. With no
     * "rewards" key the list is empty, never null.
     */
    public List<RewardItem> getRewards()
    {
        List<RewardItem> rewards = new ArrayList<RewardItem>();

        try {
            if (mConfig.has(s_REWARDS)) {
                JSONArray rewardItems = mConfig.getJSONArray(s_REWARDS);
                for (int i = 0; i < rewardItems.length(); ++i) {
                    JSONObject rewardItem = rewardItems.getJSONObject(i);
                    rewards.add(new RewardItem(rewardItem.getString(s_TYPE), rewardItem.getInt(s_QTY)));
                }
            }
        } catch (JSONException ignored) {
        }

        return rewards;
    }
}
