/*
 * Builds a signed query string from the common device fields, an optional extra Bundle and a raw
 * query given at construction. buildUrl layers them in that order into one Bundle, so extra
 * entries override common ones and query pairs override both, then signs the result into bt and
 * encodes each value. The returned text starts with ? and has no base URL; getBaseUrl is separate
 * and buildUrl does not use it.
 */
package com.jalvatia.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.config.AppConfig;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.Logger;
import com.jalvatia.security.Signer;

import java.net.URLEncoder;
import java.util.Set;

public class ParamUrlBuilder {
    private static final String TAG = ParamUrlBuilder.class.getName();
    /**
     * Null means no extra parameters; the Bundle is kept by reference until addQueryParams copies
     * its entries.
     */
    private Bundle extraParams = null;
    private String query = null;

    public ParamUrlBuilder(String query) {
        this.query = query;
    }

    public String getBaseUrl() {
        return AppConfig.baseUrl;
    }

    /**
     * 采用setter注入，可以添加额外的参数
     */
    public void setExtraParams(Bundle extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * 为请求添加查询字符串参数
     */
    public void addQueryParams(Bundle params) {
        // Extra entries go in before the query pairs, so a query key with the same name wins.
        if (this.extraParams != null) {
            params.putAll(this.extraParams);
        }
        if (!TextUtils.isEmpty(query)) {
            // The query is split as written, with no URL decoding, so escapes in values are
            // encoded a second time in buildUrl, e.g. a=b%20c is sent as a=b%2520c.
            String[] queryString = query.split("&");
            for (String paramString : queryString) {
                // Values are kept as written, from the first "=" on. A pair without "=" gets an
                // empty value.
                String[] kvString = paramString.split("=", 2);
                if (kvString.length == 2) {
                    params.putString(kvString[0], kvString[1]);
                } else {
                    params.putString(kvString[0], "");
                }
            }
        }
    }

    /**
     * 添加通用请求参数；生成签名；生成URL
     */
    public String buildUrl() {
        Bundle params = new Bundle();
        addCommonParams(params);
        addQueryParams(params);

        // The signature covers every entry, empty values included, and is taken before bt is
        // added.
        String sign = Signer.buildSignature(params);
        params.putString("bt", sign);

        Set<String> keys = params.keySet();
        StringBuilder queryBuilder = new StringBuilder();
        for (String key : keys) {
            // Non-empty values are encoded with the platform default charset; keys are appended as
            // they are.
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                queryBuilder.append("&").append(key).append("=").append(URLEncoder.encode(value));
            } else {
                queryBuilder.append("&").append(key).append("=").append("");
            }
        }

        String q = queryBuilder.toString();
        if (!TextUtils.isEmpty(q)) {
            // bt is put on every call, so q is not empty and its first & becomes ?.
            q = q.replaceFirst("&", "?");
        }

        Logger.info(TAG, "[[request]]:" + q);
        return q;
    }

    /**
     * 添加通用参数
     */
    public final static void addCommonParams(Bundle params) {
        // Same fields as AdRequestBase.commonParams, without the model, screen and locale fields that
        // SignedUrlBuilder adds.
        DeviceInfo info = DeviceInfo.getInstance();
        // Without a DeviceInfo instance no common field is added, and buildUrl signs only the
        // extra and query pairs.
        if (info == null) {
            return;
        }
        params.putString(AdRequestBase.PARAMETER_UNIQID, info.getUniqueId());
        params.putString(AdRequestBase.PARAMETER_WMAC, info.getWifiMac());
        params.putString(AdRequestBase.PARAMETER_IMEI,
                info.getImei());
        String deviceType = "Android";
        if (info.isPad()) {
            deviceType = "Android_Pad";
        }
        params.putString(AdRequestBase.PARAMETER_DEVICE_TYPE, deviceType);
        params.putString(AdRequestBase.PARAMETER_OS_VERSION, info.getOsVersion());
        params.putString(AdRequestBase.PARAMETER_OS, "Android");
        params.putString(AdRequestBase.PARAMETER_NETWORK_TYPE,
                info.getNetworkType() + "");
        params.putString(AdRequestBase.PARAMETER_SDK_VERSION, "4.1.1");
        params.putString(AdRequestBase.PARAMETER_ISP, info.getIsp());

        long curtime = System.currentTimeMillis();
        final String timeString = AdUtils.formatTime(curtime);
        params.putString(AdRequestBase.PARAMETER_TIME, timeString);
        params.putString(AdRequestBase.PARAMETER_RANDOM, String.valueOf(curtime));
        params.putString(AdRequestBase.PARAMETER_TEST, AppConfig.testMode?"1":"0");
        params.putString(AdRequestBase.PARAMETER_IMSI, info.getImsi());
        params.putString(AdRequestBase.PARAMETER_ANDROID_ID, info.getAndroidId());
        params.putString(AdRequestBase.PARAMETER_OFFLINE, "0");
    }
}
