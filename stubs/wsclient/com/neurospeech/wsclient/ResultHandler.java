/*
 * Stand-in for the SOAP client library (see SoapWebService): receives an asynchronous call's
 * result or error on the main thread.
 */
package com.neurospeech.wsclient;

public abstract class ResultHandler {
	protected Object __result;

	protected abstract void onServiceResult();

	protected void onError(Exception e) {
	}
}
