/*
 * Table-shaped payload made of two lists, dsDataField descriptors and dsDataRow rows, exchanged
 * with the web service as XML and passed between Android components as a Parcel. load fills both
 * lists from the dataFields and dataRows children, delegating each item to that type's loadFrom,
 * and fillXML writes them back under the same names. writeToParcel and readFromParcel handle the
 * lists in the same order, fields then rows.
 */
package com.welnera.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.neurospeech.wsclient.WSHelper;
import com.neurospeech.wsclient.WSObject;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class dsDataSet extends WSObject implements Parcelable {

	public static final Parcelable.Creator<dsDataSet> CREATOR = new Parcelable.Creator<dsDataSet>() {
		public dsDataSet createFromParcel(Parcel in) {
			dsDataSet tmp = new dsDataSet();
			tmp.readFromParcel(in);
			return tmp;
		}

		public dsDataSet[] newArray(int len) {
			return new dsDataSet[len];
		}
	};

	/**
	 * Both lists start empty and non-null, which load's addElement and readTypedList rely on.
	 */
	private Vector<dsDataField> _dataFields = new Vector<dsDataField>();
	public Vector<dsDataField> getdataFields(){
		return _dataFields;
	}
	public void setdataFields(Vector<dsDataField> value){
		_dataFields = value;
	}
	private Vector<dsDataRow> _dataRows = new Vector<dsDataRow>();
	public Vector<dsDataRow> getdataRows(){
		return _dataRows;
	}
	public void setdataRows(Vector<dsDataRow> value){
		_dataRows = value;
	}
	public static dsDataSet loadFrom(Element root) throws Exception {

		dsDataSet result;
		if(root == null){
			result = null;
		}else{
			result = new dsDataSet();
			result.load(root);

		}
		return result;
	}

	/**
	 * Appends to the current lists, so it suits a fresh object such as the one loadFrom creates; i
	 * and nc are reused by both loops.
	 */
	protected void load(Element root) throws Exception {
		NodeList list = WSHelper.getElementChildren(root, "dataFields");
		Element nc;
		int i;
			if(list != null){
				for(i=0; i < list.getLength(); i++){
					nc = (Element) list.item(i);
					// nc comes from the node list and is never null, so dsDataField.loadFrom adds
					// a real object for each child.
					_dataFields.addElement( dsDataField.loadFrom(nc));
				}
			}
		list = WSHelper.getElementChildren(root, "dataRows");
		if(list != null){
			for(i=0; i < list.getLength(); i++){
				nc = (Element) list.item(i);
				_dataRows.addElement( dsDataRow.loadFrom(nc));
			}
		}
	}
	public Element toXMLElement(Element root){
		Element e = root.getOwnerDocument().createElement("dsDataSet");
		fillXML(e);
		return e;
	}
	public void fillXML(Element e){
		// A list replaced with null through its setter is left out of the XML entirely.
		if(_dataFields != null)
			WSHelper.addChildArray(e, "dataFields", null, _dataFields);
		if(_dataRows != null)
			WSHelper.addChildArray(e, "dataRows", null, _dataRows);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Typed lists are written without class names, so readFromParcel must supply each list's
		// CREATOR, in this same order.
		out.writeTypedList(_dataFields);
		out.writeTypedList(_dataRows);
	}

	void readFromParcel(Parcel in) {
		in.readTypedList(_dataFields, dsDataField.CREATOR);
		in.readTypedList(_dataRows, dsDataRow.CREATOR);
	}
}
