/*
 * Home screen that shows a grid menu depending on whether a user is logged in, and also handles
 * incoming links. In onCreate, a link in the intent is decoded into mURL. If the logged-on user's
 * host matches the link's site, the requested page opens at once. Otherwise loginUser picks a
 * stored account or opens a login or account screen, and either the LoginTask callback or
 * onActivityResult resumes the link. The menu adapter is kept across configuration changes so a
 * restarted activity does not handle the intent again.
 */
package com.welnera.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnera.webservice.LoginResult;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Main extends AppCompatActivity {
	public static final String SETTINGS_FILE = "settings.dat";
	public static final String ALARM_STARTED = "AlarmStarted";
	/**
	 * Null until a link arrives, and showRequestedActivity, checkLoginStatus and loginUser all
	 * dereference it, so they may only run on the link path.
	 */
	private dsURL mURL = null;
	private ProgressDialog progressDialog;
	private MenuAdapter mMenuAdapter;

	/**
	 * The id holds one of the MENU_ITEM_ constants, which the click listener switches on.
	 */
	public class MenuItem {
		public int id = 0;
		public int imageResourceId = 0;
		public String text = "";
	}

	// Menu numbers
	private static final int MENU_ITEM_LOGIN = 0;
	private static final int MENU_ITEM_LOGOUT = 1;
	private static final int MENU_ITEM_CASES = 2;
	private static final int MENU_ITEM_NEWCASE = 3;
	private static final int MENU_ITEM_MYDEVICE = 4;

	/**
	 * Request code for screens opened while logging in for a link; the link is resumed only when
	 * such a screen also returns this value as its result code.
	 */
	private static final int FORWARD_ON_RESULT = 1;

	/**
	 * Closes the progress dialog that loginUser showed; on success the link target opens, and on
	 * failure the error is shown over the plain menu.
	 */
	LoginTask.LoginCallback mloginCallback = new LoginTask.LoginCallback() {
		@Override
		public void onExecuted(LoginResult result) {
			progressDialog.dismiss();
			if (result.getSuccess()) {
				showRequestedActivity();
			} else {
				MessageDialog.show(Main.this, result.getErrorMessage());
				displayMainMenu();
			}
		}

		@Override
		public void onCancelled() {
			// Cancelling only closes the dialog and leaves the current screen as it is.
			progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Schedule the automatic inventory
		AlarmReceiver.startScheduledInventory(this);

		GridView grid = (GridView) findViewById(R.id.gvMainMenu);
		grid.setOnItemClickListener(mOnItemClickListener);

		try {
			// Non-null only after a configuration change; the kept adapter is reused and the
			// intent is not handled again, so a link is not processed twice.
			Object data = getLastCustomNonConfigurationInstance();

			if (data == null) {
				Intent intent = this.getIntent();
				if (intent != null && intent.getData() != null) {
					Uri uri = intent.getData();
					// The link is URL-decoded as UTF-8 and its scheme prefix removed, leaving the
					// site, page and parameters for dsURL to parse.
					String androidLink = URLDecoder.decode(uri.toString(), "UTF-8").replace("welnera://", "");
					mURL = new dsURL(androidLink);
					if (checkLoginStatus()) {
						showRequestedActivity();
					} else {
						loginUser();
					}
				} else {
					displayMainMenu();
				}
			} else {
				mMenuAdapter = (MenuAdapter) data;
				grid.setAdapter(mMenuAdapter);
			}

		} catch (Exception e) {
			MessageDialog.show(this, e.getMessage());
			displayMainMenu();
		}
	}

	public void displayMainMenu() {
		try {
			GridView grid = (GridView) findViewById(R.id.gvMainMenu);
			List<MenuItem> menuItems = new ArrayList<MenuItem>();
			
			ManagerApp app = (ManagerApp) getApplication();
			
			// Logged out shows Login and My device, while logged in shows Cases, New case, Logout
			// and My device in that order.
			if (app.getLoggedOnUser() == null) {
				MenuItem item = createMenuItem(MENU_ITEM_LOGIN, getString(R.string.login), R.drawable.ic_login);
				menuItems.add(item);
			} else {
				MenuItem menuItem;
				menuItem = createMenuItem(MENU_ITEM_CASES, getString(R.string.cases), R.drawable.ic_cases);
				menuItems.add(menuItem);
				menuItem = createMenuItem(MENU_ITEM_NEWCASE, getString(R.string.new_case), R.drawable.ic_newcase);
				menuItems.add(menuItem);
				menuItem = createMenuItem(MENU_ITEM_LOGOUT, getString(R.string.logout), R.drawable.ic_logout);
				menuItems.add(menuItem);
			}
			MenuItem item = createMenuItem(MENU_ITEM_MYDEVICE, getString(R.string.my_device), R.drawable.ic_my_device);
			menuItems.add(item);
			
			mMenuAdapter = new MenuAdapter(this, R.layout.menuitem, menuItems);
			
			grid.setAdapter(mMenuAdapter);
		} catch (Exception e) {
			MessageDialog.show(this, e.getMessage());
		}
	}

	public class MenuAdapter extends ArrayAdapter<MenuItem> {

		private int viewResourceId = 0;
		public MenuAdapter(Context context, int viewRecourceId, List<MenuItem> menuItems) {
			super(context, viewRecourceId, menuItems);
			viewResourceId = viewRecourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem item = getItem(position);
			LinearLayout gridItemView;
			// The grid passes a previously built item view when one can be reused, and only then
			// is no new layout inflated.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				gridItemView = (LinearLayout) vi.inflate(viewResourceId, null);
			} else {
				gridItemView = (LinearLayout) convertView;
			}

			TextView txt = (TextView) gridItemView.findViewById(R.id.txtMenu);
			ImageView image = (ImageView) gridItemView.findViewById(R.id.imgMenu);
			image.setImageResource(item.imageResourceId);
			txt.setText(item.text);
			return gridItemView;
		}
	}

	public MenuItem createMenuItem(int id, String text, int resourceId) {
		MenuItem item = new MenuItem();
		item.id = id;
		item.text = text;
		item.imageResourceId = resourceId;
		return item;
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(false);
			MenuItem item = (MenuItem) parent.getItemAtPosition(position);
			Intent intent;
			switch (item.id) {
				case MENU_ITEM_LOGIN:
					intent = new Intent(Main.this, Login.class);
					// Started with MENU_ITEM_LOGIN as request code, so onActivityResult rebuilds
					// the menu when Login returns.
					startActivityForResult(intent, MENU_ITEM_LOGIN);
					break;
				case MENU_ITEM_LOGOUT:
					ManagerApp app = ((ManagerApp) getApplication());
					// Clearing the app-wide user logs out, and rebuilding the menu swaps in the
					// logged-out items.
					app.setUser(null);
					displayMainMenu();
					break;
				case MENU_ITEM_CASES:
					intent = new Intent(Main.this, Cases.class);
					startActivity(intent);
					break;
				case MENU_ITEM_NEWCASE:
					intent = new Intent(Main.this, NewCase.class);
					startActivity(intent);
					break;
				case MENU_ITEM_MYDEVICE:
					intent = new Intent(Main.this, SysInfo.class);
					startActivity(intent);
					break;
			}
		}
	};

	private boolean checkLoginStatus() {
		ManagerApp app = ((ManagerApp) getApplication());
		dsUser user = app.getLoggedOnUser();
		// A user counts as logged in for the link only when its host equals the link's site
		// ignoring case; no user gives false.
		return user != null ? user.getHost().equalsIgnoreCase(mURL.getSite()) : false;
	}

	private void loginUser() {
		Cursor cr = null;
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String site = mURL.getSite();
			// Stored accounts are matched to the link's site by address, ignoring case.
			cr = db.query("Accounts", new String[]{"id", "Password"}, "Address = ? COLLATE NOCASE", new String[]{site}, null, null, null);

			int count = cr.getCount();
			// No matching account opens AccountDetails for the site, more than one opens Login for
			// the site, and exactly one either logs in directly when a password is saved or opens
			// AccountDetails for that id when it is not.
			if (cr.moveToNext()) {
				if (count == 1) {
					int id = cr.getInt(cr.getColumnIndex("id"));
					String password = cr.getString(cr.getColumnIndex("Password"));
					if (password != null) {
						progressDialog = ProgressDialog.show(Main.this, "", getString(R.string.login_message), true, true);
						// Passing only the id makes LoginTask read the address and credentials
						// from the stored account.
						new LoginTask(this, mloginCallback).execute(String.valueOf(id));
					} else {
						Intent intent = new Intent(this, AccountDetails.class);
						intent.putExtra("ID", id);
						startActivityForResult(intent, FORWARD_ON_RESULT);
					}
				} else {
					Intent intent = new Intent(this, Login.class);
					intent.putExtra("RequestedSite", site);
					startActivityForResult(intent, FORWARD_ON_RESULT);
				}
			} else {
				Intent intent = new Intent(this, AccountDetails.class);
				intent.putExtra("RequestedSite", site);
				startActivityForResult(intent, FORWARD_ON_RESULT);
			}

		} finally {
			if (cr != null) {
				cr.close();
			}
		}
	}

	private void showCase() {
		String id = mURL.params.get("ID");
		// An empty or non-numeric ID opens nothing.
		if (id.matches("\\d{1,9}")) {
			Intent intent = new Intent(this, Cases.class);
			// At most nine digits means a value of at most 999,999,999, below the int maximum of
			// 2,147,483,647, so Integer.valueOf cannot overflow here.
			intent.putExtra("CaseID", Integer.valueOf(id));
			// With request code MENU_ITEM_LOGIN, returning from Cases rebuilds the main menu.
			startActivityForResult(intent, MENU_ITEM_LOGIN);
		}
	}

	private void showRequestedActivity() {
		String page = mURL.getPage();
		// Page names are compared ignoring case, and an unrecognised page opens nothing.
		if (page.equalsIgnoreCase("Case")) {
			showCase();
		} else if (page.equalsIgnoreCase("Cases")) {
			Intent intent = new Intent(this, Cases.class);
			startActivityForResult(intent, MENU_ITEM_LOGIN);
		} else if (page.equalsIgnoreCase("NewCase")) {
			Intent intent = new Intent(this, NewCase.class);
			startActivityForResult(intent, MENU_ITEM_LOGIN);
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handed back by getLastCustomNonConfigurationInstance in the next onCreate.
		return mMenuAdapter;
	}

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive this window, e.g. when the screen rotates
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must equal FORWARD_ON_RESULT for the link to resume; any other result,
        // including a cancel, rebuilds the menu.
        if (requestCode == FORWARD_ON_RESULT && resultCode == FORWARD_ON_RESULT) {
            showRequestedActivity();
        } else {
            displayMainMenu();
        }
    }
}
