/*
 * Registers as the "locale" service plugin and reports the device's default locale as a
 * language-country tag. The registration, request-queue and activity-listener overrides do nothing
 * or return null.
 */
package com.dordenix.aether.plugin.locale;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;

import java.util.Locale;

@AetherPlugin(id = "locale", type = AetherPluginType.Service)
public class LocaleServiceImpl implements LocaleService
{
    public LocaleServiceImpl()
    {

    }

    @Override
    public void registerPlugin(String id, Class<?> pluginCls, Object plugin)
    {
    }

    @Override
    public void setRequestQueue(RequestQueue requestQueue)
    {
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener()
    {
        return null;
    }

    @Override
    public String getCurrentLocale()
    {
        String country = Locale.getDefault().getCountry();
        // A default locale with no country falls back to "US". For example, a language-only "en"
        // yields "en-US", while fr_CA yields "fr-CA".
        return Locale.getDefault().getLanguage() + "-" + (country.length() == 0? "US" : country);
    }
}
