/*
 * Drives AuthService against the AetherBackend that App creates, covering sign-in, registration of
 * unknown app keys, error reporting, token renewal, re-sign-in and identity linking. Each test
 * starts from App, which registers app-key with the backend and starts the host. startApp restarts
 * the host but keeps SharedPreferences, so it acts as a new process on the same device; clearing
 * those preferences makes it a new device. Waits go through Events, whose looper clock runs faster
 * than real time.
 */
package com.dordenix.aether.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.dordenix.aether.App;
import com.dordenix.aether.Events;
import com.dordenix.aether.host.AetherBackend;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private static final String[] SERVICES = {"mediation", "telemetry"};

    private App app;
    private AetherBackend backend;
    private AuthService auth;
    private Events events;

    @Before
    public void setUp() throws Exception {
        app = new App();
        backend = app.backend;
        attach();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A new process of the app on the same device. */
    private void startApp() throws Exception {
        app.restart();
        attach();
    }

    private void attach() {
        auth = app.auth;
        events = app.events;
    }

    /**
     * The "aether" preferences hold the account UID under "aether-uid", and that stored UID is
     * what brings a later sign-in back to the same account.
     */
    private SharedPreferences prefs() {
        return App.context().getSharedPreferences("aether", Context.MODE_PRIVATE);
    }

    private String signIn(AetherIdentity identity) {
        return signIn("app-key", identity);
    }

    private String signIn(String apiKey, AetherIdentity identity) {
        auth.authenticate(apiKey, "secret", SERVICES, identity);
        // Returns once the account holds an unexpired token, giving its UID.
        Events.until(() -> auth.getAccount() != null && auth.getAccount().isLoggedIn());
        return auth.getAccount().getUID();
    }

    @Test
    public void aNewDeviceGetsAnAccountThatSignsInAgain() throws Exception {
        String uid = signIn(null);

        events.await("onAuthenticated " + uid);
        assertEquals(uid, prefs().getString("aether-uid", null));
        AetherServiceInfo[] services = auth.getAccount().getToken().getServices();
        assertEquals("mediation", services[0].getName());
        // The mediation entry's url is the backend address with a trailing slash.
        assertEquals(backend.url() + "/", services[0].getUrl());
        assertEquals("telemetry", services[1].getName());

        startApp();
        // No identity again, yet the same UID comes back, found through the stored preference.
        auth.authenticate("app-key", "secret", SERVICES, (AetherIdentity) null);
        events.await("onAuthenticated " + uid);
    }

    @Test
    public void aSignInAskedForBeforeTheFirstActivityWaitsForIt() {
        AuthServiceImpl early = new AuthServiceImpl();
        // A Volley queue with no cache, started here and stopped at the end, because this service
        // is not built by AetherHost.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        early.setRequestQueue(queue);
        early.overrideEndpoint(backend.url());
        early.registerListener(events);

        early.authenticate("app-key", "secret", SERVICES, (AetherIdentity) null);
        // The sign-in was asked for before any activity existed, and it goes out only once one is
        // created.
        early.onActivityCreated(app.activity.get(), null);

        events.awaitMatching("onAuthenticated .+");
        queue.stop();
    }

    @Test
    public void anUnknownAppKeyIsRegisteredThenSignsIn() {
        String uid = signIn("new-app-key", null);

        // An unknown key is first registered by POST /auth/reg, and then the sign-in proceeds.
        assertTrue(backend.requests.contains("POST /auth/reg"));
        events.await("onAuthenticated " + uid);
    }

    @Test
    public void refusedCredentialsFailWithTheServersError() {
        auth.authenticate("app-key", "secret", SERVICES, new UserPwIdentity("nobody", "pw"));

        events.awaitMatching("onAuthenticationFailed 401\\|200006\\|ref-\\d+\\|Invalid credentials\\.");
    }

    @Test
    public void aRefusalWithoutAJsonBodyFails() throws Exception {
        // Port 0 takes any free loopback port, and every path answers 401 with plain text rather
        // than JSON.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "Unauthorized".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        auth.overrideEndpoint("http://127.0.0.1:" + proxy.getAddress().getPort());

        auth.authenticate("app-key", "secret", SERVICES, (AetherIdentity) null);

        // Without a JSON body, the error code is 0 and the reference id and message are empty.
        events.await("onAuthenticationFailed 401|0||");
        proxy.stop(0);
    }

    @Test
    public void noServerIsAConnectionError() {
        backend.stop();
        auth.authenticate("app-key", "secret", SERVICES, (AetherIdentity) null);

        // No response at all gives status 0 with code 1000003.
        events.await("onAuthenticationFailed 0|1000003||Connection Error.");
    }

    @Test
    public void aTokenCloseToExpiryIsRenewed() {
        // A 20 s lifetime is already inside the 30 s renewal window, so a renewal by PUT /auth
        // follows soon after sign-in and yields a different JWT.
        backend.tokenLifetime = 20;
        String uid = signIn(null);
        String firstToken = auth.getAccount().getToken().getJWT();

        events.await("onAuthenticationRenewed " + uid);
        assertTrue(backend.requests.contains("PUT /auth"));
        assertNotEquals(firstToken, auth.getAccount().getToken().getJWT());
    }

    @Test
    public void anExpiredTokenLeadsToANewSignIn() {
        backend.tokenLifetime = 2;
        String uid = signIn(null);

        // Each expiry is met by a new sign-in of the same account, and the session is kept after it.
        Events.until(() -> events.log.stream().filter(("onAuthenticated " + uid)::equals).count() == 3);
        // Three POST /auth requests: the first sign-in and the two that followed expiries of the 2
        // s tokens.
        assertEquals(3, backend.requests.stream().filter("POST /auth"::equals).count());
        assertTrue(auth.getAccount().isLoggedIn());
    }

    @Test
    public void aLinkedIdentitySignsInAndCantBeLinkedByAnotherAccount() throws Exception {
        String uid = signIn(null);
        auth.linkIdentity(new UserPwIdentity("player", "secret"));
        events.await("onLinkIdentity");
        auth.linkIdentity(new FacebookIdentity("fb-player", "fb-token"));
        Events.until(() -> events.log.stream().filter("onLinkIdentity"::equals).count() == 2);
        // The first identity linked stays at index 0.
        assertEquals("player", auth.getAccount().getIdentities().get(0).getId());

        // Other devices sign in with either identity and get the same account.
        for (AetherIdentity identity : new AetherIdentity[] {new UserPwIdentity("player", "secret"), new FacebookIdentity("fb-player", "fb-token")}) {
            // Clearing the preferences drops the stored UID, so the restart below acts as another
            // device.
            prefs().edit().clear().commit();
            startApp();
            assertEquals(uid, signIn(identity));
        }

        // A third device's new account can't take it.
        prefs().edit().clear().commit();
        startApp();
        // With nothing stored and no identity, a new account is created.
        assertNotEquals(uid, signIn(null));
        auth.linkIdentity(new UserPwIdentity("player", "secret"));
        events.awaitMatching("onLinkIdentityFailed 409\\|200010\\|ref-\\d+\\|Identity is linked to another account\\.");
    }

    @Test
    public void linkingBeforeSignInOnAKnownDeviceAsksForALogin() throws Exception {
        // A UID is stored, but no sign-in has happened in this process.
        prefs().edit().putString("aether-uid", "known-uid").commit();
        startApp();

        auth.linkIdentity(new UserPwIdentity("player", "secret"));

        // Checked with no wait: linkIdentity reports this failure before it returns.
        assertTrue(events.log.contains("onAuthenticationFailed 0|200009||Please login before linking identity."));
    }
}
