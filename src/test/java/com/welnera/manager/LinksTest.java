package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LinksTest extends AppTestCase {
	private Main open(String page) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("welnera://" + site + page));
		return Robolectric.buildActivity(Main.class, link.setClass(app(), Main.class)).setup().get();
	}

	@Test
	public void loggedInLinksOpenTheirPage() throws Exception {
		login("admin", "admin123");
		Main main = open("Case.aspx?ID=2");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Cases.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("CaseID", 0));
		assertEquals(Cases.class, nextStarted(open("Cases.aspx")));
		assertEquals(NewCase.class, nextStarted(open("NewCase.aspx")));
		// A page Main does not know starts nothing.
		assertNull(nextStarted(open("Okand.aspx")));
	}

	@Test
	public void oneAccountWithPasswordLogsInFirst() throws Exception {
		addAccount("Test", site, "admin", "admin123", 0);
		final Main main = open("Cases.aspx");
		// The login with the one saved account finishes asynchronously, so the test waits for both
		// the logged-on user and the forwarded start.
		waitFor(() -> app().getLoggedOnUser() != null && shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(Cases.class, nextStarted(main));
		assertEquals("WN", app().getLoggedOnUser().getCaseIDPrefix());
	}

	private void logInAndForward(Main main, Intent intent, final Activity screen, int result) throws Exception {
		click(screen, R.string.login);
		waitFor(() -> screen.isFinishing());
		assertEquals(result, shadowOf(screen).getResultCode());
		// Delivers the result to Main as onActivityResult; the callers' asserts then expect Main
		// to go on to the linked page.
		shadowOf(main).receiveResult(intent, result, null);
	}

	@Test
	public void accountWithoutPasswordAsksForIt() throws Exception {
		int id = addAccount("Test", site, "admin", null, 0);
		Main main = open("NewCase.aspx");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// A saved account without a password makes Main open that account, by its ID, for the
		// password to be entered.
		assertEquals(id, intent.getIntExtra("ID", 0));
		AccountDetails details = Robolectric.buildActivity(AccountDetails.class, intent).setup().get();
		assertEquals("admin", ((EditText) details.findViewById(R.id.txtUsername)).getText().toString());
		((EditText) details.findViewById(R.id.txtPassword)).setText("admin123");
		logInAndForward(main, intent, details, Activity.RESULT_FIRST_USER);
		assertEquals(NewCase.class, nextStarted(main));
	}

	@Test
	public void severalAccountsArePickedOnTheLoginScreen() throws Exception {
		addAccount("Admin", site, "admin", "admin123", 0);
		addAccount("User", site, "user", "user123", 0);
		Main main = open("Case.aspx?ID=1");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), intent.getComponent().getClassName());
		assertEquals(site, intent.getStringExtra("RequestedSite"));
		logInAndForward(main, intent, Robolectric.buildActivity(Login.class, intent).setup().get(), Login.LOGIN_SUCCEEDED);
		assertEquals("user", app().getLoggedOnUser().getUserLoginName());
		// After the login, the case ID from the link reaches the opened screen.
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("CaseID", 0));
	}

	@Test
	public void unknownSiteOpensAccountDetailsForIt() throws Exception {
		Intent intent = shadowOf(open("Cases.aspx")).getNextStartedActivity();
		AccountDetails details = Robolectric.buildActivity(AccountDetails.class, intent).setup().get();
		assertEquals(site, ((EditText) details.findViewById(R.id.txtAddress)).getText().toString());
		// With no saved account, the link's site and its host:port are offered as address and
		// description.
		assertEquals("localhost:" + server.getPort(), ((EditText) details.findViewById(R.id.txtDescription)).getText().toString());
	}
}
