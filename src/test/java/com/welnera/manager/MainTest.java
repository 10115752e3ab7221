package com.welnera.manager;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestCase {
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
	}
}
