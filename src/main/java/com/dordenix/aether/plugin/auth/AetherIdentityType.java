/*
 * Kinds of identity an account can hold, link or sign in with.
 */
package com.dordenix.aether.plugin.auth;

public enum AetherIdentityType {
    MASTER,
    USERPW,
    FACEBOOK,
    CUSTOM
}
