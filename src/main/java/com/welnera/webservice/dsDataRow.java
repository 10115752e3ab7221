/*
 * A row of string values, read from and written to XML as a values array and copied through an
 * Android Parcel.
 */
package com.welnera.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.neurospeech.wsclient.WSHelper;
import com.neurospeech.wsclient.WSObject;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class dsDataRow extends WSObject implements Parcelable {

	public static final Parcelable.Creator<dsDataRow> CREATOR = new Parcelable.Creator<dsDataRow>() {
		public dsDataRow createFromParcel(Parcel in) {
			dsDataRow tmp = new dsDataRow();
			tmp.readFromParcel(in);
			return tmp;
		}

		public dsDataRow[] newArray(int len) {
			return new dsDataRow[len];
		}
	};

	/**
	 * Starts non-null, and both load and readFromParcel append to it, so reusing one object
	 * accumulates values.
	 */
	private Vector<String> _values = new Vector<String>();
	/**
	 * Returns the live vector, not a copy; a caller's changes alter this row.
	 */
	public Vector<String> getvalues(){
		return _values;
	}
	public void setvalues(Vector<String> value){
		_values = value;
	}
	public static dsDataRow loadFrom(Element root) throws Exception {

		dsDataRow result;
		if(root == null){
			result = null;
		}else{
			result = new dsDataRow();
			result.load(root);

		}
		return result;
	}

	protected void load(Element root) throws Exception {
		NodeList list = WSHelper.getElementChildren(root, "values");
		if(list != null){
			// Adds one string per child element, in document order; an empty values element leaves
			// the vector empty.
			for(int i=0; i < list.getLength(); i++){
				Element nc = (Element) list.item(i);
				_values.addElement( WSHelper.getString(nc, null, false));
			}
		}
	}
	public Element toXMLElement(Element root){
		Element e = root.getOwnerDocument().createElement("dsDataRow");
		fillXML(e);
		return e;
	}
	public void fillXML(Element e){
		// Items are written inside a values wrapper, the same name load reads back.
		if(_values != null)
			WSHelper.addChildArray(e, "values", "string", _values);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// writeList and readList form a pair; readFromParcel appends into the existing vector.
		out.writeList(_values);
	}

	void readFromParcel(Parcel in) {
		in.readList(_values, null);
	}
}
