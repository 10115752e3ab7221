/*
 * Tests the case list, its settings screen and the new-case screen against the test server. Each
 * test logs in, starts the activity and reads the list through names(), which waits for the
 * progress dialog to close and joins the case names in adapter order. Settings travel to the list
 * as a result intent and are kept in the settings.dat shared preferences, which the tests read
 * back to check what was stored.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CasesTest extends AppTestCase {
	private Cases cases;

	private ListView list() {
		return (ListView) cases.findViewById(R.id.lstCases);
	}

	/**
	 * Waits for the current load to end, then joins each row's case name with a trailing
	 * semicolon; an empty list gives an empty string.
	 */
	private String names() throws Exception {
		waitFor(() -> !cases.progressDialog.isShowing());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			sb.append(((CaseItem) list().getAdapter().getItem(i)).getCaseName()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Returns the resource id that the row's image was created from.
	 */
	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsOpenCasesAndSearchNarrowsIt() throws Exception {
		login("admin", "admin123");
		cases = Robolectric.setupActivity(Cases.class);
		// At first only open cases are listed, in the default sort order.
		assertEquals("Skrivaren skriver inte ut;Ny dator till ekonomi;", names());
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("#WN000001", ((TextView) row.findViewById(R.id.txtCaseNumber)).getText().toString());
		assertEquals(R.drawable.ic_cases_helpdesk, icon(row, R.id.imgCaseType));
		assertEquals(R.drawable.ic_case_assigned_small, icon(row, R.id.imgCaseStatus));
		assertEquals(R.drawable.ic_case_prio_high, icon(row, R.id.imgCasePrio));
		// Row 1 opens case 2.
		clickItem(list(), 1);
		Intent open = shadowOf(cases).getNextStartedActivity();
		assertEquals(CaseDetails.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("CaseID", 0));

		shadowOf(cases).clickMenuItem(R.id.cases_menu_search);
		assertEquals(View.VISIBLE, cases.findViewById(R.id.layoutSearch).getVisibility());
		EditText search = (EditText) cases.findViewById(R.id.txtSearch);
		search.setText("dator");
		// The search button filters the list by the text and hides the search bar again.
		click(cases, R.string.search);
		assertEquals("Ny dator till ekonomi;", names());
		assertEquals(View.GONE, cases.findViewById(R.id.layoutSearch).getVisibility());
		shadowOf(cases).clickMenuItem(R.id.cases_menu_search);
		// Clear empties the search and brings back the full list.
		click(cases, R.string.clear);
		assertEquals("Skrivaren skriver inte ut;Ny dator till ekonomi;", names());
		search.setText("matar");
		// Pressing Enter in the field also runs the search, and the list narrows to the one case
		// the server matches.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Skrivaren skriver inte ut;", names());
	}

	@Test
	public void updateReloadsAndServerErrorsAreShown() throws Exception {
		login("admin", "admin123");
		cases = Robolectric.setupActivity(Cases.class);
		names();
		// A case created on the new-case screen appears only after an explicit update, and then at
		// the top of the list.
		final NewCase newCase = Robolectric.setupActivity(NewCase.class);
		((EditText) newCase.findViewById(R.id.txtCaseName)).setText("Trasig skärm");
		click(newCase, R.string.send);
		waitFor(() -> newCase.isFinishing());
		shadowOf(cases).clickMenuItem(R.id.cases_menu_update);
		assertEquals("Trasig skärm;Skrivaren skriver inte ut;Ny dator till ekonomi;", names());

		// With an unknown sort column in preferences the load fails, and the alert names that
		// column.
		app().getSharedPreferences("settings.dat", 0).edit().putString(Cases.CASE_SORT_BY, "Nope").commit();
		cases = Robolectric.setupActivity(Cases.class);
		waitFor(() -> !cases.progressDialog.isShowing());
		assertEquals("Okänd sorteringskolumn: Nope", latestDialogMessage());
	}

	@Test
	public void linkedCaseListSurvivesARotation() throws Exception {
		login("admin", "admin123");
		Intent link = new Intent(app(), Cases.class).putExtra("CaseID", 2);
		// A list opened from a link with a case id is recreated, as on rotation, and must still
		// load normally afterwards.
		ActivityController<Cases> controller = Robolectric.buildActivity(Cases.class, link).setup();
		controller.recreate();
		cases = controller.get();
		shadowOf(cases).clickMenuItem(R.id.cases_menu_update);
		assertEquals("Skrivaren skriver inte ut;Ny dator till ekonomi;", names());
	}

	/**
	 * Waits until the group list has loaded: one placeholder entry plus the server's groups, three
	 * entries in all here.
	 */
	private CasesSettings settings(Intent intent) throws Exception {
		final CasesSettings settings = Robolectric.buildActivity(CasesSettings.class, intent).setup().get();
		waitFor(() -> settings.caseGroupAdapter.getCount() == 3);
		return settings;
	}

	private static int selected(Activity activity, int id) {
		return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
	}

	@Test
	public void settingsFilterAndSortTheListAndAreKept() throws Exception {
		login("admin", "admin123");
		cases = Robolectric.setupActivity(Cases.class);
		names();
		shadowOf(cases).clickMenuItem(R.id.cases_menu_settings);
		Intent intent = shadowOf(cases).getNextStartedActivity();
		CasesSettings settings = settings(intent);
		assertEquals("< Alla grupper >", settings.caseGroupAdapter.getItem(0).toString());
		assertEquals("Support", settings.caseGroupAdapter.getItem(1).toString());
		// Defaults: status filter at position 1, sort by at position 0, sort order at position 1.
		assertEquals(1, selected(settings, R.id.cmbFilterCaseStatus));
		assertEquals(0, selected(settings, R.id.cmbSortBy));
		assertEquals(1, selected(settings, R.id.cmbSortOrder));

		((Spinner) settings.findViewById(R.id.cmbFilterCaseStatus)).setSelection(0);
		((Spinner) settings.findViewById(R.id.cmbFilterCaseGroups)).setSelection(1);
		((Spinner) settings.findViewById(R.id.cmbSortBy)).setSelection(2);
		((Spinner) settings.findViewById(R.id.cmbSortOrder)).setSelection(0);
		// OK sends the choices back as a result intent, and the test hands it to the list to
		// trigger the reload.
		click(settings, R.string.ok);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(cases).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals("Byte av e-postserver;Skrivaren skriver inte ut;", names());
		SharedPreferences kept = app().getSharedPreferences("settings.dat", 0);
		// Filters are kept as one comma-separated string in the order type, status, group, so
		// "0,0,1" is type 0, status 0, group 1. The group is also kept by name.
		assertEquals("0,0,1", kept.getString(Cases.CASE_FILTERS, ""));
		assertEquals("Support", kept.getString(Cases.CASE_GROUP_NAME, ""));
		assertEquals("CaseName", kept.getString(Cases.CASE_SORT_BY, ""));

		shadowOf(cases).clickMenuItem(R.id.cases_menu_settings);
		intent = shadowOf(cases).getNextStartedActivity();
		settings = settings(intent);
		// Settings opened again come back at the stored positions.
		assertEquals(1, selected(settings, R.id.cmbFilterCaseGroups));
		assertEquals(2, selected(settings, R.id.cmbSortBy));
		((Spinner) settings.findViewById(R.id.cmbFilterCaseTypes)).setSelection(3);
		// Cancel returns RESULT_CANCELED and hands nothing back.
		click(settings, R.string.cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

		// Parsing stops at the first bad field: type 2 stays, status keeps its default.
		intent.putExtra(Cases.CASE_FILTERS, "2,x,1");
		settings = settings(intent);
		// The group field after the bad one is never read either, so it stays at 0.
		assertEquals(2, selected(settings, R.id.cmbFilterCaseTypes));
		assertEquals(1, selected(settings, R.id.cmbFilterCaseStatus));
		assertEquals(0, selected(settings, R.id.cmbFilterCaseGroups));
	}

	@Test
	public void newCaseNeedsANameAndIsCreated() throws Exception {
		login("user", "user123");
		NewCase newCase = Robolectric.setupActivity(NewCase.class);
		click(newCase, R.string.send);
		// An empty title raises the alert before any request, so no progress dialog is ever
		// created.
		assertEquals("En rubrik måste anges", latestDialogMessage());
		assertNull(newCase.progressDialog);
		click(newCase, R.string.cancel);
		assertTrue(newCase.isFinishing());

		final NewCase sent = Robolectric.setupActivity(NewCase.class);
		((EditText) sent.findViewById(R.id.txtCaseName)).setText("Trasig skärm");
		((EditText) sent.findViewById(R.id.txtCaseDescription)).setText("Skärmen flimrar.");
		click(sent, R.string.send);
		waitFor(() -> sent.isFinishing());
		assertEquals("Ärendet är skickat", ShadowToast.getTextOfLatestToast());
		cases = Robolectric.setupActivity(Cases.class);
		assertEquals("Trasig skärm;Skrivaren skriver inte ut;Ny dator till ekonomi;", names());
		// Its id is above 3, so it is a new row and not one of the cases the server started with.
		assertFalse(((CaseItem) list().getAdapter().getItem(0)).getCaseid() <= 3);
	}
}
