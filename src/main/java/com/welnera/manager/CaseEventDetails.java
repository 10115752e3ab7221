/*
 * Shows one case event in a form and saves it through the web service, either loading an existing
 * event by id or starting a blank new one. onCreate reads the CaseID, CaseEventID and EditMode
 * extras. A nonzero event id fetches the row with getCaseEvent, whose result handler calls
 * displayData; zero calls displayData(null) at once. In edit mode displayData builds the two
 * spinner adapters that the save methods later read by position. btnSaveClick sends an opened
 * event to updateCaseEvent and a new one to createCaseEvent; both share progressDialog, send
 * asynchronously, and on success set RESULT_OK and finish.
 */
package com.welnera.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView.BufferType;

import com.welnera.webservice.dsDataRow;
import com.welnera.webservice.dsDataSet;
import com.neurospeech.wsclient.SoapFaultException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class CaseEventDetails extends AppCompatActivity {

	public static final int RM_OPEN = 0;
	public static final int RM_NEW = 1;

	public static final int DIALOG_ERROR = 0;
	public static final int EVENT_TYPE_ANDROID = 1004;

    public int mCaseID = 0;
	/**
	 * Zero here means no existing event, which makes onCreate choose RM_NEW.
	 */
	public int mCaseEventID = 0;
    public int mRequestedMode = RM_OPEN;
	/**
	 * When false, displayData hides the spinners and save button and makes the text fields
	 * non-focusable, so the form is read-only.
	 */
	public boolean mEditMode = false;
	public dsUser mLoggedOnUser = null;
	/**
	 * One dialog is shared by the fetch and both save calls; each result and error handler
	 * dismisses it.
	 */
	public ProgressDialog progressDialog = null; 
	/**
	 * Both adapters are assigned only in edit mode, and both save methods read the selected ids
	 * from them.
	 */
	public ArrayAdapter<ListItem> eventTypeAdapter;
	public ArrayAdapter<ListItem> eventTimeAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle extras = getIntent().getExtras(); 
        // Bundle.getInt returns 0 for a missing key, so an intent without CaseEventID opens a new
        // event.
        mCaseID = extras.getInt("CaseID"); 
		mCaseEventID = extras.getInt("CaseEventID"); 
		mEditMode = extras.getBoolean("EditMode");
		mLoggedOnUser = ((ManagerApp)getApplication()).getLoggedOnUser();
		if(mCaseEventID != 0){
			mRequestedMode = RM_OPEN;
            getCaseEvent();
        } else {
			mRequestedMode = RM_NEW;
			displayData(null);
        }
	}

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Pairs an id kept as text with a display name; the ids are what get stored or matched, the
	 * names are what users see.
	 */
	public class ListItem {

		private String _id, _name;

		public ListItem(String id, String name) {
			_id = id;
			_name = name;
		}

		public String getId() {
			return _id;
		}

		public String getName() {
			return _name;
		}

		public void setId(String id) {
			_id = id;
		}

		public void setName(String name) {
			_name = name;
		}

		/**
		 * ArrayAdapter shows each item's toString, so the spinners display the name and not the
		 * id.
		 */
		public String toString() {
			return _name;
		}
	}
	
    public void displayData(dsDataSet dataSet){
    	// Inflating the layout on every call replaces all views, so each method looks its widgets
    	// up again by id instead of keeping references.
    	setContentView(R.layout.case_event_details);
		Spinner cmbEventType = (Spinner) findViewById(R.id.cmbEventType); 
		EditText txtEventType = (EditText) findViewById(R.id.txtEventType); 
		Spinner cmbEventTime = (Spinner) findViewById(R.id.cmbEventTime); 
		EditText txtEventTime = (EditText) findViewById(R.id.txtEventTime); 
        EditText txtEventDate = (EditText) findViewById(R.id.txtEventCreatedDate);
        EditText txtEventUser = (EditText) findViewById(R.id.txtEventCreatedUser);
        EditText txtEventText = (EditText) findViewById(R.id.txtEventText);
		Button btnSave = (Button) findViewById(R.id.btnSaveAndClose);
		// Only digits and a decimal separator can be typed, which both save paths expect when they
		// parse the time.
		txtEventTime.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);        
		List<ListItem> lstEventTypeValues = createEventTypeList();
		// Time unit ids hold the number of minutes per unit
		List<ListItem> lstEventTimeValues = new ArrayList<ListItem>(2);
		lstEventTimeValues.add(0, new ListItem("1", getString(R.string.minute)));
		lstEventTimeValues.add(1, new ListItem("60", getString(R.string.hour)));
		txtEventTime.setFocusable(mEditMode);
		txtEventUser.setFocusable(mEditMode);
		txtEventText.setFocusable(mEditMode);
		BufferType bufferType;
		if(mEditMode){  
			bufferType = BufferType.EDITABLE;
			txtEventType.setVisibility(View.GONE);
			eventTypeAdapter = new ArrayAdapter<ListItem>(this,
		              android.R.layout.simple_spinner_item, lstEventTypeValues);
		    eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    cmbEventType.setAdapter(eventTypeAdapter);
		    cmbEventType.setOnItemSelectedListener(new EventTypeSelectedListener());
			eventTimeAdapter = new ArrayAdapter<ListItem>(this,
				      android.R.layout.simple_spinner_item, lstEventTimeValues);
			eventTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cmbEventTime.setAdapter(eventTimeAdapter);
			// Minutes is the default unit, matching the stored value, which is always in minutes.
			cmbEventTime.setSelection(0);
		}else{
			bufferType = BufferType.NORMAL;
			cmbEventTime.setVisibility(View.GONE);
			cmbEventType.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
		}
		if(dataSet != null){
			dsDataTable dataTable = new dsDataTable();
			dataTable.Assign(dataSet);
			if(dataTable.getCount() > 0){
				// The stored type number is turned into text to match the list ids; an unknown
				// type falls back to the first entry.
				int eventTypeSelectedIndex = getListIndex(String.valueOf(dataTable.getInteger(0, "CaseEventType")), lstEventTypeValues);
				getSupportActionBar().setTitle(R.string.header_event);
				// The created date is stored in UTC and shown in the device's local time.
				Calendar cal = dsDateUtils.UTCCalendarToLocalCalendar(dataTable.getDateTime(0, "CaseEventCreatedDate"));
				txtEventDate.setText(CalendarToDateTimeString(cal));
				txtEventUser.setText(dataTable.getString(0, "CaseEventCreatedUser"), bufferType);
				txtEventText.setText(dataTable.getString(0, "CaseEventText"), bufferType);
				if(mEditMode){
					double value = dataTable.getFloat(0, "CaseEventTime");
					// The stored minutes are shown unchanged with the minute unit selected, so 90
					// stays 90 until the user picks hours; the format follows the locale and may
					// use a comma.
					txtEventTime.setText(DecimalFormat.getInstance().format(value), bufferType);			                
					cmbEventType.setSelection(eventTypeSelectedIndex);
					cmbEventTime.setSelection(0);
				} else {
					// In read-only mode the unit is written after the number, for example "90
					// minute" text from the resources, since no unit spinner is shown.
					String value = DecimalFormat.getInstance().format(dataTable.getFloat(0, "CaseEventTime")) + ' ' + getString(R.string.minute);
					txtEventTime.setText(value, bufferType);
					txtEventType.setText(lstEventTypeValues.get(eventTypeSelectedIndex).getName());
				}
			}		
		
		}else{
			// A new event hides the created-date label and field; createCaseEvent takes the
			// current UTC time instead of reading this field.
			findViewById(R.id.lblEventCreatedDate).setVisibility(View.GONE);
			txtEventDate.setVisibility(View.GONE);
            // New events preselect the EVENT_TYPE_ANDROID id, or the first entry if that id is not
            // in the list.
            int eventTypeSelectedIndex = getListIndex(String.valueOf(EVENT_TYPE_ANDROID), lstEventTypeValues);
			getSupportActionBar().setTitle(R.string.header_event);
			cmbEventType.setSelection(eventTypeSelectedIndex);
			Calendar cal = GregorianCalendar.getInstance();
			txtEventDate.setText(CalendarToDateTimeString(cal));
			ManagerApp app = (ManagerApp)getApplication();
			txtEventUser.setText(app.getLoggedOnUser().getUserLoginName());
			txtEventTime.setText("0");
		}
    }

    /**
     * Builds a one-row table whose values must be added in the same order as fieldNames, then
     * sends it to UpdateCaseEvent for mCaseEventID.
     */
    public void updateCaseEvent(){
		Spinner cmbEventTypes = (Spinner) findViewById(R.id.cmbEventType);
		Spinner cmbEventTime = (Spinner) findViewById(R.id.cmbEventTime);
		EditText txtEventTime = (EditText) findViewById(R.id.txtEventTime);
        EditText txtEventDate = (EditText) findViewById(R.id.txtEventCreatedDate);
        EditText txtEventUser = (EditText) findViewById(R.id.txtEventCreatedUser);
        EditText txtEventText = (EditText) findViewById(R.id.txtEventText);    
		cmbEventTypes.setOnItemSelectedListener(new EventTypeSelectedListener());        
        dsDataTable dt = new dsDataTable();
        String fieldNames[] = {"CaseEventText", "CaseEventTime", "CaseEventCreatedDate", "CaseEventCreatedUser", "CaseEventType"};
        String fieldTypes[] = {"String", "Float", "DateTime", "String", "Integer"};
        // The type names here tell the receiving side how to read each value, which is always
        // carried as a string.
        dt.addFields(fieldNames, fieldTypes);
        dsDataRow dataRow = new dsDataRow();
        Vector<String> vValues = dataRow.getvalues();
        try{
        	String eventText = txtEventText.getText().toString();
        	// The event text is sent Base64-encoded from the platform's default charset bytes.
        	vValues.add(Base64.encodeToString(eventText.getBytes(), Base64.DEFAULT));
        	NumberFormat numberFormat = NumberFormat.getInstance();
        	// Parsing follows the locale, so "1,5" in a comma locale reads as 1.5; text with no
        	// leading number throws ParseException, handled by the catch below.
        	float eventTime = numberFormat.parse(txtEventTime.getText().toString()).floatValue();
			int position = cmbEventTime.getSelectedItemPosition();
			// Convert the entered time to minutes
			eventTime *= Integer.valueOf(eventTimeAdapter.getItem(position).getId()); 
        	// With 1.5 entered and hour selected this adds "90.0".
        	vValues.add(eventTime+"");
        	// The displayed local date is parsed back and sent as UTC in colon-separated fields.
        	eventText = TextToDateTimeString(txtEventDate.getText().toString());
        	vValues.add(eventText);
        	eventText = txtEventUser.getText().toString();
        	vValues.add(eventText);
			position = cmbEventTypes.getSelectedItemPosition();
			eventText = eventTypeAdapter.getItem(position).getId();
        	vValues.add(eventText);
        	dt.addRow(dataRow);
            // The dialog is cancelable, and it appears only after every value has been read
            // without error.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_message), true, true);
            dsWebServiceAsync ws = new dsWebServiceAsync();
    		ws.setBaseUrl(mLoggedOnUser.getHost());
    		ws.UpdateCaseEvent(dsUtils.getAppVersion(this), mLoggedOnUser.getUserID(), 
    				mCaseEventID, dt.getData(), ws.new UpdateCaseEventResultHandler() {
						
						@Override
						protected void onResult(Boolean result) {
							progressDialog.dismiss();
							// A null result counts as failure just like false; the screen stays
							// open so the user can retry.
							if (!Boolean.TRUE.equals(result)) {
								MessageDialog.show(CaseEventDetails.this, "Händelsen kunde inte sparas");
								return;
							}
			    			setResult(Activity.RESULT_OK);
			    			finish();
						}
						
						@Override
						protected void onError(Exception e) {
			    			progressDialog.dismiss();
			    			String error;
			    			// A SOAP fault carries the server's own message in its fault string;
			    			// other exceptions use their message.
			    			if(e instanceof SoapFaultException)
			    				error = ((SoapFaultException)e).getFaultString();
			    			else
			    				error = e.getMessage();
			    			MessageDialog.show(CaseEventDetails.this, error);	
						}
					});
    		
        } catch(Exception e){
        	progressDialog.dismiss();
 			MessageDialog.show(this, e.getMessage());	
        }    	
    }
	
    /**
     * Writes a new row by sending an SQL INSERT, Base64-encoded, to ExecuteQuery; the three
     * trailing constants fill CaseEventStatus, CaseEventWeb and CaseEventDebit.
     */
    public void createCaseEvent(){
		EditText txtEventText = (EditText) findViewById(R.id.txtEventText);    
		EditText txtEventTime = (EditText) findViewById(R.id.txtEventTime);
        EditText txtEventUser = (EditText) findViewById(R.id.txtEventCreatedUser);
		Spinner cmbEventType = (Spinner) findViewById(R.id.cmbEventType);        
		Spinner cmbEventTime = (Spinner) findViewById(R.id.cmbEventTime);
        try{
            // The dialog is shown before any field is read, so the catch below always has it to
            // dismiss.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_message), true, true);
            // The created date is the current time in UTC, written with seconds set to zero.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));            
        	String eventCreatedDate = calendarToSQLDateTimeStr(cal);
        	int position = cmbEventType.getSelectedItemPosition();
        	String eventType = eventTypeAdapter.getItem(position).getId();
        	// Single quotes are doubled so the text stays inside its SQL string literal
        	String eventText = txtEventText.getText().toString().replace("'", "''");
        	// Converted to minutes, as in updateCaseEvent
        	String eventTime = new BigDecimal(txtEventTime.getText().toString().trim().replace(',', '.'))
        			.multiply(new BigDecimal(eventTimeAdapter.getItem(cmbEventTime.getSelectedItemPosition()).getId())).toPlainString();
        	// A comma becomes a dot so BigDecimal accepts locale input: "1,5" hours times 60 gives
        	// "90.0", and toPlainString keeps the number out of exponent form, while text that is
        	// no number throws NumberFormatException into the catch.
        	String eventUser = txtEventUser.getText().toString().replace("'", "''");
        	String strQuery = "INSERT INTO CaseEvents (CaseID, CaseEventText, CaseEventTime, CaseEventCreatedDate,"+
        								"\tCaseEventCreatedUser, CaseEventType, CaseEventStatus, CaseEventWeb, CaseEventDebit)" +
        								" VALUES ("+String.valueOf(mCaseID)+"," + "'" + eventText + "'," + eventTime +
        								"," + "'" + eventCreatedDate+ "'," + "'" + eventUser + "',"+
        								eventType+","+"0,1,1)"; 
            dsWebServiceAsync ws = new dsWebServiceAsync();
            ws.setBaseUrl(mLoggedOnUser.getHost());
            // This call passes the fixed version "1.0", where the other two calls pass
            // dsUtils.getAppVersion.
            ws.ExecuteQuery("1.0", mLoggedOnUser.getUserID(), Base64.encodeToString(strQuery.getBytes(), Base64.DEFAULT), ws.new ExecuteQueryResultHandler() {
				
				@Override
				public void onResult(dsDataSet result) {
					// The returned data set is not inspected; any response without an error counts
					// as saved.
					progressDialog.dismiss();
	    			setResult(Activity.RESULT_OK);
	    			finish();
				}
				
				@Override
				public void onError(Exception e) {
	    			progressDialog.dismiss();
	    			String error;
	    			if(e instanceof SoapFaultException)
	    				error = ((SoapFaultException)e).getFaultString();
	    			else
	    				error = e.getMessage();
	    			MessageDialog.show(CaseEventDetails.this, error);								
				}
			});
        } catch(Exception e){
        	progressDialog.dismiss();
 			MessageDialog.show(this, e.getMessage());	
        }    	
		
	}
	
    /**
     * Chooses the save path by the mode fixed in onCreate, not by whether edit mode is on.
     */
    public void btnSaveClick(View v) {
		if(mRequestedMode == RM_OPEN){
			updateCaseEvent();
		}else if(mRequestedMode == RM_NEW){
			createCaseEvent();
		}	
	}

	public void getCaseEvent() {
		// Only the first returned row is used by displayData.
		String strQuery = "SELECT * FROM CaseEvents WHERE (CaseEventID = " + String.valueOf(mCaseEventID) + ")";
		dsUser user = ((ManagerApp)getApplication()).getLoggedOnUser();  
		progressDialog = ProgressDialog.show(this, "", "Hämtar händelsen...", true, true);        
        dsWebServiceAsync ws = new dsWebServiceAsync();
		ws.setBaseUrl(user.getHost());
		ws.ExecuteQuery(dsUtils.getAppVersion(this), user.getUserID(), Base64.encodeToString(strQuery.getBytes(), Base64.DEFAULT), ws.new ExecuteQueryResultHandler() {
			
			@Override
			public void onResult(dsDataSet result) {
				progressDialog.dismiss();
				// The form is built only when a data set comes back; a null result leaves the
				// layout unset.
				if(result != null)
					displayData(result);
			}
			
			@Override
			public void onError(Exception e) {
				progressDialog.dismiss();
				MessageDialog.show(CaseEventDetails.this, e.getMessage());								
			}
		});
        
    }
    
    /**
     * Every selection sets the same action bar title, whatever item was chosen.
     */
    public class EventTypeSelectedListener implements AdapterView.OnItemSelectedListener {    
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			getSupportActionBar().setTitle(R.string.header_event);
        }
        
    	public void onNothingSelected(AdapterView<?> parent) {
        
        } 
    }

	/**
	 * The first seven names of the event-type array get fixed four-digit ids, so the array needs
	 * at least seven entries or indexing throws; each status name then gets its own position, "0",
	 * "1" and so on, as id.
	 */
	public List<ListItem> createEventTypeList() {
		List<ListItem> lst = new ArrayList<ListItem>();
		String[] strArr = getResources().getStringArray(R.array.case_event_type_array);
		lst.add(new ListItem("1001", strArr[0]));
		lst.add(new ListItem("1002", strArr[1]));
		lst.add(new ListItem("1003", strArr[2]));
		lst.add(new ListItem("1004", strArr[3]));
		lst.add(new ListItem("2001", strArr[4]));
		lst.add(new ListItem("2002", strArr[5]));
		lst.add(new ListItem("3001", strArr[6]));
		strArr = getResources().getStringArray(R.array.case_status_array);
		for (int i = 0; i < strArr.length; i++) {			
			lst.add(new ListItem(String.valueOf(i), strArr[i]));
		}
		return lst;
	}
    
    /**
     * Finds the first item whose id matches case-insensitively; for example "1002" gives 1, while
     * an id not in the list leaves index equal to the size and is reset to 0.
     */
    private int getListIndex(String itemId, List<ListItem> lstItems){
    	int index = 0;
    	for(ListItem lstItem: lstItems){
    		if(itemId.equalsIgnoreCase(lstItem.getId())) break;
    		index++;
    	}
    	if(index >= lstItems.size()) index = 0;
    	return index;
    }
    
    public String CalendarToDateTimeString(Calendar cal){
		Date datetime = cal.getTime();
		// The short locale format here is the same one TextToDateTimeString parses, so a shown
		// date reads back correctly on the same device.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return df.format(datetime);
	}
	
    public String calendarToSQLDateTimeStr(Calendar cal) {
		// Calendar months start at 0, so one is added; month field 2 is written as "03".
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
	}
    
    /**
     * Empty text returns an empty string; otherwise text that does not match the short locale
     * format throws ParseException to the caller.
     */
    public String TextToDateTimeString(String value) throws ParseException{
		if(!value.equals("")){
    		Calendar cal = Calendar.getInstance();
    		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    		Date date = df.parse(value);
    		cal.setTime(date);
    		cal = dsDateUtils.LocalCalendarToUTCCalendar(cal);
			// The result separates every field with colons, unlike calendarToSQLDateTimeStr, and
			// has no seconds.
			return String.format("%04d:%02d:%02d:%02d:%02d", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), 
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    	}
    	return "";
    }  
}
