package com.config;

/**
 * 调试开关，默认关闭.
 */
final class DebugFlags {
    
    static boolean debug = false;
}
