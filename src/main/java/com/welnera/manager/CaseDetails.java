/*
 * Shows one case loaded from a web service and, when the logged-on user may edit it, lets them
 * change and save it. onCreate either starts GetCaseTask, which runs a series of queries in the
 * background and bundles the results into a CaseData, or reuses the CaseData retained across a
 * configuration change. Either way it derives the handler flag, and displayData then builds the
 * screen. displayData fills read-only text fields or editable spinners from the case row and from
 * lookup lists, and keeps the adapters in fields that updateCase later reads to turn spinner
 * positions back into IDs. Saving sends a one-row table through an asynchronous service call, and
 * the progress dialog field is shared by loading, saving and onDestroy.
 */
package com.welnera.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welnera.webservice.dsDataRow;
import com.welnera.webservice.dsDataSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class CaseDetails extends AppCompatActivity {

    /**
     * Result codes start at RESULT_FIRST_USER so they never clash with the platform's RESULT_OK
     * and RESULT_CANCELED. GetCaseTask sets RESULT_ERROR when loading fails, while onBackPressed
     * only returns RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;
    public static final int RESULT_CLOSE = RESULT_FIRST_USER + 1;
    public static final int RESULT_SAVE = RESULT_FIRST_USER + 2;
    public static final int RESULT_DELETE = RESULT_FIRST_USER + 3;

    public static final String WEB_REFERENCE = "Case";

    /**
     * Ids for the legacy managed dialogs. showDialog(DATE_DIALOG_ID) leads to onCreateDialog, and
     * onPrepareDialog handles ALERT_DIALOG_ID by setting mDialogMessage as its text.
     */
    public static final int ALERT_DIALOG_ID = 0;
    public static final int DATE_DIALOG_ID = 1;
    /**
     * Shared by GetCaseTask, updateCase and onDestroy. Whichever of them showed it last owns it,
     * and each result path dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in displayData only in edit mode. onCreateDialog hands it to the date picker so that
     * a chosen date is written back to txtCaseCalcDate.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener;

    public String mDialogMessage = "";

    /**
     * Null until a load finishes or a retained instance is restored. displayData,
     * createCategoryList, createCustomerList and btnSaveClick all dereference it, so they must
     * only run after that.
     */
    public CaseData mCaseData = null;
    public int mCaseID = 0;
    /**
     * True when the user is a contact with the handler role on this case or is the user the case
     * is assigned to. Combined with the user's own flags, it decides edit mode.
     */
    public boolean mIsCaseHandler = false;
    public boolean mEditMode = false;

    /**
     * Set in displayData only in edit mode. updateCase maps each spinner position back to an item
     * through these adapters, so their item order must match the lists the positions were chosen
     * from.
     */
    public ArrayAdapter<ListItem> caseHandlersAdapter;
    public ArrayAdapter<ListItem> caseGroupsAdapter;
    public ArrayAdapter<CaseCategoryItem> caseCategoryAdapter;
    public ArrayAdapter<ListItem> caseCustomerAdapter;

    /**
     * Holds every dataset one load produces, plus the saved flag. The activity hands it to the
     * platform in onRetainCustomNonConfigurationInstance, so a rotation reuses it instead of
     * querying again.
     */
    public class CaseData {
        private dsDataSet mdsCase = null;
        private dsDataSet mdsCaseGroups = null;
        private dsDataSet mdsCaseHandlers = null;
        private dsDataSet mdsIsHandler = null;
        private dsDataSet mdsCustomers = null;
        private dsDataSet mdsCategoriesL1 = null;
        private dsDataSet mdsCategoriesL2 = null;
        private dsDataSet mdsCategoriesL3 = null;
        /**
         * Set by btnSaveClick. Because it lives in the retained object it survives a rotation, and
         * onBackPressed turns it into RESULT_OK.
         */
        private boolean mCaseIsSaved = false;

        /**
         * Stores references only; GetCaseTask passes its query results in the order declared here.
         */
        public CaseData(dsDataSet dsCase, dsDataSet dsCaseGroups, dsDataSet dsCaseHandlers, dsDataSet dsIsHandler,
                        dsDataSet dsCustomers, dsDataSet dsCategoriesL1, dsDataSet dsCategoriesL2, dsDataSet dsCategoriesL3) {
            mdsCase = dsCase;
            mdsCaseGroups = dsCaseGroups;
            mdsCaseHandlers = dsCaseHandlers;
            mdsIsHandler = dsIsHandler;
            mdsCustomers = dsCustomers;
            mdsCategoriesL1 = dsCategoriesL1;
            mdsCategoriesL2 = dsCategoriesL2;
            mdsCategoriesL3 = dsCategoriesL3;
        }

        public dsDataSet getDsIsHandler() {
            return mdsIsHandler;
        }

        public dsDataSet getDsCase() {
            return mdsCase;
        }

        public dsDataSet getDsCaseGroups() {
            return mdsCaseGroups;
        }

        public dsDataSet getDsCaseHandlers() {
            return mdsCaseHandlers;
        }

        public dsDataSet getDsCustomers() {
            return mdsCustomers;
        }

        public dsDataSet getCategoriesL1() {
            return mdsCategoriesL1;
        }

        public dsDataSet getCategoriesL2() {
            return mdsCategoriesL2;
        }

        public dsDataSet getCategoriesL3() {
            return mdsCategoriesL3;
        }

        public boolean caseIsSaved() {
            return mCaseIsSaved;
        }

        public void setCaseSaved(boolean value) {
            mCaseIsSaved = value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dsUser user = ((ManagerApp) getApplication()).getLoggedOnUser();

        // Get intent and extras
        Intent intent = getIntent();
        // The starting intent must carry a CaseID extra; the ID is used both for loading and for
        // the title.
        mCaseID = intent.getExtras().getInt("CaseID");

        // Check if case data is loaded
        Object data = getLastCustomNonConfigurationInstance();
        // Null on a fresh start, so the case is fetched in the background. After a configuration
        // change the previous CaseData is reused, and the handler check that
        // GetCaseTask.onPostExecute performs is repeated here before displayData.
        if (data == null) {
            new GetCaseTask().execute(mCaseID);
        } else {
            mCaseData = (CaseData) data;
            // Update isCaseHandler setting
            boolean isContactCaseHandler = false;
            boolean isAssignedCaseHandler = false;
            // When the handler dataset is null, mIsCaseHandler keeps its initial false.
            if (mCaseData.getDsIsHandler() != null) {
                dsDataTable dt = new dsDataTable();
                dt.Assign(mCaseData.getDsIsHandler());
                // Only row 0 is read; the query yields a single row whose CaseHandler column holds
                // true or false.
                if (dt.getCount() > 0) {
                    isContactCaseHandler = dt.getBoolean(0, "CaseHandler");
                }
                dt.Assign(mCaseData.getDsCase());
                if (dt.getCount() > 0) {
                    String assignedTo = dt.getString(0, "CaseAssignedTo");
                    // Login names are compared ignoring case, so an assignee "ABC" matches a
                    // logged-on user "abc".
                    isAssignedCaseHandler = assignedTo.equalsIgnoreCase(user.getUserLoginName());
                }
                mIsCaseHandler = isContactCaseHandler || isAssignedCaseHandler;
            }
            // Display data
            displayData();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mCaseData;
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing would outlive this window, e.g. when the screen rotates
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Rebuilds the whole screen from mCaseData. It decides edit mode, hides one set of widgets,
     * builds the lookup lists with a placeholder at index 0, attaches adapters when editing, and
     * then copies the case row into the widgets. Calling it again replaces the content view and
     * recreates all lists.
     */
    public void displayData() {
        dsDataSet dsCase = mCaseData.getDsCase();
        dsDataSet dsCaseGroups = mCaseData.getDsCaseGroups();
        dsDataSet dsCaseHandlers = mCaseData.getDsCaseHandlers();

        dsUser user = ((ManagerApp) getApplication()).getLoggedOnUser();
        // Administrators may always edit; handlers may edit only cases where mIsCaseHandler is
        // set. showCaseEvents applies the same rule.
        boolean editMode = (user.getUserHandler() && mIsCaseHandler) || user.getUserAdministrator();

        // Replacing the content view here means every view found below belongs to the fresh
        // layout.
        setContentView(R.layout.casedetails);

        LinearLayout layoutHandlers = (LinearLayout) findViewById(R.id.layoutHandlers);
        LinearLayout layoutUsers = (LinearLayout) findViewById(R.id.layoutUsers);
        EditText txtCaseName = (EditText) findViewById(R.id.txtCaseName);
        EditText txtCaseDescription = (EditText) findViewById(R.id.txtCaseDescription);
        EditText txtCaseSolution = (EditText) findViewById(R.id.txtCaseSolution);
        EditText txtCaseNotes = (EditText) findViewById(R.id.txtCaseNotes);
        EditText txtCaseStatus = (EditText) findViewById(R.id.txtCaseStatus);
        EditText txtCaseType = (EditText) findViewById(R.id.txtCaseType);
        EditText txtCaseGroup = (EditText) findViewById(R.id.txtCaseGroup);
        EditText txtCaseHandler = (EditText) findViewById(R.id.txtCaseHandler);
        EditText txtCasePriority = (EditText) findViewById(R.id.txtCasePriority);
        Spinner cmbCaseStatus = (Spinner) findViewById(R.id.cmbCaseStatus);
        Spinner cmbCaseType = (Spinner) findViewById(R.id.cmbCaseType);
        Spinner cmbCaseGroup = (Spinner) findViewById(R.id.cmbCaseGroup);
        Spinner cmbCaseHandler = (Spinner) findViewById(R.id.cmbCaseHandler);
        Spinner cmbCasePriority = (Spinner) findViewById(R.id.cmbCasePriority);
        EditText txtCaseCalcDate = (EditText) findViewById(R.id.txtCaseCalcDate);
        EditText txtCaseReportedBy = (EditText) findViewById(R.id.txtCaseReportedBy);
        EditText txtCaseReportedDate = (EditText) findViewById(R.id.txtCaseReportedDate);
        Spinner cmbCategories = (Spinner) findViewById(R.id.cmbCategories);
        EditText txtCategories = (EditText) findViewById(R.id.txtCategories);
        Spinner cmbCustomers = (Spinner) findViewById(R.id.cmbCustomers);
        EditText txtCustomers = (EditText) findViewById(R.id.txtCustomers);
        // Only in edit mode does tapping the date field open the picker; in read mode
        // dateSetListener stays null.
        if (editMode) {
            txtCaseCalcDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DATE_DIALOG_ID);
                }
            });
            dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The picker reports zero-based months, which GregorianCalendar accepts as
                    // they are. The text is written in the locale's short date format, the same
                    // format that TextToDateTimeString and onCreateDialog parse back.
                    Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    Date dt = calendar.getTime();
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    String strDate = df.format(dt);
                    EditText txt = (EditText) findViewById(R.id.txtCaseCalcDate);
                    txt.setText(strDate);
                }
            };
        }
        // A field that cannot take focus cannot receive input, which makes the long texts
        // read-only outside edit mode.
        txtCaseDescription.setFocusable(editMode);
        txtCaseSolution.setFocusable(editMode);
        txtCaseNotes.setFocusable(editMode);
        TextView.BufferType bufferType;
        // Each value appears twice in the layout, once as a text field and once as a spinner, and
        // one of the two sets is hidden depending on the mode.
        if (editMode) {
            bufferType = TextView.BufferType.EDITABLE;
            // Dolj TextFields
            txtCaseStatus.setVisibility(View.GONE);
            txtCaseType.setVisibility(View.GONE);
            txtCaseGroup.setVisibility(View.GONE);
            txtCaseHandler.setVisibility(View.GONE);
            txtCasePriority.setVisibility(View.GONE);
            txtCategories.setVisibility(View.GONE);
            txtCustomers.setVisibility(View.GONE);
            layoutUsers.setVisibility(View.GONE);
        } else {
            bufferType = TextView.BufferType.NORMAL;
            // Dolj Spinners
            cmbCaseStatus.setVisibility(View.GONE);
            cmbCaseType.setVisibility(View.GONE);
            cmbCasePriority.setVisibility(View.GONE);
            cmbCaseHandler.setVisibility(View.GONE);
            cmbCaseGroup.setVisibility(View.GONE);
            cmbCategories.setVisibility(View.GONE);
            cmbCustomers.setVisibility(View.GONE);
            layoutHandlers.setVisibility(View.GONE);
        }

        // Fyll listor
        dsDataTable dt = new dsDataTable();
        dt.Assign(dsCaseGroups);
        List<ListItem> lstCaseGroups = createListFromDataTable(dt, "CaseGroupID", "CaseGroupName");

        // Lägg till `Välj grupp --` i listan
        String myText = "< " + getString(R.string.case_select_group) + " >";
        // The group placeholder has id "0", so a case whose group is "0", or whose group is not in
        // the list, selects it.
        lstCaseGroups.add(0, new ListItem("0", myText));

        dt.Assign(dsCaseHandlers);
        List<ListItem> lstCaseHandlers = createListFromDataTable(dt, "LOGIN_NAME", "FULL_NAME");

        // Lägg till `Välj ansvarig --` i listan
        myText = "< " + getString(R.string.case_select_handler) + " >";
        // The handler placeholder has an empty id, which getSpinnerIndexFromID matches for an
        // unassigned case.
        lstCaseHandlers.add(0, new ListItem("", myText));

        List<CaseCategoryItem> lstCategories = createCategoryList();

        // Lägg till `Välj kategori --` i listan
        myText = "< " + getString(R.string.case_select_category) + " >";
        // The category placeholder has all three codes at 0, so findCategory matches it for a case
        // with no category, giving index 0 and a null name.
        lstCategories.add(0, new CaseCategoryItem(myText));

        List<ListItem> lstCustomers = createCustomerList();

        // Lägg till `Välj kund --` i listan
        myText = "< " + getString(R.string.case_select_customer) + " >";
        lstCustomers.add(0, new ListItem("", myText));

        // The status, priority and type spinners use fixed resource arrays. A stored status or
        // type is used directly as a spinner position, and updateCase sends the position back as
        // the value.
        if (editMode) {
            // Statusar
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.case_status_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCaseStatus.setAdapter(adapter);

            // Prioriteter
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.case_priority_arrary, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCasePriority.setAdapter(adapter);

            // Case typer
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.case_type_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCaseType.setAdapter(adapter);
            // Each selection rebuilds the action bar title from the prefix and case ID.
            cmbCaseType.setOnItemSelectedListener(new CaseTypeSelectedListener());

            // Ärendegrupper
            caseGroupsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstCaseGroups);
            caseGroupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCaseGroup.setAdapter(caseGroupsAdapter);

            // Ansvariga
            caseHandlersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstCaseHandlers);
            caseHandlersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cmbCaseHandler.setAdapter(caseHandlersAdapter);

            // Kategorier
            caseCategoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstCategories);
            caseCategoryAdapter.setDropDownViewResource(R.layout.ds_spinner_dropdown_txt);
            cmbCategories.setAdapter(caseCategoryAdapter);
            // The category and customer listeners trim the collapsed view's text, so the indent
            // disappears there while the drop-down rows keep it.
            cmbCategories.setOnItemSelectedListener(new CategorySelectedListener());

            // Kunder
            caseCustomerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstCustomers);
            caseCustomerAdapter.setDropDownViewResource(R.layout.ds_spinner_dropdown_txt);
            cmbCustomers.setAdapter(caseCustomerAdapter);
            cmbCustomers.setOnItemSelectedListener(new CaseCustomerSelectedListenner());
        }

        dt.Assign(dsCase);
        // Nothing below runs when the case dataset has no rows, which leaves the widgets empty.
        if (dt.getCount() > 0) {
            // Sätt rubrik
            ManagerApp app = (ManagerApp) getApplication();
            dsUser localUser = app.getLoggedOnUser();
            String casePrefix = localUser.getCaseIDPrefix();
            int type = dt.getInteger(0, "CaseType");

            // The case number is zero-padded to six digits: for ID 42 the title ends in "#", then
            // the prefix, then "000042".
            String headerText = getString(R.string.header_case) + " #"  + casePrefix +
                    String.format("%06d", mCaseID);
            getSupportActionBar().setTitle(headerText);

            // Sätt värden
            Calendar calendar = dt.getDate(0, "CaseCalcDate");
            // A null date leaves the field empty. The calculated date shows only the date, while
            // the reported date below shows both date and time.
            if (calendar != null) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                Date date = calendar.getTime();
                String calcDate = dateFormat.format(date);
                txtCaseCalcDate.setText(calcDate, bufferType);
            }
            calendar = dt.getDateTime(0, "CaseReportedDate");
            if (calendar != null) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                Date date = calendar.getTime();
                String reportedDate = dateFormat.format(date);
                txtCaseReportedDate.setText(reportedDate);
            }

            txtCaseName.setText(dt.getString(0, "CaseName"));
            txtCaseReportedBy.setText(dt.getString(0, "CaseReportedByFull"));
            txtCaseDescription.setText(dt.getString(0, "CaseDescription"), bufferType);
            txtCaseSolution.setText(dt.getString(0, "CaseSolution"), bufferType);
            txtCaseNotes.setText(dt.getString(0, "CaseNotes"), bufferType);

            // The three codes together identify one node in the category tree; level-1 and level-2
            // nodes have their lower codes at 0.
            int type1 = dt.getInteger(0, "CaseCategory1");
            int type2 = dt.getInteger(0, "CaseCategory2");
            int type3 = dt.getInteger(0, "CaseCategory3");

            if (editMode) {
                // Status
                cmbCaseStatus.setSelection(dt.getInteger(0, "CaseStatus"));

                // Typ
                cmbCaseType.setSelection(type);

                // Priotet
                int priority = dt.getInteger(0, "CasePriority");
                // Priority is stored as -2 to 2 but the spinner is indexed 0 to 4, so
                // getCasePriorityIndex shifts it.
                cmbCasePriority.setSelection(getCasePriorityIndex(priority));

                // Grupp
                String caseGroupID = dt.getString(0, "CaseGroupID");
                // An id that matches no item falls back to position 0, the placeholder.
                cmbCaseGroup.setSelection(getSpinnerIndexFromID(caseGroupID, lstCaseGroups));
                // Caseansvarig
                String caseAssignedTo = dt.getString(0, "CaseAssignedTo");
                cmbCaseHandler.setSelection(getSpinnerIndexFromID(caseAssignedTo, lstCaseHandlers));
                // Kund
                String caseCustomer = dt.getString(0, "CaseCustomerID");
                cmbCustomers.setSelection(getSpinnerIndexFromID(caseCustomer, lstCustomers));
                // Kategori
                cmbCategories.setSelection(getCategoryIndex(type1, type2, type3, lstCategories));
            } else {
                // Status
                Resources res = getResources();
                // In read mode, the stored status and type index the same resource arrays the
                // spinners use, so they must lie within those arrays' bounds.
                String[] caseStatusArr = res.getStringArray(R.array.case_status_array);
                String[] casePriorityArr = res.getStringArray(R.array.case_priority_arrary);
                String[] caseTypeArr = res.getStringArray(R.array.case_type_array);
                int index;
                index = dt.getInteger(0, "CaseStatus");
                txtCaseStatus.setText(caseStatusArr[index]);
                index = dt.getInteger(0, "CaseType");
                txtCaseType.setText(caseTypeArr[index]);
                index = getCasePriorityIndex(dt.getInteger(0, "CasePriority"));
                txtCasePriority.setText(casePriorityArr[index]);
                // Grupp
                String myCaseGroupID = dt.getString(0, "CaseGroupID");
                String caseGroup = getTextFromID(myCaseGroupID, lstCaseGroups);
                txtCaseGroup.setText(caseGroup);
                // Case ansvarig
                String myLoginName = dt.getString(0, "CaseAssignedTo");
                String caseAssignedTo = getTextFromID(myLoginName, lstCaseHandlers);
                txtCaseHandler.setText(caseAssignedTo);
                // Kund
                String myCustomerID = dt.getString(0, "CaseCustomerID");
                String customerName = getTextFromID(myCustomerID, lstCustomers);
                // trim removes the tab indent that createCustomerList adds to child customers.
                txtCustomers.setText(customerName.trim());
                // Kategorier
                String category = getCategoryName(type1, type2, type3, lstCategories);
                txtCategories.setText(category);
            }
        }
    }

    /**
     * Loads the case and all lookup data off the main thread. onPostExecute then either displays
     * the data or finishes the activity with RESULT_ERROR.
     */
    public class GetCaseTask extends AsyncTask<Integer, Void, CaseData> {

        @Override
        protected void onPreExecute () {
            // The dialog is indeterminate and cancelable; cancelling it dismisses it without
            // stopping the task.
            progressDialog = ProgressDialog.show(CaseDetails.this, "", getString(R.string.case_loading_case), true, true);
        }
        @Override
        protected CaseData doInBackground(Integer... params)
        {
            int myCaseID = params[0];

            ManagerApp app = (ManagerApp) getApplication();
            dsUser user = app.getLoggedOnUser();
            String userID = user.getUserID();

            dsWebService service = new dsWebService();
            service.setBaseUrl(user.getHost());
            CaseData caseData = null;
            try {
                String appVersion = dsUtils.getAppVersion(CaseDetails.this);
                // Hämta ärendet
                dsDataSet dsCase = service.GetCase(appVersion, userID, myCaseID);
                if (dsCase != null) {
                    // The calls run one after another on the same service object, so the first
                    // failure skips all the rest.
                    dsDataSet dsCaseGroups = getCaseGroups(service, appVersion, myCaseID, userID);
                    dsDataSet dsCaseHandlers = getCaseHandlers(service, appVersion, myCaseID, userID);
                    dsDataSet dsIsHandler = getIsCaseHandler(service, appVersion, myCaseID, userID, user.getUserLoginName());
                    dsDataSet dsCategoriesL1 = getCaseCategoriesLevel1(service, appVersion, userID);
                    dsDataSet dsCategoriesL2 = getCaseCategoriesLevel2(service, appVersion, userID);
                    dsDataSet dsCategoriesL3 = getCaseCategoriesLevel3(service, appVersion, userID);
                    dsDataSet dsCustomers = getCustomers(service, appVersion, userID);
                    caseData = new CaseData(dsCase, dsCaseGroups, dsCaseHandlers, dsIsHandler, dsCustomers,
                            dsCategoriesL1, dsCategoriesL2, dsCategoriesL3);
                } else {
                    caseData = null;
                }
            } catch (Exception e) {
                // A failed load is reported as a null result
            }
            return caseData;
        }

        @Override
        protected void onPostExecute(CaseData result)
        {
            // Stäng progressDialog
            progressDialog.dismiss();
            // Runs on the main thread, so mCaseData and the views can be touched here.
            boolean isContactCaseHandler = false;
            boolean isAssignedCaseHandler = false;

            ManagerApp app = (ManagerApp) getApplication();
            dsUser user = app.getLoggedOnUser();

            try {
                if (result == null) {
                    // A null result is turned into an exception so it shares the error path below,
                    // where the caller gets RESULT_ERROR and the screen closes. Exceptions thrown
                    // by displayData also end up there.
                    throw new Exception("Okänt fel");
                }
                mCaseData = result;
                // Update isCaseHandler setting
                dsDataTable dt = new dsDataTable();
                dt.Assign(mCaseData.getDsIsHandler());
                if (dt.getCount() > 0) {
                    isContactCaseHandler = dt.getBoolean(0, "CaseHandler");
                }
                dt.Assign(mCaseData.getDsCase());
                if (dt.getCount() > 0) {
                    String assignedTo = dt.getString(0, "CaseAssignedTo");
                    isAssignedCaseHandler = assignedTo.equalsIgnoreCase(user.getUserLoginName());
                }
                mIsCaseHandler = isContactCaseHandler || isAssignedCaseHandler;
                // Display data
                displayData();
            } catch (Exception e) {
                setResult(RESULT_ERROR);
                finish();
            }
        }

        /**
         * Each query is sent as the Base64 form of its SQL text through ExecuteQuery; getBytes
         * uses the platform default charset.
         */
        private dsDataSet getCaseGroups(dsWebService service, String appVersion, int caseID, String userID) throws Exception {
            // Hämta ärendegrupper
            String sql = "SELECT CaseGroupID, CaseGroupName FROM CaseGroups ORDER BY CaseGroupName";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getCaseHandlers(dsWebService service, String appVersion, int caseID, String userID) throws Exception {
            // Unions the case's current assignee, if set, with every user flagged as a handler,
            // then joins to Users for display names. UNION drops duplicates, and it lists the
            // assignee even if they are no longer a handler, so the spinner can still select them.
            // The LEFT OUTER JOIN keeps a login name that has no matching user, with a null full
            // name.
            String sql = "SELECT ALL_HANDLERS.LOGIN_NAME, Users_1.UserFullName AS FULL_NAME FROM ( " +
                    "SELECT CaseAssignedTo AS LOGIN_NAME FROM Cases " +
                    "WHERE (CaseID = " + caseID + ")AND (CaseAssignedTo <> '') AND " +
                    "(NOT (CaseAssignedTo IS NULL)) UNION " +
                    "SELECT UserLoginName AS LOGIN_NAME FROM Users WHERE (UserHandler = 1)) AS ALL_HANDLERS " +
                    "LEFT OUTER JOIN Users AS Users_1 ON ALL_HANDLERS.LOGIN_NAME = Users_1.UserLoginName " +
                    "ORDER BY FULL_NAME";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getIsCaseHandler(dsWebService service, String appVersion,
                                           int caseID, String userID, String userLoginName) throws Exception {
            // Escape quotes in the login name before putting it into the SQL literal
            String loginName = userLoginName != null ? userLoginName.replace("'", "''") : null;
            // Two subqueries each yield 'true' or 'false': CaseHandler for a contact with role 1
            // on this case, and CaseDecisionMaker for role 5. The activity reads only CaseHandler.
            String sql = "SELECT (SELECT Case WHEN COUNT(*) > 0 THEN 'true' ELSE 'false' END FROM CaseContacts WHERE CaseID = " +
                    caseID + " AND CaseContactName = '" + loginName + "' AND CaseContactRole = 1) AS CaseHandler, " +
                    "(SELECT Case WHEN COUNT(*) > 0 THEN 'true' ELSE 'false' END FROM CaseContacts WHERE CaseID = " +
                    caseID + " and CaseContactName = '" + loginName + "' AND CaseContactRole = 5) as CaseDecisionMaker";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getCustomers(dsWebService service, String appVersion, String userID) throws Exception {
            String sql = "SELECT * FROM Customers ORDER BY CustomerName";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getCaseCategoriesLevel1(dsWebService service, String appVersion, String userID) throws Exception {
            String sql = "SELECT * FROM CategoriesLevel1 ORDER BY Code, Name";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getCaseCategoriesLevel2(dsWebService service, String appVersion, String userID) throws Exception {
            // Level-2 rows come ordered by their parent code, and level-3 rows by both parent
            // codes, so createCategoryList sees each group together.
            String sql = "SELECT * FROM CategoriesLevel2 ORDER BY Category1, Code, Name";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }

        private dsDataSet getCaseCategoriesLevel3(dsWebService service, String appVersion, String userID) throws Exception {
            String sql = "SELECT * FROM CategoriesLevel3 ORDER BY Category1, Category2, Code, Name";
            return service.ExecuteQuery(appVersion, userID, Base64.encodeToString(sql.getBytes(), Base64.DEFAULT));
        }
    }

    /**
     * Creates one ListItem per row from the two named columns, in row order; an empty table gives
     * an empty list.
     */
    private List<ListItem> createListFromDataTable(dsDataTable dt, String idColumn, String nameColumn) {
        ListItem item;
        List<ListItem> lst = new ArrayList<>();
        int count = dt.getCount();
        for (int i = 0; i < count; i++) {
            item = new ListItem(dt.getString(i, idColumn), dt.getString(i, nameColumn));
            lst.add(item);
        }
        return lst;
    }

    /**
     * Flattens the three category tables into tree order. For example, a level-1 row with code 3
     * is followed by each level-2 row whose Category1 is 3, indented two tabs. Each of those is
     * followed by its level-3 rows with matching Category1 and Category2, indented four tabs. Rows
     * whose parent is absent are left out.
     */
    private List<CaseCategoryItem> createCategoryList() {
        List<CaseCategoryItem> lstCategories = new ArrayList<>();

        dsDataTable dt = new dsDataTable();
        dt.Assign(mCaseData.getCategoriesL1());
        List<CaseCategoryItem> lstCategoriesL1 = getCategoriesLevel1(dt);

        dt.Assign(mCaseData.getCategoriesL2());
        List<CaseCategoryItem> lstCategoriesL2 = getCategoriesLevel2(dt);

        dt.Assign(mCaseData.getCategoriesL3());
        List<CaseCategoryItem> lstCategoriesL3 = getCategoriesLevel3(dt);

        for (CaseCategoryItem c1 : lstCategoriesL1) {
            c1.fullPath = c1.name;
            lstCategories.add(c1);
            for (CaseCategoryItem c2 : lstCategoriesL2) {
                if (c2.category1 == c1.category1) {
                    c2.fullPath = "\t\t" + c2.name;
                    lstCategories.add(c2);
                    for (CaseCategoryItem c3 : lstCategoriesL3) {
                        // A level-3 node must match both parent codes, so equal level-2 codes
                        // under different level-1 parents do not mix.
                        if (c3.category2 == c2.category2 && c3.category1 == c1.category1) {
                            c3.fullPath = "\t\t\t\t" + c3.name;
                            lstCategories.add(c3);
                        }
                    }
                }
            }
        }
        return lstCategories;
    }

    /**
     * Level-1 items keep category2 and category3 at 0, and level-2 items keep category3 at 0.
     * findCategory relies on those zeros to match a case whose category stops at a higher level.
     */
    private List<CaseCategoryItem> getCategoriesLevel1(dsDataTable dt) {
        List<CaseCategoryItem> lstCategories = new ArrayList<>();
        CaseCategoryItem item;
        int count = dt.getCount();
        for (int i = 0; i < count; i++) {
            item = new CaseCategoryItem();
            item.category1 = dt.getInteger(i, "Code");
            item.name = dt.getString(i, "Name");
            lstCategories.add(item);
        }
        return lstCategories;
    }

    private List<CaseCategoryItem>getCategoriesLevel2(dsDataTable dt) {
        List<CaseCategoryItem> lstCategories = new ArrayList<>();
        CaseCategoryItem item;
        int count = dt.getCount();
        for (int i = 0; i < count; i++) {
            item = new CaseCategoryItem();
            item.category2 = dt.getInteger(i, "Code");
            item.category1 = dt.getInteger(i, "Category1");
            item.name = dt.getString(i, "Name");
            lstCategories.add(item);
        }
        return lstCategories;
    }

    private List<CaseCategoryItem> getCategoriesLevel3(dsDataTable dt) {
        List<CaseCategoryItem> lstCategories = new ArrayList<>();
        CaseCategoryItem item;
        int count = dt.getCount();
        for (int i = 0; i < count; i++) {
            item = new CaseCategoryItem();
            item.category3 = dt.getInteger(i, "Code");
            item.category1 = dt.getInteger(i, "Category1");
            item.category2 = dt.getInteger(i, "Category2");
            item.name = dt.getString(i, "Name");
            lstCategories.add(item);
        }
        return lstCategories;
    }

    /**
     * Builds the customer list as a tree. Rows with an empty parent id become roots in row order,
     * and each root is followed by its descendants through addChildCustomers. Children whose
     * parent chain never reaches a root do not appear.
     */
    private List<ListItem> createCustomerList() {
        List<ListItem> lstCustomers = new ArrayList<>();
        List<ListItem> lstParentCustomers = new ArrayList<>();
        List<ListItem> lstChildCustomers = new ArrayList<>();
        ListItem item;

        dsDataTable dt = new dsDataTable();
        dt.Assign(mCaseData.getDsCustomers());
        String indent = "\t\t";
        int count = dt.getCount();
        for (int i = 0; i < count; i++) {
            item = new ListItem();
            item.setId(dt.getString(i, "CustomerID"));
            item.setParentId(dt.getString(i, "CustomerParentID"));
            item.setName(dt.getString(i, "CustomerName"));
            // A parent id of exactly "" marks a top-level customer.
            if (item.getParentId().equals("")) {
                lstParentCustomers.add(item);
            } else {
                lstChildCustomers.add(item);
            }
        }
        for (ListItem parentItem : lstParentCustomers) {
            lstCustomers.add(parentItem);
            addChildCustomers(parentItem.getId(), indent, lstCustomers, lstChildCustomers);
        }
        return lstCustomers;
    }

    /**
     * Works depth-first: for each child of parentID, in list order, it prefixes the child's name
     * with indent, adds the child, then recurses with two more tabs. For example, a root's child
     * gets two tabs and that child's own child gets four. The name is changed in place on the
     * ListItem.
     */
    private void addChildCustomers(String parentID, String indent, List<ListItem> lstCustomers, List<ListItem> lstChildCustomers) {

        for (ListItem listItem : lstChildCustomers) {
            if (listItem.getParentId().equals(parentID)) {
                listItem.setName(indent + listItem.getName());
                lstCustomers.add(listItem);
                addChildCustomers(listItem.getId(), indent + "\t\t", lstCustomers, lstChildCustomers);
            }
        }
    }

    /**
     * Returns the plain name without indent, or null when no node has exactly these three codes.
     */
    private String getCategoryName(int category1, int category2, int category3, List<CaseCategoryItem> lst) {
        CaseCategoryItem item = findCategory(category1, category2, category3, lst);
        return  (item != null) ? item.name : null;
    }

    /**
     * Returns the position in the flattened list, or 0 (the placeholder) when nothing matches.
     */
    private int getCategoryIndex(int category1, int category2, int category3, List<CaseCategoryItem> lst) {
        CaseCategoryItem item = findCategory(category1, category2, category3, lst);
        return  (item != null) ? lst.indexOf(item) : 0;
    }

    /**
     * The first match wins. The placeholder at position 0 has all codes at 0, so the search (0, 0,
     * 0) finds it.
     */
    private CaseCategoryItem findCategory(int category1, int category2, int category3, List<CaseCategoryItem> lst) {
        for (CaseCategoryItem item : lst ) {
            if (item.category1 == category1 && item.category2 == category2 && item.category3 == category3) {
                return item;
            }
        }
        return null;
    }

    /**
     * Looks up a display name ignoring case. It returns an empty string for a null or empty id, or
     * for an id not in the list.
     */
    private String getTextFromID(String id, List<ListItem> lst) {
        if (id == null || id.equals("")) {
            return "";
        }

        for (ListItem item : lst) {
            if (item.getId().equalsIgnoreCase(id)) {
                return item.getName();
            }
        }
        return "";
    }

    /**
     * Returns the position of the first item whose id equals id ignoring case, or 0 when none
     * does; id must not be null.
     */
    private int getSpinnerIndexFromID(String id, List<ListItem> lst) {
        int i = 0;

        for (ListItem item : lst) {
            if (id.equalsIgnoreCase(item._id)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * An id-name pair. ArrayAdapter shows it through toString, so the name is what appears in
     * spinners; the parent id is used only to build the customer tree.
     */
    public class ListItem {
        private String _id;
        private String _parentId;
        private String _name;

        public ListItem() {
            _id = null;
            _parentId = null;
            _name = null;
        }

        public ListItem(String id, String name) {
            _id = id;
            _name = name;
        }

        public ListItem(String id, String parentId, String name) {
            _id = id;
            _parentId = parentId;
            _name = name;
        }

        public String getId() {
            return _id;
        }

        public String getParentId() {
            return _parentId;
        }

        public String getName() {
            return _name;
        }

        public void setId(String id) {
            _id = id;
        }

        public void setParentId(String id) {
            _parentId = id;
        }

        public void setName(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * One node of the category tree. fullPath is the indented display text returned by toString,
     * and name is the plain text used by the read-only view.
     */
    public class CaseCategoryItem {
        public int category1 = 0;
        public int category2 = 0;
        public int category3 = 0;
        public String name;
        public String fullPath;

        public CaseCategoryItem() {
        }

        public CaseCategoryItem(String displayText) {
            fullPath = displayText;
        }

        @Override
        public String toString() {
            return fullPath;
        }
    }

    /**
     * Maps a stored priority of -2 to 2 onto spinner positions 0 to 4. For example, -1 gives 1, 2
     * gives 4, and any other value, such as 5, gives 2.
     */
    private int getCasePriorityIndex(int priority) {
        // Unknown priorities map to the middle entry
        int number = 2;

        switch (priority) {
            case -2:
                number = 0;
                break;
            case -1:
                number = 1;
                break;
            case 0:
                number = 2;
                break;
            case 1:
                number = 3;
                break;
            case 2:
                number = 4;
                break;
        }
        return number;
    }

    /**
     * The inverse of getCasePriorityIndex: position 3 gives 1, and a position outside 0 to 4,
     * including the -1 of an empty spinner, gives 0.
     */
    private int getCasePriority(int index) {
        int number = 0;

        switch (index) {
            case 0:
                number = -2;
                break;
            case 1:
                number = -1;
                break;
            case 2:
                number = 0;
                break;
            case 3:
                number = 1;
                break;
            case 4:
                number = 2;
                break;
        }
        return number;
    }

    public void btnSaveClick(View view) {
        // The flag is set before the update request is sent; onBackPressed reads it.
        mCaseData.setCaseSaved(true);
        updateCase();
    }

    /**
     * Reads the adapters that displayData creates only in edit mode. It collects the screen into a
     * one-row table and sends it with UpdateCase, and the result arrives in the handler's
     * callbacks.
     */
    public void updateCase() {
        EditText txtCaseName = (EditText) findViewById(R.id.txtCaseName);
        EditText txtCaseDescription = (EditText) findViewById(R.id.txtCaseDescription);
        EditText txtCaseSolution = (EditText) findViewById(R.id.txtCaseSolution);
        EditText txtCaseNotes = (EditText) findViewById(R.id.txtCaseNotes);
        EditText txtCaseCalcDate = (EditText) findViewById(R.id.txtCaseCalcDate);
        Spinner cmbCaseStatus = (Spinner) findViewById(R.id.cmbCaseStatus);
        Spinner cmbCaseType = (Spinner) findViewById(R.id.cmbCaseType);
        Spinner cmbCaseGroup = (Spinner) findViewById(R.id.cmbCaseGroup);
        Spinner cmbCaseHandler = (Spinner) findViewById(R.id.cmbCaseHandler);
        Spinner cmbCasePriority = (Spinner) findViewById(R.id.cmbCasePriority);
        Spinner cmbCaseCategory = (Spinner) findViewById(R.id.cmbCategories);
        Spinner cmbCaseCustomer = (Spinner) findViewById(R.id.cmbCustomers);

        dsDataTable dt = new dsDataTable();
        // The field names, their types and the order of the values added below must line up entry
        // for entry, so adding a field means changing all three together.
        String[] fieldNames = {
                "CaseName",
                "CaseDescription",
                "CaseSolution",
                "CaseNotes",
                "CaseCalcDate",
                "CaseStatus",
                "CaseType",
                "CaseGroupID",
                "CaseAssignedTo",
                "CasePriority",
                "CaseCategory1",
                "CaseCategory2",
                "CaseCategory3",
                "CaseCustomerID"
        };
        String[] fieldTypes = {
                "String",
                "String",
                "String",
                "String",
                "DateTime",
                "Integer",
                "Integer",
                "Integer",
                "String",
                "Integer",
                "Integer",
                "Integer",
                "Integer",
                "String"
        };
        dt.addFields(fieldNames, fieldTypes);

        dsDataRow row = new dsDataRow();
        Vector<String> values = row.getvalues();

        try {
            String text = txtCaseName.getText().toString();
            // Free-text values are Base64 encoded before sending; numbers and ids are sent as
            // plain strings.
            values.add(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
            text = txtCaseDescription.getText().toString();
            values.add(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
            text = txtCaseSolution.getText().toString();
            values.add(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
            text = txtCaseNotes.getText().toString();
            values.add(Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
            text = txtCaseCalcDate.getText().toString();
            // Converteta till DateTime
            String dt_text = TextToDateTimeString(text);
            values.add(dt_text);
            // Status and type are sent as spinner positions, matching how displayData selected
            // them.
            values.add(String.valueOf(cmbCaseStatus.getSelectedItemPosition()));
            values.add(String.valueOf(cmbCaseType.getSelectedItemPosition()));
            // Hämta grupp id
            ListItem groupItem = caseGroupsAdapter.getItem(cmbCaseGroup.getSelectedItemPosition());
            values.add(groupItem.getId());
            // Hämta handler id
            ListItem handlerItem = caseHandlersAdapter.getItem(cmbCaseHandler.getSelectedItemPosition());
            values.add(handlerItem.getId());
            // Hämta prioritet
            int priority  = getCasePriority(cmbCasePriority.getSelectedItemPosition());
            values.add(String.valueOf(priority));
            // Hämta kategori
            CaseCategoryItem categoryItem = caseCategoryAdapter.getItem(cmbCaseCategory.getSelectedItemPosition());
            // The placeholder category sends 0, 0, 0.
            values.add(String.valueOf(categoryItem.category1));
            values.add(String.valueOf(categoryItem.category2));
            values.add(String.valueOf(categoryItem.category3));

            ListItem customerItem = caseCustomerAdapter.getItem(cmbCaseCustomer.getSelectedItemPosition());
            values.add(customerItem.getId());

            dt.addRow(row);

            // Uppdatera ärendet
            ManagerApp app = (ManagerApp) getApplication();
            dsUser user = app.getLoggedOnUser();

            // The dialog is shown only after the row is built, so a parse failure above leaves no
            // dialog open.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.case_updating_case), true, true);

            dsWebServiceAsync service = new dsWebServiceAsync();
            service.setBaseUrl(user.getHost());
            service.UpdateCase(dsUtils.getAppVersion(this), user.getUserID(), mCaseID, dt.getData(),
                    service.new UpdateCaseResultHandler() {
                        @Override
                        public void onResult(Boolean result) {
                            progressDialog.dismiss();
                            // Boolean.TRUE.equals treats a null result as failure.
                            if (Boolean.TRUE.equals(result)) {
                                Toast.makeText(CaseDetails.this, R.string.case_case_updated, Toast.LENGTH_SHORT).show();
                            } else {
                                MessageDialog.show(CaseDetails.this, "Ärendet kunde inte sparas");
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            progressDialog.dismiss();
                            MessageDialog.show(CaseDetails.this, ex.getMessage());
                        }
                    });
        }
        catch (Exception ex) {
            MessageDialog.show(this, ex.getMessage());
        }
    }

    /**
     * Rebuilds the title from the prefix and case ID on every selection, including the one the
     * spinner reports when first laid out; the selected type is not part of the title.
     */
    public class CaseTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // CaseType has changed, update the title
            ManagerApp app = (ManagerApp) getApplication();
            dsUser localUser = app.getLoggedOnUser();
            String casePrefix = localUser.getCaseIDPrefix();
            String headerText = getString(R.string.header_case) + " #"  + casePrefix +
                    String.format("%06d", mCaseID);
            getSupportActionBar().setTitle(headerText);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Trimming only the collapsed view removes the indent from the shown text; the adapter item
     * and its drop-down row keep their tabs.
     */
    public class CategorySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view !=  null) {
                TextView txt = (TextView) view;
                String orgText = txt.getText().toString();
                txt.setText(orgText.trim());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Applies the same trim as the category listener, removing the tab indent of child customers
     * from the collapsed view.
     */
    public class CaseCustomerSelectedListenner implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view !=  null) {
                TextView txt = (TextView) view;
                String orgText = txt.getText().toString();
                txt.setText(orgText.trim());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Parses the locale's short date and formats it as year:month:day:hour:minute, all
     * zero-padded. Calendar months are zero-based, hence the +1, so month index 0 becomes "01". A
     * short date carries no time, so hour and minute come out as 00. Empty input gives an empty
     * string.
     */
    public String TextToDateTimeString(String date_text) throws java.text.ParseException {
        String date_time_string = "";
        if (!date_text.equals("")) {
            Calendar c = new GregorianCalendar();
            // Convertera text till Calendar
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            Date dt = df.parse(date_text);
            c.setTime(dt);
            date_time_string = String.format("%04d:%02d:%02d:%02d:%02d", c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE));
        }
        return date_time_string;
    }

    public void btnCaseEventClick(View view) {
        showCaseEvents();
    }

    /**
     * Passes the case ID and the same edit rule that displayData applies.
     */
    private void showCaseEvents() {
        ManagerApp app = (ManagerApp) getApplication();
        dsUser user = app.getLoggedOnUser();
        boolean editMode = (user.getUserHandler() && mIsCaseHandler) || user.getUserAdministrator();
        Intent i = new Intent(this, CaseEvents.class);
        i.putExtra("CaseID", mCaseID);
        i.putExtra("EditMode", editMode);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // mCaseData is still null when back is pressed before the load has finished.
        if (mCaseData != null && mCaseData.caseIsSaved()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DATE_DIALOG_ID is built here; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:

                // Starts the picker at the date already in the field, or at today when the field
                // is empty or its text does not parse.
                EditText txtDate = (EditText) findViewById(R.id.txtCaseCalcDate);
                Calendar calendar;
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                try {
                    String strDate = txtDate.getText().toString();
                    if (!strDate.equals("")) {
                        Date dt = df.parse(strDate);
                        calendar = new GregorianCalendar();
                        calendar.setTime(dt);
                    } else { calendar = Calendar.getInstance(); }
                } catch (java.text.ParseException e) {
                    calendar = Calendar.getInstance();
                }

                dialog = new DatePickerDialog(this, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown; only the alert's message is refreshed here.
        switch (id) {
            case ALERT_DIALOG_ID:
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(mDialogMessage);
                break;
        }
    }


    /**
     * Returns true for the events item and leaves other items to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.mnuCaseDetailsShowEvents:
                showCaseEvents();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.case_details_menu, menu);
        return true;
    }

    /**
     * A list of ListItem whose Add appends an empty item and returns it for the caller to fill.
     */
    public class CaseItemList extends ArrayList<ListItem> {
        private static final long serialVersionUID = 1L;

        public ListItem Add() {
            ListItem item = new ListItem();
            add(item);
            return item;
        }
    }
}
