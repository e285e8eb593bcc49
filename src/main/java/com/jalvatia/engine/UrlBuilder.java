/*
 * Builds report and request addresses for the ad service and sends click beacons. The
 * download-report and click URLs are joined by hand into query strings that start with the ad
 * info. buildClickRequest puts the same fields into the bundle of a ParamUrlBuilder instead. The
 * pre-download list URL collects device fields, adds the common parameters, signs them and
 * URL-encodes each value. sendRequest runs a BeaconTask on one shared single-thread executor, so
 * beacons go out one at a time in the order they are submitted.
 */
package com.jalvatia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.request.AdRequestBase;
import com.jalvatia.request.ParamUrlBuilder;
import com.jalvatia.security.Signer;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.UrlParams;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlBuilder {
    /**
     * One worker thread shared by every caller; sendRequest creates it again if it is null.
     */
    private static ExecutorService EXECUTOR;
    static {
        EXECUTOR = Executors.newFixedThreadPool(1);
    }

    /**
     * adInfo is added as it is, right after "?", so it forms the first query parameters. Only the
     * download URI is percent-encoded here; the file name and package name are added unencoded.
     */
    static String buildDownloadUrl(DownloadRequest request, int status, int cost) {
        StringBuilder sb = new StringBuilder();
        int versionCode = -1;
        String versionName = "unknown";
        sb.append("http://service.ads.example/core/url?");
        sb.append(request.getAdInfo());
        sb.append("&");
        sb.append(ReportKeys.FILE_NAME);
        sb.append("=");
        sb.append(request.getFileName());
        sb.append("&");
        sb.append(ReportKeys.PKG_NAME);
        sb.append("=");
        sb.append(request.getPkgName());
        sb.append("&");
        sb.append(ReportKeys.URL);
        sb.append("=");
        sb.append(Uri.encode(request.getUri().toString()));
        sb.append("&");
        sb.append(ReportKeys.ACTION);
        sb.append("=");
        sb.append(status);

        // Version fields are added only for the finish action; without package info they are -1
        // and "unknown".
        if (status == ReportCode.ACTION_FINISH) {
            PackageInfo packageInfo = request.getPackageInfo();
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
            sb.append("&");
            sb.append(ReportKeys.VERSION_NAME);
            sb.append("=");
            sb.append(versionName);
            sb.append("&");
            sb.append(ReportKeys.VERSION_CODE);
            sb.append("=");
            sb.append(versionCode);
        }
        // A cost of -1 means no cost parameter is added.
        if (cost != -1) {
            sb.append("&");
            sb.append(ReportKeys.COST);
            sb.append("=");
            sb.append(cost);
        }
        return sb.toString();
    }

    /**
     * A null base URL counts as empty. For the base "a.apk#pkg=p.q", the url parameter becomes
     * "a.apk" and the package name "p.q" is read from the fragment's pkg key.
     */
    public static String buildClickUrl(String baseUrl, String adInfo, int actionType, int cost) {
        if(baseUrl == null){
        	baseUrl = "";
        }
        int index = baseUrl.indexOf("#");
        String originUrl = baseUrl;
        String fragment = null;
        if (index != -1) {
            // Only the part before the first "#" is reported, so the fragment never reaches the
            // service.
            originUrl = baseUrl.substring(0, baseUrl.indexOf("#"));
            Uri baseUri = Uri.parse(baseUrl);
            fragment = baseUri.getFragment();
        }
        String pkgName = null;
        if(!TextUtils.isEmpty(fragment)) {
            Map<String, String> urlMap = UrlParams.parseQuery(fragment);
            pkgName = urlMap.get("pkg");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.ads.example/core/url?");
        // An empty adInfo, package or URL leaves its value blank but keeps the key, so every
        // parameter except cost is always present.
        if(!TextUtils.isEmpty(adInfo)) {
            sb.append(adInfo);
        }
        sb.append("&");
        sb.append(ReportKeys.FILE_NAME);
        sb.append("=");
        sb.append("");
        sb.append("&");
        sb.append(ReportKeys.PKG_NAME);
        sb.append("=");
        if(!TextUtils.isEmpty(pkgName)) {
            sb.append(pkgName);
        }
        sb.append("&");
        sb.append(ReportKeys.URL);
        sb.append("=");
        if(!TextUtils.isEmpty(originUrl)) {
            sb.append(Uri.encode(originUrl));
        }
        sb.append("&");
        sb.append(ReportKeys.ACTION);
        sb.append("=");
        sb.append(actionType);
        if (cost != -1) {
            sb.append("&");
            sb.append(ReportKeys.COST);
            sb.append("=");
            sb.append(cost);
        }
        return sb.toString();
    }

    /**
     * Parses the same way as buildClickUrl but leaves the values unencoded in a bundle; a missing
     * package becomes "" and the url value is the base without its fragment.
     */
    public static ParamUrlBuilder buildClickRequest(String baseUrl, String adInfo, int actionType, int cost) {
        if (baseUrl == null) {
           baseUrl = "";
        }
        int index = baseUrl.indexOf("#");
        String originUrl = baseUrl;
        String fragment = null;
        if (index != -1) {
            originUrl = baseUrl.substring(0, baseUrl.indexOf("#"));
            Uri baseUri = Uri.parse(baseUrl);
            fragment = baseUri.getFragment();
        }
        String pkgName = null;
        if(!TextUtils.isEmpty(fragment)) {
            Map<String, String> urlMap = UrlParams.parseQuery(fragment);
            pkgName = urlMap.get("pkg");
        }
        ParamUrlBuilder request = new ParamUrlBuilder(adInfo);
        Bundle extraParams = new Bundle();
        extraParams.putString(ReportKeys.FILE_NAME, "");
        extraParams.putString(ReportKeys.PKG_NAME, pkgName == null ? "" : pkgName);
        extraParams.putString(ReportKeys.URL, originUrl);
        extraParams.putString(ReportKeys.ACTION, String.valueOf(actionType));
        if (cost != -1) {
            extraParams.putString(ReportKeys.COST, String.valueOf(cost));
        }
        request.setExtraParams(extraParams);
        return request;
    }

    public static String buildPreDownloadListUrl(String pid, String appVer) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Returns an empty string when there is no DeviceInfo instance.
        if (deviceInfo == null) {
            return "";
        }
        Bundle params = new Bundle();
        params.putString("adtype", String.valueOf(AdRequestBase.ADTYPE_PREDOWNLOAD));
        params.putString("evt", String.valueOf(AdRequestBase.EVENT_TYPE_REQUEST));

        params.putString("pid", pid);
        params.putString("appv", appVer);
        params.putString("model", deviceInfo.getModel());
        params.putString("brand", deviceInfo.getBrand());
        params.putString("jb", "0");

        String[] strs = deviceInfo.getScreenSize();
        // Screen and cell fields are added only when the arrays hold exactly 2 and 5 entries.
        if(strs != null && strs.length == 2) {
            params.putString("srw", strs[0]);
            params.putString("srh", strs[1]);
        }

        strs = deviceInfo.getCellInfo();
        if(strs != null && strs.length == 5) {
            params.putString("cell", strs[0]);
            params.putString("mcc", strs[1]);
            params.putString("mnc", strs[2]);
            params.putString("lac", strs[3]);
            params.putString("mt", strs[4]);
        }

        params.putString("den", deviceInfo.getDensity() + "");
        params.putString("lang", deviceInfo.getLanguage());
        params.putString("cc", deviceInfo.getCountryCode());
        params.putString("ua", deviceInfo.getUserAgent());

        params.putString("err", "0");
        params.putString("errs", "");

        // The common parameters are added before signing so the signature covers them; bt is added
        // afterwards and is therefore not part of the signed set.
        AdRequestBase.commonParams(params);
        String sign = Signer.buildSignature(params);
        params.putString("bt", sign);
        StringBuilder sb = new StringBuilder();
        Set<String> ps = params.keySet();
        // Bundle key order is not defined, so the parameter order may differ between calls; an
        // empty value still produces "key=".
        for(String p : ps) {
            String v = params.getString(p);
            if(!TextUtils.isEmpty(v)) {
                sb.append("&").append(p).append("=").append(URLEncoder.encode(v));
            } else {
                sb.append("&").append(p).append("=").append("");
            }
        }
        String param = sb.toString();
        if(!TextUtils.isEmpty(param)) {
           // Turns the first "&" into "?", so "&a=1&b=2" becomes "?a=1&b=2".
           param = param.replaceFirst("&", "?");
        }
        return "http://service.ads.example/core/url" + param;
    }

    public static void sendRequest(ParamUrlBuilder request, Context context) {
        // Creates the pool again if it has been cleared; every beacon still runs on one worker in
        // submission order.
        if (EXECUTOR == null) {
            EXECUTOR = Executors.newFixedThreadPool(1);
        }
        EXECUTOR.execute(new BeaconTask(request, context));
    }
}
