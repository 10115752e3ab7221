/*
 * Exercises the case screens against the test server: case details, the event list and a single
 * event. Each test logs in through AppTestCase, opens an activity with the case or event id in its
 * intent extras, and runs the main looper until the background load finishes. Saved changes are
 * checked either by reopening the screen or by querying the server directly through dsWebService
 * with Base64-encoded SQL. Failures are triggered by deleting rows before a save and by pointing
 * the user at a socket that never answers.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CaseDetailsTest extends AppTestCase {
	/**
	 * Stops waiting when either the case data has arrived or the screen has finished, which is how
	 * an unknown case shows up, so callers must check which of the two happened.
	 */
	private CaseDetails open(int caseId) throws Exception {
		Intent intent = new Intent(app(), CaseDetails.class).putExtra("CaseID", caseId);
		final CaseDetails details = Robolectric.buildActivity(CaseDetails.class, intent).setup().get();
		waitFor(() -> details.mCaseData != null || details.isFinishing());
		return details;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	@Test
	public void plainUserSeesTheCaseReadOnly() throws Exception {
		// A plain user gets the fields as plain text: the editing controls are hidden and the
		// notes cannot take focus.
		login("user", "user123");
		CaseDetails details = open(1);
		// The expected title joins the server's WN prefix with case 1 padded to six digits.
		assertEquals("Ärende #WN000001", details.getSupportActionBar().getTitle().toString());
		assertEquals("Skrivaren skriver inte ut", text(details, R.id.txtCaseName));
		assertEquals("Tilldelad", text(details, R.id.txtCaseStatus));
		assertEquals("Helpdesk", text(details, R.id.txtCaseType));
		assertEquals("Hög", text(details, R.id.txtCasePriority));
		assertEquals("Support", text(details, R.id.txtCaseGroup));
		assertEquals("Anna Andersson", text(details, R.id.txtCaseHandler));
		assertEquals("Acme Stockholm", text(details, R.id.txtCustomers));
		assertEquals("Toner", text(details, R.id.txtCategories));
		assertEquals("Ulf Berg", text(details, R.id.txtCaseReportedBy));
		assertEquals(View.GONE, details.findViewById(R.id.cmbCaseStatus).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.layoutHandlers).getVisibility());
		assertFalse(details.findViewById(R.id.txtCaseNotes).isFocusable());
		// For this user the events button opens the event list with EditMode false.
		click(details, R.string.header_events);
		Intent events = shadowOf(details).getNextStartedActivity();
		assertEquals(CaseEvents.class.getName(), events.getComponent().getClassName());
		assertFalse(events.getBooleanExtra("EditMode", true));
	}

	@Test
	public void administratorEditsAndSavesTheCase() throws Exception {
		login("admin", "admin123");
		final CaseDetails details = open(1);
		// An administrator gets spinners instead. The expected positions are indexes into each
		// spinner's list and match the case's stored status, type and priority.
		assertEquals(2, spinner(details, R.id.cmbCaseStatus).getSelectedItemPosition());
		assertEquals(1, spinner(details, R.id.cmbCaseType).getSelectedItemPosition());
		assertEquals(3, spinner(details, R.id.cmbCasePriority).getSelectedItemPosition());
		assertEquals("Support", spinner(details, R.id.cmbCaseGroup).getSelectedItem().toString());
		assertEquals("Anna Andersson", spinner(details, R.id.cmbCaseHandler).getSelectedItem().toString());
		// Customer and category entries are indented with two tabs per tree level, so the expected
		// text includes the tabs.
		assertEquals("\t\tAcme Stockholm", spinner(details, R.id.cmbCustomers).getSelectedItem().toString());
		StringBuilder categories = new StringBuilder();
		for (int i = 0; i < details.caseCategoryAdapter.getCount(); i++) {
			categories.append(details.caseCategoryAdapter.getItem(i)).append(';');
		}
		// The list starts with a placeholder and puts each parent before its children, each level
		// adding two tabs; Toner sits at index 3 under Skrivare.
		assertEquals("< Välj kategori >;Hårdvara;\t\tSkrivare;\t\t\t\tToner;Mjukvara;\t\tOffice;", categories.toString());
		assertEquals("\t\t\t\tToner", spinner(details, R.id.cmbCategories).getSelectedItem().toString());
		// For an administrator the menu opens the events in edit mode.
		shadowOf(details).clickMenuItem(R.id.mnuCaseDetailsShowEvents);
		assertTrue(shadowOf(details).getNextStartedActivity().getBooleanExtra("EditMode", false));

		// Tapping the date field opens a date picker. The expected text uses the default short
		// date format, so the check holds in any locale.
		details.findViewById(R.id.txtCaseCalcDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2027, Calendar.JANUARY, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String calcDate = DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2027, 0, 15).getTime());
		// The field is filled in after the picker closes, so the test polls until the date
		// appears.
		waitFor(() -> calcDate.equals(text(details, R.id.txtCaseCalcDate)));
		((EditText) details.findViewById(R.id.txtCaseNotes)).setText("Ring efter lunch");
		// Status moves to position 3 and the category to position 4, which the list above shows is
		// Mjukvara.
		spinner(details, R.id.cmbCaseStatus).setSelection(3);
		spinner(details, R.id.cmbCategories).setSelection(4);
		click(details, R.string.save);
		// The save runs in the background behind a progress dialog, and that dialog closing marks
		// the end of the request.
		waitFor(() -> !details.progressDialog.isShowing());
		assertEquals("Ärendet är uppdaterat", ShadowToast.getTextOfLatestToast());

		// Reopening loads the case from the server again, which shows that notes, status, category
		// and date were stored and the handler was kept.
		CaseDetails reopened = open(1);
		assertEquals("Ring efter lunch", text(reopened, R.id.txtCaseNotes));
		assertEquals(3, spinner(reopened, R.id.cmbCaseStatus).getSelectedItemPosition());
		assertEquals("Mjukvara", spinner(reopened, R.id.cmbCategories).getSelectedItem().toString());
		assertEquals(calcDate, text(reopened, R.id.txtCaseCalcDate));
		assertEquals("Anna Andersson", spinner(reopened, R.id.cmbCaseHandler).getSelectedItem().toString());
	}

	@Test
	public void unknownCaseClosesAndTheListSaysSo() throws Exception {
		login("admin", "admin123");
		// Opening the list with a case id starts the details screen for that id straight away.
		Intent link = new Intent(app(), Cases.class).putExtra("CaseID", 99);
		final Cases cases = Robolectric.buildActivity(Cases.class, link).setup().get();
		Intent intent = shadowOf(cases).getNextStartedActivity();
		CaseDetails details = open(intent.getIntExtra("CaseID", 0));
		// An id the server does not have closes the details screen with RESULT_ERROR.
		assertTrue(details.isFinishing());
		assertEquals(CaseDetails.RESULT_ERROR, shadowOf(details).getResultCode());
		// Handing that result back to the list makes it show an error alert.
		shadowOf(cases).receiveResult(intent, CaseDetails.RESULT_ERROR, null);
		assertEquals("Kunde inte hämta ärendet", latestDialogMessage());
		// The list is loaded again; its request ends before the stand-in stops
		waitFor(() -> !cases.progressDialog.isShowing());
	}

	/**
	 * The adapter is only set once the load has finished, so waiting for it waits for the load.
	 */
	private CaseEvents events(boolean editMode) throws Exception {
		Intent intent = new Intent(app(), CaseEvents.class).putExtra("CaseID", 1).putExtra("EditMode", editMode);
		final CaseEvents events = Robolectric.buildActivity(CaseEvents.class, intent).setup().get();
		waitFor(() -> ((ListView) events.findViewById(R.id.lstCaseEvents)).getAdapter() != null);
		return events;
	}

	/**
	 * Builds a throwaway menu and runs the activity's two menu callbacks on it, so the new-event
	 * item's visibility can be read without a real action bar.
	 */
	private static boolean newEventShown(CaseEvents events) {
		Menu menu = new PopupMenu(events, events.findViewById(R.id.lstCaseEvents)).getMenu();
		events.onCreateOptionsMenu(menu);
		events.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.events_menu_new_event).isVisible();
	}

	@Test
	public void eventsAreListedNewestFirst() throws Exception {
		login("admin", "admin123");
		CaseEvents events = events(false);
		ListView list = (ListView) events.findViewById(R.id.lstCaseEvents);
		// Case 1 has two events, and row 0 holds the newest.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bytt matarrulle, testar.", ((TextView) row.findViewById(R.id.txtCaseEventText)).getText().toString());
		// The server time is built in UTC and formatted in the default time zone, as the row shows
		// it.
		Calendar created = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		created.set(2026, Calendar.DECEMBER, 3, 10, 0);
		String local = DateFormat.getDateInstance(DateFormat.SHORT).format(created.getTime()) + " "
				+ new SimpleDateFormat("HH:mm").format(created.getTime());
		assertEquals(local, ((TextView) row.findViewById(R.id.txtCaseEventDate)).getText().toString());
		assertEquals(R.drawable.ic_event_type_manual,
				shadowOf(((ImageView) row.findViewById(R.id.imgCaseEventType)).getDrawable()).getCreatedFromResId());
		// In read-only mode the new-event item is hidden.
		assertFalse(newEventShown(events));
		clickItem(list, 0);
		// Clicking a row opens that event by its id; the newest row is event 2.
		assertEquals(2, shadowOf(events).getNextStartedActivity().getIntExtra("CaseEventID", 0));

		events = events(true);
		assertTrue(newEventShown(events));
		shadowOf(events).clickMenuItem(R.id.events_menu_new_event);
		// A new event opens with event id 0.
		assertEquals(0, shadowOf(events).getNextStartedActivity().getIntExtra("CaseEventID", -1));
	}

	/**
	 * Opens the given event of case 1 in edit mode and waits until the view holding the event text
	 * exists.
	 */
	private CaseEventDetails event(int eventId) throws Exception {
		Intent intent = new Intent(app(), CaseEventDetails.class).putExtra("CaseID", 1).putExtra("CaseEventID", eventId)
				.putExtra("EditMode", true);
		final CaseEventDetails details = Robolectric.buildActivity(CaseEventDetails.class, intent).setup().get();
		waitFor(() -> details.findViewById(R.id.txtEventText) != null);
		return details;
	}

	@Test
	public void eventIsEditedAndANewOneInserted() throws Exception {
		login("admin", "admin123");
		final CaseEventDetails details = event(2);
		assertEquals("Bytt matarrulle, testar.", text(details, R.id.txtEventText));
		assertEquals("Manuell", spinner(details, R.id.cmbEventType).getSelectedItem().toString());
		((EditText) details.findViewById(R.id.txtEventTime)).setText("2");
		// With the unit spinner at position 1 the stored time is the entry times 60: the 2 typed
		// above is stored as 120, and 15 further down as 900.
		spinner(details, R.id.cmbEventTime).setSelection(1);
		click(details, R.string.save);
		waitFor(() -> details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		dsDataTable dt = query("SELECT CaseEventTime, CaseEventCreatedDate FROM CaseEvents WHERE CaseEventID = 2");
		assertEquals(120.0, dt.getFloat(0, "CaseEventTime"), 0);
		// The edit leaves the created date alone; it still reads hour 10.
		assertEquals(10, dt.getDateTime(0, "CaseEventCreatedDate").get(Calendar.HOUR_OF_DAY));

		CaseEvents events = events(true);
		shadowOf(events).clickMenuItem(R.id.events_menu_new_event);
		Intent intent = shadowOf(events).getNextStartedActivity();
		// The started intent is launched by hand to get the new event's screen.
		final CaseEventDetails created = Robolectric.buildActivity(CaseEventDetails.class, intent).setup().get();
		// A new event defaults to the Android event type and to the logged-in user as its creator.
		assertEquals("Android", spinner(created, R.id.cmbEventType).getSelectedItem().toString());
		assertEquals("admin", text(created, R.id.txtEventCreatedUser));
		((EditText) created.findViewById(R.id.txtEventText)).setText("Ny toner isatt");
		((EditText) created.findViewById(R.id.txtEventTime)).setText("15");
		spinner(created, R.id.cmbEventTime).setSelection(1);
		click(created, R.string.save);
		waitFor(() -> created.isFinishing());
		// Passing the result back makes the list reload, and the new event then appears first.
		shadowOf(events).receiveResult(intent, shadowOf(created).getResultCode(), null);
		final ListView list = (ListView) events.findViewById(R.id.lstCaseEvents);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ny toner isatt", ((TextView) row.findViewById(R.id.txtCaseEventText)).getText().toString());
		assertEquals(900.0, query("SELECT CaseEventTime FROM CaseEvents WHERE CaseEventText = 'Ny toner isatt'").getFloat(0, "CaseEventTime"), 0);
	}

	/**
	 * Sends raw SQL to the server through the web service and loads the answer into a table; the
	 * tests use it both to read stored values and to delete rows.
	 */
	private dsDataTable query(String sql) throws Exception {
		dsWebService ws = new dsWebService();
		ws.setBaseUrl(site);
		dsDataTable dt = new dsDataTable();
		// The SQL goes over Base64-encoded; flag 0 is Base64.DEFAULT.
		dt.Assign(ws.ExecuteQuery("1.0", "1", Base64.encodeToString(sql.getBytes(), 0)));
		return dt;
	}

	@Test
	public void savingWhatTheSiteNoLongerHasSaysSo() throws Exception {
		login("admin", "admin123");
		final CaseDetails details = open(1);
		final CaseEventDetails event = event(2);
		// Events are deleted before cases, and both screens are already loaded, so each save below
		// targets a row that no longer exists.
		query("DELETE FROM CaseEvents");
		query("DELETE FROM Cases");
		click(details, R.string.save);
		waitFor(() -> !details.progressDialog.isShowing());
		assertEquals("Ärendet kunde inte sparas", latestDialogMessage());
		click(event, R.string.save);
		waitFor(() -> !event.progressDialog.isShowing());
		// A failed event save keeps the screen open and shows an alert.
		assertFalse(event.isFinishing());
		assertEquals("Händelsen kunde inte sparas", latestDialogMessage());
	}

	@Test
	public void eventListSurvivesARotationAndAFailedLoad() throws Exception {
		login("admin", "admin123");
		// A site that takes the connection and never answers keeps the load running
		ServerSocket silent = new ServerSocket(0);
		// Replacing the logged-on user makes the event list load from the silent socket instead of
		// the test server.
		app().setUser(new dsUser("1", "admin", "", "", "http://localhost:" + silent.getLocalPort() + "/", true, true, true));
		Intent intent = new Intent(app(), CaseEvents.class).putExtra("CaseID", 1).putExtra("EditMode", true);
		ActivityController<CaseEvents> controller = Robolectric.buildActivity(CaseEvents.class, intent).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Recreating the activity during the load dismisses the old activity's loading dialog.
		controller.recreate();
		assertFalse(loading.isShowing());
		// Closing the socket makes the pending load fail, and the failure ends in an alert.
		silent.close();
		waitFor(() -> latestDialogMessage() != null);
		// A refresh starts a new load, and the list adapter stays unset until a load succeeds.
		shadowOf(controller.get()).clickMenuItem(R.id.events_menu_update);
		Dialog reloading = ShadowDialog.getLatestDialog();
		assertNull(((ListView) controller.get().findViewById(R.id.lstCaseEvents)).getAdapter());
		// The new load fails as well, and ends before the stand-in stops
		waitFor(() -> !reloading.isShowing());
		// An event saved while no list is loaded starts a load, and builds no list yet
		shadowOf(controller.get()).clickMenuItem(R.id.events_menu_new_event);
		Intent created = shadowOf(controller.get()).getNextStartedActivity();
		shadowOf(controller.get()).receiveResult(created, Activity.RESULT_OK, null);
		Dialog loadingAgain = ShadowDialog.getLatestDialog();
		assertNull(((ListView) controller.get().findViewById(R.id.lstCaseEvents)).getAdapter());
		waitFor(() -> !loadingAgain.isShowing());
	}
}
