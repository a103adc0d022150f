/*
 * Checks how an account merges identities and when it counts as logged in, using tokens built by
 * AetherTokenTest's helpers.
 */
package com.dordenix.aether.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AetherAccountTest {

    @Test
    public void anIdentityOfTheSameTypeAndIdReplacesTheEarlierOne() {
        AetherAccount account = new AetherAccount();
        account.addIdentity(new UserPwIdentity("player", "old"));
        account.addIdentity(new CustomIdentity("player"));
        // Replacing the earlier player/old USERPW identity removes it and appends the new one, so
        // CUSTOM moves to index 0 and the list holds two.
        account.addIdentity(new UserPwIdentity("player", "new"));

        List<AetherIdentity> ids = account.getIdentities();
        assertEquals(2, ids.size());
        assertEquals(AetherIdentityType.CUSTOM, ids.get(0).getType());
        assertEquals("new", ids.get(1).getToken());
    }

    @Test
    public void onlyAnUnexpiredTokenIsLoggedIn() {
        AetherAccount account = new AetherAccount();
        assertFalse(account.isLoggedIn());

        // A token that expired a second ago doesn't count as logged in; one with 60 more seconds
        // does.
        account.setToken(AetherToken.fromJWT(AetherTokenTest.jwtExpiringIn(-1)));
        assertFalse(account.isLoggedIn());

        account.setToken(AetherToken.fromJWT(AetherTokenTest.jwtExpiringIn(60)));
        assertTrue(account.isLoggedIn());
    }
}
