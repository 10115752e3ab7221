/*
 * Shows each Accounts row as a radio button whose view id is the row id, so the checked button
 * identifies the account for login, edit and delete. Login runs LoginTask for the checked account
 * when its stored username and password are non-empty, and otherwise opens AccountDetails to fill
 * them in. Success reaches the caller as LOGIN_SUCCEEDED, also when it comes back from a child
 * activity. onPause persists the checked account as the only Active row, and loadData reads Active
 * back to restore the selection.
 */
package com.welnera.manager;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welnera.webservice.LoginResult;

public class Login extends AppCompatActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on the result code only.
	 */
	public static final int REQUEST_ADD = 0;
	public static final int REQUEST_EDIT = 1;
	/**
	 * Result code sent to the caller on success; it differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so onActivityResult can tell them apart.
	 */
	public static final int LOGIN_SUCCEEDED = 1;
    public ProgressDialog progressDialog;
	public DatabaseHelper mDBHelper = null; 
	/** Called when the activity is first created. */
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getSupportActionBar().setTitle(R.string.login);
        
        try {
        	// A failure here, including in loadData, is shown in a dialog and the buttons are
        	// still wired up.
        	mDBHelper = DatabaseHelper.getInstance(this);
        	loadData();
        } catch (Exception ex) {
        	MessageDialog.show(this, ex.getMessage());        	
        }
        
        Button btn = (Button) findViewById(R.id.btnAdd);
        btn.setOnClickListener( new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, AccountDetails.class);
				startActivityForResult(intent, REQUEST_ADD);
			}
        });
        
        Button btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener( new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				editSite();
			}
        });
        
    }

	public void btnLoginClick(View v) {
    	// Runs when LoginTask finishes or is cancelled; both paths dismiss the progress dialog
    	// shown below.
    	LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {
			@Override
			public void onExecuted(LoginResult result) {
				progressDialog.dismiss();   
				if (result.getSuccess()) {
					setResult(LOGIN_SUCCEEDED);						
					finish();
				} else {
					String error = result.getErrorMessage();
					String errorMsg = error;
					// A SOAP method error gets a longer message asking the user to update the
					// site.
					if (error.equals(LoginTask.SOAP_METHOD_ERROR)) {
						errorMsg = getString(R.string.login_failed)
								 + '\n'
								 + getString(R.string.login_update_site);
					}
					MessageDialog.show(Login.this, errorMsg);
				}
			}

			@Override
			public void onCancelled() {
				progressDialog.dismiss();
			}
		};

    	RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radiogroup);
    	// With buttons present but none checked, the click does nothing.
    	if (radiogroup.getChildCount() > 0) {
	    	int checkeditemId = radiogroup.getCheckedRadioButtonId();
	    	
	    	if (checkeditemId != -1) {	    		
	    		try {    			
	    			SQLiteDatabase db = mDBHelper.getReadableDatabase();
	    			// The checked button's id is the row id; if that row is gone, reading the
	    			// cursor throws and the catch shows the message.
	    			Cursor cr = db.query("Accounts", new String[] { "Username", "Password" }, "id = " + checkeditemId , null, null, null, null);
			    	cr.moveToNext();
			    	String dbPassword = cr.getString(cr.getColumnIndex("Password"));
			    	String dbUsername = cr.getString(cr.getColumnIndex("Username"));
			    	cr.close();
			    	// Only emptiness is checked here; the values are still encoded, and LoginTask
			    	// receives just the row id as a string.
			    	if (dbPassword != null && !dbPassword.equals("") && dbUsername != null && !dbUsername.equals("")) {			    	
				    	progressDialog = ProgressDialog.show(this,
				    	                                     "",
				    			                             getString(R.string.login_message),
				    			                             true,
				    			                             true);
						new LoginTask(this, loginCallback).execute(String.valueOf(checkeditemId));
			    	} else {
			    		// Missing credentials open the account screen for this row instead of
			    		// logging in.
			    		Intent intent = new Intent(this, AccountDetails.class);
		            	intent.putExtra("ID", checkeditemId );
		            	startActivityForResult(intent, REQUEST_ADD);
			    	}
	    		} catch (Exception ex) {
	    			// progressDialog may be null, or left from an earlier attempt.
	    			if (progressDialog != null) progressDialog.dismiss();
					MessageDialog.show(this, ex.getMessage());
	    		}
		    }
    	} else {
    		// No record so prompt for username/password
    		Intent intent = new Intent(this, AccountDetails.class);
        	startActivityForResult(intent, REQUEST_ADD);    		
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
	        RadioGroup rg = (RadioGroup)findViewById(R.id.radiogroup);
	        int checkeditemId = rg.getCheckedRadioButtonId();
	        
	        SQLiteDatabase db = mDBHelper.getWritableDatabase();
	        
	        // Clearing Active on every row before setting it on the checked one leaves at most one
	        // active account; with nothing checked the stored state is left as is.
	        if (checkeditemId != -1) {
	        	ContentValues values = new ContentValues();
	        	
	        	values.put("Active", 0);
	        	db.update("Accounts", values, null, null);
	        	
	        	values.clear();
	        	values.put("Active", 1);
	        	db.update("Accounts", values, "id = " + checkeditemId, null);
	        }
        } catch (Exception ex) {
        	MessageDialog.show(this, ex.getMessage());
        }
    }

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from the account screen means rows changed, so the list is rebuilt; a child
		// reporting LOGIN_SUCCEEDED is passed through to the caller.
		if (resultCode == RESULT_OK) {
			loadData();
		} else if (resultCode == LOGIN_SUCCEEDED) {
			setResult(LOGIN_SUCCEEDED);
			finish();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bInterceptedMenu = true;

		// Handle item selection
		if(item.getItemId() == R.id.menu_delete_site) {
			RadioGroup rg = (RadioGroup)findViewById(R.id.radiogroup);
	        int checkeditemId = rg.getCheckedRadioButtonId();
	        if (checkeditemId != -1) {
	        	// Deletes the checked row and rebuilds the list; with nothing checked the item
	        	// still counts as handled.
	        	deleteFromDB(checkeditemId);
	        	loadData();
	        }
		} else if(item.getItemId() == R.id.menu_add_site) {
            Intent intent = new Intent(this, AccountDetails.class);
        	startActivityForResult(intent, REQUEST_ADD);
		} else if (item.getItemId() == R.id.menu_edit_site) {
			editSite();
		} else {
			bInterceptedMenu = super.onOptionsItemSelected(item);				
		}
		return bInterceptedMenu;
	}
	
	/**
	 * Copies the checked row into the intent, decoding username and password, and opens the
	 * account screen for editing; with nothing checked or no matching row no screen opens.
	 */
	private void editSite() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Intent intent = new Intent(this, AccountDetails.class);
		int index = 0;
		
		RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radiogroup);
    	int checkeditemId = radiogroup.getCheckedRadioButtonId();
    	if (checkeditemId != -1) {
    		Cursor cr = null;
    		try {    			
    			cr = db.query("Accounts", null, "id = " + checkeditemId, null, null, null, null);
    			if (cr.moveToFirst()) {
    				index = cr.getColumnIndex("id");
    				intent.putExtra("ID", (int) cr.getLong(index) );
    				index = cr.getColumnIndex("Description");
    				intent.putExtra("Description", cr.getString(index));
    				index = cr.getColumnIndex("Address");
    				intent.putExtra("Address", cr.getString(index));
    				index = cr.getColumnIndex("Username");
    				String encodedString = cr.getString(index);
    				encodedString = dsCrypto.decodeDecrypt(encodedString);
    				intent.putExtra("Username", encodedString);
    				index = cr.getColumnIndex("Password");
    				encodedString = cr.getString(index);
    				encodedString = dsCrypto.decodeDecrypt(encodedString);
    				intent.putExtra("Password", encodedString);
    				index = cr.getColumnIndex("UploadInventoryData");
    				intent.putExtra("UploadInventoryData",cr.getInt(index));
    				startActivityForResult(intent, REQUEST_EDIT);
    			}
    		} catch (Exception ex) {
    			MessageDialog.show(this, ex.getMessage());
    		} finally {
    			if (cr != null) cr.close();
    		}
    	}
		db.close();
	}
	
	private void deleteFromDB(int id) {
		SQLiteDatabase db = null;
		try {
			db = mDBHelper.getWritableDatabase();
			db.delete("Accounts", "id = " + id, null);
		} catch (Exception ex) {
			MessageDialog.show(this, ex.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Rebuilds the radio group from all Accounts rows sorted by description, checking those with
	 * Active = 1.
	 */
	private void loadData() {
    	try {	
    		SQLiteDatabase db = mDBHelper.getReadableDatabase();
	    	Cursor cr = db.query("Accounts", null, null, null, null, null, "description asc");
	    	RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radiogroup);
	    	radiogroup.removeAllViews();
	    	LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
	    	DisplayMetrics metrics = getResources().getDisplayMetrics(); 
	    	// Bottom margin is 12 scaled by horizontal dpi over 160: xdpi 320 gives 24 px, and
	    	// since xdpi is a float the ratio is not truncated.
	    	int bmargin = Math.round(12 * (metrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
	    	layoutParams.bottomMargin = bmargin;
	    	RadioButton rb;
	    	LinearLayout linLayout = (LinearLayout) findViewById(R.id.linearMain);
	    	LayoutInflater li = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    	
	    	if (cr.moveToFirst()) {
	    		do {
	    			// Inflated with attachToRoot false so addView can apply the shared layout
	    			// params.
	    			rb = (RadioButton) li.inflate(R.layout.ds_radiobutton, linLayout, false);
	    			rb.setSingleLine(true);
	    			rb.setEllipsize(TextUtils.TruncateAt.END);
	    			
	    			String description;
	    			int active;
	    			int index = cr.getColumnIndex("Description");
	    			description = cr.getString(index);
	    			rb.setText(description);
	    			
	    			index = cr.getColumnIndex("Active");
	    			active = cr.getInt(index);
	    			rb.setChecked((active == 1));
	    			
	    			index = cr.getColumnIndex("id");
	    			// The row id becomes the view id, which is what getCheckedRadioButtonId
	    			// returns elsewhere.
	    			rb.setId(cr.getInt(index));
	    			radiogroup.addView(rb, layoutParams);
	    		} while (cr.moveToNext());
	    	}
	    	cr.close();
    	} catch (Exception ex) {
    		MessageDialog.show(this, ex.getMessage());    	
    	}
    }
}
