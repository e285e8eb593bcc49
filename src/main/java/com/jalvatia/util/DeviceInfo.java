/*
 * Reads device, telephony, network, display and locale properties through the application Context;
 * each getter asks the platform at call time, and only the context and user agent are fixed when
 * the object is built. init creates the single instance once and ignores later calls, even ones
 * with a different user agent. The identifier getters (IMEI, IMSI, MAC, Android id) turn a missing
 * or withheld value into an empty string, so those request parameters are never null.
 */
package com.jalvatia.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.jalvatia.engine.NetworkState;
import com.jalvatia.security.Signer;

import java.util.Locale;

/**
 * The device parameters every request carries. Built once by ContextHelper.init; until then
 * getInstance() is null and requests carry none.
 */
public class DeviceInfo {

	/**
	 * Null until init runs; getInstance reads it without synchronization.
	 */
	private static DeviceInfo instance;

	private final Context context;
	private final String userAgent;

	DeviceInfo(Context context, String userAgent) {
		this.context = context;
		// http.agent is the JVM's default HTTP user agent property; when it is unset, an empty
		// string is stored.
		this.userAgent = userAgent != null ? userAgent : System.getProperty("http.agent", "");
	}

	static synchronized void init(Context context, String userAgent) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the singleton holds no
			// Activity.
			instance = new DeviceInfo(context.getApplicationContext(), userAgent);
		}
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Identifiers the platform withholds without the phone permission are sent empty.
	 */
	public String getImei() {
		try {
			String imei = telephony().getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getImsi() {
		try {
			String imsi = telephony().getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getIsp() {
		return telephony().getNetworkOperatorName();
	}

	public String getWifiMac() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// getConnectionInfo is called twice: once for the null check, then again to read the MAC.
		String mac = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
		return mac == null ? "" : mac;
	}

	public String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public String getUniqueId() {
		// The three identifiers are joined with no separator before hashing; an empty one just
		// drops out, so the hash changes if an identifier later becomes readable.
		return Signer.md5Hex(getAndroidId() + getWifiMac() + getImei());
	}

	public int getNetworkType() {
		// Wi-Fi is checked first because isNetworkConnected is also true on Wi-Fi.
		if (AdUtils.isWifiConnected(context)) {
			return NetworkState.TYPE_WIFI;
		}
		return AdUtils.isNetworkConnected(context) ? NetworkState.TYPE_MOBILE : NetworkState.TYPE_NONE;
	}

	public boolean isPad() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large screen layouts both count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getBrand() {
		return Build.BRAND;
	}

	public String[] getScreenSize() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new String[] { String.valueOf(dm.widthPixels), String.valueOf(dm.heightPixels) };
	}

	public float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * cell id, mcc, mnc, lac and the mobile network type; null when the cell is not known.
	 */
	public String[] getCellInfo() {
		try {
			TelephonyManager tm = telephony();
			String operator = tm.getNetworkOperator();
			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			// The operator string is the MCC followed by the MNC, so fewer than five characters
			// cannot hold both; on phones without GSM the cast fails and is caught below.
			if (location == null || operator == null || operator.length() < 5) {
				return null;
			}
			// Example: operator "12345" gives mcc "123" and mnc "45".
			return new String[] { String.valueOf(location.getCid()), operator.substring(0, 3),
					operator.substring(3), String.valueOf(location.getLac()), String.valueOf(tm.getNetworkType()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public String getUserAgent() {
		return userAgent;
	}
}
