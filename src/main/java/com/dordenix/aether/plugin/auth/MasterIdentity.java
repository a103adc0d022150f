/*
 * An identity whose UID goes straight into the inherited id field, typed as MASTER.
 */
package com.dordenix.aether.plugin.auth;

public class MasterIdentity extends AetherIdentity {

    public MasterIdentity(String uId) {
        mId = uId;
    }

    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.MASTER;
    }
}
