/*
 * Builds the parameters for an ad request. They are the inherited config parameters plus an "ori"
 * orientation entry, taken from the value set through setOrientation or, while that is still -1,
 * from the device info singleton.
 */
package com.jalvatia.ads;

import android.os.Bundle;

import com.jalvatia.ads.banner.ConfigRequest;
import com.jalvatia.util.DeviceInfo;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

/**
 * 表示一个广告请求
 */

public class AdRequest extends ConfigRequest {

    /**
     * 手机旋转方向，默认值为 -1，SDK内部会自动获取手机的旋转方向
     */
    private int orientation = -1;

    /**
     * 设置手机的旋转方向
     *
     * @param ori 手机的旋转方向
     */
    public void setOrientation(int ori) {
        this.orientation = ori;
    }

    @Override
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        return null;
    }

    /**
     * 请求广告前，获取和设置手机相关参数
     *
     * @param params 参数
     */
    @Override
    public void getParams(Bundle params) {
        DeviceInfo info = DeviceInfo.getInstance();
        // Without device info the method returns at once, so not even the inherited parameters are
        // added to params.
        if (info == null) {
            return;
        }
        super.getParams(params);
        // -1 means "not set"; e.g. after setOrientation(2) the request carries "2", otherwise it
        // carries the device's current orientation as a string.
        if (orientation != -1) {
            params.putString("ori", String.valueOf(this.orientation));
        } else {
            params.putString("ori", String.valueOf(info.getOrientation()));
        }
    }
}
