package org.zendevo.Latreia.net;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Synchronous HTTP helper; call it off the UI thread. A new client is created for every call
 * and shut down once the response is read.
 */
public class HttpHandler {

	/**
	 * Static, so the last response is shared across all instances and threads.
	 */
	static String response = null;
	public final static int GET = 1;
	public final static int POST = 2;

	public HttpHandler() {
	}

	/**
	 * Making service call
	 * 
	 * @url - url to make request
	 * @method - http request method
	 * */
	public String makeServiceCall(String url, int method) throws IOException {
		return this.makeServiceCall(url, method, null);
	}

	/**
	 * Making service call
	 * 
	 * @url - url to make request
	 * @method - http request method
	 * @params - http request params
	 * */
	public String makeServiceCall(String url, int method, String params)
			throws IOException {
		return this.makeServiceCall(url, method, params, null, null, null);
	}

	/**
	 * Making service call
	 * 
	 * @param url
	 *            - url to make request
	 * @param method
	 *            - http request method
	 * @param params
	 *            - http request params
	 * @param token
	 *            - token used for request authorization
	 * @param section
	 * @param komisi
	 *            - value sent in the mname header
	 * @return HTTP response as String
	 */
	public String makeServiceCall(String url, int method, String params,
			String token, String section, String komisi)
			throws IOException {
		// http client
		HttpResponse httpResponse = null;
		// Any method value other than GET or POST leaves httpResponse null, and getEntity below
		// then throws a NullPointerException.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Checking http request method type
		if (method == POST) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			if (token != null) {
				httpPost.setHeader("token", token);
			}
			// msection and mtype are sent together and only when a section is given, whereas mname
			// is always set, even when komisi is null.
			if (section != null) {
				httpPost.setHeader("msection", section);
				httpPost.setHeader("mtype", "ministries.section");
			}
			httpPost.setHeader("mname", komisi);
			if (params != null) {
				httpPost.setEntity(new StringEntity(params));
			}

			httpResponse = httpClient.execute(httpPost);
		} else if (method == GET) {
			// The request is sent to getUrl, which carries the params as its query string.
			HttpGet httpGet = new HttpGet(url);
			if (token != null) {
				httpGet.setHeader("token", token);
			}
			if (section != null) {
				httpGet.setHeader("msection", section);
				httpGet.setHeader("mtype", "ministries.section");
			}
			httpGet.setHeader("mname", komisi);
			String getUrl = url;
			if (params != null) {
				getUrl += "?" + params;
			}
			httpGet.setURI(URI.create(getUrl));

			httpResponse = httpClient.execute(httpGet);
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		response = EntityUtils.toString(httpEntity);
		httpClient.getConnectionManager().shutdown();

		return response;
	}
}
