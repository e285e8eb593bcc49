/*
 * Turns a report URL into a signed GET URL. The constructor reads adtype, pid and appv from the
 * URL's query, signs them with the common device fields, then appends everything except those
 * three, plus the signature as bt, to the original URL.
 */
package com.jalvatia.report.request;

import android.os.Bundle;

import com.jalvatia.util.UrlParams;
import com.jalvatia.request.AdRequestBase;
import com.jalvatia.security.Signer;

import java.util.Map;

public class CounterRequest extends BaseRequest {
    private final static String TAG = CounterRequest.class.getSimpleName();
    private final String url;
    private final String method = "GET";


    public CounterRequest(String url) {
        Map<String, String> query = UrlParams.parseQuery(url);
        Bundle params = createBundle(query.get(AdRequestBase.PARAMETER_AD_TYPE),
                query.get(AdRequestBase.PARAMETER_PUBLISHER_ID),
                query.get(AdRequestBase.PARAMETER_APP_VERSION));
        params.getString(AdRequestBase.PARAMETER_TIME);
        // Signing happens while the three query values are present; removing them afterwards keeps
        // them from being appended beside the copies already in the URL.
        String sign = Signer.buildSignature(params);
        params.remove(AdRequestBase.PARAMETER_AD_TYPE);
        params.remove(AdRequestBase.PARAMETER_APP_VERSION);
        params.remove(AdRequestBase.PARAMETER_PUBLISHER_ID);
        url+=toQueryString(params);
        url +="&bt="+sign;
        this.url = url;
    }
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    private Bundle createBundle(String adtype, String pid, String appv){
        Bundle bundle = new Bundle();
        AdRequestBase.commonParams(bundle);
        bundle.putString(AdRequestBase.PARAMETER_AD_TYPE, adtype);
        bundle.putString(AdRequestBase.PARAMETER_APP_VERSION, appv);
        bundle.putString(AdRequestBase.PARAMETER_PUBLISHER_ID, pid);
        return bundle;
    }
}
