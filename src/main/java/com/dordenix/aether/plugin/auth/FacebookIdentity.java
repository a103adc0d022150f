/*
 * An identity carrying an id and an access token, which reports itself as the FACEBOOK type.
 */
package com.dordenix.aether.plugin.auth;

public class FacebookIdentity extends AetherIdentity {

    public FacebookIdentity(String id, String token) {
        setId(id);
        setToken(token);
    }

    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.FACEBOOK;
    }
}
