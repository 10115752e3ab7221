/*
 * Base class for the Robolectric tests. Before each test it creates an uploads folder under a
 * JUnit temporary folder, starts the server on port 0 so the system picks a free port, and builds
 * the site address from that port. After each test it closes the shared database helper and stops
 * the server. The helpers let subclasses insert accounts, log in through the Login screen, click
 * buttons by their label, and run the main looper while background requests finish.
 */
package com.welnera.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.welnera.standin.WebServiceStandIn;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the web service stand-in on a free port for each test; accounts point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected WebServiceStandIn server;
	protected File uploads;
	protected String site;
	/** Uploads go here; the folder is removed after each test. */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		uploads = temp.newFolder("uploads");
		server = new WebServiceStandIn(0, uploads);
		// Tests compare stored account addresses with this string, including its trailing slash.
		site = "http://localhost:" + server.getPort() + "/";
	}

	@After
	public void stopServer() throws Exception {
		// getInstance keeps one helper for as long as the application context stays the same, so
		// its database is closed here after every test.
		DatabaseHelper.getInstance(app()).close();
		server.stop();
	}

	protected ManagerApp app() {
		return (ManagerApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds: once the deadline has passed and the condition still fails,
		// the assert fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round drains queued main-thread work, so results that background tasks post
			// reach the activity before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short pause gives background threads time to run between polls.
			Thread.sleep(10);
		}
	}

	/**
	 * Inserts an active account with an encoded username and password and returns its row id. A
	 * null password is stored as NULL, meaning not remembered, and insertOrThrow fails the test if
	 * the insert fails.
	 */
	protected int addAccount(String description, String address, String username, String password, int upload) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("Description", description);
		cv.put("Address", address);
		cv.put("Username", dsCrypto.encrypEncode(username));
		cv.put("Password", password == null ? null : dsCrypto.encrypEncode(password));
		cv.put("UploadInventoryData", upload);
		cv.put("Active", 1);
		return (int) DatabaseHelper.getInstance(app()).getWritableDatabase().insertOrThrow("Accounts", null, cv);
	}

	/** Logs in on the Login screen with a stored account, as a user does. */
	protected void login(String username, String password) throws Exception {
		// The account points at this test's server and has uploads turned off.
		addAccount("Test", site, username, password, 0);
		final Login login = Robolectric.setupActivity(Login.class);
		// The click handler is called directly with a null view instead of clicking the button.
		login.btnLoginClick(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}

	/** The message of the latest alert, progress dialogs left out. */
	protected String latestDialogMessage() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backwards, so the most recent alert wins.
		// ProgressDialog is itself an AlertDialog, so it is skipped by name. Returns null when no
		// alert was shown.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
				return shadowOf((AlertDialog) dialogs.get(i)).getMessage().toString();
			}
		}
		return null;
	}

	protected static void clickItem(AdapterView<?> list, int position) {
		// The row view comes from the adapter so that performItemClick receives a real view; the
		// position also serves as the row id.
		View view = list.getAdapter().getView(position, null, list);
		list.performItemClick(view, position, position);
	}

	/** Clicks the button that carries the given text, as the layout wires it, and returns it. */
	protected static View click(Activity activity, int textId) {
		// The label is used as the assert message so a failure names the button. The assert fails
		// when no shown button carries the label, or when its performClick reports no click
		// listener.
		View button = find(activity.findViewById(android.R.id.content), activity.getString(textId));
		assertTrue(activity.getString(textId), button != null && button.performClick());
		return button;
	}

	private static View find(View view, String text) {
		// The search is depth-first and the first match wins; buttons that are not shown never
		// match, even if they carry the same text.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static Class<?> nextStarted(Activity activity) throws ClassNotFoundException {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Returns null when no activity was started; otherwise the intent must name a component.
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}
}
