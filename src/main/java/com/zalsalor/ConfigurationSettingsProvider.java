/*
 * Turns named configuration settings into per-session-type feature decisions, using a
 * platform-specific provider. The first lookup asks OSToolkit's instance to create that provider,
 * which is kept in a static field and reused for every later lookup. Subclasses supply only the
 * raw string lookup.
 */
package com.zalsalor;

public abstract class ConfigurationSettingsProvider {
	private static ConfigurationSettingsProvider instance;

	public static String getConfigurationSettingValue(String configurationSetting) {
		if(instance == null)
			instance = OSToolkit.getInstance().createConfigurationSettingsProvider();

		return instance.get(configurationSetting);
	}

	protected abstract String get(String configurationSetting);

	public static boolean shouldShowBalloonOnConnect(SessionType sessionType) {
		return true;
	}

	public static boolean shouldSuspendControlAtStartup(SessionType sessionType) {
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or null setting
		// counts as off. The global key turns this on for every session type, and per-type keys
		// can only add to it.
		if(Boolean.parseBoolean(getConfigurationSettingValue(Constants.SuspendControlAtStartupKey)))
			return true;

		if(sessionType == SessionType.Support && Boolean.parseBoolean(getConfigurationSettingValue("SupportSuspendControlAtStartup")))
			return true;

		if(sessionType == SessionType.Meeting && Boolean.parseBoolean(getConfigurationSettingValue("MeetingSuspendControlAtStartup")))
			return true;

		if(sessionType == SessionType.Access && Boolean.parseBoolean(getConfigurationSettingValue("AccessSuspendControlAtStartup")))
			return true;

		return false;
	}

	public static boolean shouldHideWallpaperOnConnect(SessionType sessionType) {
		// Here the global key must be on, and Support and Access also need their own key. For
		// example, global "true" with SupportHideWallpaperOnConnect missing gives false for
		// Support, while Meeting gets true.
		if(!Boolean.parseBoolean(getConfigurationSettingValue("HideWallpaperOnConnect")))
			return false;

		if(sessionType == SessionType.Support && !Boolean.parseBoolean(getConfigurationSettingValue("SupportHideWallpaperOnConnect")))
			return false;

		if(sessionType == SessionType.Access && !Boolean.parseBoolean(getConfigurationSettingValue("AccessHideWallpaperOnConnect")))
			return false;

		return true;
	}

	public static boolean shouldShowUnderControlBanner(SessionType sessionType) {
		return true;
	}

	public static boolean shouldShowSystemTrayIcon(SessionType sessionType) {
		return true;
	}

	public static boolean shouldAutoConsentIfUserProcessNotRunning(SessionType sessionType) {
		// Either the global key or the matching per-type key is enough.
		if(Boolean.parseBoolean(getConfigurationSettingValue("AutoConsentIfUserProcessNotRunning")))
			return true;

		if(sessionType == SessionType.Access && Boolean.parseBoolean(getConfigurationSettingValue("AccessAutoConsentIfUserProcessNotRunning")))
			return true;

		if(sessionType == SessionType.Support && Boolean.parseBoolean(getConfigurationSettingValue("SupportAutoConsentIfUserProcessNotRunning")))
			return true;

		return false;
	}

}
