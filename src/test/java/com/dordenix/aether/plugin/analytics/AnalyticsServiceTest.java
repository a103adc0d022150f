/*
 * Checks that the analytics service starts Flurry and AppsFlyer with their keys, forwards events
 * to both, honours a provider filter, and moves events from other threads onto the main looper.
 * With no network, the tests find Flurry's events in the files it keeps under .fstreaming, and
 * AppsFlyer's in the log lines that ShadowLog captures. setUp starts a host and a session with
 * both keys before each test.
 */
package com.dordenix.aether.plugin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import android.util.Base64;

import com.appsflyer.AppsFlyerProperties;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.App;
import com.dordenix.aether.Events;
import com.dordenix.aether.host.AetherHost;
import com.dordenix.aether.plugin.analytics.appsflyer.AppsFlyerProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    // Flurry, once started, keeps the files folder of the first app it ran in for the process.
    private static Path sFlurryStream;
    private AnalyticsService analytics;

    @Before
    public void setUp() throws Exception {
        AetherHost.start();
        analytics = (AnalyticsService) AetherSDK.getService("analytics");
        Map<String, String> keys = new HashMap<>();
        keys.put("flurry", "flurry-key");
        keys.put("appsflyer", "appsflyer-key");
        analytics.startSession(keys);
        if (sFlurryStream == null) {
            // Set only by the first test, so later tests keep reading the folder Flurry went on
            // writing to.
            sFlurryStream = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(".fstreaming");
        }
    }

    /** What Flurry keeps in its stream file while it has no network. */
    private static String flurryKept() {
        // Walks the folder recursively and joins every regular file. ISO-8859-1 maps each byte to
        // one character, so binary content can't fail decoding, and a read error gives an empty
        // string so that until simply polls again.
        try (Stream<Path> files = Files.walk(sFlurryStream)) {
            return files.filter(Files::isRegularFile).map(file -> {
                try {
                    return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    return "";
                }
            }).collect(Collectors.joining());
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean flurryKeptEvent(String name) {
        // The stream holds event names Base64-encoded, so the name is encoded the same way to be
        // found: "opened" becomes "b3BlbmVk". NO_WRAP keeps line breaks out of the encoded name,
        // since they would split the match.
        String encodedName = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return flurryKept().contains("\"fl.event.name\":\"" + encodedName + "\"");
    }

    private static boolean appsFlyerSent(String name) {
        // Matches the debug line logged when AppsFlyer sends the named event.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals("******* sendTrackingWithEvent: " + name));
    }

    private static JSONObject appsFlyerValues(String name) throws JSONException {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // "data: " is six characters, so substring(6) is the JSON body; its eventValue is
            // itself a JSON string and is parsed a second time. Returns null when no such line was
            // logged.
            if (item.msg.startsWith("data: ") && item.msg.contains("\"eventName\":\"" + name + "\"")) {
                return new JSONObject(new JSONObject(item.msg.substring(6)).getString("eventValue"));
            }
        }
        return null;
    }

    @Test
    public void aSessionStartsBothSdksWithTheirKeys() {
        Events.until(() -> flurryKept().contains("\"fl.apikey\":\"flurry-key\""));
        assertEquals("appsflyer-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }

    @Test
    public void eventsReachBothProvidersWithAppsFlyerGettingNumbers() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("count", "5");
        params.put("ratio", "2.5");
        params.put("name", "abc");
        analytics.logEvent("level_up", params);
        analytics.logEvent("opened");

        Events.until(() -> flurryKeptEvent("level_up") && flurryKeptEvent("opened") && appsFlyerSent("opened"));
        // level_up's values are read from its own data line, which this wait makes sure has been
        // logged.
        Events.until(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("\"eventName\":\"level_up\"")));
        JSONObject values = appsFlyerValues("level_up");
        // The strings "5" and "2.5" arrive as numbers while "abc" stays a string. assertEquals(5,
        // ...) compares against an Integer, so a Long or Double 5 would not match.
        assertEquals(5, values.get("count"));
        assertEquals(2.5, values.getDouble("ratio"), 0);
        assertEquals("abc", values.get("name"));
    }

    @Test
    public void theFilterKeepsEventsFromProvidersOutsideTheMask() {
        analytics.setLogEventFilter(AnalyticsService.Provider_Flurry);
        analytics.logEvent("flurry_only");
        analytics.setLogEventFilter(AnalyticsService.Provider_All);
        analytics.logEvent("everyone");

        Events.until(() -> flurryKeptEvent("flurry_only") && flurryKeptEvent("everyone") && appsFlyerSent("everyone"));
        // Checked only after "everyone" reached AppsFlyer, so the earlier event has had its turn.
        assertFalse(appsFlyerSent("flurry_only"));
    }

    @Test
    public void anEventFromAnotherThreadIsLoggedOnTheMainThread() throws Exception {
        Thread background = new Thread(() -> analytics.logEvent("from_background"));
        background.start();
        background.join();
        // Half a second of real time passes without the looper running, so the event is still
        // queued on the main thread.
        Thread.sleep(500);
        assertFalse(appsFlyerSent("from_background"));

        // Posted to the main looper, it runs once that looper does.
        Events.until(() -> appsFlyerSent("from_background"));
    }

    @Test
    public void aSessionAskedForBeforeTheFirstActivityStartsWithItAndOutlivesThatActivity() throws Exception {
        AnalyticsServiceImpl service = new AnalyticsServiceImpl();
        // Built by hand with only the AppsFlyer provider, so no activity has been seen when the
        // session is asked for.
        service.registerPlugin("appsflyer", AppsFlyerProvider.class, new AppsFlyerProvider());
        Map<String, String> keys = Collections.singletonMap("appsflyer", "deferred-key");
        service.startSession(keys);

        // The launch activity is created, destroyed and collected, and the deferred session takes
        // its key during the creation call.
        App.launchScreen(activity -> service.onActivityCreated(activity, null));
        assertEquals("deferred-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        // Asked for again after that activity is gone, the session must still log an event posted
        // from another thread.
        service.startSession(keys);
        Thread background = new Thread(() -> service.logEvent("after_launch"));
        background.start();
        background.join();

        Events.until(() -> appsFlyerSent("after_launch"));
    }
}
