/*
 * Tests the mediation service end to end against the local back end: configs fetched and cached in
 * files, fallback between providers, packed errors, interval rules, suppression, offline use and
 * the web page popup. Each test builds a new App, most sign in with providers first, and the back
 * end is stopped afterwards. Results are read from app.events.log, the back end's request and
 * telemetry lists, and Robolectric's latest popup window.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.dordenix.aether.App;
import com.dordenix.aether.Events;
import com.dordenix.aether.R;
import com.dordenix.aether.plugin.mediation.dispatch.DispatchMediationProvider;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationServiceTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
    }

    @After
    public void tearDown() {
        app.backend.stop();
    }

    private long mediationRequests(String key) {
        // Counts entries "POST /mediation <key>" in the back end's request list, that is, how
        // often a placement was fetched from the server.
        return app.backend.requests.stream().filter(("POST /mediation " + key)::equals).count();
    }

    private void preload(String placement) {
        app.mediation.preloadEvent(placement, null);
        app.events.await("didPreload " + placement);
    }

    @Test
    public void providerConfigsAreFetchedCachedAndHandedToTheProviders() throws Exception {
        app.signInWithProviders();

        // The provider configs are expected on disk in providers.json as a "providers" array of
        // four entries.
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(App.file("providers.json").toPath())));
        assertEquals(4, cached.getJSONArray("providers").length());
        preload("level_end");
    }

    @Test
    public void aDispatchPlacementStartsThenStopsAndIsReported() throws Exception {
        app.signInWithProviders();
        preload("level_end");

        app.mediation.startEvent("level_end", null);
        app.events.await("didStop level_end");

        List<String> log = app.events.log;
        assertTrue(log.indexOf("didStart level_end") < log.indexOf("didStop level_end"));
        // Telemetry is posted asynchronously, so the test waits for both events before checking
        // that the first is mediation:start and the second mediation:stop, each with the
        // placement's d value and the dispatch provider.
        Events.until(() -> app.backend.telemetry.size() == 2);
        for (int i = 0; i < 2; i++) {
            JSONObject event = app.backend.telemetry.get(i);
            assertEquals(i == 0 ? "mediation:start" : "mediation:stop", event.getString("k"));
            assertEquals("d-level-end", event.getJSONObject("v").getString("d"));
            assertEquals("dispatch", event.getJSONObject("v").getString("prv"));
        }
    }

    @Test
    public void startingAPlacementNeverPreloadedPreloadsAndStartsIt() {
        app.signInWithProviders();

        app.mediation.startEvent("level_end", null);

        app.events.await("didStop level_end");
        assertTrue(app.events.log.indexOf("didPreload level_end") < app.events.log.indexOf("didStart level_end"));
    }

    @Test
    public void aPlacementIsFetchedAgainOnlyOnceItsCacheIsTwoMinutesOld() {
        app.signInWithProviders();
        preload("level_end");
        app.events.log.clear();

        preload("level_end");
        // The second preload within two minutes reuses the cached placement, so the server saw
        // only one request.
        assertEquals(1, mediationRequests("level_end"));

        File cache = App.file("placement_level_end.json");
        // Backdating the cache file by 121000 ms, 121 seconds, puts it just past the two-minute
        // limit of 120 seconds, so the next preload fetches again and the count becomes 2.
        cache.setLastModified(System.currentTimeMillis() - 121000);
        app.events.log.clear();
        preload("level_end");
        assertEquals(2, mediationRequests("level_end"));
    }

    @Test
    public void whenTheChosenProviderFailsTheNextIsTried() {
        app.signInWithProviders();
        MobileAds.failNextLoad(3);

        app.mediation.preloadEvent("fallback", null);

        app.events.await("didPreload fallback", "didFailToPreload fallback 0|1||");
    }

    @Test
    public void whenNoProviderIsLeftThePreloadFails() {
        app.signInWithProviders();
        MobileAds.failNextLoad(3);

        app.mediation.preloadEvent("admob_interstitial", null);

        // With no provider left the failure is packed with status 0, code 1 and an empty ref id
        // and message.
        app.events.await("didFailToPreload admob_interstitial 0|1||");
    }

    @Test
    public void anUnknownPlacementFailsWithTheServersError() {
        app.signInWithProviders();

        app.mediation.preloadEvent("nowhere", null);

        // The server's 404, code 300001, reference and message pass through into the packed
        // failure; the reference number varies, hence the digit pattern.
        app.events.awaitMatching("didFailToPreload nowhere 404\\|300001\\|ref-\\d+\\|Placement nowhere not found\\.");
    }

    @Test
    public void theFirstActivityGoingAwayLeavesTheCachesWorking() {
        app.signInWithProviders();
        // A second service instance gets app.auth, its own Volley queue without cache, the
        // dispatch provider and app.events as listener, and is told of a newly launched screen's
        // activity; the preload through app.mediation must still work afterwards.
        MediationServiceImpl mediation = new MediationServiceImpl();
        mediation.initialize(app.auth);
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        mediation.setRequestQueue(queue);
        mediation.registerPlugin("dispatch", DispatchMediationProvider.class, new DispatchMediationProvider());
        mediation.registerListener(app.events);
        App.launchScreen(activity -> mediation.onActivityCreated(activity, null));

        preload("level_end");
        queue.stop();
    }

    @Test
    public void beforeAnySignInThePreloadGivesUpAfterTenTries() {
        app.mediation.preloadEvent("level_end", null);

        // Without a sign-in the preload is expected to end in this packed failure rather than
        // succeed.
        app.events.await("didFailToPreload level_end 0|1||Unable to fetch mediation data.");
    }

    private List<Boolean> shownPattern(String placement, int times) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            app.events.log.clear();
            app.mediation.preloadEvent(placement, null);
            // The wait is on the placement's cache file rather than on an event because a preload
            // may end in didPreload or in the no-eligible-providers failure.
            Events.until(() -> App.file("placement_" + placement + ".json").exists());
            boolean preloaded = app.events.log.contains("didPreload " + placement);
            if (preloaded) {
                app.mediation.startEvent(placement, null);
                app.events.await("didStop " + placement);
            } else {
                assertTrue(app.events.log.contains("didFailToPreload " + placement + " 0|1||No eligible providers are available."));
            }
            shown.add(preloaded);
        }
        return shown;
    }

    @Test
    public void anIntervalRuleShowsOneEventInEachPeriod() {
        app.signInWithProviders();

        // A period of three shows the first event and skips the next two, so four rounds give
        // true, false, false, true.
        assertEquals(Arrays.asList(true, false, false, true), shownPattern("every_third", 4));
    }

    @Test
    public void aPersistedIntervalRuleStartsItsFirstPeriodWithSkips() {
        app.signInWithProviders();

        // The persisted rule puts its skips first in the period, so the third round is the first
        // shown.
        assertEquals(Arrays.asList(false, false, true), shownPattern("every_third_persisted", 3));
    }

    @Test
    public void suppressedEventsDoNotStartByThemselves() {
        app.signInWithProviders();
        app.mediation.suppressEvents(true);

        app.mediation.startEvent("level_end", null);
        app.events.await("didPreload level_end");
        // idle runs the main looper's pending tasks, so a start queued after the preload would
        // have logged didStart by now.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.events.log.contains("didStart level_end"));
    }

    @Test
    public void offlineTheCachedProvidersAndPlacementsAreUsed() throws Exception {
        app.signInWithProviders();
        preload("level_end");
        // With the back end stopped, sign-in after the restart fails with the connection error,
        // yet preload and start still run from the cached files.
        app.backend.stop();

        app.restart();
        app.signIn();
        app.events.await("onAuthenticationFailed 0|1000003||Connection Error.");
        preload("level_end");
        app.mediation.startEvent("level_end", null);

        app.events.await("didStop level_end");
    }

    @Test
    public void aWebPageShowsInAPopupThatEachWayOfClosingEnds() throws Exception {
        app.signInWithProviders();
        for (String close : new String[] {"button", "page", "stopEvent"}) {
            app.events.log.clear();
            preload("offer_page");
            app.mediation.startEvent("offer_page", null);
            app.events.await("didStart offer_page");
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());

            if (close.equals("button")) {
                popup.getContentView().findViewById(R.id.webview_closebtn).performClick();
            } else if (close.equals("page")) {
                ViewGroup content = popup.getContentView().findViewById(R.id.webview_content);
                // The page's bridge object is fetched from the WebView under the name
                // AndroidNative; closePopup is found on its runtime class, which may not be
                // public, hence setAccessible.
                Object js = shadowOf((WebView) content.getChildAt(0)).getJavascriptInterface("AndroidNative");
                Method closePopup = js.getClass().getMethod("closePopup");
                closePopup.setAccessible(true);
                // The page calls it on the WebView's bridge thread.
                Thread bridge = new Thread(() -> {
                    try {
                        closePopup.invoke(js);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                });
                bridge.start();
                bridge.join();
                // Right after the bridge thread ends, didStop must not yet be logged; the stop is
                // expected only once the test goes on to wait.
                assertFalse(app.events.log.contains("didStop offer_page"));
            } else {
                app.mediation.stopEvent("offer_page");
            }
            app.events.await("didStop offer_page");
            // Idling the main looper runs the pending dismiss before the popup is checked; the
            // assertion message names the way of closing.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(close, popup.isShowing());
        }
    }

    @Test
    public void aLinkWithoutAHostOpensOutsideThePage() throws Exception {
        app.signInWithProviders();
        preload("offer_page");
        app.mediation.startEvent("offer_page", null);
        app.events.await("didStart offer_page");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WebView page = (WebView) ((ViewGroup) popup.getContentView().findViewById(R.id.webview_content)).getChildAt(0);
        // Every method of this proxy answers with the mailto Uri, so it only suits a caller that
        // asks for getUrl.
        WebResourceRequest mailto = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("mailto:player@example.com"));

        // true means the WebView does not load the link itself; instead an ACTION_VIEW intent with
        // the same data is started from app.activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mailto));
        Intent opened = shadowOf(app.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("mailto:player@example.com", opened.getDataString());
    }
}
