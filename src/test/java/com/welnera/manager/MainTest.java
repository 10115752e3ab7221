/*
 * Tests Main's menu grid: which items it shows logged out and logged in, which screen each item
 * opens, and that the logout item clears the user and brings back the logged-out menu.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestCase {
	/**
	 * Joins the item texts with ';' so a whole menu compares as one string, e.g. "Logga in;Min
	 * enhet;".
	 */
	private static String items(Main main) {
		GridView grid = (GridView) main.findViewById(R.id.gvMainMenu);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			sb.append(((Main.MenuItem) grid.getAdapter().getItem(i)).text).append(';');
		}
		return sb.toString();
	}

	@Test
	public void loggedOutMenuOpensLogin() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		assertEquals("Logga in;Min enhet;", items(main));
		clickItem((GridView) main.findViewById(R.id.gvMainMenu), 0);
		assertEquals(Login.class, nextStarted(main));
		clickItem((GridView) main.findViewById(R.id.gvMainMenu), 1);
		assertEquals(SysInfo.class, nextStarted(main));
	}

	@Test
	public void loggedInMenuOpensItsScreensAndLogsOut() throws Exception {
		login("admin", "admin123");
		Main main = Robolectric.setupActivity(Main.class);
		GridView grid = (GridView) main.findViewById(R.id.gvMainMenu);
		assertEquals("Ärenden;Nytt ärende;Logga ut;Min enhet;", items(main));
		clickItem(grid, 0);
		assertEquals(Cases.class, nextStarted(main));
		clickItem(grid, 1);
		assertEquals(NewCase.class, nextStarted(main));
		// Item 2 logs out without leaving Main, and the same grid then shows the logged-out items.
		clickItem(grid, 2);
		assertNull(app().getLoggedOnUser());
		assertEquals("Logga in;Min enhet;", items(main));
	}
}
