/*
 * Runs one scheduled resource list: it parses the JSON array, downloads each non-empty url with up
 * to three attempts, and marks the ad's resources cached in the database only when every url
 * succeeded.
 */
package com.jalvatia.engine;

import android.text.TextUtils;

import com.jalvatia.database.AdInfoParser;
import com.jalvatia.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PreDownloadTask implements Runnable {

	final PreDownloadManager manager;
	final String resourceJson;
	final long preId;

	PreDownloadTask(PreDownloadManager manager, String resources,long preId) {
		this.manager = manager;
		this.resourceJson = resources;
		this.preId = preId;
	}

	@Override
	public void run() {
		try {
			JSONArray jsonArray = new JSONArray(resourceJson);
			boolean ok = true;
			for(int i = 0; i < jsonArray.length(); ++i) {
				JSONObject json = (JSONObject) jsonArray.get(i);
				String resourceUrl = json.optString("url");
				// Entries with a missing or empty url are skipped and do not affect ok, so an
				// array with no urls is marked cached right away.
				if(TextUtils.isEmpty(resourceUrl)) continue;
				boolean res = false;
				int retryCount = 0;
				// retryCount++ < 3 passes for 0, 1 and 2, so at most three calls are made, and a
				// success ends the loop early.
				while(retryCount++ < 3 && !res) {
					res = manager.downloadResource(preId, resourceUrl);
                    Logger.debug(PreDownloadManager.TAG,"download res:" +res);
				}
				ok &= res;
			}
            if(ok) {
                Logger.debug(PreDownloadManager.TAG,"finish download pre res.");
                int r = new AdInfoParser().markResCached(preId);
                Logger.debug(PreDownloadManager.TAG,"update pre db:" + r);
            }
		} catch (JSONException e) {
			// Malformed JSON ends the task without marking anything cached.
			e.printStackTrace();
		}
	}

}
