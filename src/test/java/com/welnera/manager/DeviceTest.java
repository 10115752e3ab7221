/*
 * Robolectric tests for the device screen, the inventory XML, the upload service and the hourly
 * alarm. The @Before method fakes one phone through shadows: build, storage, Wi-Fi with DHCP,
 * Bluetooth and three installed packages. Every test then reads that same phone back, from the
 * SysInfo table, from dsUtils.deviceInfoToXML, or from the file an InventoryService run leaves in
 * the uploads folder. lastUpload reads LastUploadTime from the Accounts table, so a test can see
 * which accounts an upload touched.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welnera.standin.WebServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceTest extends AppTestCase {
	/** What a phone would report: Wi-Fi over DHCP, Bluetooth on, storage and a few apps. */
	@Before
	public void device() {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 1");
		// With Robolectric's 4096-byte blocks the total is 4096000 × 4096 = 16,777,216,000 bytes.
		// sendData expects that as 15.62 GB (15.625 GiB) and the XML test as TotalSize 16000
		// (MiB). The 1024000 free blocks give 3.91 GB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096000, 1024000, 1024000);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Kontoret");
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wifi).setLinkSpeed(54);
		WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(wifi);
		DhcpInfo dhcp = new DhcpInfo();
		// These are the ints DhcpInfo holds; the tests expect them shown as the dotted addresses
		// and netmask they assert, not as raw numbers.
		dhcp.ipAddress = 0x1401a8c0;
		dhcp.netmask = 0x00ffffff;
		dhcp.serverAddress = 0x0101a8c0;
		dhcp.gateway = 0x0101a8c0;
		dhcp.dns1 = 0x0101a8c0;
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		bluetooth.setName("Annas telefon");
		shadowOf(bluetooth).setAddress("00:11:22:33:44:55");
		// E-post and Inställningar are both flagged as system, yet sendData expects E-post listed
		// and Inställningar not, so the system flag alone does not decide what is shown.
		install("se.acme.kalkyl", "Kalkylator", "2.1", 0);
		install("com.google.android.gm", "E-post", "9.0", ApplicationInfo.FLAG_SYSTEM);
		install("com.android.settings", "Inställningar", "15", ApplicationInfo.FLAG_SYSTEM);
	}

	/**
	 * The label is set as a nonLocalizedLabel, so it is read as plain text; flags is
	 * ApplicationInfo.FLAG_SYSTEM or 0.
	 */
	private void install(String name, String label, String version, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.processName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/**
	 * Flattens the table to one "label=value\n" line per row, e.g. "Modell=Phone 1\n", so a whole
	 * section can be matched as one string. A row with a single cell ends in "=" alone, as the
	 * heading "Bluetooth=\n" does.
	 */
	private static String rows(SysInfo sysInfo) {
		TableLayout table = (TableLayout) sysInfo.findViewById(R.id.tblSysInfo);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			sb.append(((TextView) row.getChildAt(0)).getText()).append('=');
			sb.append(row.getChildCount() > 1 ? ((TextView) row.getChildAt(1)).getText() : "").append('\n');
		}
		return sb.toString();
	}

	/**
	 * Opens SysInfo, checks what it shows for the phone from device(), presses send and returns
	 * the service intent started, so callers can check its flags.
	 */
	private Intent sendData() throws Exception {
		final SysInfo sysInfo = Robolectric.setupActivity(SysInfo.class);
		// Rows are read only once the scroll view is visible, which the test takes as the sign the
		// table is filled.
		waitFor(() -> sysInfo.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
		String rows = rows(sysInfo);
		assertTrue(rows, rows.contains("Tillverkare=Acme\nModell=Phone 1\n"));
		assertTrue(rows, rows.contains("Lagring (totalt / ledigt)=15.62 GB / 3.91 GB\n"));
		assertTrue(rows, rows.contains("IP-adress=192.168.1.20\nNätmask=255.255.255.0\nDNS=192.168.1.1\n=\nSSID=\"Kontoret\"\nMAC-adress=AA-BB-CC-DD-EE-FF\n"));
		assertTrue(rows, rows.contains("Bluetooth=\nNamn=Annas telefon\nMAC-adress=00-11-22-33-44-55\n"));
		assertTrue(rows, rows.contains("Program=Version\nE-post=9.0\nKalkylator=2.1\n"));
		assertFalse(rows, rows.contains("Inställningar"));
		assertFalse(click(sysInfo, R.string.sysinfo_send_data).isEnabled());
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(InventoryService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void myDeviceShowsTheDeviceAndSendsData() throws Exception {
		Intent intent = sendData();
		assertEquals(InventoryService.UPLOAD_TO_ALL_SITES | InventoryService.FORCED_UPLOAD, intent.getFlags());
		login("admin", "admin123");
		// Logging in queues its own InventoryService start; taking it off here makes sendData's
		// getNextStartedService return the one the send button starts.
		shadowOf(app()).getNextStartedService();
		intent = sendData();
		assertEquals(InventoryService.UPLOAD_TO_SINGLE_SITE | InventoryService.FORCED_UPLOAD, intent.getFlags());
		assertEquals(site, intent.getStringExtra("Address"));
	}

	@Test
	public void inventoryXmlHasItsSectionsNumbered() {
		Main activity = Robolectric.setupActivity(Main.class);
		String xml = dsUtils.deviceInfoToXML(activity, "telefon", new DeviceInfo(activity), "anna");
		assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><WelneRa><__INTERNAL__>"
				+ "<DataType>INVENTORY</DataType><Version>5.2</Version><ComputerName>telefon</ComputerName>"
				+ "<ComputerGroup>ANDROID</ComputerGroup><ComputerType>7301</ComputerType><UserName>ANNA</UserName>"));
		// Programs are numbered from 0 and sorted by label, so E-post is Program0; drives and
		// adapters are numbered from 1.
		assertTrue(xml, xml.contains("<Installed><Program0><Name>E-post</Name>"));
		assertTrue(xml, xml.contains("<Program1><Name>Kalkylator</Name><Version>2.1</Version>"));
		assertTrue(xml, xml.contains("<Drives><Drive1><Name>" + Environment.getDataDirectory() + "</Name><TotalSize>16000</TotalSize>"));
		assertTrue(xml, xml.contains("<Adapter1><Name>WiFi</Name><MACAddress>AA-BB-CC-DD-EE-FF</MACAddress><IP>192.168.1.20</IP>"));
		assertTrue(xml, xml.contains("<DHCPEnabled>True</DHCPEnabled>"));
		assertTrue(xml, xml.contains("<Adapter2><Name>Bluetooth</Name><DeviceName>Annas telefon</DeviceName>"));
		assertTrue(xml, xml.endsWith("</WelneRa>"));
	}

	private String lastUpload(int id) {
		Cursor cr = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
				"SELECT LastUploadTime FROM Accounts WHERE id = " + id, null);
		cr.moveToFirst();
		String value = cr.getString(0);
		cr.close();
		return value;
	}

	private void run(Intent intent) throws Exception {
		final ServiceController<InventoryService> controller = Robolectric.buildService(InventoryService.class, intent).create();
		controller.startCommand(0, 1);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		// Before returning, runs one start command, waits for stopSelf, destroys, then waits until
		// no live thread named HandlerThread is left, so a later run, file listing or database
		// read sees this run's finished work.
		waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("HandlerThread") && thread.isAlive()) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void inventoryGoesToTheDueSitesChosen() throws Exception {
		// A second web service on a free port with its own uploads folder, so files sent to
		// otherSite do not land in uploads.
		WebServiceStandIn other = new WebServiceStandIn(0, temp.newFolder("other"));
		try {
			String otherSite = "http://localhost:" + other.getPort() + "/";
			// The last argument is 1 for the due and recent accounts and 0 for off; the asserts
			// expect off never to be uploaded to, even when named by id.
			int due = addAccount("A", site, "Support\\admin", "admin123", 1);
			int off = addAccount("B", site, "user", "user123", 0);
			int recent = addAccount("C", otherSite, "user", "user123", 1);
			// The recent account is marked as uploaded two hours ago; the asserts expect the
			// scheduled run and a non-forced single-site run to leave this time alone, and only a
			// forced run to change it.
			String earlier = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US)
					.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
			ContentValues cv = new ContentValues();
			cv.put("LastUploadTime", earlier);
			DatabaseHelper.getInstance(app()).getWritableDatabase().update("Accounts", cv, "id = " + recent, null);

			new AlarmReceiver().onReceive(app(), new Intent());
			run(shadowOf(app()).getNextStartedService());
			File[] files = uploads.listFiles();
			assertEquals(1, files.length);
			assertTrue(files[0].getName(), files[0].getName().matches("\\d{17}Phone 1\\.dsinv"));
			String xml = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
			assertTrue(xml, xml.contains("<UserName>ADMIN</UserName>"));
			assertTrue(xml, xml.contains("<Program0><Name>E-post</Name><Version>9.0</Version>"));
			String uploaded = lastUpload(due);
			assertTrue(uploaded, uploaded != null);
			assertNull(lastUpload(off));
			assertEquals(earlier, lastUpload(recent));

			Intent single = new Intent(app(), InventoryService.class).putExtra("Address", otherSite);
			single.setFlags(InventoryService.UPLOAD_TO_SINGLE_SITE);
			run(single);
			assertEquals(earlier, lastUpload(recent));
			single.setFlags(InventoryService.UPLOAD_TO_SINGLE_SITE | InventoryService.FORCED_UPLOAD);
			// The forced run sets a new time, while uploads still holds one file because this
			// upload went to the other server.
			run(single);
			assertFalse(earlier.equals(lastUpload(recent)));
			assertEquals(1, uploads.listFiles().length);

			// Flags 6 with the off account's id: the asserts expect no upload and no time set.
			run(new Intent(app(), InventoryService.class).putExtra("id", off).setFlags(6));
			assertNull(lastUpload(off));
			assertEquals(1, uploads.listFiles().length);
		} finally {
			other.stop();
		}
	}

	@Test
	public void bootAndMainScheduleOneHourlyAlarm() throws Exception {
		// Boot schedules the alarm and records AlarmStarted; opening Main afterwards must not add
		// a second one, so exactly one is scheduled.
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(app().getSharedPreferences("settings.dat", 0).getBoolean("AlarmStarted", false));
		Robolectric.setupActivity(Main.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The first trigger falls at minute 0 within the next hour. For example, at 10:20 it is
		// 11:00, and it then repeats hourly.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(0, next.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 3600 * 1000L);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
	}
}
