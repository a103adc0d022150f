/*
 * Turns each auth and mediation listener call into one line of text, the callback name followed by
 * its key values, so tests can wait for or match exact strings. until drives Robolectric's main
 * looper, because callbacks posted there run only while the test advances it. await, await with a
 * rival event, and awaitMatching all wrap until, and on a timeout they rethrow with the whole log
 * attached. Tests register one Events with both services and read log directly when they need
 * counts.
 */
package com.dordenix.aether;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Records the SDK's listener calls as lines of text, and waits for them on the main looper. */
public class Events implements AuthService.Listener, MediationService.Listener {
    /**
     * Copy-on-write, so callbacks adding lines from other threads never break a stream that until
     * is reading at the same time.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** Runs the main looper, its clock going faster than real time, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // The limit is 60 s of real time, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass moves the looper clock 100 ms and runs the tasks that are due, while
            // sleeping only 5 ms of real time. Timed work 20 s ahead, such as a token renewal,
            // therefore arrives after about 200 passes, roughly one second of sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep lets network and other background threads make progress between
                // passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void await(String event) {
        // With no rival event: log never holds null, so log.contains(null) is always false.
        await(event, null);
    }

    /** Waits for an event that matches the pattern. */
    public void awaitMatching(String regex) {
        try {
            until(() -> log.stream().anyMatch(event -> event.matches(regex)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " waiting for " + regex + ": " + log);
        }
    }

    /** Waits for the event, and fails on the way if the other comes first. */
    public void await(String event, String instead) {
        try {
            until(() -> {
                // The rival is checked before the event, so if both are already present the wait
                // fails.
                if (log.contains(instead)) {
                    fail(instead + " came first");
                }
                return log.contains(event);
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " waiting for " + event + ": " + log);
        }
    }

    private static String pack(int status, long code, String refId, String msg) {
        // Joins the fields with bars, printing null as "null": pack(401, 200006, "ref-7", "Invalid
        // credentials.") gives "401|200006|ref-7|Invalid credentials.".
        return status + "|" + code + "|" + refId + "|" + msg;
    }

    private static String pack(MediationError error) {
        return pack(error.getStatusCode(), error.getErrCode(), error.getRefId(), error.getMsg());
    }

    @Override public void onAuthenticated(AetherAccount account) { log.add("onAuthenticated " + account.getUID()); }
    @Override public void onAuthenticationRenewed(AetherAccount account) { log.add("onAuthenticationRenewed " + account.getUID()); }
    @Override public void onAuthenticationFailed(int status, long code, String refId, String msg) { log.add("onAuthenticationFailed " + pack(status, code, refId, msg)); }
    @Override public void onLinkIdentity() { log.add("onLinkIdentity"); }
    @Override public void onLinkIdentityFailed(int status, long code, String refId, String msg) { log.add("onLinkIdentityFailed " + pack(status, code, refId, msg)); }

    /**
     * Mediation lines keep the placement id and drop the source and options.
     */
    @Override public void didPreload(Object source, String placementId, JSONObject options) { log.add("didPreload " + placementId); }
    @Override public void didFailToPreload(Object source, String placementId, MediationError error) { log.add("didFailToPreload " + placementId + " " + pack(error)); }
    @Override public void didChangeAvailability(Object source, String placementId, JSONObject options, Boolean newValue) { log.add("didChangeAvailability " + placementId + " " + newValue); }
    @Override public void didStart(Object source, String placementId, JSONObject options) { log.add("didStart " + placementId); }
    @Override public void didFailToStart(Object source, String placementId, MediationError error) { log.add("didFailToStart " + placementId + " " + pack(error)); }
    @Override public void didClick(Object source, String placementId, JSONObject options) { log.add("didClick " + placementId); }
    @Override public void didStop(Object source, String placementId, JSONObject options) { log.add("didStop " + placementId); }
    @Override public void didFailReward(Object source, String placementId, MediationError error) { log.add("didFailReward " + placementId + " " + pack(error)); }
    @Override public void didFailToInit(Object source, MediationError error) { log.add("didFailToInit " + pack(error)); }

    @Override
    public void didConfirmReward(Object source, String placementId, JSONObject options, List<RewardItem> rewards) {
        // Two rewards on placement p1, coins with quantity 5 and gems with quantity 1, log
        // "didConfirmReward p1 coins:5 gems:1"; an empty list logs just the name and placement.
        StringBuilder items = new StringBuilder();
        for (RewardItem reward : rewards) {
            items.append(" ").append(reward.getRewardType()).append(":").append(reward.getRewardQty());
        }
        log.add("didConfirmReward " + placementId + items);
    }
}
