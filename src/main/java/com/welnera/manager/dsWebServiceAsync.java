/*
 * Supplies WebServiceAsync with the HTTP client from dsHttpUtils, cast to DefaultHttpClient; if
 * fetching or casting it throws, the client is null and GetHttpClient returns null.
 */
package com.welnera.manager;

import com.welnera.webservice.WebServiceAsync;

import org.apache.http.impl.client.DefaultHttpClient;

public class dsWebServiceAsync extends WebServiceAsync{
	//Variables:
	private DefaultHttpClient mHttpClient;
	
	//Methods:
	@Override
	protected DefaultHttpClient GetHttpClient() {
		return mHttpClient;
	}

	public dsWebServiceAsync() {
		try {
			mHttpClient = (DefaultHttpClient) dsHttpUtils.getHttpClient();
		} catch (Exception e) {
			mHttpClient = null;
		}
	}
}
