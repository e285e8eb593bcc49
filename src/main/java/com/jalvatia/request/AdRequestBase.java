/*
 * Holds the parameter names and the numeric ad and event codes shared by request code, and a base
 * for requests that turn their parameters into a signed query string. getGetMethodUrl fills a
 * Bundle with the common device fields unless needCommonParams returns false, lets the subclass
 * add its own through getParams, signs the Bundle into bt and encodes it. commonParams is static
 * and also fills the report code's JSON bodies and counter URLs.
 */
package com.jalvatia.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.config.AppConfig;
import com.jalvatia.security.Signer;
import com.jalvatia.util.AdUtils;
import com.jalvatia.util.DeviceInfo;
import com.jalvatia.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * 请求基类；目前有两种请求方式，post和get
 */
public abstract class AdRequestBase {
    //广告类型
    public static final int ADTYPE_UNKNOWN = 0;
    public static final int ADTYPE_BANNER = 1;
    public static final int ADTYPE_FULL = 2;
    public static final int ADTYPE_RECOMMEND = 3;
    public static final int ADTYPE_OFFERWALL = 5;
    public static final int ADTYPE_OFFERWALL_TASK = 6;
    public static final int ADTYPE_PREDOWNLOAD = 7;

    //事件类型
    public static final int EVENT_TYPE_UNKNOWN = 0;
    public static final int EVENT_TYPE_REQUEST = 1;
    public static final int EVENT_TYPE_REQUEST_ERROR = 2;
    public static final int EVENT_TYPE_DISPLAY_SUCCESS = 4;
    public static final int EVENT_TYPE_DISPLAY_FAILED = 5;
    public static final int EVENT_TYPE_LOAD_RESOURCE_TIME = 7;
    public static final int EVENT_TYPE_LOADING = 8;
    public static final int EVENT_TYPE_LOADING_MOREGAME_MORE = 9;
    public static final int EVENT_TYPE_CLICK = 10;// 点击


    public static final int EVENT_TYPE_CACHE_AD_DISPLAY = 40;// 缓存广告展示
    public static final int EVENT_TYPE_CACHE_AD_CLICK = 41;// 缓存广告点击


    public static final int EVENT_TYPE_COUNTER = 111;


    //通用请求参数
    public static final String PARAMETER_AD_TYPE = "adtype";
    public static final String PARAMETER_EVENT_TYPE = "evt";
    public static final String PARAMETER_PUBLISHER_ID = "pid";
    public static final String PARAMETER_PLACEMENT_ID = "placeid";
    public static final String PARAMETER_NETWORK_TYPE = "net";
    public static final String PARAMETER_OS = "os";
    public static final String PARAMETER_OS_VERSION = "osv";
    public static final String PARAMETER_WMAC = "wmac";
    public static final String PARAMETER_IMEI = "imei";
    public static final String PARAMETER_IMSI = "imsi";
    public static final String PARAMETER_DEVICE_TYPE = "dt";
    public static final String PARAMETER_SDK_VERSION = "sdkv";
    public static final String PARAMETER_APP_VERSION = "appv";
    public static final String PARAMETER_ISP = "isp";
    public static final String PARAMETER_TIME = "time";
    public static final String PARAMETER_RANDOM = "rnd";
    /**
     * commonParams always sends "0" here. UrlReportTask.queryToJson rewrites it to "1" when a report
     * is stored.
     */
    public static final String PARAMETER_OFFLINE = "ofl";
    public static final String PARAMETER_TEST = "test";
    public static final String PARAMETER_DURATION = "dur";
    public static final String PARAMETER_ANDROID_ID = "anid";
    public static final String PARAMETER_UNIQID = "uniqid";
    public static final String PARAMETER_ERR = "err";
    public static final String PARAMETER_ERRS = "errs";
    public static final String PARAMETER_SOURCE_FROM = "sf";
    public static final String PARAMETER_PACKAGENAME = "pkg";
    public static final String PARAMETER_CACHE_TYPE = "ctp";

    public static final String PARAMETER_TRIGGER_CACHE_TYPE = "thp";
    public static final String PARAMETER_TOTAL = "tt";
    public static final String PARAMETER_START = "sp";
    public static final String PARAMETER_END = "ep";

    public static final String PARAMETER_MODEL = "model";
    public static final String PARAMETER_BRAND = "brand";
    public static final String PARAMETER_ROOT = "jb";

    public static final String PARAMETER_SCREEN_WIDTH = "srw";
    public static final String PARAMETER_SCREEN_HEIGHT = "srh";

    public static final String PARAMETER_MNC = "mnc";
    public static final String PARAMETER_MCC = "mcc";
    public static final String PARAMETER_CELL_ID = "cell";
    public static final String PARAMETER_LAC = "lac";

    public static final String PARAMETER_MOBILE_TECH = "mt";

    public static final String PARAMETER_USER_AGENT = "ua";
    public static final String PARAMETER_COUNTRY_CODE = "cc";
    public static final String PARAMETER_LANGUAGE = "lang";
    public static final String PARAMETER_DENSITY = "den";

    public static final String PARAMETER_TASK_STATS = "taskstat";

    public static final String PARAMETER_IS_PREDOWNLOAD = "pred";


//    brand = 品牌
//    model = 型号
//    jb = 是否越狱
//    srw = 屏幕分辨率宽
//    srh = 屏幕分辨率高


    public static final String PARAMETER_CURRENT_AD_TYPE = "cadtype";
    public static final String PARAMETER_CLICK_TYPE = "clicktype";

    /**
     * 请求创建的时间
     */
    protected long requestTime = 0;

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * 获取请求对应的URL
     */
    abstract public String getUrl();

    /**
     * 获取请求的参数
     */
    abstract public void getParams(Bundle params);

    /**
     * 获取Post的DataEntity
     */
    abstract public HttpEntity getEntity() throws UnsupportedEncodingException;

    /**
     * 是否需要自动加上通用参数；默认true
     */
    public boolean needCommonParams() {
        // When a subclass returns false, getParams is still called and bt is still added if it
        // puts anything.
        return true;
    }


    public AdRequestBase() {
        // Stamped once per instance with the wall-clock milliseconds; getRequestTime returns it
        // unless a subclass reassigns the protected field.
        requestTime = System.currentTimeMillis();
    }

    /**
     * 获取Get请求的URL，包括通用参数
     */
    public String getGetMethodUrl() {
        Bundle params = new Bundle();
        if (needCommonParams()) {
            commonParams(params);
        }
        // Subclass params go in after the common ones, so a subclass key with the same name
        // replaces the common value before signing.
        getParams(params);// 子类可以通过此方法，添加其他额外的参数



        // params is a fresh local Bundle, so only the size check matters: an empty Bundle gets no
        // bt and yields an empty string.
        if (params != null && params.size() > 0) {
            String sign = Signer.buildSignature(params);
            // bt is added after signing, so it is not one of the signed values.
            params.putString("bt", sign);// 添加签名参数
        }

        // Bundle does not promise key order, so the order of pairs may differ between calls.
        Set<String> keys = params.keySet();
        StringBuilder queryBuilder = new StringBuilder();
        for (String key : keys) {
            String value = params.getString(key);
            if (!TextUtils.isEmpty(value)) {
                // The one-argument URLEncoder.encode uses the platform default charset; keys are
                // appended without encoding.
                queryBuilder.append("&").append(key).append("=").append(URLEncoder.encode(value));
            } else {
                // Null and empty values both become key= with nothing after it.
                queryBuilder.append("&").append(key).append("=").append("");
            }
        }

        String q = queryBuilder.toString();
        if (!TextUtils.isEmpty(q)) {
            // Only the first & becomes ?, e.g. &a=1&b=2 turns into ?a=1&b=2; the result is a query
            // part with no base URL in front.
            q = q.replaceFirst("&", "?");
        }

        Logger.info("RequestBase", "[[request]]:" + q);
        return q;
    }

    /**
     * 添加通用请求参数
     */
    public final static void commonParams(Bundle params) {
        // Without a DeviceInfo instance the Bundle is left as it was, so no common field, not even
        // ofl, is added.
        DeviceInfo info = DeviceInfo.getInstance();
        if (info == null) {
            return;
        }
        params.putString(PARAMETER_UNIQID, info.getUniqueId());
        params.putString(PARAMETER_WMAC, info.getWifiMac());
        params.putString(PARAMETER_IMEI,
                info.getImei());
        String deviceType = "Android";
        // dt tells phone from pad; os is Android for both.
        if (info.isPad()) {
            deviceType = "Android_Pad";
        }
        params.putString(PARAMETER_DEVICE_TYPE, deviceType);
        params.putString(PARAMETER_OS_VERSION, info.getOsVersion());
        params.putString(PARAMETER_OS, "Android");
        params.putString(PARAMETER_NETWORK_TYPE,
                info.getNetworkType() + "");
        params.putString(PARAMETER_SDK_VERSION, "4.1.1");
        params.putString(PARAMETER_ISP, info.getIsp());

        // time and rnd come from one clock reading: time as formatted by AdUtils.formatTime, rnd
        // as the raw millisecond count.
        long curtime = System.currentTimeMillis();
        final String timeString = AdUtils.formatTime(curtime);
        params.putString(PARAMETER_TIME, timeString);
        params.putString(PARAMETER_RANDOM, String.valueOf(curtime));
        // test follows AppConfig.testMode at the moment of the call.
        params.putString(PARAMETER_TEST, AppConfig.testMode?"1":"0");
        params.putString(PARAMETER_IMSI, info.getImsi());
        params.putString(PARAMETER_ANDROID_ID, info.getAndroidId());
        params.putString(PARAMETER_OFFLINE, "0");
    }
}
