package com.welnera.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welnera.webservice.LoginResult;

public class AccountDetails extends AppCompatActivity
{
    /**
     * Id for the managed error dialog; onCreateDialog builds a dialog only for this id.
     */
    private static final int ERROR_DIALOG = 0;
    
    private EditText txtAddress;
    private EditText txtDescription;
    private EditText txtUsername;
    private EditText txtPassword;
    private CheckBox chkSavePassword;
    private CheckBox chkUploadData;
    private CheckBox chkSaveSiteInfo;
    private ProgressDialog mProgressDialog;
    /**
     * Set before showDialog so that onPrepareDialog can copy it into the reused dialog.
     */
    private String mDialogMessage = "";
    /**
     * A value of 0 or less means no row exists yet; saveData replaces it with the inserted id, so
     * later saves update that same row.
     */
    private int mDatabaseId = -1;
    private DatabaseHelper mDBHelper;
    
    /**
     * mProgressDialog is assigned in btnLoginClick before the task is created, so both callbacks
     * dismiss the dialog that login opened.
     */
    LoginTask.LoginCallback mLoginCallback = new LoginTask.LoginCallback()
    {
        @Override
        public void onExecuted(LoginResult result)
        {
            mProgressDialog.dismiss();
            
            if(result.getSuccess())
            {
                // RESULT_FIRST_USER marks a successful login, apart from a plain save (RESULT_OK)
                // and leaving without saving (RESULT_CANCELED).
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            } 
            else 
            {
                MessageDialog.show(AccountDetails.this, result.getErrorMessage());
            }
        }

        @Override
        public void onCancelled()
        {
            mProgressDialog.dismiss();
        }
    };
    
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accountdetails);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        txtAddress = (EditText)findViewById(R.id.txtAddress);
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        txtUsername = (EditText)findViewById(R.id.txtUsername);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        chkSavePassword = (CheckBox)findViewById(R.id.chkRememberPassword);
        chkUploadData = (CheckBox)findViewById(R.id.chkSendInventoryData);
        chkSaveSiteInfo = (CheckBox)findViewById(R.id.chkSaveSiteInfo);
        
        txtAddress.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String description = txtDescription.getText().toString();
                
                if(!hasFocus && description.equals(""))
                {
                    String url = ((EditText)v).getText().toString();
                    
                    if(!url.equals("")) {
                        txtDescription.setText(extractDomain(url));
                    }
                }
            }
        });
        
        try
        {   
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            mDBHelper = DatabaseHelper.getInstance(this);

            if(bundle != null)
            {
                String site = bundle.getString("RequestedSite");
                // getInt returns 0 when "ID" is absent, so such a bundle falls through to the site
                // branch.
                mDatabaseId = bundle.getInt("ID");
                
                if(mDatabaseId > 0) 
                {
                    loadData();
                    
                    // No remembered password was loaded, so the cursor starts in the password
                    // field.
                    if(txtPassword.getText().toString().equals(""))
                        txtPassword.requestFocus();
                }
                else if(site != null) 
                {
                    txtAddress.setText(site);
                    txtDescription.setText(extractDomain(site));
                    txtUsername.requestFocus();
                }
            }
            else
            {
                txtAddress.setText("http://");
                // Places the cursor after the 7 characters of the seeded scheme.
                txtAddress.setSelection(7);
            }
        } catch(Exception e) {
            // Any failure while loading is reported through the managed error dialog.
            mDialogMessage = e.getLocalizedMessage();
            showDialog(ERROR_DIALOG);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A dialog left showing would outlive this window, e.g. when the screen rotates
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroy();
    }
    
    public void btnLoginClick(View v)
    {
        try 
        {
            if(checkUserInput(true))
            {
                // The last argument makes the dialog cancelable.
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.login_message), true, true);
                LoginTask loginTask = new LoginTask(this, mLoginCallback);
                
                if(chkSaveSiteInfo.isChecked()) 
                {
                    // Saving first means that for a new account mDatabaseId already holds the
                    // inserted id when it is passed. The password is sent as well, because
                    // saveData stores it only when remember-password is checked.
                    saveData(true);
                    loginTask.execute(String.valueOf(mDatabaseId), txtPassword.getText().toString().trim());
                } 
                else
                {
                    // Without saving, the trimmed fields go to the task as three arguments instead
                    // of two.
                    String address = txtAddress.getText().toString().trim();
                    String username = txtUsername.getText().toString().trim();
                    String password = txtPassword.getText().toString().trim();
                    
                    loginTask.execute(address, username, password);
                }
            }
        } catch(Exception e) { MessageDialog.show(this, e.getMessage()); }
    }
    
    public void btnCloseClick(View v)
    {
        try 
        {
            if(chkSaveSiteInfo.isChecked())
            {
                // Saving needs a valid address but no username; if the check fails, the activity
                // stays open and shows the message.
                if(checkUserInput(false))
                {
                    saveData(false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
            else
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } 
        catch(Exception e) { MessageDialog.show(this, e.getMessage()); }
    }
    
    /**
     * Remember-password can be changed only while save-site is checked, and unchecking save-site
     * also clears it.
     */
    public void chkSaveSiteInfoClick(View v) 
    {
        CheckBox chkSelf = (CheckBox)v;
        CheckBox chk = (CheckBox)findViewById(R.id.chkRememberPassword);
        chk.setEnabled(chkSelf.isChecked());
        
        if(!chkSelf.isChecked()) chk.setChecked(false);
    }
    
    private String extractDomain(String url) 
    {
        StringBuilder sb = new StringBuilder(url);
        
        int index = sb.indexOf("http://");
        if(index != -1) sb = sb.delete(index, index + 7);
        
        index = sb.indexOf("https://");
        if(index != -1) sb = sb.delete(index, index + 8);
        
        index = sb.indexOf("/");
        if(index != -1) sb = sb.delete(index, sb.length()); 
        
        return sb.toString();
    }
    
    /**
     * The username is always stored encoded. The password is stored encoded only when
     * remember-password is checked; otherwise the column is set to NULL.
     */
    private void saveData(boolean setAsDefault) throws Exception
    {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        
        cv.put("Description", txtDescription.getText().toString());
        cv.put("Address", txtAddress.getText().toString().trim());
        
        String encrypted = dsCrypto.encrypEncode(txtUsername.getText().toString().trim());
        cv.put("UserName", encrypted);
        cv.put("UploadInventoryData", booleanToInt(chkUploadData.isChecked()));
        
        if(chkSavePassword.isChecked())
        {
            encrypted = dsCrypto.encrypEncode(txtPassword.getText().toString().trim());
            cv.put("Password", encrypted);
        }
        else cv.putNull("Password");
        
        if(setAsDefault) 
        {
            cv.put("Active", 1);
            
            // Active is cleared on every row before this row is written with Active = 1; the
            // reverse order would also clear this row.
            ContentValues c = new ContentValues();
            c.put("Active", 0);
            db.update("Accounts", c, null, null);
        }

        // insertOrThrow throws on failure, and the caller's catch then shows the error.
        if(mDatabaseId > 0) db.update("Accounts", cv, "id = " + mDatabaseId, null);
        else mDatabaseId = (int)db.insertOrThrow("Accounts", null, cv);
    }
    
    private void loadData() throws Exception
    {
        Cursor cr = null;
        
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            cr = db.query("Accounts", null, "id = " + mDatabaseId, null, null, null, null);
            
            // If no row matches, the fields keep their current contents.
            if(cr.moveToFirst())
            {
                txtDescription.setText(cr.getString(cr.getColumnIndex("Description")));
                txtAddress.setText(cr.getString(cr.getColumnIndex("Address")));
                
                String username = cr.getString(cr.getColumnIndex("Username"));
                txtUsername.setText(dsCrypto.decodeDecrypt(username));
                
                String password = cr.getString(cr.getColumnIndex("Password"));
                
                // A NULL password means none was remembered. A non-null value checks the box, and
                // only a non-empty value is decrypted into the field.
                if(password != null) 
                {
                    chkSavePassword.setChecked(true);
                    
                    if(!password.equals("")) { 
                        txtPassword.setText(dsCrypto.decodeDecrypt(password));
                    }
                }
                
                int value = cr.getInt(cr.getColumnIndex("UploadInventoryData"));
                // The value is stored as 1 or 0 by booleanToInt.
                chkUploadData.setChecked((value == 1));
            }
        } finally { if(cr != null) cr.close(); }
    }
    
    @Override 
    public void onBackPressed()
    {
        try {
            String address = txtAddress.getText().toString();
            
            // With save-site unchecked or an empty address, the activity leaves without saving. If
            // the check below fails instead, the back press is ignored and the message shows.
            if(!chkSaveSiteInfo.isChecked() || extractDomain(address).equals(""))
            {
                setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            }
            else if (checkUserInput(false))
            {
                saveData(false);
                setResult(Activity.RESULT_OK);
                super.onBackPressed();
            }
        } 
        catch(Exception e) { }
    }
    
    /**
     * onCreateDialog runs only once per id and leaves the message empty, so the current text is
     * applied each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        ((AlertDialog)dialog).setMessage(mDialogMessage);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than ERROR_DIALOG returns null.
        AlertDialog dialog = null;
        
        if(id == ERROR_DIALOG)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            // The dialog can be closed only with its OK button.
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("");
            builder.setNeutralButton(R.string.ok, null);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            
            dialog = builder.create();
        }
          
        return dialog;
    }
    
    private boolean checkUserInput(boolean includeUsername) 
    {
        boolean result = false;
        String address = txtAddress.getText().toString().toLowerCase().trim();
        
        if(extractDomain(address).equals(""))
        {
            txtAddress.requestFocus();
            MessageDialog.show(this, R.string.enter_address);
        }
        else if(includeUsername && txtUsername.getText().toString().equals(""))
        {
            txtUsername.requestFocus();
            MessageDialog.show(this, R.string.enter_username);
        }
        else
        {
            if(!address.startsWith("http://") && !address.startsWith("https://"))
            {
                address = "http://" + address;
                txtAddress.setText(address);
            }
            
            if(!address.endsWith("/"))
            {
                address += "/";
                txtAddress.setText(address);
            }
            
            if(txtDescription.getText().toString().equals("")) {
                txtDescription.setText(extractDomain(address));
            }
            
            result = true;
        }
        
        return result;
    }
    
    private int booleanToInt(boolean value) {
        return ((value) ? 1 : 0);
    }
}
