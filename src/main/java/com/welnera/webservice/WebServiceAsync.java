/*
 * Asynchronous SOAP client: each public operation method packs its arguments into a matching
 * request object and starts it with executeAsync, and the caller gets the outcome through a
 * handler it subclasses. A request's executeRequest builds the SOAP request for its operation,
 * adds the arguments as children of the method element, fetches the response and stores a
 * converted value in __result. The paired handler's final onServiceResult casts __result to its
 * own type and passes it to onResult, which does nothing until the caller overrides it. So a
 * request and its handler must agree on the type stored in __result. dsDataSet and LoginResult
 * carry the structured payloads.
 */
package com.welnera.webservice;

import com.neurospeech.wsclient.VoidResultHandler;

import org.w3c.dom.Element;

/**
 * The result handler classes are inner, non-static classes, so a caller creates one through an
 * instance, for example service.new LoginResultHandler() { ... }, overriding onResult.
 */
public class WebServiceAsync
extends com.neurospeech.wsclient.SoapWebService {


	public WebServiceAsync()
	{
		// Only a relative path is set as the endpoint; no host or scheme appears anywhere in this
		// class.
		setUrl("webservice.asmx");
	}

	/**
	 * Returns void at once; the Boolean the service replies with reaches the caller only through
	 * handler.onResult.
	 */
	public void UploadData(String DataType, String FileName, String Data, final UploadDataResultHandler handler){
		UploadDataRequest r = new UploadDataRequest(DataType,FileName,Data, handler);
		r.executeAsync();
	}

	/**
	 * All four config arguments, ConfigData included, go out as plain string parameters, and the
	 * reply is read back as one String.
	 */
	public void GetConfig(String ConfigCategory, String ConfigType, String ConfigName, String ConfigData, final GetConfigResultHandler handler){
		GetConfigRequest r = new GetConfigRequest(ConfigCategory,ConfigType,ConfigName,ConfigData, handler);
		r.executeAsync();
	}

	/**
	 * SortOrder is the only boxed numeric argument here, so a null can be passed through to
	 * addParameter; the reply is a whole dsDataSet rather than a scalar.
	 */
	public void GetCases(String AppVersion, String UserID, String Filters, String Sorting, Integer SortOrder, String SearchText, final GetCasesResultHandler handler){
		GetCasesRequest r = new GetCasesRequest(AppVersion,UserID,Filters,Sorting,SortOrder,SearchText, handler);
		r.executeAsync();
	}

	/**
	 * query travels as an ordinary string parameter, unaltered by this class.
	 */
	public void ExecuteQuery(String AppVersion, String UserID, String query, final ExecuteQueryResultHandler handler){
		ExecuteQueryRequest r = new ExecuteQueryRequest(AppVersion,UserID,query, handler);
		r.executeAsync();
	}

	public void GetCase(String AppVersion, String UserID, Integer CaseID, final GetCaseResultHandler handler){
		GetCaseRequest r = new GetCaseRequest(AppVersion,UserID,CaseID, handler);
		r.executeAsync();
	}

	/**
	 * The dsDataSet reference is stored, not copied, so edits made to CaseInfo before
	 * executeRequest serializes it are what the service receives.
	 */
	public void CreateCase(String AppVersion, String UserID, dsDataSet CaseInfo, final CreateCaseResultHandler handler){
		CreateCaseRequest r = new CreateCaseRequest(AppVersion,UserID,CaseInfo, handler);
		r.executeAsync();
	}

	/**
	 * Takes both the case id and a full dsDataSet; the reply is only a Boolean.
	 */
	public void UpdateCase(String AppVersion, String UserID, Integer CaseID, dsDataSet CaseInfo, final UpdateCaseResultHandler handler){
		UpdateCaseRequest r = new UpdateCaseRequest(AppVersion,UserID,CaseID,CaseInfo, handler);
		r.executeAsync();
	}

	public void DeleteCase(String AppVersion, String UserID, Integer CaseID, final DeleteCaseResultHandler handler){
		DeleteCaseRequest r = new DeleteCaseRequest(AppVersion,UserID,CaseID, handler);
		r.executeAsync();
	}

	/**
	 * Same shape as UpdateCase, but the data set is sent under the element name data rather than
	 * CaseInfo.
	 */
	public void UpdateCaseEvent(String AppVersion, String UserID, Integer CaseEventID, dsDataSet data, final UpdateCaseEventResultHandler handler){
		UpdateCaseEventRequest r = new UpdateCaseEventRequest(AppVersion,UserID,CaseEventID,data, handler);
		r.executeAsync();
	}

	/**
	 * Username and Password are added as ordinary string parameters; the reply is parsed into a
	 * LoginResult.
	 */
	public void Login(String AppVersion, String Username, String Password, final LoginResultHandler handler){
		LoginRequest r = new LoginRequest(AppVersion,Username,Password, handler);
		r.executeAsync();
	}

	/**
	 * Uses the library's VoidResultHandler because LogoutRequest never assigns __result, so there
	 * is no typed value to hand on.
	 */
	public void Logout(String AppVersion, String Username, final VoidResultHandler handler){
		LogoutRequest r = new LogoutRequest(AppVersion,Username, handler);
		r.executeAsync();
	}
	/**
	 * Holds the call's arguments from construction until executeRequest runs; the handler is
	 * passed to the ServiceRequest base constructor.
	 */
	class UploadDataRequest extends com.neurospeech.wsclient.ServiceRequest{
		String DataType;
		String FileName;
		String Data;
		UploadDataRequest(String DataType, String FileName, String Data, final UploadDataResultHandler handler){
			super(handler);
			this.DataType = DataType;
			this.FileName = FileName;
			this.Data = Data;
		}
		public void executeRequest() throws Exception{

			// The three strings are the operation name, the namespace shared by every operation,
			// and a SOAP action formed as that namespace plus the operation name; each request in
			// this class follows the same pattern.
			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"UploadData",
					"http://welnera/",
					"http://welnera/UploadData"
					,null);

			// Parameters are attached to req.method, the element for the operation itself.
			Element request = req.method;

			addParameter(request,"DataType",DataType);
			addParameter(request,"FileName",FileName);
			addParameter(request,"Data",Data);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// The body's first child and that node's first child are taken as the response wrapper
			// and the result element. Both steps assume element nodes: a body with no child throws
			// NullPointerException on the second getFirstChild, and a text node at the second step
			// fails the cast.
			__result = com.neurospeech.wsclient.WSHelper.getBoolean((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	/**
	 * Subclass and override onResult to receive the Boolean; onServiceResult is final, so the cast
	 * from __result always happens here.
	 */
	public class UploadDataResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			// Must match the type UploadDataRequest stores in __result; a different type would
			// raise ClassCastException at this cast.
			onResult((Boolean)__result);
		}
		/**
		 * Empty default: a handler that does not override it drops the result.
		 */
		protected void onResult(Boolean result)
		{}
	}
	class GetConfigRequest extends com.neurospeech.wsclient.ServiceRequest{
		String ConfigCategory;
		String ConfigType;
		String ConfigName;
		String ConfigData;
		GetConfigRequest(String ConfigCategory, String ConfigType, String ConfigName, String ConfigData, final GetConfigResultHandler handler){
			super(handler);
			this.ConfigCategory = ConfigCategory;
			this.ConfigType = ConfigType;
			this.ConfigName = ConfigName;
			this.ConfigData = ConfigData;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"GetConfig",
					"http://welnera/",
					"http://welnera/GetConfig"
					,null);

			Element request = req.method;

			addParameter(request,"ConfigCategory",ConfigCategory);
			addParameter(request,"ConfigType",ConfigType);
			addParameter(request,"ConfigName",ConfigName);
			addParameter(request,"ConfigData",ConfigData);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// Whatever getString returns here is exactly what GetConfigResultHandler casts to
			// String.
			__result = com.neurospeech.wsclient.WSHelper.getString((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	public class GetConfigResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((String)__result);
		}
		protected void onResult(String result)
		{}
	}
	class GetCasesRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		String Filters;
		String Sorting;
		Integer SortOrder;
		String SearchText;
		GetCasesRequest(String AppVersion, String UserID, String Filters, String Sorting, Integer SortOrder, String SearchText, final GetCasesResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.Filters = Filters;
			this.Sorting = Sorting;
			this.SortOrder = SortOrder;
			this.SearchText = SearchText;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"GetCases",
					"http://welnera/",
					"http://welnera/GetCases"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			addParameter(request,"Filters",Filters);
			addParameter(request,"Sorting",Sorting);
			// addParameter receives the Integer object itself, so a null SortOrder is handed on
			// unchanged.
			addParameter(request,"SortOrder",SortOrder);
			addParameter(request,"SearchText",SearchText);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// If the wrapper has no child, getFirstChild returns null and the cast keeps it null.
			// dsDataSet.loadFrom then returns null, so onResult receives null rather than an empty
			// data set.
			Element response = (Element)sr.body.getFirstChild().getFirstChild();
			__result = dsDataSet.loadFrom(response);
		}
	}
	public class GetCasesResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			// dsDataSet is the type GetCasesRequest stores; the same cast is repeated in
			// ExecuteQuery and GetCase handlers.
			onResult((dsDataSet)__result);
		}
		protected void onResult(dsDataSet result)
		{}
	}
	class ExecuteQueryRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		String query;
		ExecuteQueryRequest(String AppVersion, String UserID, String query, final ExecuteQueryResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.query = query;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"ExecuteQuery",
					"http://welnera/",
					"http://welnera/ExecuteQuery"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// Parameter names are case-sensitive element names; this one is lower-case query,
			// unlike the others.
			addParameter(request,"query",query);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			Element response = (Element)sr.body.getFirstChild().getFirstChild();
			// Parsed exactly like a GetCases reply, so both handlers deliver the same dsDataSet
			// shape.
			__result = dsDataSet.loadFrom(response);
		}
	}
	public class ExecuteQueryResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((dsDataSet)__result);
		}
		protected void onResult(dsDataSet result)
		{}
	}
	class GetCaseRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		Integer CaseID;
		GetCaseRequest(String AppVersion, String UserID, Integer CaseID, final GetCaseResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.CaseID = CaseID;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"GetCase",
					"http://welnera/",
					"http://welnera/GetCase"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// The boxed CaseID is passed straight to addParameter, with no null check here.
			addParameter(request,"CaseID",CaseID);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			Element response = (Element)sr.body.getFirstChild().getFirstChild();
			// Same null case as GetCases: a missing result element reaches onResult as null.
			__result = dsDataSet.loadFrom(response);
		}
	}
	public class GetCaseResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((dsDataSet)__result);
		}
		protected void onResult(dsDataSet result)
		{}
	}
	class CreateCaseRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		dsDataSet CaseInfo;
		CreateCaseRequest(String AppVersion, String UserID, dsDataSet CaseInfo, final CreateCaseResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.CaseInfo = CaseInfo;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"CreateCase",
					"http://welnera/",
					"http://welnera/CreateCase"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// CaseInfo is a WSObject, not a simple value, so it is attached with addChildNode
			// under the element name CaseInfo instead of through addParameter.
			com.neurospeech.wsclient.WSHelper.addChildNode(request, "CaseInfo", null, CaseInfo);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// Read as an Integer; CreateCaseResultHandler casts __result to Integer, so both must
			// change together.
			__result = com.neurospeech.wsclient.WSHelper.getInteger((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	public class CreateCaseResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((Integer)__result);
		}
		/**
		 * Override to receive the Integer read from the CreateCase reply.
		 */
		protected void onResult(Integer result)
		{}
	}
	class UpdateCaseRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		Integer CaseID;
		dsDataSet CaseInfo;
		UpdateCaseRequest(String AppVersion, String UserID, Integer CaseID, dsDataSet CaseInfo, final UpdateCaseResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.CaseID = CaseID;
			this.CaseInfo = CaseInfo;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"UpdateCase",
					"http://welnera/",
					"http://welnera/UpdateCase"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// Parameters go in argument order: the case id before the data set.
			addParameter(request,"CaseID",CaseID);
			com.neurospeech.wsclient.WSHelper.addChildNode(request, "CaseInfo", null, CaseInfo);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// Only a Boolean comes back; the updated data set is not returned.
			__result = com.neurospeech.wsclient.WSHelper.getBoolean((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	public class UpdateCaseResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((Boolean)__result);
		}
		protected void onResult(Boolean result)
		{}
	}
	class DeleteCaseRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		Integer CaseID;
		DeleteCaseRequest(String AppVersion, String UserID, Integer CaseID, final DeleteCaseResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.CaseID = CaseID;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"DeleteCase",
					"http://welnera/",
					"http://welnera/DeleteCase"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// DeleteCase sends no data set, only the two identifying strings and the id.
			addParameter(request,"CaseID",CaseID);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			// The Boolean stored here is cast back in DeleteCaseResultHandler.
			__result = com.neurospeech.wsclient.WSHelper.getBoolean((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	public class DeleteCaseResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((Boolean)__result);
		}
		protected void onResult(Boolean result)
		{}
	}
	class UpdateCaseEventRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String UserID;
		Integer CaseEventID;
		dsDataSet data;
		UpdateCaseEventRequest(String AppVersion, String UserID, Integer CaseEventID, dsDataSet data, final UpdateCaseEventResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.UserID = UserID;
			this.CaseEventID = CaseEventID;
			this.data = data;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"UpdateCaseEvent",
					"http://welnera/",
					"http://welnera/UpdateCaseEvent"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"UserID",UserID);
			// CaseEventID is an event id, not a case id; the element name must stay CaseEventID.
			addParameter(request,"CaseEventID",CaseEventID);
			// The element name data must match this operation's parameter name, which differs from
			// the CaseInfo used by CreateCase and UpdateCase.
			com.neurospeech.wsclient.WSHelper.addChildNode(request, "data", null, data);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			__result = com.neurospeech.wsclient.WSHelper.getBoolean((Element)sr.body.getFirstChild().getFirstChild(), null , false);
		}
	}
	public class UpdateCaseEventResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((Boolean)__result);
		}
		protected void onResult(Boolean result)
		{}
	}
	class LoginRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String Username;
		String Password;
		LoginRequest(String AppVersion, String Username, String Password, final LoginResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.Username = Username;
			this.Password = Password;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"Login",
					"http://welnera/",
					"http://welnera/Login"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"Username",Username);
			addParameter(request,"Password",Password);

			com.neurospeech.wsclient.SoapResponse sr = getSoapResponse(req);

			Element response = (Element)sr.body.getFirstChild().getFirstChild();
			// LoginResult.loadFrom builds the typed result; LoginResultHandler casts to
			// LoginResult, so the two must stay in step.
			__result = LoginResult.loadFrom(response);
		}
	}
	public class LoginResultHandler extends com.neurospeech.wsclient.ResultHandler{
		protected final void onServiceResult()
		{
			onResult((LoginResult)__result);
		}
		/**
		 * Override to receive the parsed LoginResult; the empty default ignores it.
		 */
		protected void onResult(LoginResult result)
		{}
	}
	class LogoutRequest extends com.neurospeech.wsclient.ServiceRequest{
		String AppVersion;
		String Username;
		/**
		 * Only AppVersion and Username are sent; no password or session value is part of the
		 * logout.
		 */
		LogoutRequest(String AppVersion, String Username, final VoidResultHandler handler){
			super(handler);
			this.AppVersion = AppVersion;
			this.Username = Username;
		}
		public void executeRequest() throws Exception{

			com.neurospeech.wsclient.SoapRequest req =
				buildSoapRequest(
					"Logout",
					"http://welnera/",
					"http://welnera/Logout"
					,null);

			Element request = req.method;

			addParameter(request,"AppVersion",AppVersion);
			addParameter(request,"Username",Username);

			// The response is fetched but not read, so __result is never assigned by this request.
			getSoapResponse(req);

		}
	}
}
