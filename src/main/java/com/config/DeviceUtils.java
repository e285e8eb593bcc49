package com.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备与网络信息，取不到时为空串.
 */
class DeviceUtils {
    
    private static final String TAG = "CocoaConfig "
            + DeviceUtils.class.getSimpleName();
    
    @SuppressWarnings("deprecation")
    static String getImei(Context context) {
        try {
            return text(telephony(context).getDeviceId());
        } catch (Exception e) {
            Log.w(TAG, "imei error:" + e.getMessage());
            return "";
        }
    }
    
    static String getImsi(Context context) {
        try {
            return text(telephony(context).getSubscriberId());
        } catch (Exception e) {
            Log.w(TAG, "imsi error:" + e.getMessage());
            return "";
        }
    }
    
    /**
     * 是否已root（存在su）.
     */
    static boolean isJailbroken() {
        return new File("/system/bin/su").exists()
                || new File("/system/xbin/su").exists();
    }
    
    static String getUserAgent(Context context) {
        try {
            return text(WebSettings.getDefaultUserAgent(context));
        } catch (Exception e) {
            Log.w(TAG, "ua error:" + e.getMessage());
            return "";
        }
    }
    
    @SuppressWarnings("deprecation")
    static String getMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return text(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            Log.w(TAG, "mac error:" + e.getMessage());
            return "";
        }
    }
    
    /**
     * 本机第一个非回环的IPv4地址.
     */
    static String getIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface
                    .getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni
                        .getInetAddresses())) {
                    if (!address.isLoopbackAddress()
                            && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ip error:" + e.getMessage());
        }
        return "";
    }
    
    @SuppressWarnings("deprecation")
    static String getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            return null == info ? "" : text(info.getTypeName());
        } catch (Exception e) {
            Log.w(TAG, "net error:" + e.getMessage());
            return "";
        }
    }
    
    /**
     * 本机标识（ANDROID_ID）.
     */
    static String getMachine(Context context) {
        return text(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }
    
    /**
     * 运营商与屏幕尺寸.
     */
    static Map<String, String> getExtraInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        try {
            info.put("carrier", text(telephony(context).getNetworkOperatorName()));
        } catch (Exception e) {
            Log.w(TAG, "carrier error:" + e.getMessage());
        }
        return info;
    }
    
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    private static String text(String value) {
        return null == value ? "" : value;
    }
}
