/*
 * Name-and-type pair of strings that moves between XML (load and fillXML) and Android Parcels
 * (writeToParcel and readFromParcel).
 */
package com.welnera.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.neurospeech.wsclient.WSHelper;
import com.neurospeech.wsclient.WSObject;

import org.w3c.dom.Element;

public class dsDataField extends WSObject implements Parcelable {

	public static final Parcelable.Creator<dsDataField> CREATOR = new Parcelable.Creator<dsDataField>() {
		// Fills a fresh object from the parcel, so readFromParcel must read in the order
		// writeToParcel wrote.
		public dsDataField createFromParcel(Parcel in) {
			dsDataField tmp = new dsDataField();
			tmp.readFromParcel(in);
			return tmp;
		}

		public dsDataField[] newArray(int len) {
			return new dsDataField[len];
		}
	};

	private String _fieldName;
	public String getfieldName(){
		return _fieldName;
	}
	public void setfieldName(String value){
		_fieldName = value;
	}
	private String _dataType;
	public String getdataType(){
		return _dataType;
	}
	public void setdataType(String value){
		_dataType = value;
	}
	/**
	 * Returns null for a null element instead of throwing, so an absent child can be passed
	 * straight in.
	 */
	public static dsDataField loadFrom(Element root) throws Exception {

		dsDataField result;
		if(root == null){
			result = null;
		}else{
			result = new dsDataField();
			result.load(root);

		}
		return result;
	}

	protected void load(Element root) throws Exception {
		this.setfieldName(WSHelper.getString(root, "fieldName", false));
		this.setdataType(WSHelper.getString(root, "dataType", false));
	}
	/**
	 * root serves only to reach its owner document; the new element is returned unattached for the
	 * caller to insert.
	 */
	public Element toXMLElement(Element root){
		Element e = root.getOwnerDocument().createElement("dsDataField");
		fillXML(e);
		return e;
	}
	/**
	 * Null fields are left out rather than written as empty elements.
	 */
	public void fillXML(Element e){
		if(_fieldName!=null)
			WSHelper.addChild(e, "fieldName",String.valueOf(_fieldName),false);
		if(_dataType!=null)
			WSHelper.addChild(e, "dataType",String.valueOf(_dataType),false);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// writeValue records each value's type, so a null string survives the round trip through
		// readValue.
		out.writeValue(_fieldName);
		out.writeValue(_dataType);
	}

	void readFromParcel(Parcel in) {
		_fieldName = (String) in.readValue(null);
		_dataType = (String) in.readValue(null);
	}
}
