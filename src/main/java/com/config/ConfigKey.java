package com.config;

/**
 * 可由App设置的配置项.
 */
public enum ConfigKey {
    appIdentifier, appVersion
}
