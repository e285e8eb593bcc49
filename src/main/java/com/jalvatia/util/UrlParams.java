/*
 * parseQuery drops everything up to the first '?', splits the rest on '&' and passes each
 * non-empty piece to parseParam, which cuts at the first '='. When a key repeats, the later value
 * overwrites the earlier one.
 */
package com.jalvatia.util;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits "k1=v1&k2=v2" (or the query of a whole URL) into its pairs; values stay as written.
 */
public class UrlParams {

	public static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		int start = query.indexOf('?');
		if (start > -1) {
			query = query.substring(start + 1);
		}
		for (String param : query.split("&")) {
			if (param.length() > 0) {
				Pair<String, String> pair = parseParam(param);
				map.put(pair.first, pair.second);
			}
		}
		return map;
	}

	public static Pair<String, String> parseParam(String param) {
		// Example: "a=b=c" gives ("a", "b=c"), and "flag" gives ("flag", "").
		int index = param.indexOf('=');
		if (index < 0) {
			return new Pair<String, String>(param, "");
		}
		return new Pair<String, String>(param.substring(0, index), param.substring(index + 1));
	}
}
