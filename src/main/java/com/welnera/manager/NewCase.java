/*
 * Screen that creates a case from a name and description. After validation, btnSendClick builds a
 * one-row table of the Base64-encoded texts, fixed type codes and the user's login name. It sends
 * this asynchronously to the host of the logged-on user. The result handler dismisses the progress
 * dialog, then shows a toast and closes the screen on success, or shows the error on failure.
 */
package com.welnera.manager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welnera.webservice.dsDataRow;
import com.neurospeech.wsclient.SoapFaultException;

import java.util.Vector;

public class NewCase extends AppCompatActivity {
	/**
	 * Shown in btnSendClick and dismissed by the result handler or by onDestroy.
	 */
	public ProgressDialog progressDialog = null;
	private EditText txtCaseName;
	private EditText txtCaseDescription;

	public static final String WEB_REFERENCE = "NewCase";
	private final int DS_CASE_TYPE_GENERAL = 0;
	private final int DS_EVENT_TYPE_ANDROID = 1004;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcase);
		
		getSupportActionBar().setTitle(R.string.header_new_case);
		
		this.txtCaseName = (EditText) findViewById(R.id.txtCaseName);
		this.txtCaseDescription = (EditText) findViewById(R.id.txtCaseDescription);
		
	}

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	public void btnSendClick (View v) {
		
        // The two arrays are parallel, and the row values below must be added in the same order.
        final String[] fieldNames = new String[] { "CaseName", "CaseDescription", "CaseType", "CaseEventType", "UserLoginName" };
        final String[] fieldTypes = new String[] { "String", "String", "Integer", "Integer", "String" };
		

		if (validateInput()) {
			dsUser user = ((ManagerApp)getApplication()).getLoggedOnUser();
			// Without a logged-on user nothing is sent and no message appears.
			if (user != null) {
				progressDialog = ProgressDialog.show(NewCase.this, "",  getString(R.string.newcase_sending_case));

				dsDataTable table = new dsDataTable();
				table.addFields(fieldNames, fieldTypes);
				dsDataRow row = new dsDataRow();
				
				Vector<String> values = row.getvalues();
				
				//base64 enc
				String text = this.txtCaseName.getText().toString();
		        		        
		        // Name and description are sent as Base64 with DEFAULT flags, which breaks long
		        // output into lines.
		        values.add(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
				values.add(Base64.encodeToString(this.txtCaseDescription.getText().toString().getBytes(), Base64.DEFAULT) );
				values.add(String.valueOf(DS_CASE_TYPE_GENERAL));
				values.add(String.valueOf(DS_EVENT_TYPE_ANDROID));
				user = ((ManagerApp)getApplication()).getLoggedOnUser();
				values.add(user.getUserLoginName());
				
		        table.addRow(row);
		        
				dsWebServiceAsync ws = new dsWebServiceAsync();
				// The host recorded at login is used as the service address.
				ws.setBaseUrl(user.getHost());
				
				ws.CreateCase(
					dsUtils.getAppVersion(NewCase.this), 
					user.getUserID(),
					table.getData(), 
					ws.new CreateCaseResultHandler() {
						@Override
						protected void onResult(Integer result) {
							progressDialog.dismiss();
							showMessage(getString(R.string.newcase_case_send));
							finish();
						}

						@Override
						protected void onError(Exception ex) {
							progressDialog.dismiss();
							String errorMessage;
							// SOAP faults show the server's fault string, while other errors show
							// the exception message.
							if (ex instanceof SoapFaultException) {
								errorMessage = ((SoapFaultException) ex).getFaultString();
							} else {
								errorMessage = ex.getMessage();
							}
							MessageDialog.show(NewCase.this, errorMessage);
						}
					}
				);
			}
		}				
	}
	
	public void showMessage (String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message , Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void btnCancelClick (View v) {
		finish();
	}
	
	private boolean validateInput () {
		boolean input_ok = true;
		
		// Only the name is required, so an empty description is accepted, and a name of only
		// spaces also passes.
		if (this.txtCaseName.getText().toString().equals("")) {
			input_ok = false;
			
			MessageDialog.show(this, "En rubrik måste anges");
			this.txtCaseName.requestFocus();
		}
		return input_ok;
	}
}
