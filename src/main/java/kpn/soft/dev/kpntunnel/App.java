/*
 * Reads the app's settings through static getters over the default shared preferences, which
 * onCreate loads once. Each getter names one key and its default: booleans default to false, and
 * numbers are stored as text and parsed. No getter may run before Application.onCreate has set the
 * shared field, or it throws NullPointerException.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {

	/**
	 * Set only in onCreate and read by every getter below.
	 */
	private static SharedPreferences settings;

	@Override
	public void onCreate() {
		super.onCreate();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
	}

	private static boolean isEnabled(String key) {
		return settings.getBoolean(key, false);
	}

	private static String getText(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	/**
	 * Example: with socks_port unset, "1080" is parsed to 1080. A stored non-numeric or empty text
	 * throws NumberFormatException to the caller.
	 */
	private static int getNumber(String key, String defaultValue) {
		return Integer.parseInt(getText(key, defaultValue));
	}

	public static boolean isAuxiliaryThreadEnabled() { return isEnabled("auxiliary_thread"); }

	public static boolean isWakeLockEnabled() { return isEnabled("wake_lock"); }

	public static boolean isDnsForwardEnabled() { return isEnabled("dns_forward"); }

	public static boolean isCustomDnsEnabled() { return isEnabled("custom_dns"); }

	public static String getPrimaryDns() { return getText("primary_dns", "8.8.8.8"); }

	public static String getSecondaryDns() { return getText("secondary_dns", "8.8.4.4"); }

	public static int getSocksPort() { return getNumber("socks_port", "1080"); }

	public static String getUdpgwPort() { return getText("udpgw_port", ""); }

	public static boolean isRingtoneEnabled() { return isEnabled("ringtone"); }

	public static int getConnectTimeout() { return getNumber("connect_timeout", "30"); }

	public static String getSshHost() { return getText("ssh_host", ""); }

	public static int getSshPort() { return getNumber("ssh_port", "22"); }

	public static int getLocalProxyPort() { return getNumber("local_proxy_port", "8080"); }

	public static boolean isCompressionEnabled() { return isEnabled("compression"); }

	public static boolean isPrivacyMode() { return isEnabled("privacy_mode"); }

	public static String getSshUser() { return getText("ssh_user", ""); }

	public static String getSshPassword() { return getText("ssh_password", ""); }

	public static String getRemoteCommand() { return getText("remote_command", ""); }

	/**
	 * ConnectThread compares this with "global" and "vpn". Any other value, including the default
	 * "socks", leaves plain SOCKS routing.
	 */
	public static String getRoutingMode() { return getText("routing_mode", "socks"); }
}
