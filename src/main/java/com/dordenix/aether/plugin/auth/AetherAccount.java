/*
 * Holds a signed-in account: its uid, session token and a list of linked identities in which each
 * type and id pair appears at most once.
 */
package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AetherAccount {
    private AetherToken mToken;
    private String mUID;

    private List<AetherIdentity> mIdentities;

    public AetherAccount() {
        mIdentities = new ArrayList<>();
    }

    public String getUID() { return mUID; }
    public void setUID(String uid) { mUID = uid; }

    public AetherToken getToken() { return mToken; }
    public void setToken(AetherToken token) { mToken = token; }

    /**
     * Logged in means a token is present and its expiry is not yet past.
     */
    public Boolean isLoggedIn() {
        return mToken != null && !mToken.isExpired();
    }

    public void addIdentity(AetherIdentity identity) {
        Iterator<AetherIdentity> iter = mIdentities.iterator();

        while (iter.hasNext()) {
            AetherIdentity id = iter.next();
            // A matching type and id pair is removed, so the new identity replaces it and moves to
            // the end of the list.
            if (id.getType() == identity.getType() &&
                    id.getId().equals(identity.getId())) {
                iter.remove();
            }
        }

        mIdentities.add(identity);
    }

    public List<AetherIdentity> getIdentities() {
        if (mIdentities != null) {
            // A read-only view: callers cannot change it, but later addIdentity calls show
            // through.
            return Collections.unmodifiableList(mIdentities);
        }

        return Collections.emptyList();
    }
}
