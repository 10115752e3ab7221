/*
 * Logs a user in to a web service on a background thread and hands the outcome to a callback on
 * the UI thread. doInBackground gets the address and encrypted credentials, either from its
 * parameters or from a stored account row. It then calls loginUser, which stores the LoginResult
 * in mLoginResult and installs a dsUser on the ManagerApp. On success it fetches the case ID
 * prefix and starts InventoryService. Exceptions are turned into a failed LoginResult carrying a
 * message, so the callback gets a failure result rather than an exception.
 */
package com.welnera.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Base64;

import com.welnera.webservice.LoginResult;
import com.welnera.webservice.dsDataSet;
import com.neurospeech.wsclient.SoapFaultException;

import java.net.UnknownHostException;

public class LoginTask extends AsyncTask<String, Void, LoginResult> {
	/**
	 * Used as the error message in place of the fault text when the server reports a client fault
	 * that mentions SOAPAction, so callers can compare against this constant.
	 */
	public static final String SOAP_METHOD_ERROR = "SOAP_METHOD_ERROR";
	private String mUsername = "";
	private String mPassword = "";
	private String mAddress = "";
	private Activity mActivity;
	DatabaseHelper mDBHelper;
	private LoginCallback mCallback;
	/**
	 * Written by loginUser and replaced by a new failure result in doInBackground's error path;
	 * this is the value the task returns.
	 */
	private LoginResult mLoginResult;
	private DeviceInfo mDeviceInfo;

	public interface LoginCallback {
		void onCancelled();

		void onExecuted(LoginResult result);
	}

	/**
	 * The Activity is needed because the task reads the Application, string resources and app
	 * version through it and starts a service with it.
	 */
	LoginTask(Activity activity, LoginCallback callback) {
		mCallback = callback;
		mActivity = activity;
		mDBHelper = DatabaseHelper.getInstance(mActivity);
	}

	/**
	 * @param params
	 *            String array
	 *            <p>
	 *            If three parameters are received the function assumes parameters is account address username and password
	 *            Otherwise the first parameter is the ID of an account stored in the database. If a second parameter is supplied it is
	 *            used as the password instead of the stored one
	 */
	@Override
	protected LoginResult doInBackground(String... params) {
		// Stays empty only when no exception reaches the catch blocks, which is how the code below
		// tells the success path from the failure path.
		String errorMessage = "";
		String cryptedUsername;
		String cryptedPassword;
		try {
			// An empty value means no override password was given, which the stored-account branch
			// checks before reading the saved password.
			cryptedPassword = "";
			int id = 0;
			// With three parameters the address, username and password arrive in plain text, and
			// both credentials are encrypted before being sent.
			if (params.length == 3) {
				mAddress = params[0];
				mUsername = params[1];
				mPassword = params[2];
				cryptedUsername = dsCrypto.encrypEncode(mUsername);
				cryptedPassword = dsCrypto.encrypEncode(mPassword);
			} else {
				// A non-numeric id throws NumberFormatException, which ends in the generic catch
				// with that exception's message.
				id = Integer.valueOf(params[0]);
				if (params.length > 1) {
					cryptedPassword = dsCrypto.encrypEncode(params[1]);
				}
				SQLiteDatabase db = mDBHelper.getReadableDatabase();
				Cursor cr = db.query("Accounts", null, "id = " + id, null, null, null, null);
				try {
					if (cr.moveToFirst()) {
						int index = cr.getColumnIndex("Address");
						mAddress = cr.getString(index);
						index = cr.getColumnIndex("Username");
						cryptedUsername = cr.getString(index);

						// The encrypted username is what gets sent, while the decrypted copy in
						// mUsername is what loginUser splits into group and login name.
						mUsername = dsCrypto.decodeDecrypt(cryptedUsername);
						// A password passed as the second parameter takes priority over the stored
						// one.
						if (cryptedPassword.equals("")) {
							index = cr.getColumnIndex("Password");
							cryptedPassword = cr.getString(index);
						}
						mPassword = dsCrypto.decodeDecrypt(cryptedPassword);
					} else {
						throw new Exception("id not found");
					}
				} finally {
					cr.close();
				}
			}
			dsWebService ws = new dsWebService();
			ws.setBaseUrl(mAddress);
			String appVersion = dsUtils.getAppVersion(mActivity);
			// loginUser sets mLoginResult and, on success, the app user. That is why getLoggedOnUser
			// is non-null when the prefix is stored below.
			loginUser(ws, appVersion, cryptedUsername, cryptedPassword);
			if (mLoginResult.getSuccess()) {
				ManagerApp app = ((ManagerApp) mActivity.getApplication());
				String caseIdPrefix = getCaseIdPrefix(ws, appVersion, mLoginResult.getUserID());
				app.getLoggedOnUser().setCaseIDPrefix(caseIdPrefix);
				// The inventory service is told which stored account was used; id 0, from
				// three parameters, matches no account.
				Intent intent = new Intent(mActivity, InventoryService.class);
				intent.setFlags(InventoryService.UPLOAD_TO_SINGLE_SITE);
				intent.putExtra("id", id);
				mActivity.startService(intent);
			}
		} catch (NullPointerException e) {
			errorMessage = "Felaktig adress";
		} catch (SoapFaultException e) {
			errorMessage = getSoapErrorMessage(e);
		} catch (UnknownHostException e) {
			errorMessage = "Kunde inte hitta servern";
		} catch (Exception e) {
			errorMessage = e.getLocalizedMessage();
		}
		// An exception or fault without a message still marks a failure
		if (errorMessage == null) {
			errorMessage = mActivity.getString(R.string.login_failed);
		}
		// Any non-empty message discards a result already received and replaces it with a new
		// failure result carrying that message.
		if (!errorMessage.equals("")) {
			mLoginResult = new LoginResult();
			mLoginResult.setSuccess(false);
			mLoginResult.setErrorMessage(errorMessage);
		}

		return mLoginResult;
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		// Runs on the UI thread, so the callback may touch views.
		mCallback.onExecuted(result);
	}

	@Override
	protected void onCancelled() {
		mCallback.onCancelled();
	}

	/**
	 * Returns def when val does not parse, for example ("12", 0) gives 12 and ("x", 0) gives 0.
	 */
	private int stringToIntDef(String val, int def) {
		int intVal = def;
		try {
			intVal = Integer.valueOf(val);
		} catch (Exception e) {
			// Do nothing...
		}
		return intVal;
	}

	private String getSoapErrorMessage(SoapFaultException e) {
		String msg;
		// The fault code is matched ignoring case, so "SOAP:CLIENT" with a fault string containing
		// "SOAPAction" also yields SOAP_METHOD_ERROR; any other fault returns its own fault
		// string.
		if (e.getFaultCode().equalsIgnoreCase("soap:Client") && e.getFaultString().contains("SOAPAction")) {
			msg = SOAP_METHOD_ERROR;
		} else {
			msg = e.getFaultString();
		}
		return msg;
	}

	private String getCaseIdPrefix(dsWebService ws, String appVersion, String userId) throws Exception {
		String s = "";
		try {
			String sql = "SELECT CaseIDPrefix FROM System";
			dsDataTable dt = new dsDataTable();
			// The SQL text is Base64-encoded before it goes to ExecuteQuery, and the prefix is
			// read from the first row of the returned data set.
			dsDataSet ds = ws.ExecuteQuery(appVersion, userId, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
			dt.Assign(ds);
			s = dt.getString(0, "CaseIDPrefix");
		} catch (Exception e) {
			// Fall back to an empty prefix
		}
		return s;
	}

	private void loginUser(dsWebService ws, String appVersion, String username, String password) throws Exception {
		mLoginResult = ws.Login(appVersion, username, password);
		if (mLoginResult.getSuccess()) {
			String userGroupName = "";
			ManagerApp app = ((ManagerApp) mActivity.getApplication());
			String userLoginName;
			if (!mUsername.contains("\\") && !mUsername.contains("/")) {
				userLoginName = mUsername;
			} else {
				String[] arr = mUsername.replace('\\', '/').split("/");
				userGroupName = arr[0];
				userLoginName = arr[1];
			}
			dsUser user = new dsUser(mLoginResult.getUserID(), userLoginName, userGroupName, mLoginResult.getUserFullName(), mAddress, mLoginResult.getUserAdministrator(), mLoginResult.getUserHandler(), mLoginResult.getUserDecisionmaker());

			// Storing the user on the Application is what makes it visible to other screens
			// through getLoggedOnUser.
			app.setUser(user);
		}
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.mDeviceInfo = deviceInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

}
