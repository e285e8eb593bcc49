/*
 * Rewrites a full URL into a signed request URL on AppConfig.baseUrl. buildUrl decodes the query
 * pairs of the given URL into a Bundle, adds the common device fields, signs the Bundle into bt
 * and encodes it after the base URL. Only the query of the input URL is used; its scheme, host and
 * path are dropped.
 */
package com.jalvatia.request;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.config.AppConfig;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.Logger;
import com.jalvatia.security.Signer;

import java.net.URLEncoder;
import java.util.Set;

public class SignedUrlBuilder {
    private static final String TAG = SignedUrlBuilder.class.getName();
    private String url;

    public SignedUrlBuilder(String url) {
        this.url = url;
    }

    /**
     * 添加通用请求参数；生成签名；生成URL
     */
    public String buildUrl() {
        Bundle params = new Bundle();
        Uri uri = Uri.parse(this.url);
        String query = uri.getEncodedQuery();
        // Pairs are split while still encoded, then decoded, so an encoded "&" or "=" stays in its
        // value. A pair without "=" is stored with an empty value; a URL without a query adds none.
        String[] queryString = TextUtils.isEmpty(query) ? new String[0] : query.split("&");
        for (String paramString : queryString) {
            String[] kvString = paramString.split("=", 2);
            if (kvString.length == 2) {
                // Uri.decode leaves + as it is, so a+b stays a+b and is later encoded as a%2Bb.
                params.putString(Uri.decode(kvString[0]), Uri.decode(kvString[1]));
            } else {
                params.putString(Uri.decode(kvString[0]), "");
            }
        }
        // Common fields go in after the query pairs, so a query key such as time=x is replaced by
        // the current time before signing.
        addCommonParams(params);

        // The signature covers query and common fields together, but not bt, which is added after
        // it.
        String sign = Signer.buildSignature(params);
        params.putString("bt", sign);

        Set<String> keys = params.keySet();
        StringBuilder queryBuilder = new StringBuilder();
        for (String key : keys) {
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                // Values are encoded again with the platform default charset, so a space decoded
                // from %20 is sent as +; keys are appended without encoding.
                queryBuilder.append("&").append(key).append("=").append(URLEncoder.encode(value));
            } else {
                queryBuilder.append("&").append(key).append("=").append("");
            }
        }

        String q = queryBuilder.toString();
        if (!TextUtils.isEmpty(q)) {
            // bt is put on every call, so the first & always becomes ? and the query is joined
            // straight onto AppConfig.baseUrl.
            q = q.replaceFirst("&", "?");
        }
        String url = AppConfig.baseUrl + q;
        Logger.info(TAG, "[[request]]:" + url);
        return url;
    }

    /**
     * 添加通用参数
     */
    public final static void addCommonParams(Bundle params) {
        // Without a DeviceInfo instance only the query pairs are signed and sent.
        DeviceInfo info = DeviceInfo.getInstance();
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
        params.putString(AdRequestBase.PARAMETER_MODEL, info.getModel());
        params.putString(AdRequestBase.PARAMETER_BRAND, info.getBrand());
        // the device is always reported as not rooted
        params.putString(AdRequestBase.PARAMETER_ROOT, "0");
        String[] pixels=info.getScreenSize();
        // Width and height go in only when getScreenSize gives exactly two entries; otherwise srw
        // and srh are left out.
        if(pixels!=null && pixels.length==2){
            params.putString(AdRequestBase.PARAMETER_SCREEN_WIDTH, pixels[0]);
            params.putString(AdRequestBase.PARAMETER_SCREEN_HEIGHT, pixels[1]);
        }
        // Language and country code are put whatever their value, so a null from DeviceInfo is
        // sent as an empty value.
        params.putString(AdRequestBase.PARAMETER_LANGUAGE, info.getLanguage());
        params.putString(AdRequestBase.PARAMETER_COUNTRY_CODE,info.getCountryCode());
    }
}
