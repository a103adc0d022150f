/*
 * Base for linked sign-in identities: subclasses report their type, and each holds an id and a
 * token string.
 */
package com.dordenix.aether.plugin.auth;

public abstract class AetherIdentity {
    public abstract AetherIdentityType getType();

    protected String mId;
    protected String mToken;

    public void setId(String id) { mId = id; }
    public String getId() { return mId; }

    public void setToken(String token) { mToken = token; }
    public String getToken() { return mToken; }
}
