/*
 * Acts as a client for a remote SOAP service: each public method invokes the remote operation of
 * the same name and turns its reply into a Java value. Every method follows one path:
 * buildSoapRequest with the operation name, namespace and SOAP action, then one child per
 * argument, then getSoapResponse, then unwrapping the result element and reading it through
 * WSHelper or the loadFrom of the expected type. The class adds no fields of its own; the only
 * setup is the endpoint set in the constructor.
 */
package com.welnera.webservice;

import com.neurospeech.wsclient.SoapRequest;
import com.neurospeech.wsclient.SoapResponse;
import com.neurospeech.wsclient.SoapWebService;
import com.neurospeech.wsclient.WSHelper;

import org.w3c.dom.Element;

public class WebService extends SoapWebService {
	public WebService() {
		// The endpoint is given as a relative path, with no scheme or host.
		setUrl("webservice.asmx");
	}

	
	public Boolean UploadData(String DataType, String FileName, String Data) throws Exception {
		// The SOAP action is the namespace followed by the operation name, the same pattern every
		// method here uses.
		SoapRequest req = buildSoapRequest("UploadData", "http://welnera/", "http://welnera/UploadData", null);
		Element request = req.method;
		addParameter(request, "DataType", DataType);
		addParameter(request, "FileName", FileName);
		addParameter(request, "Data", Data);
		
		SoapResponse sr = getSoapResponse(req);
		// The body's first child is taken as the response wrapper and its first child as the
		// result; a body with no child throws a NullPointerException, a wrapper with no child
		// yields a null response, and a text node in that position fails the cast.
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		Boolean result = WSHelper.getBoolean(response, null, false);
		return result;
    }
	

	public String GetConfig(String ConfigCategory, String ConfigType, String ConfigName, String ConfigData) throws Exception {
		SoapRequest req = buildSoapRequest("GetConfig", "http://welnera/", "http://welnera/GetConfig", null);
		Element request = req.method;
		addParameter(request, "ConfigCategory", ConfigCategory);
		addParameter(request, "ConfigType", ConfigType);
		addParameter(request, "ConfigName", ConfigName);
		addParameter(request, "ConfigData", ConfigData);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		String result = WSHelper.getString(response, null, false);
		return result;
    }
	

	public dsDataSet GetCases(String AppVersion, String UserID, String Filters, String Sorting, Integer SortOrder, String SearchText) throws Exception {
		SoapRequest req = buildSoapRequest("GetCases", "http://welnera/", "http://welnera/GetCases", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "Filters", Filters);
		addParameter(request, "Sorting", Sorting);
		addParameter(request, "SortOrder", SortOrder);
		addParameter(request, "SearchText", SearchText);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		// The tabular reply is parsed by dsDataSet.loadFrom; GetCases, ExecuteQuery and GetCase
		// share this path and differ only in the arguments they send.
		dsDataSet result = dsDataSet.loadFrom(response);
		return result;
    }
	

	public dsDataSet ExecuteQuery(String AppVersion, String UserID, String query) throws Exception {
		SoapRequest req = buildSoapRequest("ExecuteQuery", "http://welnera/", "http://welnera/ExecuteQuery", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "query", query);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		dsDataSet result = dsDataSet.loadFrom(response);
		return result;
    }
	

	public dsDataSet GetCase(String AppVersion, String UserID, Integer CaseID) throws Exception {
		SoapRequest req = buildSoapRequest("GetCase", "http://welnera/", "http://welnera/GetCase", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "CaseID", CaseID);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		dsDataSet result = dsDataSet.loadFrom(response);
		return result;
    }
	

	public Integer CreateCase(String AppVersion, String UserID, dsDataSet CaseInfo) throws Exception {
		SoapRequest req = buildSoapRequest("CreateCase", "http://welnera/", "http://welnera/CreateCase", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		// A data set argument is attached as a nested node through WSHelper.addChildNode rather
		// than as a simple parameter; UpdateCase and UpdateCaseEvent attach theirs the same way.
		WSHelper.addChildNode(request, "CaseInfo", null, CaseInfo);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		// CreateCase reads an Integer from the result element, whereas UpdateCase, DeleteCase and
		// UpdateCaseEvent read a Boolean.
		Integer result = WSHelper.getInteger(response, null, false);
		return result;
    }
	

	public Boolean UpdateCase(String AppVersion, String UserID, Integer CaseID, dsDataSet CaseInfo) throws Exception {
		SoapRequest req = buildSoapRequest("UpdateCase", "http://welnera/", "http://welnera/UpdateCase", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "CaseID", CaseID);
		WSHelper.addChildNode(request, "CaseInfo", null, CaseInfo);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		Boolean result = WSHelper.getBoolean(response, null, false);
		return result;
    }
	

	public Boolean DeleteCase(String AppVersion, String UserID, Integer CaseID) throws Exception {
		SoapRequest req = buildSoapRequest("DeleteCase", "http://welnera/", "http://welnera/DeleteCase", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "CaseID", CaseID);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		Boolean result = WSHelper.getBoolean(response, null, false);
		return result;
    }
	

	public Boolean UpdateCaseEvent(String AppVersion, String UserID, Integer CaseEventID, dsDataSet data) throws Exception {
		SoapRequest req = buildSoapRequest("UpdateCaseEvent", "http://welnera/", "http://welnera/UpdateCaseEvent", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "UserID", UserID);
		addParameter(request, "CaseEventID", CaseEventID);
		WSHelper.addChildNode(request, "data", null, data);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		Boolean result = WSHelper.getBoolean(response, null, false);
		return result;
    }
	

	public LoginResult Login(String AppVersion, String Username, String Password) throws Exception {
		SoapRequest req = buildSoapRequest("Login", "http://welnera/", "http://welnera/Login", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "Username", Username);
		addParameter(request, "Password", Password);
		
		SoapResponse sr = getSoapResponse(req);
		Element response = (Element)sr.body.getFirstChild().getFirstChild();

		// If the response wrapper has no child, response is null here and loadFrom returns null
		// instead of a LoginResult, so callers must check for null before reading its fields.
		LoginResult result = LoginResult.loadFrom(response);
		return result;
    }
	

	public void Logout(String AppVersion, String Username) throws Exception {
		SoapRequest req = buildSoapRequest("Logout", "http://welnera/", "http://welnera/Logout", null);
		Element request = req.method;
		addParameter(request, "AppVersion", AppVersion);
		addParameter(request, "Username", Username);
		
		// The reply is fetched but never read; the call still waits for the server and lets any
		// exception from getSoapResponse reach the caller.
		getSoapResponse(req);
    }
	

}
