/*
 * Builds the query for the wall task service. getUrl gives the endpoint, and getParams fills a
 * Bundle with the fields set through the setters plus device details. getEntity supplies no body,
 * and OfferWallAd.queryPoints sends the request as a GET.
 */
package com.jalvatia.ads.banner;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

import com.jalvatia.request.AdRequestBase;
import com.jalvatia.util.DeviceInfo;

public class WallQueryRequest extends AdRequestBase {

    /**
     * Each -1 or null value means unset, and unset fields are left out of the parameters.
     */
    private int adType = -1;
    private int event = -1;
    private String pid = null;
    private String placeId = null;
    private String appVersion = null;
    private String taskStatus = null;

    @Override
    public String getUrl() {
        return "http://service.adserver.example/core/wall/query";
    }
    
    protected void setAdType(int type){
        adType = type;
    }
    
    protected void setPid(String id) {
        pid = id;
    }
    
    protected void setAppVersion(String version){
        appVersion = version;
    }
    
    protected void setTaskStatus(String status){
        taskStatus = status;
    }

    /**
     * Adds each set field, then the device fields. When DeviceInfo.getInstance() returns null,
     * nothing at all is added.
     */
    @Override
    public void getParams(Bundle args) {
        DeviceInfo de = DeviceInfo.getInstance();
        if (de == null)
            return;
        
        if(adType!=-1){
            args.putString("adtype", String.valueOf(adType));
        }
        
        if(event != -1){
            args.putString("evt", String.valueOf(event));
        }
        
        if (!TextUtils.isEmpty(placeId)) {
            args.putString("placeid", placeId);
        }
        
        // queryPoints fills pid with the publisher id.
        if(!TextUtils.isEmpty(pid)){
            args.putString("pid", pid);
        }
        
        if(!TextUtils.isEmpty(appVersion)){
            args.putString("appv", appVersion);
        }
        
        if(!TextUtils.isEmpty(taskStatus)){
            args.putString("taskstat", taskStatus);
        }

        args.putString("model", de.getModel());
        args.putString("brand", de.getBrand());
        // jb here, like err and errs below, is always sent with a fixed value.
        args.putString("jb", "0");

        String[] wh = de.getScreenSize();
        // Screen size is sent only when exactly two values come back. Example: {"720","1280"} sets
        // srw to 720 and srh to 1280.
        if (wh != null && wh.length == 2) {
            args.putString("srw", wh[0]);
            args.putString("srh", wh[1]);
        }

        String[] info = de.getCellInfo();
        // The cell fields need exactly five values; any other length sends none of them.
        if (info != null && info.length == 5) {
            args.putString("cell", info[0]);
            args.putString("mcc", info[1]);
            args.putString("mnc", info[2]);
            args.putString("lac", info[3]);
            args.putString("mt", info[4]);
        }

        args.putString("den", de.getDensity() + "");
        args.putString("lang", de.getLanguage());
        args.putString("cc", de.getCountryCode());
        args.putString("ua", de.getUserAgent());
        args.putString("err", "0");
        args.putString("errs", "");
    }

    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        return null;
    }

}
