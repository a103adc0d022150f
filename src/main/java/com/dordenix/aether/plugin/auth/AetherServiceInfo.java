package com.dordenix.aether.plugin.auth;

/**
 * One entry of a token's svc claim: a service the account may use, and where it is.
 */
public class AetherServiceInfo {
    private final String mUID;
    private final String mName;
    private final String mUrl;

    public AetherServiceInfo(String uid, String name, String url) {
        mUID = uid;
        mName = name;
        mUrl = url;
    }

    public String getName() { return mName; }
    public String getUrl() { return mUrl; }
}
