/*
 * Stand-in for the SOAP client library (see SoapWebService): the Body of an answer.
 */
package com.neurospeech.wsclient;

import org.w3c.dom.Element;

public class SoapResponse {
	public Element body;
}
