/*
 * Supplies WebService with the HTTP client from dsHttpUtils, cast to DefaultHttpClient; if
 * fetching or casting it throws, the client stays null and GetHttpClient returns null.
 */
package com.welnera.manager;

import com.welnera.webservice.WebService;

import org.apache.http.impl.client.DefaultHttpClient;

public class dsWebService extends WebService{
	//Variables:
	private DefaultHttpClient mHttpClient;
	
	//Methods:
	@Override
	protected DefaultHttpClient GetHttpClient() {
		return mHttpClient;
	}

	public dsWebService() {
		try {
			mHttpClient = (DefaultHttpClient) dsHttpUtils.getHttpClient();
		} catch (Exception e) {
			mHttpClient = null;
		}
	}
}
