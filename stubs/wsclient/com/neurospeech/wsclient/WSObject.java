/*
 * Stand-in for the SOAP client library (see SoapWebService): a complex type that writes itself.
 */
package com.neurospeech.wsclient;

import org.w3c.dom.Element;

public abstract class WSObject {
	public abstract Element toXMLElement(Element root);

	public abstract void fillXML(Element e);
}
