/*
 * Shows a read-only table of device details and installed apps, and can start InventoryService
 * with upload flags. onCreate either starts DeviceInfoTask to build a DeviceInfo off the UI thread
 * while the progress layout shows, or reuses the DeviceInfo retained across a configuration
 * change. Both paths swap the progress layout for the scroll view and call displayTable.
 * displayTable sets mScale and mLayoutParams first because every add* helper reads them.
 * btnSendDataClick works apart from the table.
 */
package com.welnera.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class SysInfo extends AppCompatActivity 
{
	public static final String SETTINGS_FILE = "settings.dat";
	public static final String DEVICE_TYPE = "7301";
	public static final int DIALOG_INFORMATION = 1;		
	public static final int DIALOG_SELECTION = 1;		
	public static final int DIALOG_ALERT = 0;		
	public DeviceInfo mDeviceInfo = null;
	public ProgressDialog progressDialog = null;	
	public String inventoryGroup = "ANDROID";

	/**
	 * Progress layout, visible while DeviceInfo is being collected; mScroll is always toggled the
	 * opposite way.
	 */
	private RelativeLayout mLayout;	
	private ScrollView mScroll;	
	private TableLayout mTable;		
	/**
	 * Screen density, used to turn a 10 dp fading-edge length into pixels.
	 */
	private float mScale;
	private TableRow.LayoutParams mLayoutParams;	

	/**
	 * doInBackground runs off the UI thread and onPostExecute runs on it, so only onPostExecute
	 * touches views.
	 */
	private class DeviceInfoTask extends AsyncTask<Context, Void, DeviceInfo> 
	{
		@Override
		protected DeviceInfo doInBackground(Context... params) 
		{	
			DeviceInfo info = null;

			// Any exception from the DeviceInfo constructor is swallowed, and null is passed on to
			// onPostExecute.
			try
			{			
				info = new DeviceInfo(params[0]);	
			}

			catch(Exception e)
			{			
			}			
			
			return info;
		}

		@Override
		protected void onPostExecute(DeviceInfo result) 
		{
			mLayout.setVisibility(View.GONE);
			mScroll.setVisibility(View.VISIBLE);
			mDeviceInfo = result;
			displayTable();
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sysinfo);
		mLayout = (RelativeLayout) findViewById(R.id.layout);
		mTable = (TableLayout) findViewById(R.id.tblSysInfo);
		mScroll = (ScrollView) findViewById(R.id.scroll);		
	    getSupportActionBar().setTitle(R.string.header_my_device);
		
		// Non-null only after a configuration change in which the previous instance had a
		// DeviceInfo to retain. If that instance was still loading, this is null and collection
		// starts over.
		Object data = getLastCustomNonConfigurationInstance();
		if(data == null)
		{		
			try
			{
				mLayout.setVisibility(View.VISIBLE);
				mScroll.setVisibility(View.GONE);
				new DeviceInfoTask().execute(SysInfo.this);				
			}
			
			catch (Exception e) 
			{
				MessageDialog.show(SysInfo.this, e.getMessage());				
			}			
		}	
		
		else
		{
			// Reuse Result from previous call
			mLayout.setVisibility(View.GONE);
			mScroll.setVisibility(View.VISIBLE);
			mDeviceInfo = (DeviceInfo) data;
			displayTable();
		}
	}
	
	private void displayTable()
	{
		mScale = getResources().getDisplayMetrics().density;
		mLayoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);	
		
		addHeaderTableRow(R.string.sysinfo_device);
		addTableRow(R.string.sysinfo_manufacturer, mDeviceInfo.getManufacturer());		
		addTableRow(R.string.sysinfo_model, mDeviceInfo.getModel());
		addTableRow(R.string.sysinfo_serial_number, mDeviceInfo.getSerialNumber());
		addEmptyTableRow();
		
		String strCpu = mDeviceInfo.getCpuInfo().name;
		addHeaderTableRow(R.string.sysinfo_hardware);

		// Split CPU String
		String[] arr = strCpu.replace(' ', '-').split("-");
		// Spaces become dashes so one split cuts at both, and only the first token is shown, e.g.
		// "X1 Quad Core" gives "X1". A name made only of separators splits to an empty array,
		// hence the length check.
		if(arr.length >= 1) addTableRow(R.string.sysinfo_cpu, arr[0]);
		addTableRow(R.string.sysinfo_ram, mDeviceInfo.getMemInfo().totalMem + " MB");
		DeviceInfo.StorageInfo si = mDeviceInfo.getStorageInfo();
		DecimalFormat decimal = new DecimalFormat( "#.##" );

		String mem;
		// Below 1000 MB both numbers are shown in MB. Otherwise both are divided by 1024 and shown
		// in GB with up to two decimals, e.g. 15000 and 1500 give "14.65 GB / 1.46 GB". The unit
		// is chosen from the size alone.
		if(si.internalSize < 1000) mem = si.internalSize + " MB / " + si.internalFree + " MB";
		else mem = decimal.format(si.internalSize / 1024.0) + " GB / " + decimal.format(si.internalFree / 1024.0) + " GB";
		addTableRow(R.string.sysinfo_storage_total, mem);
		
		if(si.hasExternalStorage)
		{
			if(si.externalSize < 1000) mem = si.externalSize + " MB / " + si.externalFree + " MB";
			else mem = decimal.format(si.externalSize / 1024.0) + " GB / " + decimal.format(si.externalFree / 1024.0) + " GB";
			addTableRow(R.string.sysinfo_sdcard_total, mem);			
		}

		DisplayMetrics display = mDeviceInfo.getDisplay();
		addTableRow(R.string.sysinfo_screen, display.widthPixels + " x " + display.heightPixels);
		addEmptyTableRow();	

		// Identification rows are only shown below Android 6.0
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			addHeaderTableRow(R.string.sysinfo_identification);
			addTableRow(R.string.sysinfo_product, mDeviceInfo.getProduct());		
			addTableRow(R.string.sysinfo_unique_id, mDeviceInfo.getAndroid_id());
			addEmptyTableRow();	
		}
		
		addHeaderTableRow(R.string.sysinfo_wifi);
		addTableRow(R.string.sysinfo_wifi_ipaddress, mDeviceInfo.getWifiNetInfo().ipAddress);		
		addTableRow(R.string.sysinfo_subnet, mDeviceInfo.getWifiNetInfo().subnetAdress);
		addTableRow(R.string.sysinfo_dns, mDeviceInfo.getWifiNetInfo().dns1);
		// A zero caption id leaves the first column blank, so the second DNS server reads as a
		// continuation of the DNS row.
		addTableRow(0, mDeviceInfo.getWifiNetInfo().dns2);
		addTableRow(R.string.sysinfo_ssid, mDeviceInfo.getWifiNetInfo().SSID);
		addTableRow(R.string.sysinfo_wifi_macaddress, mDeviceInfo.getWifiNetInfo().macAddress);	
		addEmptyTableRow();	

		// Get Bluetooth Info
		DeviceInfo.BlueToothInfo bi = mDeviceInfo.getBlueToothInfo();
		// The section is skipped when both name and address are empty; both fields must be
		// non-null here.
		if(bi.name.equals("") == false || bi.macAddress.equals("") == false)
		{
			addHeaderTableRow(R.string.sysinfo_bluetooth);
			addTableRow(R.string.sysinfo_bluetooth_name, bi.name);
			addTableRow(R.string.sysinfo_bluetooth_macaddress, bi.macAddress);
			addEmptyTableRow();
		}

		addHeaderTableRow(R.string.sysinfo_os);
		addTableRow(R.string.sysinfo_os_version, mDeviceInfo.getOSVersion());
		addTableRow(R.string.name, mDeviceInfo.getOSName());
		addEmptyTableRow();		
		
		addHeaderTableRow(R.string.sysinfo_installed_apps);
		addSubHeaderTableRow(R.string.sysinfo_app_name, R.string.sysinfo_app_version);

		// Each app gets a two-cell row built like addTableRow's, with the app name in place of a
		// string resource.
		for(DeviceInfo.AppInfo appItem: mDeviceInfo.getInstalledApps())
		{
			TableRow row = new TableRow(this);								

			// Name Field
			TextView txtName = new TextView(this);		
			txtName.setTextSize(16.0f);
			txtName.setInputType(InputType.TYPE_NULL);
			txtName.setText(appItem.name);
			txtName.setHorizontalFadingEdgeEnabled(true);
			// 10 dp in pixels; adding 0.5 before truncating rounds to the nearest pixel, so
			// density 2.0 gives 20.
			txtName.setFadingEdgeLength((int) (10 * mScale + 0.5f));
	        txtName.setLayoutParams(mLayoutParams);
			row.addView(txtName, 0);
			
			// Version Field		
			TextView txtVersion = new TextView(this);	
			txtVersion.setLayoutParams(mLayoutParams);
			txtVersion.setTextSize(16.0f);			
			txtVersion.setInputType(InputType.TYPE_NULL);
			txtVersion.setText(appItem.version);
			row.addView(txtVersion, 1);
			
			mTable.addView(row);			
		}		
	}	

	/**
	 * Italic caption row above the app list; an id of 0 or less skips that cell.
	 */
	private void addSubHeaderTableRow(int resId1, int resId2)
	{
		TableRow row = new TableRow(this);	
		
		// Caption - Column 1
		if(resId1 > 0)
		{
			TextView txt = new TextView(this);		
			txt.setTextSize(16.0f);
			txt.setInputType(InputType.TYPE_NULL);
			txt.setTypeface(null, Typeface.ITALIC);
			txt.setText(resId1);
			txt.setHorizontalFadingEdgeEnabled(true);
			txt.setFadingEdgeLength((int) (10 * mScale + 0.5f));
	        txt.setLayoutParams(mLayoutParams);
			row.addView(txt, 0);	
		}		
		
		// Caption - Column 2
		if(resId2 > 0)
		{
			TextView txt = new TextView(this);		
			txt.setTextSize(16.0f);
			txt.setInputType(InputType.TYPE_NULL);
			txt.setTypeface(null, Typeface.ITALIC);
			txt.setText(resId2); 			
			txt.setLayoutParams(mLayoutParams);			
			row.addView(txt, 1);
		}
		mTable.addView(row);		
	}	
	
	/**
	 * Bold section heading; an id of 0 or less leaves that column out.
	 */
	private void addHeaderTableRow(int headerResIdCol1, int headerResIdCol2)
	{
		TableRow row = new TableRow(this);	
		
		// Caption - Column 1
		if(headerResIdCol1 > 0)
		{
			TextView txt = new TextView(this);		
			txt.setLayoutParams(mLayoutParams);
			txt.setTextSize(16.0f);
			txt.setInputType(InputType.TYPE_NULL);
			txt.setTypeface(null, Typeface.BOLD);			
			txt.setText(headerResIdCol1); 					
			row.addView(txt, 0);	
		}

		// Caption - Column 2
		if(headerResIdCol2 > 0)
		{
			TextView txt = new TextView(this);		
			txt.setLayoutParams(mLayoutParams);
			txt.setTextSize(16.0f);
			txt.setInputType(InputType.TYPE_NULL);
			txt.setTypeface(null, Typeface.BOLD);			
			txt.setText(headerResIdCol2); 			
			row.addView(txt, 1);	
		}
		
		mTable.addView(row);		
	}
	
	/**
	 * A blank caption and an empty value give a spacer row between sections.
	 */
	private void addEmptyTableRow()
	{
		addTableRow(0, "");
	}

	private void addHeaderTableRow(int headerResId)
	{
		addHeaderTableRow(headerResId, 0);
	}	
	
	/**
	 * A caption id of 0 still adds an empty first cell, which keeps the value in the second
	 * column.
	 */
	private void addTableRow(int resIdColumn1, String column2Text)
	{
		TableRow row = new TableRow(this);								

		// Caption - Column 1
		TextView txt = new TextView(this);		
		txt.setTextSize(16.0f);
		txt.setInputType(InputType.TYPE_NULL);
		if(resIdColumn1 > 0) txt.setText(resIdColumn1);
		txt.setHorizontalFadingEdgeEnabled(true);
		txt.setFadingEdgeLength((int) (10 * mScale + 0.5f));
        txt.setLayoutParams(mLayoutParams);
		row.addView(txt, 0);
		
		// Value - Column 2		
		TextView txt1 = new TextView(this);		
		txt1.setLayoutParams(mLayoutParams);
		txt1.setTextSize(16.0f);		
		txt1.setInputType(InputType.TYPE_NULL);
		txt1.setText(column2Text);
		row.addView(txt1, 1);	
		
		mTable.addView(row);		
	}
		
	/**
	 * Hands the DeviceInfo to the next instance so that onCreate skips collecting it again. The
	 * value is null if no result has arrived yet.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		return mDeviceInfo;
	}

	/**
	 * A logged-on user limits the upload to that user's host; otherwise it goes to all sites.
	 * FORCED_UPLOAD is added with addFlags because setFlags replaces whatever flags were already
	 * set.
	 */
	public void btnSendDataClick(View v)
	{	
		Intent intent = new Intent(this, InventoryService.class);
		dsUser user = ((ManagerApp) this.getApplication()).getLoggedOnUser();
		if(user != null) 
		{
			intent.setFlags(InventoryService.UPLOAD_TO_SINGLE_SITE);			
			intent.putExtra("Address", user.getHost());				
		}

		else
		{
			intent.setFlags(InventoryService.UPLOAD_TO_ALL_SITES);			
		}
		
		intent.addFlags(InventoryService.FORCED_UPLOAD);		
		startService(intent);		

		// Shown right after startService, so it confirms the request, not a finished upload.
		Toast.makeText(this, R.string.sysinfo_data_uploaded, Toast.LENGTH_SHORT).show();		
		v.setEnabled(false);	// Disable Button
	}	

	public class AppInfo
	{
		public String name = "";
		public String version = "";
		public String processName = "";		
	}	
}
