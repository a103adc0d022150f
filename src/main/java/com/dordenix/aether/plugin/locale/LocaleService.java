/*
 * Reports the current default locale as language and country, with US as the fallback country.
 */
package com.dordenix.aether.plugin.locale;

import com.dordenix.aether.core.AetherServicePlugin;

public interface LocaleService extends AetherServicePlugin {
    String getCurrentLocale();
}
