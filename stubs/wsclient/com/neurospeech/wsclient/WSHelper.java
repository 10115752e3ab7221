/*
 * Stand-in for the SOAP client library (see SoapWebService): reads and writes the elements of
 * SOAP bodies. Elements are matched by local name; a missing element and one with xsi:nil read as
 * null.
 */
package com.neurospeech.wsclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSHelper {
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	public static String getString(Element root, String name, boolean nillable) {
		Element e = name == null ? root : getChild(root, name);
		if (e == null || "true".equals(e.getAttributeNS(XSI_NS, "nil"))) {
			return null;
		}
		return e.getTextContent();
	}

	public static Boolean getBoolean(Element root, String name, boolean nillable) {
		String value = getString(root, name, nillable);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	public static Integer getInteger(Element root, String name, boolean nillable) {
		String value = getString(root, name, nillable);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	/**
	 * The child elements of root's child element name, or null when root has no such child.
	 */
	public static NodeList getElementChildren(Element root, String name) {
		final Element parent = getChild(root, name);
		if (parent == null) {
			return null;
		}
		final List<Element> elements = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				elements.add((Element) n);
			}
		}
		return new NodeList() {
			public Node item(int index) {
				return elements.get(index);
			}

			public int getLength() {
				return elements.size();
			}
		};
	}

	/**
	 * A null value is written as xsi:nil when nillable, and left out otherwise.
	 */
	public static void addChild(Element e, String name, String value, boolean nillable) {
		Element child = e.getOwnerDocument().createElementNS(e.getNamespaceURI(), name);
		if (value != null) {
			child.setTextContent(value);
		} else if (nillable) {
			child.setAttributeNS(XSI_NS, "xsi:nil", "true");
		} else {
			return;
		}
		e.appendChild(child);
	}

	/**
	 * Complex items write their own element; strings go into itemName elements.
	 */
	public static void addChildArray(Element e, String name, String itemName, Vector<?> items) {
		Element array = e.getOwnerDocument().createElementNS(e.getNamespaceURI(), name);
		for (Object item : items) {
			if (item instanceof WSObject) {
				array.appendChild(((WSObject) item).toXMLElement(array));
			} else {
				addChild(array, itemName, (String) item, true);
			}
		}
		e.appendChild(array);
	}

	/**
	 * The namespace null means the parent's.
	 */
	public static void addChildNode(Element e, String name, String namespace, WSObject value) {
		Element child = e.getOwnerDocument().createElementNS(namespace != null ? namespace : e.getNamespaceURI(), name);
		value.fillXML(child);
		e.appendChild(child);
	}

	public static Element getChild(Element root, String name) {
		if (root != null) {
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				String localName = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (n instanceof Element && localName.equals(name)) {
					return (Element) n;
				}
			}
		}
		return null;
	}
}
