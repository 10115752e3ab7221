/*
 * Tests of the Login screen and the login path. They cover the saved-account list with its edit,
 * add and delete actions and the Active mark it saves, a successful login from Main's menu and the
 * user it yields, and the message shown for each way a login fails. loginError sets up one
 * account, presses login, waits for the progress dialog to close and clears the accounts again, so
 * each failure case starts from an empty table.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestCase {
	@Test
	public void savedAccountsAreListedEditedDeletedAndKeptActive() throws Exception {
		int beta = addAccount("Beta", site, "user", "user123", 0);
		int alfa = addAccount("Alfa", site, "admin", "admin123", 1);
		ContentValues active = new ContentValues();
		active.put("Active", 0);
		// With Alfa's Active cleared, the list must check Beta while still sorting Alfa first;
		// radio button ids are the account ids.
		DatabaseHelper.getInstance(app()).getWritableDatabase().update("Accounts", active, "id = " + alfa, null);

		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		Login login = controller.get();
		RadioGroup group = (RadioGroup) login.findViewById(R.id.radiogroup);
		assertEquals("Alfa", ((RadioButton) group.getChildAt(0)).getText().toString());
		assertEquals("Beta", ((RadioButton) group.getChildAt(1)).getText().toString());
		assertEquals(beta, group.getCheckedRadioButtonId());

		login.findViewById(R.id.btnEdit).performClick();
		Intent edit = shadowOf(login).getNextStartedActivity();
		assertEquals(AccountDetails.class.getName(), edit.getComponent().getClassName());
		assertEquals(beta, edit.getIntExtra("ID", 0));
		assertEquals("user", edit.getStringExtra("Username"));
		assertEquals("user123", edit.getStringExtra("Password"));
		assertEquals(site, edit.getStringExtra("Address"));

		login.findViewById(R.id.btnAdd).performClick();
		// Add opens AccountDetails with no extras, as for a new account.
		assertNull(shadowOf(login).getNextStartedActivity().getExtras());
		shadowOf(login).clickMenuItem(R.id.menu_add_site);
		assertEquals(AccountDetails.class, nextStarted(login));
		shadowOf(login).clickMenuItem(R.id.menu_edit_site);
		assertEquals("user", shadowOf(login).getNextStartedActivity().getStringExtra("Username"));

		shadowOf(login).clickMenuItem(R.id.menu_delete_site);
		assertEquals(1, group.getChildCount());
		group.check(alfa);
		// Pausing writes the checked account back with Active = 1; after the delete, the table
		// holds only Alfa.
		controller.pause();
		Cursor cr = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery("SELECT id, Active FROM Accounts", null);
		assertTrue(cr.moveToFirst());
		assertEquals(alfa, cr.getInt(0));
		assertEquals(1, cr.getInt(1));
		assertFalse(cr.moveToNext());
		cr.close();
	}

	@Test
	public void loginWithStoredAccountShowsLoggedInMenu() throws Exception {
		// A group\name login: the asserts expect login name admin and group Support.
		int id = addAccount("Test", site, "Support\\admin", "admin123", 1);
		Main main = Robolectric.setupActivity(Main.class);
		GridView grid = (GridView) main.findViewById(R.id.gvMainMenu);
		clickItem(grid, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		click(login, R.string.login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(Login.LOGIN_SUCCEEDED, shadowOf(login).getResultCode());
		dsUser user = app().getLoggedOnUser();
		assertEquals("admin", user.getUserLoginName());
		assertEquals("Support", user.userGroupName());
		assertEquals("Anna Andersson", user.getUserFullName());
		assertTrue(user.getUserAdministrator());
		assertEquals("WN", user.getCaseIDPrefix());
		assertEquals(site, user.getHost());
		// A successful login starts a single-site InventoryService for the account's id.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(InventoryService.class.getName(), service.getComponent().getClassName());
		assertEquals(InventoryService.UPLOAD_TO_SINGLE_SITE, service.getFlags());
		assertEquals(id, service.getIntExtra("id", 0));

		// Feeding the result back to Main rebuilds the grid into the four logged-in items, Cases
		// first.
		shadowOf(main).receiveResult(intent, Login.LOGIN_SUCCEEDED, null);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals(main.getString(R.string.cases), ((Main.MenuItem) grid.getAdapter().getItem(0)).text);
	}

	/**
	 * Returns the dialog message of a failed login to address with password. The accounts are
	 * deleted afterwards, so the next call's account is the only one.
	 */
	private String loginError(String address, String password) throws Exception {
		addAccount("Test", address, "admin", password, 0);
		final Login login = Robolectric.setupActivity(Login.class);
		login.btnLoginClick(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !login.progressDialog.isShowing();
			}
		});
		assertFalse(login.isFinishing());
		assertNull(app().getLoggedOnUser());
		DatabaseHelper.getInstance(app()).getWritableDatabase().delete("Accounts", null, null);
		return latestDialogMessage();
	}

	@Test
	public void failedLoginsShowTheirMessages() throws Exception {
		// The checked account is gone when the button is pressed
		addAccount("Test", site, "admin", "admin123", 0);
		Login login = Robolectric.setupActivity(Login.class);
		// Deleting after the screen has listed the account makes the press look up row 0 of an
		// empty result, and the dialog shows that exception's text.
		DatabaseHelper.getInstance(app()).getWritableDatabase().delete("Accounts", null, null);
		login.btnLoginClick(null);
		assertEquals("Index 0 requested, with a size of 0", latestDialogMessage());

		assertEquals("Felaktigt användarnamn eller lösenord", loginError(site, "wrong"));
		// A host under .invalid does not resolve, which gives the cannot-find-server message.
		assertEquals("Kunde inte hitta servern", loginError("http://no-such-host.invalid/", "admin123"));

		// An older site that does not know the Login SOAPAction, then a fault without a message
		final String[] fault = {"<faultcode>soap:Client</faultcode><faultstring>Server did not recognize the value of HTTP Header "
				+ "SOAPAction: http://welnera/Login.</faultstring>"};
		// A plain HTTP server on a free port answers every request with status 500 and a SOAP
		// fault. fault is a one-element array so the handler reads the text the test sets later.
		HttpServer old = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		old.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
						+ fault[0] + "</soap:Fault></soap:Body></soap:Envelope>").getBytes("UTF-8");
				exchange.sendResponseHeaders(500, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		old.start();
		try {
			// A soap:Client fault naming the SOAPAction makes the app ask for the site to be
			// updated.
			assertEquals("Inloggningen misslyckades.\nUppdatera webbplatsen till en nyare version.",
					loginError("http://localhost:" + old.getAddress().getPort() + "/", "admin123"));
			fault[0] = "<faultcode>soap:Server</faultcode>";
			// A soap:Server fault without a faultstring gives only the generic message.
			assertEquals("Inloggningen misslyckades.", loginError("http://localhost:" + old.getAddress().getPort() + "/", "admin123"));
		} finally {
			old.stop(0);
		}
	}
}
