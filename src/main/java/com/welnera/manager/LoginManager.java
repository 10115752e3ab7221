/*
 * Declares blocking and asynchronous login entry points, a Runnable run method and a private
 * Handler that defers to its base class.
 */
package com.welnera.manager;

import android.os.Handler;
import android.os.Message;

public class LoginManager implements Runnable {
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	public void Login(String usermame, String password) {
		
	}

	public void LoginAsync(String usermame, String password) {
		
	}
	
	@Override
	public void run() {
		
	}

}
