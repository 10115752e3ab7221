/*
 * Drives the account screen with Robolectric: it types into the four text fields, ticks checkboxes
 * and presses buttons, then reads the Accounts table back through DatabaseHelper to see what was
 * stored. Usernames and passwords are checked by decoding them with dsCrypto, because their
 * columns hold encoded text rather than what was typed. The login tests run the main looper until
 * the screen finishes and then inspect the application's logged-on user. Every address points at
 * the server that AppTestCase starts for the test.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountDetailsTest extends AppTestCase {
	/**
	 * Starts a fresh activity on each call and types the given values into its text fields; the
	 * checkboxes keep whatever state the screen sets up.
	 */
	private AccountDetails open(String address, String description, String username, String password) {
		AccountDetails details = Robolectric.setupActivity(AccountDetails.class);
		((EditText) details.findViewById(R.id.txtAddress)).setText(address);
		((EditText) details.findViewById(R.id.txtDescription)).setText(description);
		((EditText) details.findViewById(R.id.txtUsername)).setText(username);
		((EditText) details.findViewById(R.id.txtPassword)).setText(password);
		return details;
	}

	/**
	 * Fails the test when the table is empty, and the caller closes the cursor. The columns follow
	 * the select order: 0 Address, 1 Description, 2 Username, 3 Password, 4 UploadInventoryData, 5
	 * Active.
	 */
	private Cursor account() {
		Cursor cr = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
				"SELECT Address, Description, Username, Password, UploadInventoryData, Active FROM Accounts", null);
		assertTrue(cr.moveToFirst());
		return cr;
	}

	@Test
	public void newAccountIsNormalisedAndSavedOnClose() throws Exception {
		AccountDetails details = Robolectric.setupActivity(AccountDetails.class);
		// A new account screen opens with only the scheme filled in as its address.
		assertEquals("http://", ((EditText) details.findViewById(R.id.txtAddress)).getText().toString());
		// The address is given without a scheme and the description is left empty. The asserts
		// below expect the stored address to equal site, with scheme and trailing slash added, and
		// the description to take the host and port.
		details = open("localhost:" + server.getPort(), "", "admin", "admin123");
		((CheckBox) details.findViewById(R.id.chkSendInventoryData)).setChecked(true);
		click(details, R.string.close);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		Cursor cr = account();
		assertEquals(site, cr.getString(0));
		assertEquals("localhost:" + server.getPort(), cr.getString(1));
		// The stored username differs from the typed one but decodes back to it.
		assertNotEquals("admin", cr.getString(2));
		assertEquals("admin", dsCrypto.decodeDecrypt(cr.getString(2)));
		// The password was not remembered here, so its column is NULL.
		assertNull(cr.getString(3));
		assertEquals(1, cr.getInt(4));
		cr.close();
	}

	@Test
	public void backSavesTheRememberedPassword() throws Exception {
		AccountDetails details = open(site, "Hemma", "admin", "admin123");
		((CheckBox) details.findViewById(R.id.chkRememberPassword)).setChecked(true);
		// Back also saves the account and finishes the screen, just as the close button does.
		details.onBackPressed();
		assertTrue(details.isFinishing());
		Cursor cr = account();
		assertEquals("Hemma", cr.getString(1));
		assertEquals("admin123", dsCrypto.decodeDecrypt(cr.getString(3)));
		// The upload box was not ticked in this test, so the flag is stored as 0.
		assertEquals(0, cr.getInt(4));
		cr.close();
	}

	@Test
	public void missingAddressOrUsernameKeepsTheScreenOpen() throws Exception {
		// The empty address is reported first. The second screen supplies an address but no
		// username and uses the login button, which runs the same check.
		AccountDetails details = open("", "", "admin", "");
		click(details, R.string.close);
		assertEquals("Ange webbplatsens adress", latestDialogMessage());
		details = open(site, "", "", "");
		click(details, R.string.login);
		assertEquals("Ange användarnamn", latestDialogMessage());
		// A failed check shows an alert and leaves the screen open.
		assertFalse(details.isFinishing());
	}

	/**
	 * Login runs in the background, so this polls until the screen finishes. A successful login
	 * ends with RESULT_FIRST_USER, not RESULT_OK, and the case prefix comes from the server.
	 */
	private void logIn(final AccountDetails details) throws Exception {
		click(details, R.string.login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return details.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(details).getResultCode());
		assertEquals("WN", app().getLoggedOnUser().getCaseIDPrefix());
	}

	@Test
	public void logInWithoutSavingTheSite() throws Exception {
		AccountDetails details = open(site, "", "user", "user123");
		((CheckBox) details.findViewById(R.id.chkSaveSiteInfo)).performClick();
		// Once save-site is toggled, remember-password can no longer be changed.
		assertFalse(details.findViewById(R.id.chkRememberPassword).isEnabled());
		logIn(details);
		assertEquals("user", app().getLoggedOnUser().getUserLoginName());
		// Because the site is not saved, logging in leaves the Accounts table with no rows.
		Cursor cr = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery("SELECT * FROM Accounts", null);
		assertEquals(0, cr.getCount());
		cr.close();
	}

	@Test
	public void logInSavesTheSiteAsActive() throws Exception {
		logIn(open(site, "", "admin", "admin123"));
		Cursor cr = account();
		assertEquals("admin", dsCrypto.decodeDecrypt(cr.getString(2)));
		assertNull(cr.getString(3));
		// Index 5 is Active: logging in marks the saved account as the active one.
		assertEquals(1, cr.getInt(5));
		cr.close();
	}
}
