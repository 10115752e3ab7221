/*
 * Shows the events of one case, newest first, and opens a detail screen to view, edit or add an
 * event. onCreate reads the case ID and edit flag from the intent, then either reuses a list kept
 * across a configuration change or queries the web service. The async handler turns the returned
 * data set into CaseEventItem rows and binds them through CaseEventAdpter. Opening or creating an
 * event starts CaseEventDetails for a result, and a RESULT_OK return reloads the list. The edit
 * flag is passed on to the details screen and also hides the new-event menu item.
 */
package com.welnera.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnera.webservice.dsDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CaseEvents extends AppCompatActivity {
	
	/**
	 * ID of the error dialog built in onCreateDialog; its text comes from errorMessage in
	 * onPrepareDialog.
	 */
	public static final int DIALOG_ALERT   = 0;
	
	/**
	 * Variables 
	 */
	private List<CaseEventItem> mCaseEvents = null;
	/**
	 * Case whose events are listed, taken from the "CaseID" extra; Bundle.getInt gives 0 when the
	 * key is missing.
	 */
	private int mCaseID = 0;
	/**
	 * When false, the new-event menu item is hidden, and the flag is passed unchanged to the
	 * details screen for existing events.
	 */
	private boolean mEditMode = false;
	/**
	 * Text shown by the DIALOG_ALERT dialog, read again each time the dialog is prepared.
	 */
	public String errorMessage = "";
	/**
	 * Loading dialog of the latest getCaseEvents call, dismissed by its result handler or in
	 * onDestroy.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // load layout resource file
        setContentView(R.layout.case_events);
        
        getSupportActionBar().setTitle(R.string.header_events);
        
        // get parameters from intent
        Intent intent = getIntent();
        // The intent must carry extras: getExtras returns null when there are none.
        Bundle bundle = intent.getExtras();
        mCaseID = bundle.getInt("CaseID");
        mEditMode = bundle.getBoolean("EditMode");
        
        final ListView lv = (ListView) findViewById(R.id.lstCaseEvents);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        		// The adapter holds CaseEventItem objects, so the cast holds, and the row's event
        		// ID selects the event to open.
        		CaseEventItem item = (CaseEventItem)parent.getItemAtPosition(position);
        		openEvent(item.getCaseEventID());
           }
        });
    	
    	// Reuse the event list kept across a configuration change, if any.
		final Object data = this.getLastCustomNonConfigurationInstance();
		// No retained list means a first start, or a recreation before any load had finished, so
		// the events are fetched from the server.
		if (data == null)
		{
			getCaseEvents();	
		}
		else
		{
			// The cast holds because onRetainCustomNonConfigurationInstance returns this same
			// list.
			mCaseEvents = (List<CaseEventItem>)data;
			displayEventList();
		}
    }
    
    /**
     * Keeps the loaded event list when the activity is recreated
     * for a configuration change, e.g. when the screen rotates.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {		
		// Null when no load has completed yet, in which case onCreate loads again.
		return mCaseEvents;
    }

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (mProgressDialog != null) mProgressDialog.dismiss();
		super.onDestroy();
	}
    
    public void getCaseEvents()
    {
    	// The logged-on user supplies the host for the client and the user ID sent with the query.
    	final dsUser user = ((ManagerApp) getApplication()).getLoggedOnUser();
    	
    	// mCaseID is an int, so only a number is added to the query text; rows come back with the
    	// newest event first.
    	String sql = "SELECT * FROM CaseEvents WHERE (CaseID = " + String.valueOf(mCaseID) + ") ORDER BY CaseEventCreatedDate DESC";
		final dsWebServiceAsync ws = new dsWebServiceAsync();
		ws.setBaseUrl(user.getHost());
		// Indeterminate and cancelable; kept in the field so the handler and onDestroy can dismiss
		// it.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.events_loading_events), true, true);
		// The query is sent as Base64 of its bytes in the platform default charset; Base64.DEFAULT
		// also wraps the output with line breaks.
		ws.ExecuteQuery(dsUtils.getAppVersion(this), user.getUserID(), Base64.encodeToString(sql.getBytes(), Base64.DEFAULT), ws.new ExecuteQueryResultHandler() {
			
			@Override
			protected void onResult(dsDataSet result) {
				
				// close progress dialog
				mProgressDialog.dismiss();
				
				// A null result leaves both the list and the screen as they were.
				if (result != null)
				{
					// Clearing empties the old list object, which the adapter on screen still
					// shows, before the new list takes its place.
					if (mCaseEvents != null) mCaseEvents.clear();
					mCaseEvents = convertDataToList(result);
					displayEventList();
				}
			}
			
			// On failure the loading dialog closes and the exception message is shown; the current
			// list is kept.
			@Override
			protected void onError(Exception ex) {
				
				// close progress dialog
				mProgressDialog.dismiss();
				
				// display exception
				MessageDialog.show(CaseEvents.this, ex.getMessage());
			}
		});
    }
    
    public void displayEventList()
    {
    	ListView lv = (ListView)findViewById(R.id.lstCaseEvents);
    	// A new adapter over mCaseEvents is made on every call rather than updating the existing
    	// one.
    	CaseEventAdpter adapter = new CaseEventAdpter(CaseEvents.this, R.layout.event_item, mCaseEvents);
    	lv.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
    }
    
    public void openEvent(int caseEventID)
    {
    	// Existing event: the edit flag of this screen decides whether the details screen may edit
    	// it.
    	Intent intent = new Intent(CaseEvents.this, CaseEventDetails.class);
        intent.putExtra("CaseID", mCaseID);
    	intent.putExtra("CaseEventID", caseEventID);
    	intent.putExtra("EditMode", mEditMode);
        startActivityForResult(intent, 0);
    }
    
    public void createEvent()
    {
    	// Event ID 0 with EditMode true asks the details screen for a new event; the menu item
    	// that leads here is hidden when mEditMode is false.
    	Intent intent = new Intent(CaseEvents.this, CaseEventDetails.class);
        intent.putExtra("CaseID", mCaseID);
        intent.putExtra("CaseEventID", 0);
        intent.putExtra("EditMode", true);
        startActivityForResult(intent, 0);
    }
    
    public List<CaseEventItem> convertDataToList(dsDataSet data)
    {
    	// Rows are converted in table order, so the newest-first order of the query is kept; an
    	// empty table gives an empty list.
    	List<CaseEventItem> lst = new ArrayList<CaseEventItem>();
    	dsDataTable dt = new dsDataTable();
    	dt.Assign(data);
    	
    	int count = dt.getCount();
		for (int i = 0; i < count; i++) {
			
			CaseEventItem item = new CaseEventItem();
			item.setCaseEventID(dt.getInteger(i, "CaseEventID"));
			item.setCaseEventText(dt.getString(i, "CaseEventText"));
			final Calendar c = dt.getDateTime(i, "CaseEventCreatedDate");
			// The stored time is UTC and is converted to the device's local time before it is
			// formatted.
			Calendar calLocal = dsDateUtils.UTCCalendarToLocalCalendar(c);
			// The date is kept only as display text, so the item cannot be sorted or compared by
			// date later.
			item.setCaseEventCreatedDate(dateTimeToString(calLocal.getTime()));
			item.setCaseEventType(dt.getInteger(i, "CaseEventType"));
			lst.add(item);
		}
		
		return lst;
    }
    
    /**
     * Joins the locale's short date with a 24-hour time, so an event at 2:07 PM ends in "14:07".
     */
    public String dateTimeToString(Date date)
	{
		String strDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
		String strTime = new SimpleDateFormat("HH:mm").format(date);
		return strDate + " " + strTime;
	}
    
    /**
     * One event row; convertDataToList fills ID, text, created date and type, so the status stays
     * at 0.
     */
    private class CaseEventItem {
		
		private int mCaseEventID;
		private String mCaseEventText;
		private int mCaseEventStatus;
		private int mCaseEventType;
		private String mCaseEventCreatedDate;
		
		public int getCaseEventID()
		{
			return this.mCaseEventID;
		}
		public void setCaseEventID(int value)
		{
			mCaseEventID = value;
		}
		public String getCaseEventText()
		{
			return mCaseEventText;
		}
		public void setCaseEventText(String value)
		{
			mCaseEventText = value;
		}
		public String getCaseEventCreatedDate()
		{
			return mCaseEventCreatedDate;
		}
		public void setCaseEventCreatedDate(String value)
		{
			mCaseEventCreatedDate = value;
		}
		public int getCaseEventStatus()
		{
			return this.mCaseEventStatus;
		}
		public void setCaseEventStatus(int value)
		{
			mCaseEventStatus = value;
		}
		public int getCaseEventType()
		{
			return this.mCaseEventType;
		}
		public void setCaseEventType(int value)
		{
			mCaseEventType = value;
		}
	}
    
    /**
     * Draws each event row from the layout resource passed to the constructor.
     */
    private class CaseEventAdpter extends ArrayAdapter<CaseEventItem> {

    	private int mResourceId;
    	
		public CaseEventAdpter(Context context, int textViewResourceId, List<CaseEventItem> objects) {
			super(context, textViewResourceId, objects);
			mResourceId = textViewResourceId;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			
			final CaseEventItem item = getItem(position);
			LinearLayout casesView;
			
			// With no recycled view, the row layout is inflated into a new LinearLayout; recycled
			// views are such wrappers, so the cast in the else branch holds.
			if (convertView == null) 
			{
				casesView = new LinearLayout(getContext());
				final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(mResourceId,  casesView, true);
			} 
			else 
			{
				casesView = (LinearLayout)convertView;
			}
			
			final TextView txtEventDate = (TextView) casesView.findViewById(R.id.txtCaseEventDate);
			final TextView txtEventText = (TextView) casesView.findViewById(R.id.txtCaseEventText);
			final ImageView image = (ImageView) casesView.findViewById(R.id.imgCaseEventType);
			// The icon comes from dsUtils by event type, and the fields are read directly since
			// the item class is nested in the activity.
			image.setImageResource(dsUtils.getEventTypeImageResourceId(item.mCaseEventType));
			txtEventDate.setText(item.mCaseEventCreatedDate);
			txtEventText.setText(item.mCaseEventText);
			return casesView;
        }
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;

		switch(id) {
		
		// A message is set at build time so the dialog has a message area that onPrepareDialog can
		// fill with errorMessage.
		case DIALOG_ALERT:
			
			// error dialog with an OK button
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.error);
			builder.setMessage("");
			builder.setNeutralButton(R.string.ok, null);// We don't need the onClickListener, the dialog will close itself.		
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			dialog = builder.create();
			break;

		default:
			break;
		}
		
		return dialog;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.case_events_menu, menu);
		return true;
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// findItem returns null when the menu has no such item, hence the check.
		MenuItem item = menu.findItem(R.id.events_menu_new_event);
		if (item != null)
		{
			// Outside edit mode the new-event item is both hidden and disabled; in edit mode it
			// keeps its state from the menu resource.
			if (mEditMode == false)
			{
				item.setVisible(false);
				item.setEnabled(false);
			}
		}
		
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		final int menuID = item.getItemId();
		if (menuID == R.id.events_menu_update)
		{
			// The reload runs asynchronously, so the current list is redrawn at once and the
			// handler redraws again when the new rows arrive.
			getCaseEvents();
			if (mCaseEvents != null) displayEventList();
		}
		else if (menuID == R.id.events_menu_new_event)
		{
			createEvent();
		}
		else
		{
			// Other items go to the base class, which decides the return value.
			result = super.onOptionsItemSelected(item);
		}
	
		return result;
	}
    
    /**
     * Runs before each showing of a managed dialog, so the alert always shows the latest
     * errorMessage.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch(id) {
		
		case DIALOG_ALERT:
			
			((AlertDialog) dialog).setMessage(errorMessage);
			break;
		}
	}
    
    /**
	 * Event handler when a child activity returns.
	 * @param requestCode The original request code.
	 * @param resultCode Activity.RESULT_OK when the activity returns successfully.
	 * @param data The data object is sent back.
	 */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code, such as when the details screen is left with Back, keeps the list
		// as it is.
		if (resultCode == Activity.RESULT_OK)
		{
			getCaseEvents();
			if (mCaseEvents != null) displayEventList();
		}
	}

}
