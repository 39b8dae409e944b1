/*
 * Sends HTTP GET and POST requests with the Apache client and returns the raw response. Each call
 * builds a fresh DefaultHttpClient from the stored connect and read timeouts, adds any headers
 * from setHeaders, executes the request and wraps every failure in a CommException with one code
 * per method.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class CommHttp {
	private static final int SOCK_BUFFER_SIZE_DEFAULT = 8 * 1024;
	private static final int TX_TIMEOUT_DEFAULT = 20000;
	private static final int CON_TIMEOUT_DEFAULT = 20000;

	private Context context;

	private int conTimeout;
	private int transTimeout;

	private HttpClient httpClient = null;

	private HashMap<String, String> headers;

	public CommHttp(Context ctx) {
		conTimeout = CON_TIMEOUT_DEFAULT;
		transTimeout = TX_TIMEOUT_DEFAULT;
		this.context = ctx;
	}

	public CommHttp(Context ctx, int conTimeout, int trxTimeout) {
		this.context = ctx;
		this.conTimeout = conTimeout;
		this.transTimeout = trxTimeout;
	}

	/**
	 * Keeps the map itself, so later changes to it show up in later requests; null sends no extra
	 * headers.
	 */
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * HTTP/1.1, conTimeout for connecting and transTimeout as the socket read timeout, both in ms,
	 * an 8 KiB socket buffer and redirects followed.
	 */
	private HttpClient getHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, conTimeout);
		HttpConnectionParams.setSoTimeout(params, transTimeout);
		HttpConnectionParams.setSocketBufferSize(params, SOCK_BUFFER_SIZE_DEFAULT);
		HttpClientParams.setRedirecting(params, true);

		return new DefaultHttpClient(params);
	}

	public HttpResponse get(String url, String params) throws CommException {
		try {
			httpClient = getHttpClient();

			HttpGet httpGet = new HttpGet();

			// params are appended as given, so they must already be encoded: url u with params
			// a=1&b=2 becomes u?a=1&b=2, and an illegal character makes URI throw, reported as
			// -131077.
			if (params != null) {
				httpGet.setURI(new URI(url + "?" + params));
			} else {
				httpGet.setURI(new URI(url));
			}

			if (headers != null) {
				for (String key : headers.keySet()) {
					httpGet.setHeader(key, headers.get(key));
				}
			}

			return httpClient.execute(httpGet);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131077);
		}
	}

	public HttpResponse post(String url, byte[] data) throws CommException {
		try {
			httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);

			if (headers != null) {
				for (String key : headers.keySet()) {
					httpPost.setHeader(key, headers.get(key));
				}
			}

			// The body length is declared as data.length; a null data fails here and is reported
			// as -131078.
			InputStreamEntity inputStreamEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);
			httpPost.setEntity(inputStreamEntity);

			return httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131078);
		}
	}
}
