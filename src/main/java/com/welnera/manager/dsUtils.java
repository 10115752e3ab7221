/*
 * Builds the device inventory XML report from a DeviceInfo snapshot and maps numeric case and
 * event codes to drawable resource IDs. The inventory path runs through the five-argument
 * deviceInfoToXML. It writes a WelneRa root with an __INTERNAL__ header from createXMLHeader, then
 * System, Software, and optional Network and Peripherals sections, and every leaf goes through
 * addTag. Any serializer failure is rethrown as a RuntimeException, so callers get either the
 * whole document or an exception. generateInventoryFileName builds a UTC timestamp name for such a
 * report, and the remaining methods are standalone lookups.
 */
package com.welnera.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class dsUtils {
	//Inventory-specific Vars:
	private static final String INVENTORY_GROUP_NAME = "ANDROID";
	/**
	 * Written as the header's ComputerType for every report.
	 */
	private static final String DEVICE_TYPE = "7301";
	
	public static final String[] CASE_TABLE_COLUMNS = new String[] {
		"CaseChangedDate",
		"CaseID",
		"CaseName"
		};
	
	/**
	 * Takes the login name from the application's logged-on user only when the context is an
	 * Activity; any other Context sends an empty name. This path requires the Activity's
	 * Application to be a ManagerApp with a non-null logged-on user. Host name is passed as null,
	 * so the header falls back to dev.getProduct().
	 */
	public static String deviceInfoToXML(Context context, DeviceInfo dev){
		String userLoginName = "";
		
		if (context instanceof Activity) {
			//Use System-Wide settings
			Activity activity = (Activity) context;
			Application app = activity.getApplication();
			dsUser user = ((ManagerApp)app).getLoggedOnUser();
			userLoginName = user.getUserLoginName();
		}
		
		return deviceInfoToXML(context, null, dev, userLoginName, null);
	}
	
	/**
	 * Same as the full overload with no location.
	 */
	public static String deviceInfoToXML(Context context, String hostName, DeviceInfo dev, String userLoginName){
		return deviceInfoToXML(context, hostName, dev, userLoginName, null);
	}
	
	/**
	 * Sections are written in a fixed order: header, System, Software, then Network only if WiFi
	 * or Bluetooth is on, then Peripherals only if a keyboard is reported. Every DeviceInfo getter
	 * used here must return non-null objects, or the NullPointerException surfaces wrapped in a
	 * RuntimeException.
	 */
	public static String deviceInfoToXML(Context context, String hostName, DeviceInfo dev, String userLoginName, Location location){
		//XML file Vars:
		final String ANDROID_NODE_NAME = "Android";
		
		final String APP_NODE_NAME = "Program";
		
		//XML String output:
		String xmlResult = "";
		
    	XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			// Counter for the numbered Program element names, reset again before the
			// installed-apps loop.
			int i=0;
			serializer.setOutput(writer);
			// Declares UTF-8 with standalone set to true.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "WelneRa");
	
			//Add HEADER specific entries (__INTERNAL__ node)
			createXMLHeader(context, hostName, dev, serializer, "INVENTORY", "5.2", userLoginName);
	
			//Add DEVICE INVENTORY specific entries
			
			serializer.startTag("", "System");
				//CPU
				serializer.startTag("", "Processors");
					// Only one processor element, Processor0, is ever written, holding the CPU
					// name.
					serializer.startTag("", "Processor0");
						addTag(serializer, "Name", dev.getCpuInfo().name);
					serializer.endTag("", "Processor0");
				serializer.endTag("", "Processors");
					
				//RAM
				serializer.startTag("", "Memory");
					serializer.startTag("", "RAM");
						addTag(serializer, "Name", "Physical");
						// Total and free memory are written as their plain decimal string values.
						addTag(serializer, "Total", String.valueOf(dev.getMemInfo().totalMem));
						addTag(serializer, "Available", String.valueOf(dev.getMemInfo().freeMem));
					serializer.endTag("", "RAM");
				serializer.endTag("", "Memory");
				
				//Screen
				serializer.startTag("", "Graphics");
					// The inner element reuses the name Graphics, so the output nests Graphics
					// inside Graphics.
					serializer.startTag("", "Graphics");
					addTag(serializer, "Name", "Screen");
						// A display of 1080 by 1920 pixels gives "1080 x 1920", and the same
						// numbers are also written separately as horizontal and vertical values.
						String screenRes = String.valueOf(dev.getDisplay().widthPixels) + " x " 
										   + String.valueOf(dev.getDisplay().heightPixels);
						addTag(serializer, "ScreenResolution", screenRes);
						addTag(serializer, "ScreenResHorz", String.valueOf(dev.getDisplay().widthPixels));
						addTag(serializer, "ScreenResVert", String.valueOf(dev.getDisplay().heightPixels));
					serializer.endTag("", "Graphics");
				serializer.endTag("", "Graphics");
				
				//Device info
				serializer.startTag("", "Information");
					serializer.startTag("", "Device");
						// Device name is always written as an empty element.
						addTag(serializer, "Name", "");
						addTag(serializer, "Manufacturer", dev.getManufacturer());
						addTag(serializer, "Model", dev.getModel());
						addTag(serializer, "SerialNumber", dev.getSerialNumber());
						addTag(serializer, "UUID", dev.getAndroid_id());
				    serializer.endTag("", "Device");
				serializer.endTag("", "Information");
				
				serializer.startTag("", "OS");
					serializer.startTag("", ANDROID_NODE_NAME);
						// An OS version of "4.4" gives Name "Android 4.4" and Build "4.4".
						addTag(serializer, "Name", "Android " + dev.getOSVersion());
						addTag(serializer, "Build", dev.getOSVersion());
					serializer.endTag("", ANDROID_NODE_NAME);
				serializer.endTag("", "OS");
				
				serializer.startTag("", "Drives");
					// Drive1 always carries internal storage and Drive2 external storage, and both
					// get DriveType Fixed.
					serializer.startTag("", "Drive1");
						addTag(serializer, "Name", dev.getStorageInfo().internalPath);
						addTag(serializer, "TotalSize", String.valueOf(dev.getStorageInfo().internalSize));
						addTag(serializer, "FreeSize", String.valueOf(dev.getStorageInfo().internalFree));
						addTag(serializer, "DriveType", "Fixed");
				    serializer.endTag("", "Drive1");
				    serializer.startTag("", "Drive2");
				    	addTag(serializer, "Name", dev.getStorageInfo().externalPath);
						addTag(serializer, "TotalSize", String.valueOf(dev.getStorageInfo().externalSize));
						addTag(serializer, "FreeSize", String.valueOf(dev.getStorageInfo().externalFree));
						addTag(serializer, "DriveType", "Fixed");
				    serializer.endTag("", "Drive2");
				serializer.endTag("", "Drives");
				
				serializer.startTag("", "BIOS");
					serializer.startTag("", "System");
						addTag(serializer, "Name", dev.getSystemVersion());
				    serializer.endTag("", "System");
				serializer.endTag("", "BIOS");
				
			serializer.endTag("", "System");
				
			//Software section
			serializer.startTag("", "Software");
				
				//INSTALLED SOFTWARE:
				serializer.startTag("", "Installed");
				i=0;
				// Each app gets its own element named Program0, Program1 and so on, in the order
				// getInstalledApps returns them. An empty list leaves an empty Installed element.
				for (DeviceInfo.AppInfo app : dev.getInstalledApps()) {
					serializer.startTag("", APP_NODE_NAME + String.valueOf(i));
						addTag(serializer, "Name", app.name);
						addTag(serializer, "Version", app.version);
						
						//Aditional entries:
						if (app.firstInstallTime > 0)
							addTag(serializer, "FirstInstallTime", String.valueOf(dsDateUtils.timeInMillisToFloat(app.firstInstallTime)));
						
						if (app.lastUpdateTime > 0)
							addTag(serializer, "LastUpdateTime", String.valueOf(dsDateUtils.timeInMillisToFloat(app.lastUpdateTime)));
						
					serializer.endTag("", APP_NODE_NAME + String.valueOf(i));
					i++;
				}		
				serializer.endTag("", "Installed");
				
			serializer.endTag("", "Software");
			
			
			//Network status
			if (dev.getWifiNetInfo().wifiEnabled ||
				dev.getBlueToothInfo().btEnabled) {
				// The adapter numbers are fixed, so Bluetooth is always Adapter2, even when WiFi
				// is off and Adapter1 is absent.
				serializer.startTag("", "Network");
					serializer.startTag("", "Adapters");
					
					if (dev.getWifiNetInfo().wifiEnabled) {
						serializer.startTag("", "Adapter1");
								addTag(serializer, "Name", "WiFi");
								addTag(serializer, "MACAddress", dev.getWifiNetInfo().macAddress);
								addTag(serializer, "IP", dev.getWifiNetInfo().ipAddress);
								addTag(serializer, "SubnetMasks", dev.getWifiNetInfo().subnetAdress);
								addTag(serializer, "NetworkAddress", dev.getWifiNetInfo().netAddress);
								addTag(serializer, "DefaultGateway", dev.getWifiNetInfo().defaultGateway);
								addTag(serializer, "Speed", String.valueOf(dev.getWifiNetInfo().speed));
								// DHCPServer appears only when DHCP is enabled. DHCPEnabled is
								// written as the strings True or False.
								if (dev.getWifiNetInfo().dhcpEnabled) {
									addTag(serializer, "DHCPEnabled", "True");
									addTag(serializer, "DHCPServer", dev.getWifiNetInfo().dhcpServer);
								}else{
									addTag(serializer, "DHCPEnabled", "False");
								}
								addTag(serializer, "SSID", dev.getWifiNetInfo().SSID);
								addTag(serializer, "BSSID", dev.getWifiNetInfo().BSSID);
						serializer.endTag("", "Adapter1");
					}
					
					if (dev.getBlueToothInfo().btEnabled) {
						serializer.startTag("", "Adapter2");
							addTag(serializer, "Name", "Bluetooth");
							addTag(serializer, "DeviceName", dev.getBlueToothInfo().name);
							addTag(serializer, "MACAddress", dev.getBlueToothInfo().macAddress);
						serializer.endTag("", "Adapter2");
					}
				
					serializer.endTag("", "Adapters");
				
				serializer.endTag("", "Network");
			}
	
			//Peripherals
			if (dev.getKeyboard() != Configuration.KEYBOARD_NOKEYS) {
			serializer.startTag("", "Peripherals");
				//Keyboard
				if (dev.getKeyboard() != Configuration.KEYBOARD_NOKEYS) {
					serializer.startTag("", "Keyboard");
						serializer.startTag("", "Keyboard");
							addTag(serializer, "Name", "Keyboard") ;
							//T9Keyboard check
							if (dev.getKeyboard() == Configuration.KEYBOARD_12KEY) {
								addTag(serializer, "Type", "12key") ;
							}else{
								addTag(serializer, "Type", "qwerty") ;
							}
						serializer.endTag("", "Keyboard");
					serializer.endTag("", "Keyboard");
				}
			serializer.endTag("", "Peripherals");
			}
			
			serializer.endTag("","WelneRa");
			serializer.endDocument();
			// The writer is read only after endDocument, so the returned string holds the finished
			// document.
			xmlResult = writer.toString();
		} catch (Exception e) {
            throw new RuntimeException(e);
		}
	
		return xmlResult;
	}
	
	/**
	 * Writes the __INTERNAL__ block, so the serializer must already be inside the root element.
	 * The current UTC time is turned into a floating value by dsDateUtils.CalendarToFloat and
	 * split into parts: a value of 41000.75 gives Date 41000 and Time 0.75.
	 */
	private static void createXMLHeader(Context context, String hostName, DeviceInfo dev, XmlSerializer serializer, String dataType, String dataVersion, String userLoginName){
	    try{
			//DateTime for header
	        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        double floatDate = dsDateUtils.CalendarToFloat(utcCalendar);
	        // The cast truncates toward zero, so for positive values the integer part becomes Date
	        // and the remainder becomes Time.
	        int date = (int)floatDate;
	        double time = floatDate - date;
	        
	        //Application info
	        DeviceInfo.AppInfo appInfo = dev.getAppInfo(context.getPackageName());
	        
			serializer.startTag("", "__INTERNAL__");
			addTag(serializer, "DataType", dataType);
			addTag(serializer, "Version", dataVersion);
			// ComputerName is the explicit host name when one is given, otherwise the device
			// product name.
			if(hostName != null) addTag(serializer, "ComputerName", hostName);
			else addTag(serializer, "ComputerName", dev.getProduct());
			addTag(serializer, "ComputerGroup", INVENTORY_GROUP_NAME);
			addTag(serializer, "ComputerType", DEVICE_TYPE);
			// The login name must be non-null; an empty name writes an empty UserName.
			addTag(serializer, "UserName", userLoginName.toUpperCase());
			addTag(serializer, "Date", String.valueOf(date));
			addTag(serializer, "Time", String.valueOf(time));
			
			serializer.startTag("", "Modules");
				serializer.startTag("","Module0");
					addTag(serializer, "Name", appInfo.processName);
					addTag(serializer, "Version", appInfo.version);
				
				serializer.endTag("","Module0");
			serializer.endTag("","Modules");
			
			serializer.endTag("", "__INTERNAL__");
	    }catch(Exception e){
    		throw new RuntimeException(e);
    	}
	}
	
	/**
	 * Writes one element with text content and no namespace. Serializer exceptions are rethrown
	 * unchecked, which lets the callers chain calls without declaring exceptions.
	 */
	private static void addTag(XmlSerializer serializer, String tagName, String tagValue){
		try {
			serializer.startTag("", tagName);
			serializer.text(tagValue);
			serializer.endTag("", tagName);
		} catch (Exception e) {
            throw new RuntimeException(e);
		}
	}

	/**
	 * Returns an empty string, after logging the error, when the package manager cannot find this
	 * app's own package.
	 */
	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getAppVersion", e.getLocalizedMessage());
		}
		return versionName;
	}

	/**
	 * Types 1 to 6 have their own icons; any other value, such as 0 or 7, falls back to the
	 * general case icon.
	 */
	public static int getCaseTypeImageResourceId(int type){
		int iconResId = R.drawable.ic_cases_general;
		switch (type) {
		case 1:
			iconResId = R.drawable.ic_cases_helpdesk;
			break;
		case 2:
			iconResId = R.drawable.ic_cases_purchase;
			break;
		case 3:
			iconResId = R.drawable.ic_cases_change;
			break;
		case 4:
			iconResId = R.drawable.ic_cases_problem;
			break;
		case 5:
			iconResId = R.drawable.ic_cases_incident;
			break;
		case 6:
			iconResId = R.drawable.ic_cases_service_request;
			break;
		}
		return iconResId;
	}
	
	/**
	 * Priorities -2, -1, 1 and 2 have icons, while 0 and any value outside that set get the
	 * normal-priority icon.
	 */
	public static int getCasePrioImageResourceId(int prio){
		int iconResId = R.drawable.ic_case_prio_normal;
		switch (prio) {
		case -2:
			iconResId = R.drawable.ic_case_prio_none;
			break;
		case -1:
			iconResId = R.drawable.ic_case_prio_low;
			break;
		case 1:
			iconResId = R.drawable.ic_case_prio_high;
			break;
		case 2:
			iconResId = R.drawable.ic_case_prio_emergency;
			break;
		}
		return iconResId;
	}
	
	/**
	 * Statuses 1 to 12 map to small status icons, and 0 or any unknown value gets the small
	 * new-case icon.
	 */
	public static int getCaseStatusImageResourceId(int status){
		int iconResId = R.drawable.ic_case_new_small;
		switch (status) {
		case 1:
			iconResId = R.drawable.ic_case_received_small;
			break;
		case 2:
			iconResId = R.drawable.ic_case_assigned_small;
			break;
		case 3:
			iconResId = R.drawable.ic_case_working_small;
			break;
		case 4:
			iconResId = R.drawable.ic_case_testing_small;
			break;
		case 5:
			iconResId = R.drawable.ic_case_waiting_small;
			break;
		case 6:
			iconResId = R.drawable.ic_case_paused_small;
			break;
		case 7:
			iconResId = R.drawable.ic_case_postponed_small;
			break;
		case 8:
			iconResId = R.drawable.ic_case_cancelled_small;
			break;
		case 9:
			iconResId = R.drawable.ic_case_finished_small;
			break;
		case 10:
			iconResId = R.drawable.ic_case_stopped_small;
			break;
		case 11:
			iconResId = R.drawable.ic_case_approved_small;
			break;
		case 12:
			iconResId = R.drawable.ic_case_not_approved_small;
			break;
		}
		return iconResId;
	}
	
	/**
	 * Codes 0 to 12 reuse the case statuses with the larger icons, and 1001, 1003, 1004, 2001,
	 * 2002 and 3001 are event types. Anything else, including 1002, gets the automatic-event icon.
	 */
	public static int getEventTypeImageResourceId(int eventType){
		int iconResId = R.drawable.ic_event_type_auto;
		switch (eventType) {
		//Case statuses
		case 0:
			iconResId = R.drawable.ic_case_new;
			break;
		case 1:
			iconResId = R.drawable.ic_case_received;
			break;
		case 2:
			iconResId = R.drawable.ic_case_assigned;
			break;
		case 3:
			iconResId = R.drawable.ic_case_working;
			break;
		case 4:
			iconResId = R.drawable.ic_case_testing;
			break;
		case 5:
			iconResId = R.drawable.ic_case_waiting;
			break;
		case 6:
			iconResId = R.drawable.ic_case_paused;
			break;
		case 7:
			iconResId = R.drawable.ic_case_postponed;
			break;
		case 8:
			iconResId = R.drawable.ic_case_cancelled;
			break;
		case 9:
			iconResId = R.drawable.ic_case_finished;
			break;
		case 10:
			iconResId = R.drawable.ic_case_stopped;
			break;
		case 11:
			iconResId = R.drawable.ic_case_approved;
			break;
		case 12:
			iconResId = R.drawable.ic_case_not_approved;
			break;
		//Event types
		case 1001:
			iconResId = R.drawable.ic_event_type_manual;
			break;
		case 1003:
			iconResId = R.drawable.ic_event_type_web;
			break;
		case 1004:
			iconResId = R.drawable.ic_event_type_android;
			break;
		case 2001:
			iconResId = R.drawable.ic_event_type_mail_in;
			break;
		case 2002:
			iconResId = R.drawable.ic_event_type_mail_out;
			break;
		case 3001:
			iconResId = R.drawable.ic_event_type_doc_added;
			break;
		}
		return iconResId;
	}
	
	//Return inventory XML filename
	public static String generateInventoryFileName(){
		// The name is 17 zero-padded UTC digits (year, month, day, hour, minute, second,
		// millisecond), then Build.MODEL, then ".dsinv". Calls in different milliseconds on the
		// same device therefore get different names.
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String timestamp = String.format(
				"%04d%02d%02d%02d%02d%02d%03d", 
				utcCalendar.get(Calendar.YEAR),
				utcCalendar.get(Calendar.MONTH)+1,//Months in Java are from 0-11
				utcCalendar.get(Calendar.DAY_OF_MONTH),
				utcCalendar.get(Calendar.HOUR_OF_DAY),
				utcCalendar.get(Calendar.MINUTE),
				utcCalendar.get(Calendar.SECOND),
				utcCalendar.get(Calendar.MILLISECOND)				
		);
		String fileName = timestamp + Build.MODEL + ".dsinv";
		return fileName;
	}
	
	
}
