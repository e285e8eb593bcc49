package com.jalvatia.engine;

/**
 * Priority of a download request: user clicks are HIGH, pre-downloads LOW (Wi-Fi only).
 */
public enum Priority {
	HIGH, LOW
}
