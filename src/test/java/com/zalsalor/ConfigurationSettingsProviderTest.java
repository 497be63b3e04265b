/*
 * Checks how ConfigurationSettingsProvider reads settings: a shipped value is replaced by a system
 * property of the same name, a switch can be turned on for every session type by a general key or
 * for one type by a prefixed key, and hiding the wallpaper needs the general key. Each test sets
 * system properties and the AfterEach method clears the listed keys, so KEYS must include every
 * property a test sets.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigurationSettingsProviderTest {
    private static final List<String> KEYS = List.of(
        "MaxRetrySleepMilliseconds",
        "SuspendControlAtStartup", "SupportSuspendControlAtStartup", "MeetingSuspendControlAtStartup", "AccessSuspendControlAtStartup",
        "HideWallpaperOnConnect", "SupportHideWallpaperOnConnect", "AccessHideWallpaperOnConnect",
        "AutoConsentIfUserProcessNotRunning", "AccessAutoConsentIfUserProcessNotRunning", "SupportAutoConsentIfUserProcessNotRunning");

    @AfterEach
    void clear() {
        KEYS.forEach(System::clearProperty);
    }

    @Test
    void shippedSettingsAreOverriddenBySystemProperties() {
        // The shipped value is 30000 until a system property of the same name overrides it, and an
        // unknown key yields null.
        assertEquals("30000", ConfigurationSettingsProvider.getConfigurationSettingValue("MaxRetrySleepMilliseconds"));
        System.setProperty("MaxRetrySleepMilliseconds", "5");
        assertEquals("5", ConfigurationSettingsProvider.getConfigurationSettingValue("MaxRetrySleepMilliseconds"));
        assertNull(ConfigurationSettingsProvider.getConfigurationSettingValue("NoSuchSetting"));
    }

    @Test
    void suspendControlAndAutoConsentAddPerSessionType() {
        for (SessionType type : SessionType.values()) {
            assertFalse(ConfigurationSettingsProvider.shouldSuspendControlAtStartup(type));
            assertFalse(ConfigurationSettingsProvider.shouldAutoConsentIfUserProcessNotRunning(type));
        }

        // "TRUE" in capitals is expected to count as true.
        System.setProperty("MeetingSuspendControlAtStartup", "TRUE");
        System.setProperty("AccessAutoConsentIfUserProcessNotRunning", "true");
        assertTrue(ConfigurationSettingsProvider.shouldSuspendControlAtStartup(SessionType.Meeting));
        assertFalse(ConfigurationSettingsProvider.shouldSuspendControlAtStartup(SessionType.Support));
        assertTrue(ConfigurationSettingsProvider.shouldAutoConsentIfUserProcessNotRunning(SessionType.Access));
        assertFalse(ConfigurationSettingsProvider.shouldAutoConsentIfUserProcessNotRunning(SessionType.Meeting));

        // Once the general key is set, every session type returns true, whatever its prefixed key
        // holds.
        System.setProperty("SuspendControlAtStartup", "true");
        System.setProperty("AutoConsentIfUserProcessNotRunning", "true");
        for (SessionType type : SessionType.values()) {
            assertTrue(ConfigurationSettingsProvider.shouldSuspendControlAtStartup(type));
            assertTrue(ConfigurationSettingsProvider.shouldAutoConsentIfUserProcessNotRunning(type));
        }
    }

    @Test
    void hideWallpaperNeedsTheGeneralKeyAndTheTypeKey() {
        // The prefixed key alone is not enough to hide the wallpaper.
        System.setProperty("SupportHideWallpaperOnConnect", "true");
        assertFalse(ConfigurationSettingsProvider.shouldHideWallpaperOnConnect(SessionType.Support));

        System.setProperty("HideWallpaperOnConnect", "true");
        assertTrue(ConfigurationSettingsProvider.shouldHideWallpaperOnConnect(SessionType.Support));
        assertTrue(ConfigurationSettingsProvider.shouldHideWallpaperOnConnect(SessionType.Meeting));
        // With the general key set, Support and Meeting hide the wallpaper but Access does not,
        // even though no Access key is set.
        assertFalse(ConfigurationSettingsProvider.shouldHideWallpaperOnConnect(SessionType.Access));
    }
}
