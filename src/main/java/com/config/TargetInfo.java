/*
 * Gathers app, device, locale and network details once per process and serves them as maps, and
 * keeps per-app group values in memory. getGroupInfo merges an app's stored values over the
 * detected systemInfo entries, giving the targeting set that sync queries and statistics payloads
 * carry. All maps are static, and collectInfo fills them once when the singleton is created.
 */
package com.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** App的基本信息. */
public class TargetInfo {
    
    /**
     * 取得实例.
     */
    public static TargetInfo getInstance(Context context) {
        // Only the first Context is used, and collection runs once, from inside the constructor.
        if (null == instance) {
            instance = new TargetInfo(context);
        }
        return instance;
    }
    
    private TargetInfo(Context context) {
        this.context = context;
        collectInfo();
    }
    
    public Map<String, String> getAppInfo() {
        return appInfo;
    }
    
    public Map<String, String> getDeviceInfo() {
        return deviceInfo;
    }
    
    public Map<String, String> getLocalInfo() {
        return localInfo;
    }
    
    /**
     * 按App取得属性组.
     */
    public Map<String, String> getGroupInfo(String appId) {
        // With group data, a fresh copy of systemInfo is overlaid with it, e.g. systemInfo
        // {language=en} and group {language=fr, channel=c1} give {language=fr, channel=c1}.
        // Without group data the shared systemInfo map itself is returned, so changes to the
        // result affect later calls.
        Map<String, String> data = groupInfo.get(appId);
        if (null != data) {
            data = new HashMap<String, String>(systemInfo);
            data.putAll(groupInfo.get(appId));
            return data;
        }
        return systemInfo;
    }
    
    /**
     * 按App保存属性组.
     */
    public void putGroupInfo(String appId, String name, String value) {
        // Any null argument is ignored. Values live only in memory, so they must be set again
        // after each process start.
        if (null == appId || null == name || null == value) {
            return;
        }
        Map<String, String> data = groupInfo.get(appId);
        if (null == data) {
            data = new HashMap<String, String>();
        }
        // A second value for the same name replaces the first.
        data.put(name, value);
        groupInfo.put(appId, data);
    }
    
    private void collectInfo() {
        Log.i(TAG, "Init target info");
        // One try block covers everything, so an exception such as an unknown package name stops
        // collection where it occurs and leaves the maps partly filled.
        try {
            String deviceModel = android.os.Build.DEVICE;
            String releaseVersion = android.os.Build.VERSION.RELEASE;
            String phoneModel = android.os.Build.MODEL;
            String brands = Build.BRAND;
            
            Locale currentLocale = context.getResources()
                    .getConfiguration().locale;
            String language = currentLocale.getLanguage();
            String country = currentLocale.getCountry();
            
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String appIdentifier = packageInfo.packageName;
            String appVersion = packageInfo.versionName;
            String appName = packageInfo.applicationInfo.loadLabel(
                    context.getPackageManager()).toString();
            
            Log.d(TAG, "language=" + language + ",    country=" + country);
            // ConfigApi.putConfig stores appVersion as appVersions so that a caller's value
            // overrides the one set here.
            systemInfo.put("platform", "Android");
            // Null values are skipped in systemInfo, unlike appInfo and deviceInfo below, which
            // may hold nulls.
            if (null != releaseVersion) {
                systemInfo.put("osVersions", releaseVersion);
            }
            if (null != language) {
                systemInfo.put("language", language);
            }
            if (null != country) {
                systemInfo.put("countries", country);
            }
            if (null != deviceModel) {
                systemInfo.put("devices", deviceModel);
            }
            if (null != appVersion) {
                systemInfo.put("appVersions", appVersion);
            }
            
            appInfo.put("name", appName);
            appInfo.put("version", appVersion);
            appInfo.put("appIdentifier", appIdentifier);
            deviceInfo.put("type", "AndroidPhone");
            deviceInfo.put("model", phoneModel);
            deviceInfo.put("brand", brands);
            deviceInfo.put("imei", DeviceUtils.getImei(context));
            deviceInfo.put("imsi", DeviceUtils.getImsi(context));
            deviceInfo.put("os", "Android");
            deviceInfo.put("os_version", releaseVersion);
            deviceInfo.put("jailbreak",
                    DeviceUtils.isJailbroken() ? "true" : "false");
            deviceInfo.put("ua", DeviceUtils.getUserAgent(context));
            deviceInfo.put("mac", DeviceUtils.getMac(context));
            localInfo.put("ip", DeviceUtils.getIp());
            localInfo.put("lang", language);
            localInfo.put("cc", country);
            localInfo.put("net", DeviceUtils.getNetworkType(context));
            localInfo.put("machine", DeviceUtils.getMachine(context));
            // Extra entries are merged last and replace any local entries with the same key.
            Map<String, String> extraInfo = DeviceUtils.getExtraInfo(context);
            if (null != extraInfo) {
                localInfo.putAll(extraInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, "Get target info error:" + e.getMessage());
        }
    }
    
    private static TargetInfo instance = null;
    
    private Context context;
    
    private static String TAG = "CocoaConfig "
            + TargetInfo.class.getSimpleName();
    
    /**
     * Static, so the maps outlive the singleton reference and are shared by every caller; the
     * getters return them without copying.
     */
    private static Map<String, String> appInfo = new HashMap<String, String>();
    
    private static Map<String, String> deviceInfo = new HashMap<String, String>();
    
    private static Map<String, String> localInfo = new HashMap<String, String>();
    
    private static Map<String, String> systemInfo = new HashMap<String, String>();
    
    private static Map<String, Map<String, String>> groupInfo = new HashMap<String, Map<String, String>>();
}
