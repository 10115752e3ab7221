/*
 * Returns a new Apache DefaultHttpClient on every call; no client is cached or shared.
 */
package com.welnera.manager;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class dsHttpUtils {
	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
