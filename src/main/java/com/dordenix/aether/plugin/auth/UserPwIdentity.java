/*
 * An identity holding a login id as its id and the password as its token, typed USERPW.
 */
package com.dordenix.aether.plugin.auth;

public class UserPwIdentity extends AetherIdentity {

    public UserPwIdentity(String id, String pw) {
        setId(id);
        setToken(pw);
    }

    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.USERPW;
    }
}
