/*
 * Signs an app into its account and links more identities to it, reporting each outcome to the
 * registered listeners. Failures carry an HTTP status, an error code, a reference id and a
 * message.
 */
package com.dordenix.aether.plugin.auth;

import com.dordenix.aether.core.AetherServicePlugin;

public interface AuthService extends AetherServicePlugin {

    interface Listener {
        void onAuthenticated(AetherAccount account);
        void onAuthenticationRenewed(AetherAccount account);
        void onAuthenticationFailed(int statusCode, long errCode, String refId, String msg);
        void onLinkIdentity();
        void onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg);
    }

    void authenticate(String apiKey, String secret, String[] services, AetherIdentity identity);
    void linkIdentity(AetherIdentity identity);
    AetherAccount getAccount();
    void registerListener(Listener listener);
    void removeListener(Listener listener);
    void clearListeners();
    void overrideEndpoint(String url);
}
