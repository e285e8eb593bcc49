/*
 * Receives each field value from AnnotationParser and writes it to both the JSON object and the
 * ContentValues; a target that is null is skipped.
 */
package com.jalvatia.report;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

class ValueCollector {

	final AnnotationParser parser;
	
	JSONObject json;
	
	ContentValues values;
	
	public ValueCollector(AnnotationParser parser, JSONObject json, ContentValues cv){
		this.parser = parser;
		this.json = json;
		this.values = cv;
	}
	
	public void putLong(String name, long value) {
		try {
			if (json != null) {
				json.put(name, value);
			}
		} catch (JSONException e) {
		}
		if (values != null) {
			values.put(name, value);
		}
	}

	public void putString(String name, String value) {
		try {
			if (json != null) {
				json.put(name, value);
			}
		} catch (JSONException e) {
		}
		if (values != null) {
			values.put(name, value);
		}
	}

	public void putDouble(String name, double value) {
		// JSON failures are swallowed while ContentValues is still written, e.g. a NaN double is
		// rejected by JSONObject.put but kept in values.
		try {
			if (json != null) {
				json.put(name, value);
			}
		} catch (JSONException e) {
		}
		if (values != null) {
			values.put(name, value);
		}
	}

	public void putShort(String name, short value) {
		try {
			if (json != null) {
				json.put(name, value);
			}
		} catch (JSONException e) {
		}
		if (values != null) {
			values.put(name, value);
		}
	}
}
