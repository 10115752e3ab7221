/*
 * Holds the outcome of a login call, which is a success flag, a site version, an error message,
 * the user's ID and full name and three role flags, and moves it between forms. loadFrom and load
 * read it from a SOAP response element, toXMLElement and fillXML write it back as XML, and
 * writeToParcel with CREATOR carries it through an Android Parcel in one fixed field order.
 */
package com.welnera.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.neurospeech.wsclient.WSHelper;
import com.neurospeech.wsclient.WSObject;

import org.w3c.dom.Element;

public class LoginResult extends WSObject  implements Parcelable {

	protected Boolean _Success;
	public Boolean getSuccess() {return _Success;}
	public void setSuccess(Boolean value) {_Success = value;}

	protected String _SiteVersion;
	public String getSiteVersion() {return _SiteVersion;}
	public void setSiteVersion(String value) {_SiteVersion = value;}

	protected String _ErrorMessage;
	public String getErrorMessage() {return _ErrorMessage;}
	public void setErrorMessage(String value) {_ErrorMessage = value;}

	protected String _UserID;
	public String getUserID() {return _UserID;}
	public void setUserID(String value) {_UserID = value;}

	protected String _UserFullName;
	public String getUserFullName() {return _UserFullName;}
	public void setUserFullName(String value) {_UserFullName = value;}

	protected Boolean _UserAdministrator;
	public Boolean getUserAdministrator() {return _UserAdministrator;}
	public void setUserAdministrator(Boolean value) {_UserAdministrator = value;}

	protected Boolean _UserHandler;
	public Boolean getUserHandler() {return _UserHandler;}
	public void setUserHandler(Boolean value) {_UserHandler = value;}

	protected Boolean _UserDecisionmaker;
	public Boolean getUserDecisionmaker() {return _UserDecisionmaker;}
	public void setUserDecisionmaker(Boolean value) {_UserDecisionmaker = value;}
	

	/**
	 * Returns null instead of throwing when the element is absent, so WebService.Login can hand
	 * back null; otherwise an empty instance is created and load fills every field.
	 */
	public static LoginResult loadFrom(Element root) throws Exception{
		LoginResult obj = null;
		if(root==null) return obj;
		obj = new LoginResult();
		obj.load(root);
		return obj;
	}

	/**
	 * Each field is read from the child element of the same name through WSHelper; any exception
	 * raised here propagates out of loadFrom and so out of the service call.
	 */
	protected void load(Element root) throws Exception{ 
		setSuccess(WSHelper.getBoolean(root, "Success", false));
		setSiteVersion(WSHelper.getString(root, "SiteVersion", false));
		setErrorMessage(WSHelper.getString(root, "ErrorMessage", false));
		setUserID(WSHelper.getString(root, "UserID", false));
		setUserFullName(WSHelper.getString(root, "UserFullName", false));
		setUserAdministrator(WSHelper.getBoolean(root, "UserAdministrator", false));
		setUserHandler(WSHelper.getBoolean(root, "UserHandler", false));
		setUserDecisionmaker(WSHelper.getBoolean(root, "UserDecisionmaker", false));
	}

	@Override
	public Element toXMLElement(Element root) {
		// The element is created in root's document but not appended to root; it is returned for
		// the caller to place.
		Element e = root.getOwnerDocument().createElement("LoginResult");
		fillXML(e);
		return e;
	}

	@Override
	public void fillXML(Element e) { 
		// The four Boolean fields are unboxed here, so each must be non-null before serialising or
		// a NullPointerException is thrown; the String fields below are skipped when null, so
		// their child elements do not appear at all.
		WSHelper.addChild(e, "Success", _Success? "true" : "false", false);
		if(_SiteVersion!=null){
			WSHelper.addChild(e, "SiteVersion", String.valueOf(_SiteVersion), false);
		}
		if(_ErrorMessage!=null){
			WSHelper.addChild(e, "ErrorMessage", String.valueOf(_ErrorMessage), false);
		}
		if(_UserID!=null){
			WSHelper.addChild(e, "UserID", String.valueOf(_UserID), false);
		}
		if(_UserFullName!=null){
			WSHelper.addChild(e, "UserFullName", String.valueOf(_UserFullName), false);
		}
		WSHelper.addChild(e, "UserAdministrator", _UserAdministrator? "true" : "false", false);
		WSHelper.addChild(e, "UserHandler", _UserHandler? "true" : "false", false);
		WSHelper.addChild(e, "UserDecisionmaker", _UserDecisionmaker? "true" : "false", false);
	}




	@Override
	public int describeContents() {
		// Zero declares that the parcel carries no file descriptors or other special objects.
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The eight values are written in declaration order and readFromParcel must read them in
		// exactly this order; writeValue tags each value with its type, so null fields survive the
		// round trip.
		out.writeValue(_Success);
		out.writeValue(_SiteVersion);
		out.writeValue(_ErrorMessage);
		out.writeValue(_UserID);
		out.writeValue(_UserFullName);
		out.writeValue(_UserAdministrator);
		out.writeValue(_UserHandler);
		out.writeValue(_UserDecisionmaker);
	}

	public static final Parcelable.Creator<LoginResult> CREATOR 
		= new Parcelable.Creator<LoginResult>() {
    		public LoginResult createFromParcel(Parcel in) {
        		LoginResult tmp = new LoginResult();
        		tmp.readFromParcel(in);
        		return tmp;
    		}

    		public LoginResult[] newArray(int size) {
            		return new LoginResult[size];
    		}
	};
	
	void readFromParcel(Parcel in) {
		// A null class loader is enough because only Boolean and String values are read; each cast
		// must match the type written at the same position in writeToParcel.
		_Success = (Boolean)in.readValue(null);
		_SiteVersion = (String)in.readValue(null);
		_ErrorMessage = (String)in.readValue(null);
		_UserID = (String)in.readValue(null);
		_UserFullName = (String)in.readValue(null);
		_UserAdministrator = (Boolean)in.readValue(null);
		_UserHandler = (Boolean)in.readValue(null);
		_UserDecisionmaker = (Boolean)in.readValue(null);
	}

	
	
}
