/*
 * Builds JWTs by hand and checks how AetherToken.fromJWT reads the payload, when it refuses its
 * input, and its renewal and expiry timing.
 */
package com.dordenix.aether.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AetherTokenTest {

    static String jwt(String payload) {
        // Only the middle part is Base64 of the payload; the header and signature are single
        // letters.
        return "h." + Base64.getEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".s";
    }

    static String jwtExpiringIn(long seconds) {
        // exp is in Unix seconds, now plus the offset; svc is a JSON string holding an array, here
        // an empty one.
        return jwt("{\"uid\":\"u1\",\"tk\":\"t1\",\"exp\":" + (System.currentTimeMillis() / 1000 + seconds) + ",\"svc\":\"[]\"}");
    }

    @Test
    public void thePayloadGivesUidSessionExpiryAndCompleteServiceEntries() {
        // The svc array is a string inside the payload, so its quotes are escaped once for that
        // string and again for Java. The telemetry entry has no url and is expected to be dropped.
        String svc = "[{\\\"svc\\\":\\\"mediation\\\",\\\"uid\\\":\\\"u1\\\",\\\"url\\\":\\\"http://m\\\"},{\\\"svc\\\":\\\"telemetry\\\",\\\"uid\\\":\\\"u1\\\"}]";
        AetherToken token = AetherToken.fromJWT(jwt("{\"uid\":\"u1\",\"tk\":\"t1\",\"exp\":1000,\"svc\":\"" + svc + "\"}"));

        assertEquals("u1", token.getUID());
        assertEquals("t1", token.getToken());
        // An exp of 1000 s becomes 1000000 ms in the Date.
        assertEquals(1000000L, token.getExpiry().getTime());
        assertEquals(1, token.getServices().length);
        assertEquals("http://m", token.getServices()[0].getUrl());
    }

    @Test
    public void aUrlSafePayloadIsRead() {
        String payload = "{\"uid\":\"u??>\",\"tk\":\"t1\",\"exp\":1000,\"svc\":\"[]\"}";
        // URL-safe Base64 writes - and _ where the standard alphabet has + and /.
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));

        assertEquals("u??>", AetherToken.fromJWT("h." + body + ".s").getUID());
    }

    @Test
    public void aPayloadThatIsNotTheTokensJsonGivesNoToken() {
        // A payload missing tk, exp and svc gives null rather than an exception.
        assertNull(AetherToken.fromJWT(jwt("{\"uid\":\"u1\"}")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTokenWithoutThreePartsIsRefused() {
        AetherToken.fromJWT("h.p");
    }

    @Test
    public void renewalIsDueThirtySecondsBeforeExpiry() {
        AetherToken fresh = AetherToken.fromJWT(jwtExpiringIn(60));
        AetherToken closeToExpiry = AetherToken.fromJWT(jwtExpiringIn(20));
        AetherToken expired = AetherToken.fromJWT(jwtExpiringIn(-1));

        // Renewal is due when less than 30 s remain: a token with 60 s left is not due, one with
        // 20 s left is due though not yet expired, and one at -1 s is expired.
        assertFalse(fresh.shouldReauth());
        assertTrue(closeToExpiry.shouldReauth());
        assertFalse(closeToExpiry.isExpired());
        assertTrue(expired.isExpired());
    }
}
