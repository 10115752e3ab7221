/*
 * Holds one user's identity, host and role flags, all set once by the constructor and read back
 * through getters. The case ID prefix is separate: the constructor leaves it null until
 * setCaseIDPrefix is called.
 */
package com.welnera.manager;

public class dsUser {
	String mUserID;
	String mUserLoginName;
	String mUserGroupName;
	String mUserFullName;
	boolean mUserAdministrator;
	boolean mUserHandler;
	boolean mUserDecisionmaker;
	String mHost;
	
	//Additional user settings
	String mCaseIDPrefix;
	
	/**
	 * Host is the fifth argument but is stored last; the three role flags follow it in the
	 * argument list.
	 */
	public dsUser(String userID,
				  String userLoginName,
				  String userGroupName,
				  String userFullName,
				  String userHost,
				  boolean userAdministrator,
				  boolean userHandler,
				  boolean userDecisionmaker)
	{
		mUserID = userID;
		mUserLoginName = userLoginName;
		mUserGroupName = userGroupName;
		mUserFullName = userFullName;
		mUserAdministrator = userAdministrator;
		mUserHandler = userHandler;
		mUserDecisionmaker = userDecisionmaker;
		mHost = userHost;
	}
	
	public String getUserID(){
		return mUserID;
	}
	
	public String getUserLoginName(){
		return mUserLoginName;
	}
	
	public String userGroupName(){
		return mUserGroupName;
	}
	
	public String getUserFullName(){
		return mUserFullName;
	}
	
	public String getHost(){
		return mHost;
	}
	
	public boolean getUserAdministrator(){
		return mUserAdministrator;
	}
	
	public boolean getUserHandler(){
		return mUserHandler;
	}
	
	/**
	 * Case ID prefix is stored as given, with no check, so null or empty values pass through.
	 */
	public void setCaseIDPrefix(String prefix){
		mCaseIDPrefix = prefix;
	}
	
	public String getCaseIDPrefix(){
		return mCaseIDPrefix;
	}
}
