/*
 * Blocking HTTP over HttpURLConnection behind one shared instance. send opens the connection,
 * applies the 15 s timeouts and any headers, and writes the entity as the body. It then returns
 * the whole reply decoded as UTF-8; request is send without headers. The stored context decides
 * whether the network check runs.
 */
package com.jalvatia.http;

import android.content.Context;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.AdUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Blocking HTTP calls of the ads and reports. No network gives PBException 2000; a failed
 * connection or a status other than 200 gives 2001.
 */
public class HttpClient {

	private static final int TIMEOUT = 15000;

	private static HttpClient instance;

	private Context context;

	/**
	 * Synchronized so concurrent first calls create one instance. A non-null context replaces the
	 * stored one with its application context; null keeps the old one.
	 */
	public static synchronized HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient();
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public <T> T request(Class<T> type, String url, String method, HttpEntity entity) throws PBException {
		return send(type, url, method, entity, null);
	}

	/**
	 * headers are sent as request headers; the entity, when given, is the request body.
	 */
	public <T> T send(Class<T> type, String url, String method, HttpEntity entity, Map<String, String> headers)
			throws PBException {
		// Until a context has been stored, the check is skipped and the connection is tried
		// anyway.
		if (context != null && !AdUtils.isNetworkConnected(context)) {
			throw new PBException(2000, "no network connected");
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (entity != null) {
				connection.setDoOutput(true);
				// The entity's content type, when present, replaces any Content-Type header set
				// above.
				if (entity.getContentType() != null) {
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new PBException(2001, "http status " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			// The body is read to its end; type.cast accepts only String.class here and throws
			// ClassCastException for other types.
			return type.cast(body.toString("UTF-8"));
		} catch (IOException e) {
			// I/O failures, timeouts included, become code 2001 with the exception's message.
			throw new PBException(2001, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
