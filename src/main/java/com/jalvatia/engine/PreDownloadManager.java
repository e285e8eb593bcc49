/*
 * Downloads the resource files of pre-downloaded ads into the download folder on one background
 * thread. schedule records each resource list under its id and submits a PreDownloadTask, which
 * calls downloadResource for each url. After every download attempt the id is removed from the
 * pending map, and when the map is empty the executor is shut down and dropped, to be recreated by
 * the next submission. Each file is named after the url's last path segment and is rejected when
 * its canonical path lies outside the download folder.
 */
package com.jalvatia.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.jalvatia.util.AdUtils;
import com.jalvatia.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class PreDownloadManager {

	final static String TAG = PreDownloadManager.class.getName(); 
	/**
	 * Ids whose list has been submitted; guarded by this object's lock, and its emptiness decides
	 * when the executor is shut down.
	 */
	private HashMap<Long, String> pendingResources = new HashMap<Long, String>();
	/**
	 * A single thread, so resource lists are downloaded one after another in submission order.
	 */
	private static ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);
	private static PreDownloadManager instance = null;
	
	private PreDownloadManager(){};
	
	public static synchronized PreDownloadManager getInstance() {
		if (instance == null) {
			instance = new PreDownloadManager();
		}
		return instance;
	}

	/**
	 * Scheduling an id again replaces the stored list but still submits a task of its own.
	 */
	public synchronized void schedule(long preId, String resources) {

		pendingResources.put(preId, resources);

		submitDownload(preId, resources);		
	}

	private void submitDownload(long preId, String resources) {
		// The executor is dropped once pendingResources empties, so a fresh one is created here for the
		// next submission.
		if (downloadExecutor == null) {
			downloadExecutor = Executors.newFixedThreadPool(1);
		}

		downloadExecutor.execute(new PreDownloadTask(this, resources, preId));
	}
	
	final boolean downloadResource(long preId, String resourceUrl) {
		Logger.debug(TAG, "download pre res.");
		boolean ok = false;
		boolean isZipStream = false;
		FileOutputStream output = null;
		BufferedInputStream input = null;
		RandomAccessFile randomFile = null;
		// A new client for each call, closed in finally on every path, including the early
		// returns.
		AndroidHttpClient client = AndroidHttpClient.newInstance(DownloadManager.userAgent);
		HttpGet getRequest = new HttpGet(resourceUrl);
		HttpResponse response = null;
		Uri uri = Uri.parse(resourceUrl);
		// The url's last path segment becomes the local file name, so two urls ending in the same
		// name write to the same file.
		String fileName = uri.getLastPathSegment();
		HttpParams params = client.getParams();
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, DownloadConfig.SOCKET_TIMEOUT);
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, DownloadConfig.CONNECTION_TIMEOUT);

		try {
			response = client.execute(getRequest);

			// Check the http request status.
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			Logger.debug(TAG, "statusCode:" + statusCode);

			// Only 200 and 206 are accepted; no Range header is sent, so a 206 body is also
			// written from offset 0.
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				
				Logger.debug(TAG, "statusCode:"+statusCode);

				// Check if it is zipped stream
				Header header = response.getLastHeader("Content-Encoding");
				if (header != null) {
					String encoding = header.getValue();
					// A substring test, so any encoding value containing gzip or deflate counts as
					// compressed.
					if (encoding.contains("gzip")
							|| encoding.contains("deflate")) {
						isZipStream = true;
					}
				}

				// Check whether entity is null
				HttpEntity entity = response.getEntity();
				if (null == entity) {
					Logger.debug(TAG, "entity is null");
					return false;
				}				
				
				File target = resolveDownloadFile(fileName);
				if (target == null) {
					Logger.error(TAG, "Invalid file name:" + fileName);
					return false;
				}
				
				// A compressed body is unpacked with GZIP when the header names gzip and with
				// Inflater otherwise, decoded as a bitmap and written as JPEG at quality 90; a
				// body that does not decode leaves an empty file and ok false.
				if(isZipStream) {
					output = new FileOutputStream(target);
					Bitmap image = BitmapFactory.decodeStream(header.getValue().contains("gzip")
							? new GZIPInputStream(entity.getContent()) : new InflaterInputStream(entity.getContent()));
					if(image != null) {
						ok = image.compress(Bitmap.CompressFormat.JPEG, 90, output);
					}
				}
				else {
					// An uncompressed body is copied as raw bytes, 1024 at a time; ok becomes true
					// only after the stream has been read to its end.
					randomFile = new RandomAccessFile(target, "rw");
					// an older, longer file must not keep its tail
					randomFile.setLength(0L);
					randomFile.seek(0L);
					input = new BufferedInputStream(entity.getContent());
						
					int read;
					byte[] buffer = new byte[1024];
					if (buffer.length == 0) {
						return false;
					}
					while ((read = input.read(buffer)) != -1) {						
						randomFile.write(buffer, 0, read);
					}
					ok = true;
					
				}
			} else {
				Logger.error(TAG, "HTTP error, http status code:" + statusCode);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Logger.error(TAG, "IOException happen:" + e.getMessage());
			e.printStackTrace();
		} finally {
			client.close();
			if(randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e) {
					
				}
			}
			if(output != null) {
				try {
					output.close();
				} catch (IOException e) {
					
				}
			}

			// Remove this entry from the pending map; schedule holds the same lock.
			synchronized (this) {
				pendingResources.remove(preId);

				if (pendingResources.size() == 0 && downloadExecutor != null) {
					downloadExecutor.shutdown();
					downloadExecutor = null;
				}
			}
		}

		return ok;
	}

	/**
	 * Example: with the folder /sdcard/dl, the name a.png gives /sdcard/dl/a.png and is kept,
	 * while a name whose canonical path leaves that folder gives null; the trailing separator on
	 * the prefix keeps a sibling such as /sdcard/dl2 from matching.
	 */
	private static File resolveDownloadFile(String fileName) throws IOException {
		String basePath = new File(String.valueOf(AdUtils.getDownloadDir())).getCanonicalPath();
		File target = new File(AdUtils.getDownloadDir() + File.separator + fileName);
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix)) {
			return null;
		}
		return target;
	}

}
