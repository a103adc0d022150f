/*
 * Checks that AuthServiceListener passes sign-in, link and renewal outcomes to the game object as
 * UnitySendMessage lines printed to standard output, which setUp redirects into a buffer. It also
 * checks how identity JSON passed to authenticate signs in, and how packMediationError packs
 * errors. Outcomes are awaited by polling the buffer or the app's event log. tearDown restores
 * standard output before clearing the game object name and stopping the back end.
 */
package com.dordenix.aethersdkbridgeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dordenix.aether.App;
import com.dordenix.aether.Events;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.auth.UserPwIdentity;
import com.dordenix.aether.plugin.mediation.MediationError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceListenerTest {
    private static final String[] SERVICES = {"mediation", "telemetry"};

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private App app;
    private AuthServiceImpl auth;

    @Before
    public void setUp() throws Exception {
        app = new App();
        listen();
        AetherSDKBridge.setGameObjectName("Aether");
        // Autoflush sends each printed line into the buffer at once, so the polling helpers see
        // it.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        AetherSDKBridge.setGameObjectName(null);
        app.backend.stop();
    }

    private void listen() {
        auth = (AuthServiceImpl) app.auth;
        auth.registerListener(new AuthServiceListener());
    }

    /** The app on a new device. */
    private void restartOnANewDevice() throws Exception {
        // Clearing the aether preferences before restart drops what the app kept there, so the
        // next sign-in is expected to get a new account.
        App.context().getSharedPreferences("aether", Context.MODE_PRIVATE).edit().clear().commit();
        app.restart();
        // The listener is registered again on whatever app.auth holds after the restart.
        listen();
    }

    private String signIn() {
        app.signIn();
        Events.until(() -> auth.getAccount() != null && auth.getAccount().isLoggedIn());
        return auth.getAccount().getUID();
    }

    private void awaitMessage(String message) {
        // The trailing newline keeps a longer message that has this text as its prefix from
        // matching.
        Events.until(() -> unity.toString().contains("UnitySendMessage Aether dispatch " + message + "\n"));
    }

    private void awaitMessageMatching(String regex) {
        // (?s) lets .* span the buffer's newlines, so the pattern can match one line anywhere in
        // it.
        Events.until(() -> unity.toString().matches("(?s).*UnitySendMessage Aether dispatch " + regex + "\n.*"));
    }

    @Test
    public void signInLinkAndRenewalReachTheGameObject() {
        // A 20-second token lifetime makes the back end's expiry come soon enough for the renewal
        // to be awaited within the test.
        app.backend.tokenLifetime = 20;
        String uid = signIn();
        awaitMessage("auth://onAuthenticated#{\"uid\":\"" + uid + "\",\"ids\":[]}");

        auth.linkIdentity("{\"idType\": \"pw\", \"id\": \"player\", \"pw\": \"secret\"}");
        awaitMessage("auth://onLinkIdentity");

        // The renewed account lists the linked pw identity with its password.
        awaitMessage("auth://onAuthenticationRenewed#{\"uid\":\"" + uid
                + "\",\"ids\":[{\"idType\":\"pw\",\"uid\":\"player\",\"pw\":\"secret\"}]}");
    }

    @Test
    public void refusalsReachTheGameObjectPacked() throws Exception {
        auth.authenticate("app-key", "secret", SERVICES, "{\"idType\": \"pw\", \"id\": \"nobody\", \"pw\": \"pw\"}");
        // Failures are packed as status|code|refId|message; the reference number varies with each
        // error.
        awaitMessageMatching("auth://onAuthenticationFailed#401\\|200006\\|ref-\\d+\\|Invalid credentials\\.");

        signIn();
        auth.linkIdentity(new UserPwIdentity("player", "secret"));
        awaitMessage("auth://onLinkIdentity");
        // On a new device the second sign-in makes another account, so linking the same identity
        // again is refused with 409.
        restartOnANewDevice();
        signIn();
        auth.linkIdentity(new UserPwIdentity("player", "secret"));
        awaitMessageMatching("auth://onLinkIdentityFailed#409\\|200010\\|ref-\\d+\\|Identity is linked to another account\\.");
    }

    @Test
    public void withoutAGameObjectNothingIsSent() {
        AetherSDKBridge.setGameObjectName(null);
        app.signIn();

        app.events.awaitMatching("onAuthenticated .*");
        assertFalse(unity.toString().contains("UnitySendMessage"));
    }

    @Test
    public void eachIdentityUnitySendsIsSignedInWith() throws Exception {
        auth.authenticate("app-key", "secret", SERVICES, (String) null);
        Events.until(() -> auth.getAccount() != null && auth.getAccount().isLoggedIn());
        String uid = auth.getAccount().getUID();
        auth.linkIdentity("{\"idType\": \"pw\", \"id\": \"player\", \"pw\": \"secret\"}");
        app.events.await("onLinkIdentity");

        // A uid or a linked pw identity reaches the first account, fb and custom identities that
        // were never linked are refused, and unparsable JSON signs in as some other account,
        // matched by the negative lookahead.
        String[] identities = {
            "{\"idType\": \"uid\", \"id\": \"" + uid + "\"}",
            "{\"idType\": \"pw\", \"id\": \"player\", \"pw\": \"secret\"}",
            "{\"idType\": \"fb\", \"id\": \"fb-player\", \"token\": \"fb-token\"}",
            "{\"idType\": \"custom\", \"id\": \"custom-player\"}",
            "{not json",
        };
        String[] outcomes = {
            "onAuthenticated " + uid,
            "onAuthenticated " + uid,
            "onAuthenticationFailed 401\\|200006\\|ref-\\d+\\|Invalid credentials\\.",
            "onAuthenticationFailed 401\\|200006\\|ref-\\d+\\|Invalid credentials\\.",
            "onAuthenticated (?!" + uid + ").*",
        };
        for (int i = 0; i < identities.length; i++) {
            restartOnANewDevice();
            auth.authenticate("app-key", "secret", SERVICES, identities[i]);
            app.events.awaitMatching(outcomes[i]);
        }
    }

    @Test
    public void aMediationErrorIsPackedWithEmptyTextForNulls() {
        // A null ref id or message packs as empty text between the separators.
        assertEquals("0|8||Placement not found.", AetherSDKBridge.packMediationError(new MediationError(0, 8, null, "Placement not found.")));
        assertEquals("404|300001|ref-1|", AetherSDKBridge.packMediationError(new MediationError(404, 300001, "ref-1", null)));
    }
}
