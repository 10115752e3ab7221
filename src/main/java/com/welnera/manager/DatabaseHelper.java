package com.welnera.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database of stored accounts. One helper serves the application.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "manager.db";
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper sInstance = null;
	private Context mContext;

	public static synchronized DatabaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new DatabaseHelper(appContext);
		}
		return sInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Username and Password hold dsCrypto output; a NULL Password is not remembered.
	 * LastUploadTime is written by InventoryService.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, Description TEXT, Address TEXT, "
				+ "Username TEXT, Password TEXT, UploadInventoryData INTEGER DEFAULT 0, Active INTEGER DEFAULT 0, "
				+ "LastUploadTime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema.
	}
}
