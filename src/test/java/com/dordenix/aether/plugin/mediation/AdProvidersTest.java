/*
 * Drives AdMob and ironSource placements through app.mediation under Robolectric and checks the
 * lines logged in app.events.log and the popup windows that banners open. Each test gets a new App
 * signed in by setUp and stops its back end afterwards. show runs a placement from preload to
 * didStop, while startBanner stops at didStart and waits for a showing popup. Event order is
 * checked by comparing indexOf positions in one log list.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.dordenix.aether.App;
import com.dordenix.aether.Events;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = new App();
        // Each test body begins signed in; the ironSource test expects the SDK's init and
        // setUserId lines to be logged by then.
        app.signInWithProviders();
    }

    @After
    public void tearDown() {
        app.backend.stop();
    }

    /** Preloads and starts the placement, then waits until it has stopped. */
    private List<String> show(String placement) {
        // Clearing first keeps earlier lines out of the caller's indexOf checks; the list returned
        // is app.events.log itself.
        app.events.log.clear();
        app.mediation.preloadEvent(placement, null);
        app.events.await("didPreload " + placement);
        app.mediation.startEvent(placement, null);
        // Waiting for didStop suits only placements that end on their own; banners use startBanner
        // instead.
        app.events.await("didStop " + placement);
        return app.events.log;
    }

    private void startBanner(String placement) {
        app.mediation.preloadEvent(placement, null);
        app.events.await("didPreload " + placement);
        app.mediation.startEvent(placement, null);
        app.events.await("didStart " + placement);
        // The banner's popup may show after didStart is logged, so this polls until the latest
        // popup exists and is showing.
        Events.until(() -> shownPopup() != null && shownPopup().isShowing());
    }

    private static PopupWindow shownPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static int gravity(PopupWindow popup) {
        // The popup's root view is attached through the window manager, so its params are
        // WindowManager.LayoutParams holding the gravity it was shown with; AetherBannerAdTest
        // reuses this helper.
        return ((android.view.WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity;
    }

    private static boolean ironSourceLogged(String message) {
        // Messages must match whole, not as prefixes.
        return ShadowLog.getLogsForTag("IronSource").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void anAdmobInterstitialStartsAndStopsWhenClosed() {
        List<String> log = show("admob_interstitial");

        assertTrue(log.indexOf("didStart admob_interstitial") < log.indexOf("didStop admob_interstitial"));
    }

    @Test
    public void anAdmobRewardedVideoConfirmsTheSdksReward() {
        List<String> log = show("admob_rvideo");

        // A reward line reads didConfirmReward, the placement, then name:amount, and must fall
        // between the start and the stop.
        assertTrue(log.indexOf("didStart admob_rvideo") < log.indexOf("didConfirmReward admob_rvideo coins:10"));
        assertTrue(log.indexOf("didConfirmReward admob_rvideo coins:10") < log.indexOf("didStop admob_rvideo"));
    }

    @Test
    public void anAdmobBannerShowsAtItsPositionUntilStopped() {
        startBanner("admob_banner");
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(shownPopup()));

        // Back from the page a tap opened, and past a refresh that failed, the banner is still up.
        shownPopup().getContentView().performClick();
        app.events.await("didClick admob_banner");
        MobileAds.failNextLoad(3);
        // idleFor advances the main looper's clock by a minute and runs each task due in that
        // span, so any refresh that falls due has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(app.events.log.toString(), app.events.log.stream().anyMatch(event -> event.startsWith("didStop") || event.startsWith("didFail")));
        assertTrue(shownPopup().isShowing());

        app.mediation.stopEvent("admob_banner");

        app.events.await("didStop admob_banner");
        Events.until(() -> !shownPopup().isShowing());

        // Stopped before its start has run, it has nothing on screen yet.
        app.events.log.clear();
        app.mediation.preloadEvent("admob_banner", null);
        app.events.await("didPreload admob_banner");
        app.mediation.startEvent("admob_banner", null);
        // There is no wait for didStart here, yet didStop must still follow.
        app.mediation.stopEvent("admob_banner");
        app.events.await("didStop admob_banner");
    }

    @Test
    public void ironSourceStartsWithTheConfiguredKeyAndTheAccountsUid() {
        assertTrue(ironSourceLogged("init ironsrc-app-key"));
        // The user id handed to the SDK is the signed-in account's UID.
        assertTrue(ironSourceLogged("setUserId " + app.auth.getAccount().getUID()));
    }

    @Test
    public void anIronSourceInterstitialConfirmsItsConfiguredRewardsBeforeStopping() {
        List<String> log = show("is_interstitial");

        // gems:2 is the placement's configured reward, not the SDK's.
        assertTrue(log.indexOf("didStart is_interstitial") < log.indexOf("didConfirmReward is_interstitial gems:2"));
        assertTrue(log.indexOf("didConfirmReward is_interstitial gems:2") < log.indexOf("didStop is_interstitial"));
    }

    @Test
    public void anIronSourceRewardedVideoConfirmsItsConfiguredRewardsOrElseTheSdks() {
        assertTrue(show("is_rvideo").contains("didConfirmReward is_rvideo coins:10"));

        List<String> log = show("is_rvideo_rewarded");
        assertTrue(log.contains("didConfirmReward is_rvideo_rewarded gems:4"));
        // Exactly one reward line means the configured gems:4 replaces the SDK's reward rather
        // than joining it.
        assertEquals(1, log.stream().filter(event -> event.startsWith("didConfirmReward")).count());
    }

    @Test
    public void offerwallCreditsBecomeEachConfiguredRewardTimesTheCreditsOrPlainCredits() {
        assertTrue(show("is_crosspromo").contains("didConfirmReward is_crosspromo gems:15"));
        assertTrue(show("is_crosspromo_plain").contains("didConfirmReward is_crosspromo_plain credits:3"));
    }

    @Test
    public void anIronSourceBannerShowsReportsClicksAndIsDestroyedWhenReplacedOrStopped() {
        startBanner("is_banner");
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity(shownPopup()));
        View banner = shownPopup().getContentView();
        assertTrue(banner instanceof IronSourceBannerLayout);

        banner.performClick();
        app.events.await("didClick is_banner");
        // The click also reaches the back end as a mediation:click telemetry event, which arrives
        // asynchronously, hence the polling.
        Events.until(() -> app.backend.telemetry.stream().anyMatch(event -> event.optString("k").equals("mediation:click")));

        // Preloaded again, the banner on screen gives way to the new one.
        app.events.log.clear();
        startBanner("is_banner");
        // The second start must destroy the first banner's layout, and stopping then destroys the
        // second.
        assertTrue(((IronSourceBannerLayout) banner).isDestroyed());
        View second = shownPopup().getContentView();

        app.mediation.stopEvent("is_banner");
        app.events.await("didStop is_banner");
        assertTrue(((IronSourceBannerLayout) second).isDestroyed());
    }

    @Test
    public void theActivitysResumeAndPauseReachIronSource() {
        app.activity.pause();
        assertTrue(ironSourceLogged("onPause"));

        app.activity.resume();
        assertTrue(ironSourceLogged("onResume"));
    }

    @Test
    public void ironSourceLoadAndShowFailuresReachTheListeners() {
        IronSource.failNextCall(508, "No fill");
        app.mediation.preloadEvent("is_interstitial", null);
        // Failures are packed as status|code|refId|message: the SDK's 508 does not appear, only
        // its message, under status 0 and code 1.
        app.events.await("didFailToPreload is_interstitial 0|1||No fill");

        app.mediation.preloadEvent("is_interstitial", null);
        app.events.await("didPreload is_interstitial");
        IronSource.failNextCall(509, "Show failed");
        app.mediation.startEvent("is_interstitial", null);
        // A show failure after a good preload gives code 300003 and no didStart.
        app.events.await("didFailToStart is_interstitial 0|300003||Show failed");
        assertFalse(app.events.log.contains("didStart is_interstitial"));
    }
}
