/*
 * Stand-in for the SOAP client library (see SoapWebService): the handler of a call without result.
 */
package com.neurospeech.wsclient;

public class VoidResultHandler extends ResultHandler {
	protected void onServiceResult() {
		onResult();
	}

	protected void onResult() {
	}
}
