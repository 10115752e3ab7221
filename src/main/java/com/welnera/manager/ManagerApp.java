/*
 * Holds the process-wide logged-on user, where null means logged out.
 */
package com.welnera.manager;

import android.app.Application;

public class ManagerApp extends Application {
	private dsUser mUser;

	public dsUser getLoggedOnUser() {
		return mUser;
	}

	public void setUser(dsUser user) {
		mUser = user;
	}
}
