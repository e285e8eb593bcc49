package com.jalvatia.response;

import org.json.JSONObject;

/**
 * One task of the offer wall; only its coins are read. An absent "coins" counts as 0.
 */
public class TaskInfo {
	private double coins;

	public TaskInfo(JSONObject obj) {
		this.coins = obj.optDouble("coins", 0);
	}

	public double getCoins() {
		return coins;
	}
}
