/*
 * Receives the points value when the points wall's points change.
 */
package com.jalvatia.listener;

/**
 * 积分墙积分变化的监听器
 */
public interface PointsChangeListener {

	public void onPointsChanged(double points);
}
