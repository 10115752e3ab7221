/*
 * Stand-in for the SOAP client library (see SoapWebService): a request being built.
 */
package com.neurospeech.wsclient;

import org.w3c.dom.Element;

public class SoapRequest {
	public Element method;
	public String soapAction;
}
