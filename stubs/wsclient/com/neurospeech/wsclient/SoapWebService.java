/*
 * Stand-in for the SOAP client library that the generated web service classes were written
 * against; the library is not served anywhere. It holds only the members those classes call and
 * speaks SOAP 1.1 over the DefaultHttpClient that GetHttpClient returns.
 */
package com.neurospeech.wsclient;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapWebService {
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private String mBaseUrl = "";
	private String mUrl = "";

	public void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	protected DefaultHttpClient GetHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Envelope/Body/method in the service's namespace. No caller sends a SOAP header.
	 */
	protected SoapRequest buildSoapRequest(String method, String namespace, String soapAction, Element header) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element envelope = doc.createElementNS(SOAP_NS, "soap:Envelope");
		Element body = doc.createElementNS(SOAP_NS, "soap:Body");
		doc.appendChild(envelope);
		envelope.appendChild(body);
		SoapRequest req = new SoapRequest();
		req.soapAction = soapAction;
		req.method = doc.createElementNS(namespace, method);
		body.appendChild(req.method);
		return req;
	}

	protected void addParameter(Element request, String name, Object value) {
		WSHelper.addChild(request, name, value == null ? null : String.valueOf(value), true);
	}

	/**
	 * Posts the request to base URL + URL and returns the answer's Body; a Fault is thrown as
	 * SoapFaultException.
	 */
	protected SoapResponse getSoapResponse(SoapRequest req) throws Exception {
		HttpPost post = new HttpPost(mBaseUrl + mUrl);
		post.setHeader("SOAPAction", "\"" + req.soapAction + "\"");
		StringEntity entity = new StringEntity(toXml(req.method.getOwnerDocument()), "UTF-8");
		entity.setContentType("text/xml; charset=utf-8");
		post.setEntity(entity);
		HttpResponse response = GetHttpClient().execute(post);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(response.getEntity().getContent());
		SoapResponse sr = new SoapResponse();
		sr.body = WSHelper.getChild(doc.getDocumentElement(), "Body");
		Element fault = WSHelper.getChild(sr.body, "Fault");
		if (fault != null) {
			throw new SoapFaultException(WSHelper.getString(fault, "faultcode", false), WSHelper.getString(fault, "faultstring", false));
		}
		return sr;
	}

	public static String toXml(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
