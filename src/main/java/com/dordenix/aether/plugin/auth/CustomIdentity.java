/*
 * An identity that carries only an id and reports itself as the CUSTOM type.
 */
package com.dordenix.aether.plugin.auth;

public class CustomIdentity extends AetherIdentity {

    public CustomIdentity(String id) {
        setId(id);
    }

    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.CUSTOM;
    }
}
