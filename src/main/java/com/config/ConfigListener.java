package com.config;

/**
 * App配置同步完成后的回调.
 */
public interface ConfigListener {
    
    void onConfigChanged();
}
