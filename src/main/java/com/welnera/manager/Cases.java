/*
 * Lists the logged-on user's cases, with a search box, server-side filtering and sorting, and
 * navigation to a case's details. onCreate builds the web service client, wires the list and
 * search box, and loads filter and sort settings from shared preferences; it then opens a case
 * named in the intent, loads the list, or restores an ActivityData object kept across a
 * configuration change. getCases sends filters, sort and Base64 search text to the service, and
 * its handler turns the data set into CaseItem rows, keeps them in ActivityData and binds them
 * through CaseAdapter. Results from CasesSettings and CaseDetails come back through
 * onActivityResult, which saves changed settings and reloads.
 */
package com.welnera.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnera.webservice.dsDataSet;

import java.util.List;
import java.util.Vector;

public class Cases extends AppCompatActivity {
	
	public static final int DIALOG_ALERT   = 0;
	/**
	 * Request code for a case opened from the intent; onActivityResult also compares result codes
	 * with this value.
	 */
	public static final int REFRESH_CONTENT = 1;
	
	public static final String WEB_REFERENCE = "Cases";
	/**
	 * These four keys name both the shared preference entries and the extras exchanged with
	 * CasesSettings.
	 */
	public static final String CASE_FILTERS = "CaseFilters";
	public static final String CASE_GROUP_NAME = "CaseGroupName";
	public static final String CASE_SORT_BY = "CaseSortBy";
	public static final String CASE_SORT_ORDER = "CaseSortOrder";
	
	/**
	 * Variables 
	 */
	public String searchText = "";
	/**
	 * Filter text from the preferences, passed unchanged to GetCases.
	 */
	public String mFilters;
	public String mCaseGroupName = "";
	/**
	 * Sort column and order; loadSettings in onCreate overwrites these starting values.
	 */
	public String mSortBy = "CaseChangedDate";
	public int mSortOrder = 1;
	/**
	 * Built in onCreate with the logged-on user's host and shared by every getCases call.
	 */
	public dsWebServiceAsync webService; 	
	public ProgressDialog progressDialog;
	
	/**
	 * The current list; the same object is stored in mActivityData so it survives recreation.
	 */
	private Vector<CaseItem> mCases = null;
	public CaseAdapter adapter;
	
	/**
	 * Bundles the loaded cases and the search panel's visibility so both survive a configuration
	 * change as one retained object.
	 */
	public class ActivityData {
		Vector<CaseItem> cases = null;
		boolean searchPanaleVisible = false;
		public Vector<CaseItem> getCases() {
			return cases;
		}
		public void setCases(Vector<CaseItem> cases) {
			this.cases = cases;
		}
		public boolean isSearchPanelVisible() {
			return searchPanaleVisible;
		}
		public void setSearchPanelVisible(boolean searchPanaleVisible) {
			this.searchPanaleVisible = searchPanaleVisible;
		}
	};
	
	/**
	 * Must be set before showSearchPanel or a load result uses it; onCreate sets it in both
	 * branches.
	 */
	public ActivityData mActivityData = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // load layout resource file
        setContentView(R.layout.cases);
        
        getSupportActionBar().setTitle(R.string.header_cases);
        
        final dsUser user = ((ManagerApp) getApplication()).getLoggedOnUser();
        webService = new dsWebServiceAsync();
        webService.setBaseUrl(user.getHost());
        
        // add listener to case list
        final ListView lv = (ListView) findViewById(R.id.lstCases);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        		CaseItem item = (CaseItem)parent.getItemAtPosition(position);
        		// Opened with request code 0, so onActivityResult takes the RESULT_OK branch only
        		// for RESULT_OK.
        		openCase(item.getCaseid(), 0);
           }
        });
        
        // add listener to search text box
        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            
        	// Enter on key-down runs the same search as btnSearchClick; returning true consumes
        	// the key, and other keys return false so typing works normally.
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the event is a keydown event on the enter key
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                		keyCode == KeyEvent.KEYCODE_ENTER) {
                	
                	searchText = ((EditText) v).getText().toString();
                	getCases();
            		showSearchPanel(false);
                    return true;
                }
                
                return false;
            }
        });
        
        // load and apply filters
        loadSettings();
        
        // get parameters from intent
        final Intent intent = getIntent();
        // Null when the activity is started without extras, which is checked below.
        final Bundle bundle = intent.getExtras();
        
    	// Reuse the ActivityData object kept across a configuration change, if any.
		final Object data = this.getLastCustomNonConfigurationInstance();
		if (data == null)
		{
			// The Activity is being started for the first time,
			// and there will be no stored ActivityData Object we can look at
			mActivityData = new ActivityData();
			if (bundle != null)
			{
				// A missing "CaseID" key gives 0; the list is not loaded here but when the opened
				// case returns, since the request code REFRESH_CONTENT makes onActivityResult
				// reload.
				int caseid = bundle.getInt("CaseID");
				openCase(caseid, REFRESH_CONTENT);
			}
			else
			{
				getCases();
			}
		}
		else
		{
			// The Activity is being recreated, so the stored
			// list, if one was downloaded, is shown again without downloading it
			mActivityData = (ActivityData)data;
			// The retained list may be null when the earlier load had not finished, and then
			// nothing is drawn until the next load.
			mCases = mActivityData.getCases();
			showSearchPanel(mActivityData.isSearchPanelVisible());
			if (mCases != null) displayList(mCases);
		}
    }
    
    /**
     * Keeps the ActivityData object when the activity is recreated
     * for a configuration change, e.g. when the screen rotates.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {		
		// The same ActivityData instance is handed back, so later loads and panel changes keep
		// updating it.
		return mActivityData;
    }

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}
    
    public void getCases()
	{	
		final dsUser user = ((ManagerApp) getApplication()).getLoggedOnUser();
		// Without a logged-on user nothing is loaded and no dialog is shown.
		if (user != null) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.cases_loading_cases), true, true);
		
			// The search text is sent as Base64 of its default-charset bytes, wrapped by
			// Base64.DEFAULT.
			String searchText64 = Base64.encodeToString(this.searchText.getBytes(), Base64.DEFAULT);
			webService.GetCases(dsUtils.getAppVersion(this), user.getUserID(), this.mFilters, this.mSortBy, this.mSortOrder, searchText64, webService.new GetCasesResultHandler() {
				
				@Override
				public void onResult(dsDataSet result) {
					
					// close progress dialog
					progressDialog.dismiss();
					
					// A null result keeps the previous list on screen.
					if (result != null) 
					{
						mCases = convertDataToList(result);
						// Stored in ActivityData so a rotation shows this list again without
						// another download.
						mActivityData.setCases(mCases);
						displayList(mCases);				
					}
					
				}

				@Override
				public void onError(Exception ex) 
				{
					// close progress dialog
					progressDialog.dismiss();
					
					// show error
					MessageDialog.show(Cases.this, ex.getMessage());				
				}
			});
		}
	}
    
	public void displayList(Vector<CaseItem> lstCases)
    {
    	final ListView lv = (ListView)findViewById(R.id.lstCases);
    	// A new adapter is made on every call; its constructor needs a logged-on user for the case
    	// number prefix.
    	adapter = new CaseAdapter(Cases.this, R.layout.listitem, lstCases);
    	lv.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
    }
    
    public Vector<CaseItem> convertDataToList(dsDataSet data)
    {
    	// Rows are added in table order, which is the order the server sorted them by mSortBy and
    	// mSortOrder.
    	Vector<CaseItem> lstCases = new Vector<CaseItem>();
    	dsDataTable table = new dsDataTable();
    	table.Assign(data);
    	
    	int count = table.getCount();
		for (int i = 0; i < count; i++) {
			
			// case id
			CaseItem item = new CaseItem();
			// Each int is boxed when stored through the Integer setters, so loaded items never
			// hold null there.
			int caseID = table.getInteger(i, "CaseID");
			item.setCaseid(caseID);
			
			// case name
			String caseName = table.getString(i, "CaseName");
			item.setCaseName(caseName);
			
			// case type
			int caseType = table.getInteger(i, "CaseType");
			item.setCaseType(caseType);
			
			// case status
			int caseStatus = table.getInteger(i, "CaseStatus");
			item.setCaseStatus(caseStatus);
			
			// case priority
			int casePrio = table.getInteger(i, "CasePriority");
			item.setCasePriority(casePrio);
			
			lstCases.add(item);
		}
		
		return lstCases;
    }
    
    /**
     * The request code picks the branch onActivityResult takes when the details screen returns.
     */
    public void openCase(int caseID, int requestCode)
    {
    	// open case detailed dialog
		Intent intent = new Intent(Cases.this, CaseDetails.class);
    	intent.putExtra("CaseID", caseID);
        startActivityForResult(intent, requestCode);
    }
    
    public class CaseAdapter extends ArrayAdapter<CaseItem>
    {
    	int resourceId;
    	/**
    	 * Set once per adapter from the logged-on user and put before every case number.
    	 */
    	String caseIDPrefix = "";
    	
		public CaseAdapter(Context context, int textViewResourceId, List<CaseItem> objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
			ManagerApp app = (ManagerApp) getApplication();
			// A char plus a String concatenates, giving "#" followed by the user's prefix.
			this.caseIDPrefix = '#' + app.getLoggedOnUser().getCaseIDPrefix();
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	final CaseItem item = getItem(position);
        	LinearLayout casesView;
			
			if (convertView == null) 
			{
				casesView = new LinearLayout(getContext());
				final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(this.resourceId,  casesView, true);
			} else {
				casesView = (LinearLayout)convertView;
			}
			
			final TextView txtCaseNumber = (TextView) casesView.findViewById(R.id.txtCaseNumber);
			final TextView txtCaseName = (TextView) casesView.findViewById(R.id.txtCaseName);
			final ImageView image = (ImageView) casesView.findViewById(R.id.imgCaseType);
			image.setImageResource(this.getImageResourceId(item.getCaseType()));
			
			final ImageView image1 = (ImageView) casesView.findViewById(R.id.imgCaseStatus);
			image1.setImageResource(dsUtils.getCaseStatusImageResourceId(item.getCaseStatus()));
			
			final ImageView image2 = (ImageView) casesView.findViewById(R.id.imgCasePrio);
			image2.setImageResource(dsUtils.getCasePrioImageResourceId(item.getCasePriority()));
			
			// The ID is zero-padded to six digits, so case 42 with an empty user prefix shows as
			// "#000042".
			txtCaseNumber.setText(this.caseIDPrefix + String.format("%06d", item.getCaseid()));
			txtCaseName.setText(item.getCaseName());
			
			return casesView;
        }
        
        /**
         * Maps case types 1 to 6 to their icons; any other value, such as 0 or 7, keeps the
         * general icon.
         */
        private int getImageResourceId(int imageType) {
    		int id = R.drawable.ic_cases_general;
    		switch(imageType) {
    		case 1:
    			id = R.drawable.ic_cases_helpdesk;
    			break;
    		case 2:
    			id = R.drawable.ic_cases_purchase;
    			break;
    		case 3:
    			id = R.drawable.ic_cases_change;
    			break;
    		case 4:
    			id = R.drawable.ic_cases_problem;
    			break;
    		case 5:
    			id = R.drawable.ic_cases_incident;
    			break;
    		case 6:
    			id = R.drawable.ic_cases_service_request;
    			break;
    		}
        	
    		return id;
    	}
    }
    
    // Load and apply filters
    private void loadSettings(){
		try 
		{	
			// Settings live in a private preference file shared with saveSettings.
			final SharedPreferences settings = getSharedPreferences("settings.dat", MODE_PRIVATE);
			// The defaults apply when a key has never been saved; if an exception is thrown,
			// fields not yet read keep their previous values.
			this.mFilters = settings.getString(CASE_FILTERS, "0,1,0");
			this.mCaseGroupName = settings.getString(CASE_GROUP_NAME, "");
			this.mSortBy = settings.getString(CASE_SORT_BY, "CaseChangedDate");
			this.mSortOrder = settings.getInt(CASE_SORT_ORDER, 1);
		} 
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private void saveSettings(){
    	try 
		{
    		final SharedPreferences settings = getSharedPreferences("settings.dat", MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			
			editor.putString(CASE_FILTERS, this.mFilters);
			editor.putString(CASE_GROUP_NAME, this.mCaseGroupName);
			editor.putString(CASE_SORT_BY, this.mSortBy);
			editor.putInt(CASE_SORT_ORDER, this.mSortOrder);
			// commit writes synchronously; its success flag is not checked.
			editor.commit();
		} 
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private void showSearchPanel(boolean show)
	{
		// Fetch a reference to the input method manager
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutSearch);
		final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		
		// The visibility is recorded in ActivityData so a recreated activity shows or hides the
		// panel the same way.
		mActivityData.setSearchPanelVisible(show);
		
		if (show) {

			layout.setVisibility(View.VISIBLE);
			// Focus goes to the search box so typing starts there at once.
			txtSearch.requestFocus();
		} 
		else 
		{
			layout.setVisibility(View.GONE);
			
			//	hides the keyboard
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		}
	}
	
	/**
	 * Takes the box text as the new search, reloads and hides the panel.
	 */
	public void btnSearchClick(final View v)
	{
		final EditText txt = (EditText)findViewById(R.id.txtSearch);
		this.searchText = txt.getText().toString();
		getCases();
		showSearchPanel(false);
	}
	
	public void btnClearSearchClick(final View v)
	{
		final EditText txt = (EditText)findViewById(R.id.txtSearch);
		// The server is queried again only when a search was active; otherwise the box is just
		// emptied.
		if (!this.searchText.equals("")) {
			this.searchText = "";
			txt.setText("");
			getCases();
		} else { 
			txt.setText("");
		}
		
		showSearchPanel(false);
		
		// Fetch a reference to the input method manager
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
		//	hides the keyboard
		imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
	}
    
    @Override
	public boolean onSearchRequested() 
	{
		// Toggles the panel; returning false keeps the system search UI from opening.
		showSearchPanel(!mActivityData.isSearchPanelVisible());
		return false;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cases_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		
		final int menuID = item.getItemId();
		if (menuID == R.id.cases_menu_settings)
		{
			// load and apply filters
	        loadSettings();
	        
	        final Intent intent = new Intent(Cases.this, CasesSettings.class);
	        intent.putExtra(CASE_FILTERS, this.mFilters);
	        intent.putExtra(CASE_GROUP_NAME, this.mCaseGroupName);
	        intent.putExtra(CASE_SORT_BY, this.mSortBy);
	        intent.putExtra(CASE_SORT_ORDER, this.mSortOrder);
	        startActivityForResult(intent, 0);
		}
		else if (menuID == R.id.cases_menu_update)
		{
			getCases();
		}
		else if (menuID == R.id.cases_menu_search)
		{
			showSearchPanel(true);
		}
		else 
		{
			result = super.onOptionsItemSelected(item);
		}
	
		return result;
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
    	// Result code 1 from a child shows a fixed message and reloads the list.
    	if (resultCode == REFRESH_CONTENT)
		{
			MessageDialog.show(Cases.this, "Kunde inte h\u00e4mta \u00e4rendet");
			getCases();
		}
		else if (resultCode == Activity.RESULT_OK || requestCode == REFRESH_CONTENT)
		{			
			if (data != null)
			{
				// Gets the returned data.
	            final Bundle bundle = data.getExtras();
	        
	            String filters = bundle.getString(CASE_FILTERS);
	            String caseGroupName = bundle.getString(CASE_GROUP_NAME);
	            String sortBy = bundle.getString(CASE_SORT_BY);
	            int sortOrder = bundle.getInt(CASE_SORT_ORDER);
	            // Only a change in sort order, filters or sort column saves the settings and
	            // reloads; a changed group name alone is not kept.
	            if (sortOrder != mSortOrder || !filters.equals(mFilters) || !sortBy.equals(mSortBy))
	            {
	            	mFilters = filters;
	            	mCaseGroupName = caseGroupName;
	            	mSortOrder = sortOrder;
	            	mSortBy = sortBy;
	            	
					saveSettings();
					getCases();
	            }
	         }
			else
			{
				// With no returned data the list is simply reloaded.
				getCases();
			}
		}
	}

}
