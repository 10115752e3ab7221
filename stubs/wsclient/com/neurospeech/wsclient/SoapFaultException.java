/*
 * Stand-in for the SOAP client library (see SoapWebService): a soap:Fault from the server.
 */
package com.neurospeech.wsclient;

public class SoapFaultException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String mFaultCode;
	private final String mFaultString;

	public SoapFaultException(String faultCode, String faultString) {
		super(faultString);
		mFaultCode = faultCode;
		mFaultString = faultString;
	}

	public String getFaultCode() {
		return mFaultCode;
	}

	public String getFaultString() {
		return mFaultString;
	}
}
