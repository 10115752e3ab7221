/*
 * Lets the user choose case filters (type, status, group) and sorting, then hands the choices back
 * to the calling activity as a result intent. onCreate reads the current settings from intent
 * extras, where filters arrive as a "type,status,group" string of spinner positions and a group
 * ID, and sets each spinner from them. It then seeds the group spinner and calls getCaseGroups,
 * whose asynchronous callback rebuilds that list through the shared caseGroupAdapter and
 * cmbFilterCaseGroups fields. btnOKClick writes the selections back under the same extra keys, so
 * a later onCreate can read them again; btnCancelClick returns no data.
 */
package com.welnera.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welnera.webservice.dsDataSet;

public class CasesSettings extends AppCompatActivity {

    public ArrayAdapter<CharSequence> caseTypeAdapter;
    public ArrayAdapter<CharSequence> caseStatusAdapter;
    public ArrayAdapter<CharSequence> sortByAdapter;
    public ArrayAdapter<CharSequence> sortOrderAdapter;
    public ArrayAdapter<CaseGroupItem> caseGroupAdapter;
    public Spinner cmbFilterCaseGroups;

    /**
     * Spinner entry for a case group; toString returns the name so the ArrayAdapter shows it, and
     * an item left with the default ID 0 is the "all groups" entry.
     */
    public class CaseGroupItem {
        private int mId = 0;
        private String mGroupName = "";

        public String toString() {
            return mGroupName;
        }

        public int getId() {
            return mId;
        }
        public void setId(int value) {
            mId = value;
        }

        public String getGroupName() {
            return mGroupName;
        }
        public void setGroupName(String value) {
            mGroupName = value;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cases_settings);
        getSupportActionBar().setTitle("Inställningar");

        // These defaults match the separate filter variables below and apply when no extras
        // arrive.
        String filters = "0,1,0";
        String caseGroupName = "";
        int caseTypeFilter = 0;
        int caseStatusFilter = 1;
        int caseGroupFilter = 0;
        String caseSortBy = "CaseChangedDate";
        int caseSortOrder = 1;

        Spinner cmbFilterCaseTypes = (Spinner) findViewById(R.id.cmbFilterCaseTypes);
        Spinner cmbFilterCaseStatus = (Spinner) findViewById(R.id.cmbFilterCaseStatus);
        Spinner cmbOrderBy = (Spinner) findViewById(R.id.cmbSortBy);
        Spinner cmbSortOrder = (Spinner) findViewById(R.id.cmbSortOrder);
        cmbFilterCaseGroups = (Spinner) findViewById(R.id.cmbFilterCaseGroups);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String value = extras.getString("CaseFilters");
            if (value != null) {
                filters = value;
            }
            value = extras.getString("CaseGroupName");
            if (value != null) {
                caseGroupName = value;
            }
            value = extras.getString("CaseSortBy");
            if (value != null) {
                caseSortBy = value;
            }
            // The default argument keeps sort order 1 when the extra is absent.
            caseSortOrder = extras.getInt("CaseSortOrder", caseSortOrder);

            if ((filters != null) && (!filters.equals(""))) {
                // Parsing stops at the first failure and the exception is swallowed, so earlier
                // parts keep their parsed values: "2,0" sets type 2 and status 0, then split[2]
                // throws and the group stays 0.
                try {

                    String split[] = filters.split(",");

                    caseTypeFilter = Integer.parseInt(split[0]);
                    caseStatusFilter = Integer.parseInt(split[1]);
                    caseGroupFilter = Integer.parseInt(split[2]);

                } catch (Exception e) { }
            }
        }

        caseTypeAdapter = ArrayAdapter.createFromResource(this, R.array.cases_settings_type_array, android.R.layout.simple_spinner_item);
        caseTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbFilterCaseTypes.setAdapter(caseTypeAdapter);
        // The stored filter value is used directly as the spinner position, matching what
        // btnOKClick writes.
        cmbFilterCaseTypes.setSelection(caseTypeFilter);

        caseStatusAdapter = ArrayAdapter.createFromResource(this, R.array.cases_settings_status_array, android.R.layout.simple_spinner_item);
        caseStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbFilterCaseStatus.setAdapter(caseStatusAdapter);
        cmbFilterCaseStatus.setSelection(caseStatusFilter);

        // Unlike the other adapters, this one starts empty and is filled in code.
        caseGroupAdapter = new ArrayAdapter<CaseGroupItem>(this, android.R.layout.simple_spinner_item);
        caseGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbFilterCaseGroups.setAdapter(caseGroupAdapter);

        sortByAdapter = ArrayAdapter.createFromResource(this, R.array.case_sort_by_array, android.R.layout.simple_spinner_item);
        sortByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbOrderBy.setAdapter(sortByAdapter);
        // The sort column arrives by name and is turned into a position by getSortingIndex.
        cmbOrderBy.setSelection(getSortingIndex(caseSortBy));

        sortOrderAdapter = ArrayAdapter.createFromResource(this, R.array.case_sort_order_array, android.R.layout.simple_spinner_item);
        sortOrderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbSortOrder.setAdapter(sortOrderAdapter);
        cmbSortOrder.setSelection(caseSortOrder);

        // Position 0 always holds the "all groups" placeholder, whose ID stays 0.
        CaseGroupItem groupItem = new CaseGroupItem();
        groupItem.setGroupName("< " + this.getString(R.string.settings_all_groups) + " >");
        caseGroupAdapter.add(groupItem);

        // Adding the passed group at once lets the spinner show the current selection before the
        // server query returns.
        if ((caseGroupName != null) && (!caseGroupName.equals(""))) {

            groupItem = new CaseGroupItem();
            groupItem.setId(caseGroupFilter);
            groupItem.setGroupName(caseGroupName);
            caseGroupAdapter.add(groupItem);
            cmbFilterCaseGroups.setSelection(1);
        }

        // The list built here is temporary; the query result replaces it.
        getCaseGroups(caseGroupFilter);
    }

    /**
     * Runs only for a logged-on user; otherwise the seeded list stays. The SQL text is
     * Base64-encoded and sent with the app version and user ID, and the result arrives later in
     * onResult.
     */
    public void getCaseGroups(final int selectedCaseGroup) {

        dsUser user = ((ManagerApp) this.getApplication()).getLoggedOnUser();
        if (user != null) {

            String sql = "SELECT * FROM CaseGroups ORDER BY CaseGroupName";

            dsWebServiceAsync ws = new dsWebServiceAsync();
            ws.setBaseUrl(user.getHost());
            ws.ExecuteQuery(dsUtils.getAppVersion(this), user.getUserID(), Base64.encodeToString(sql.getBytes(), Base64.DEFAULT),
                    ws.new ExecuteQueryResultHandler() {
                        @Override
                        protected void onResult(dsDataSet dataSet) {

                            // Stays 0, selecting "all groups", when no returned row has the
                            // requested ID.
                            int selectedItem = 0;

                            dsDataTable dt = new dsDataTable();
                            dt.Assign(dataSet);

                            CaseGroupItem groupItem = new CaseGroupItem();
                            groupItem.setGroupName("< " + CasesSettings.this.getString(R.string.settings_all_groups) + " >");

                            // Clearing first drops the seeded entries, so the passed group does
                            // not appear twice.
                            caseGroupAdapter.clear();
                            caseGroupAdapter.add(groupItem);

                            for (int i = 0; i < dt.getCount(); i++) {

                                groupItem = new CaseGroupItem();

                                int groupId = dt.getInteger(i, "CaseGroupID");
                                groupItem.setId(groupId);
                                if (groupId == selectedCaseGroup) {
                                    // Offset by one for the placeholder at position 0: a match in
                                    // row 2 selects position 3.
                                    selectedItem = i + 1;
                                }

                                groupItem.setGroupName(dt.getString(i, "CaseGroupName"));

                                caseGroupAdapter.add(groupItem);
                            }

                            cmbFilterCaseGroups.setSelection(selectedItem);
                        }

                        @Override
                        protected void onError(Exception e) {
                            // On failure only a toast is shown and the spinner keeps the seeded
                            // entries.
                            Toast.makeText(CasesSettings.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Collects every spinner's position and returns them in the extras that onCreate reads.
     */
    public void btnOKClick(View view) {

        int caseGroupFilter = 0;
        String caseGroupName = "";

        Spinner cmbFilterCaseTypes= (Spinner) findViewById(R.id.cmbFilterCaseTypes);
        int caseTypeFilter = cmbFilterCaseTypes.getSelectedItemPosition();

        Spinner cmbFilterCaseStatus = (Spinner) findViewById(R.id.cmbFilterCaseStatus);
        int caseStatusFilter = cmbFilterCaseStatus.getSelectedItemPosition();

        Spinner cmbCaseGroups = (Spinner) findViewById(R.id.cmbFilterCaseGroups);
        CaseGroupItem groupItem = caseGroupAdapter.getItem(cmbCaseGroups.getSelectedItemPosition());
        // A group name is returned only for a nonzero ID, so choosing "all groups" sends an empty
        // name.
        if (groupItem != null) {
            caseGroupFilter = groupItem.getId();
            if (caseGroupFilter != 0) {
                caseGroupName = groupItem.getGroupName();
            }
        }

        Spinner cmbSortBy = (Spinner) findViewById(R.id.cmbSortBy);
        // The sort spinner's position indexes CASE_TABLE_COLUMNS directly, so the entries of
        // case_sort_by_array are taken to be in the same order as that array.
        String caseSortBy = dsUtils.CASE_TABLE_COLUMNS[cmbSortBy.getSelectedItemPosition()];

        Spinner cmbSortOrder= (Spinner) findViewById(R.id.cmbSortOrder);
        int caseSortOrder = cmbSortOrder.getSelectedItemPosition();

        Intent intent = new Intent();
        // For example, positions 2 and 0 with group ID 17 give "2,0,17", the format that onCreate
        // splits.
        String filters = String.valueOf(caseTypeFilter) + ',' + String.valueOf(caseStatusFilter) + ',' + String.valueOf(caseGroupFilter);
        intent.putExtra("CaseFilters", filters);
        intent.putExtra("CaseGroupName", caseGroupName);
        intent.putExtra("CaseSortBy", caseSortBy);
        intent.putExtra("CaseSortOrder", caseSortOrder);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Linear search that returns the position of the first column equal to sortColumn, such as 2
     * for the third column. An unknown name gives 0.
     */
    public int getSortingIndex(String sortColumn) {

        int index = 0;

        for (String column : dsUtils.CASE_TABLE_COLUMNS) {
            if (column.equals(sortColumn)) {
                return index;
            }
            index++;
        }

        // Unknown column: fall back to the first entry
        return 0;
    }

    /**
     * Returns a cancelled result with no intent, so the caller receives none of the changes.
     */
    public void btnCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
}
