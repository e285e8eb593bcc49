package com.config;

/**
 * 事件发送模式：REALTIME即时发送，BATCH存为历史下次启动时发送.
 */
public enum ReportMode {
    REALTIME, BATCH
}
