/*
 * Stand-in for the SOAP client library (see SoapWebService): runs a request on a background thread
 * and hands its __result, or the exception, to the handler on the main thread.
 */
package com.neurospeech.wsclient;

import android.os.Handler;
import android.os.Looper;

public abstract class ServiceRequest {
	protected Object __result;
	private final ResultHandler mHandler;

	public ServiceRequest(ResultHandler handler) {
		mHandler = handler;
	}

	public abstract void executeRequest() throws Exception;

	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					executeRequest();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							mHandler.__result = __result;
							mHandler.onServiceResult();
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							mHandler.onError(e);
						}
					});
				}
			}
		}).start();
	}
}
