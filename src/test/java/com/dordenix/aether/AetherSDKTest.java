/*
 * Checks that AetherHost.start registers the SDK's services under their ids, that an unregistered
 * id throws ServiceNotFoundException, and how the locale service formats the default locale. Each
 * test starts the host itself, so none relies on another having run first.
 */
package com.dordenix.aether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.host.AetherHost;
import com.dordenix.aether.plugin.analytics.AnalyticsServiceImpl;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.dordenix.aether.plugin.mediation.MediationServiceImpl;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AetherSDKTest {

    @Test
    public void startLoadsTheFourServices() throws Exception {
        AetherHost.start();

        assertTrue(AetherSDK.getService("auth") instanceof AuthServiceImpl);
        assertTrue(AetherSDK.getService("analytics") instanceof AnalyticsServiceImpl);
        assertTrue(AetherSDK.getService("mediation") instanceof MediationServiceImpl);
        // Only the interface is checked for locale, so any implementation passes.
        assertTrue(AetherSDK.getService("locale") instanceof LocaleService);
    }

    @Test(expected = ServiceNotFoundException.class)
    public void anUnknownServiceIsNotFound() throws Exception {
        AetherHost.start();

        AetherSDK.getService("billing");
    }

    @Test
    public void localeIsLanguageAndCountryWithUSByDefault() throws Exception {
        AetherHost.start();
        LocaleService locale = (LocaleService) AetherSDK.getService("locale");

        // getCurrentLocale reads the default at each call, so a change made after the service was
        // fetched still shows.
        Locale.setDefault(new Locale("fr", "CA"));
        assertEquals("fr-CA", locale.getCurrentLocale());
        // A locale with no country gets US: "de" gives "de-US".
        Locale.setDefault(new Locale("de"));
        assertEquals("de-US", locale.getCurrentLocale());
    }
}
