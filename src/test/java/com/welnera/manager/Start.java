package com.welnera.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does: Main from the launcher intent, or from a VIEW
 * intent for the link that -Dlink gives, then prints what the screen shows. Not part of the test
 * run: mvn -q test -Dtest=Start [-Dlink=welnera://http://host/Cases.aspx]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		String link = System.getProperty("link", "");
		Intent intent = link.equals("")
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welnera.manager")
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		System.out.println("== " + main.getSupportActionBar().getTitle());
		GridView grid = (GridView) main.findViewById(R.id.gvMainMenu);
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			System.out.println("[" + ((Main.MenuItem) grid.getAdapter().getItem(i)).text + "]");
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			System.out.println("-> " + next.getComponent().getShortClassName() + " " + next.getExtras());
		}
	}
}
