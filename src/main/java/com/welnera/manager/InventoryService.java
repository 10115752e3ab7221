/*
 * Runs queued upload requests on a background worker thread: each start command becomes a message
 * carrying the start id, the intent's flag bits, its extras and the device name. The worker picks
 * due accounts from the Accounts table. Before Android M it also tries to get a location fix. For
 * each account it builds an inventory XML, Base64-encodes it and uploads it, then stamps
 * LastUploadTime on success. Location fixes and a two-minute timeout run on the main thread and
 * wake the waiting worker through the ServiceHandler monitor, sharing mLatestLocation and
 * mLocationFixInterupted with it.
 */
package com.welnera.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InventoryService extends Service {
	private static final String TAG = "InventoryService";  
	/**
	 * Milliseconds, so the wait for a fix gives up after two minutes.
	 */
	private static final int LOCATION_REQUEST_TIMEOUT = 120000;
	private ServiceHandler mServiceHandler = null;
	private Handler  mTimeoutHandler;
	/**
	 * Set by the timeout task on the main thread and read by the worker and the location listener;
	 * each start command clears it before scheduling a new timeout.
	 */
	private Boolean  mLocationFixInterupted = false;
	private Looper  mThreadLooper;
	
	/**
	 * Bit values that callers combine in the intent's flags; getFilter gives UPLOAD_TO_ALL_SITES
	 * precedence over UPLOAD_TO_SINGLE_SITE, and FORCED_UPLOAD can be added to either, e.g. 5
	 * uploads to all enabled sites regardless of their last upload time.
	 */
	public final static int UPLOAD_TO_ALL_SITES = 1;
	public final static int UPLOAD_TO_SINGLE_SITE = 2;
	public final static int FORCED_UPLOAD = 4;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onCreate() {
		// A single background thread handles messages one at a time, so upload requests are
		// processed in arrival order.
		HandlerThread handlerThread = new HandlerThread("HandlerThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		
		mThreadLooper = handlerThread.getLooper();
		mServiceHandler = new ServiceHandler(this, mThreadLooper);
		// Created on the main thread, so the timeout task and its removals run there rather than
		// on the worker.
		mTimeoutHandler = new Handler(); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		
		// The start id travels with the message so the worker can call stopSelf for exactly this
		// request.
		msg.arg1 = startId;
		// A null intent, as on a sticky restart, leaves arg2 at 0 and no data; Message.getData
		// then yields an empty Bundle, so the device name is null and the filter becomes id = 0.
		if (intent != null) {
			// The upload mode comes from the intent's own flag bits, not from an extra.
			msg.arg2 = intent.getFlags();
			
			Bundle data = intent.getExtras();
			if (data == null) {
				data = new Bundle();
			}
			data.putString("DeviceName", getDeviceName());
			msg.setData(data);
		}
		mServiceHandler.sendMessage(msg);
		
		// Each request gets a fresh two-minute window: the flag is cleared and any pending timeout
		// is replaced.
		mLocationFixInterupted = false;
		mTimeoutHandler.removeCallbacks(mLocationTimeoutTask);
		mTimeoutHandler.postDelayed(mLocationTimeoutTask, LOCATION_REQUEST_TIMEOUT);
		
		// START_STICKY asks the system to recreate the service after it is killed, which is how a
		// null intent can reach this method.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (mLocationListener != null && lm != null) {
			// Stops pending fix requests so the listener is not called after the service ends.
			lm.removeUpdates(mLocationListener);
		}
		// Each onCreate starts its own worker thread and timeout, so both end here
		mTimeoutHandler.removeCallbacks(mLocationTimeoutTask);
		mThreadLooper.quit();
		super.onDestroy();
	}
	
	/**
	 * Uses the Bluetooth adapter's name when Bluetooth is on and the name is non-empty, otherwise
	 * Build.PRODUCT.
	 */
	private String getDeviceName() {
		String deviceName = null;
		
		BluetoothAdapter DuoBT = BluetoothAdapter.getDefaultAdapter();

		if (DuoBT != null && DuoBT.isEnabled()) {
			deviceName =  DuoBT.getName();
		}
		if (deviceName == null || deviceName.equals("")) {
			deviceName = Build.PRODUCT;
		}
		
		return deviceName;
	}

	/**
	 * Worker-thread handler whose monitor is also what the location listener and the timeout task
	 * notify to end waitforLocationData.
	 */
	private final class ServiceHandler extends Handler {
		private Service mService = null;  
		/**
		 * Location for the current message; cleared after every message, and onLocationChanged
		 * only accepts a fix while it is null or after a timeout.
		 */
		private Location mLatestLocation = null;
			
		public ServiceHandler(Service service, Looper looper) {
		  super(looper);
		  mService = service;
		}

		@Override
		public void handleMessage(Message msg) {
			
			int startId    = msg.arg1;
			int intentFlags = msg.arg2;
				
			Bundle    bundle   = msg.getData();
			String    deviceName   = bundle.getString("DeviceName");
			
			List<SiteData> sitesList = getSitesForUpdating(intentFlags, bundle);
			
			// See if we have data to upload
			if (sitesList.size() > 0) {
				// Location is only looked up before Android M; on later releases mLatestLocation
				// stays null when the XML is built.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					String best = getBestLocationProvider(lm);
				
					if (best != null) {
						Boolean requireLocation = true;
						
						Calendar now = Calendar.getInstance();
						Calendar cachedTime = Calendar.getInstance();
						
						// A last-known fix less than one hour old by the helper's count is copied
						// and used without requesting updates.
						Location curLocation = lm.getLastKnownLocation(best);
						if (curLocation != null) {
							cachedTime.setTimeInMillis(curLocation.getTime());
							if (dsDateUtils.HoursBetween(now, cachedTime) < 1) {
								mLatestLocation = new Location(curLocation);
								requireLocation = false;
							}
						}
						
						if (requireLocation) {
							// Updates are delivered on the main looper because this worker thread
							// blocks in waitforLocationData until a fix or the timeout arrives.
							lm.requestLocationUpdates(best, 0, 0, mLocationListener, Looper.getMainLooper());
							waitforLocationData();
						}
					}
				
					// With no provider, no fix, or a timeout, the last saved location is used; a
					// fresh fix replaces the saved one.
					if (mLatestLocation == null) {
						loadLocation();
					} else {
						saveLocation();
					}
				}

				// One DeviceInfo is built and shared by all sites in this request.
				DeviceInfo dInfo = new DeviceInfo(mService);
				for (SiteData site : sitesList) {
					String fullLoginName = site.getUsername();
					String userLoginName = extractUserLoginName(fullLoginName);
					String info = dsUtils.deviceInfoToXML(mService,
							                              deviceName,
							                              dInfo,
							                              userLoginName,
							                              mLatestLocation);

					info = Base64.encodeToString(info.getBytes(), Base64.DEFAULT);

					// LastUploadTime is only written after a successful upload, so failed sites
					// are picked up again next time.
					if (uploadData(site.getAddress(), info)) {
						updateDatabase(site);
					}
				}	
			}
			// Cleared so the next message starts without a location; stopSelf with this start id
			// stops the service only if no newer start command has arrived.
			mLatestLocation = null;
			stopSelf(startId);
		}

		/**
		 * Keeps the rows matching getFilter that are due: forced, with an empty or unparseable
		 * LastUploadTime, or more than zero days past the stored time per the helper. Every kept
		 * site is stamped with the same now in milliseconds. An exception is logged and the sites
		 * gathered so far are returned.
		 */
		private List<SiteData> getSitesForUpdating(int intentFlags, Bundle bundle) {
			SQLiteDatabase db = null;
			Cursor         cr = null;
			Boolean        runUpdate = false;
			
			List<SiteData> sites = new ArrayList<SiteData>();
			
			try {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(mService);
				db = dbHelper.getWritableDatabase();
						
				cr = db.query("Accounts", 
						      new String[] { "id", "Address", "Username", "LastUploadTime" }, 
						      getFilter(intentFlags, bundle),
						      null, null, null, null);
				
				if (cr.getCount() > 0) {
					Calendar now = Calendar.getInstance();
					Calendar cachedTime = Calendar.getInstance();
					// Short US date-time format, the same one updateDatabase writes, so stored
					// values parse back; it keeps minutes but not seconds.
					DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
					
					while (cr.moveToNext()) {
						int id = cr.getInt(cr.getColumnIndex("id"));
						String dbAddress = cr.getString(cr.getColumnIndex("Address"));
						String dbUsername = cr.getString(cr.getColumnIndex("Username"));
						// The username is stored encoded and is decoded before use.
						dbUsername = dsCrypto.decodeDecrypt(dbUsername);
						String lastUploadDateStr = cr.getString(cr.getColumnIndex("LastUploadTime"));
						runUpdate = false;
						
						if ((intentFlags & FORCED_UPLOAD) == FORCED_UPLOAD) {
							runUpdate = true;
						} else {
							Date lastUploadDate = StringToDate(formatter, lastUploadDateStr);

							if (lastUploadDate == null) {
								runUpdate = true;
							} else { 
								cachedTime.setTime(lastUploadDate);
								if (dsDateUtils.DaysBetween(now, cachedTime) > 0) {
									runUpdate = true;
								}
							}
						}
						if (runUpdate) {
							SiteData site = new SiteData(id, dbUsername, dbAddress, now.getTimeInMillis());
 							sites.add(site);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage());
			} finally {
				if (cr != null) {
					cr.close();
					
					if (db != null) {
						db.close();
					}
				}
			}
			return sites;
		}

		/**
		 * Builds the Accounts selection; the address is escaped with sqlEscapeString and the id is
		 * an int. Example: flags 2 with extra id 7 gives id = 7 AND UploadInventoryData = 1, flags
		 * 2 with no id but an address filters on that address, and flags 0, or flags 2 with
		 * neither, give id = 0.
		 */
		private String getFilter(int intentFlags, Bundle bundle) {
			String filter = null;
			int siteId = bundle.getInt("id", 0);
			String siteAddress = bundle.getString("Address");
			
			if ((intentFlags & UPLOAD_TO_ALL_SITES) == UPLOAD_TO_ALL_SITES) {
				filter = "UploadInventoryData = 1";
			} else if ((intentFlags & UPLOAD_TO_SINGLE_SITE) == UPLOAD_TO_SINGLE_SITE) {
				if (siteId != 0) {
			    	filter = "id = " + siteId + " AND UploadInventoryData = 1";
			    } else if (siteAddress != null && !siteAddress.equals("")) {
			    	filter = "Address = " + DatabaseUtils.sqlEscapeString(siteAddress) + " AND UploadInventoryData = 1";
			    } else {
			    	filter = "id = " + 0;
			    }
			}
			else {
				filter = "id = " + 0;
			}
			return filter;
		}
		
		/**
		 * Blocks the worker on the handler's monitor until the listener sets a location or the
		 * timeout sets the interrupted flag; an interrupt ends the wait with whatever state
		 * exists.
		 */
		private void waitforLocationData() {
			synchronized(this) {
				try {
					// A fix or timeout that came before this wait has already notified
					while (mLatestLocation == null && !mLocationFixInterupted) wait();
				} catch(InterruptedException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}

		/**
		 * Stores coordinates as strings in the CachedLocation preferences, writing altitude only
		 * when the fix has one; commit writes synchronously on this worker thread.
		 */
		private void saveLocation() {
			SharedPreferences locationStore = mService.getSharedPreferences("CachedLocation", MODE_PRIVATE);
			SharedPreferences.Editor editor = locationStore.edit();

			editor.putString("Latitude", String.valueOf(mLatestLocation.getLatitude()));
			editor.putString("Longitude", String.valueOf(mLatestLocation.getLongitude()));
			if (mLatestLocation.hasAltitude()) {
				editor.putString("Altitude", String.valueOf(mLatestLocation.getAltitude()));
			}
			editor.putLong("Time", mLatestLocation.getTime());
			editor.commit();
		}

		/**
		 * Rebuilds a Location only when a longitude was saved; otherwise mLatestLocation stays
		 * null.
		 */
		private void loadLocation() {
			String longitude = null;
			SharedPreferences locationStore = mService.getSharedPreferences("CachedLocation", MODE_PRIVATE);
			longitude = locationStore.getString("Longitude", null);
			if (longitude != null) {
				String provider = locationStore.getString("Provider", "");
				mLatestLocation = new Location(provider);
				mLatestLocation.setLongitude(Double.parseDouble(locationStore.getString("Longitude", "0")));
				mLatestLocation.setLatitude(Double.parseDouble(locationStore.getString("Latitude", "0")));
				
				String altitude = locationStore.getString("Altitude", null);
				mLatestLocation.setTime(locationStore.getLong("Time", 0));
		
				if (altitude != null) {
					mLatestLocation.setAltitude(Double.parseDouble(altitude));
				}
			}
		}

		/**
		 * Asks for an enabled provider with fine accuracy and no cost; null when none matches,
		 * which skips the live request.
		 */
		private String getBestLocationProvider(LocationManager lm) {
			Criteria measurement = new Criteria();
			measurement.setAltitudeRequired(false);
			measurement.setAccuracy(Criteria.ACCURACY_FINE);
			measurement.setBearingRequired(false);
			measurement.setCostAllowed(false);
			measurement.setSpeedRequired(false);
			measurement.setPowerRequirement(Criteria.NO_REQUIREMENT);
			return (lm.getBestProvider(measurement, true));
		}

		/**
		 * Any exception from the web service call yields false, so the site's upload time stays
		 * unchanged.
		 */
		private Boolean uploadData(String address, String data) {
			//Create object for calling web service
			dsWebService ws = new dsWebService();
			ws.setBaseUrl(address);
			
			Boolean uploaded = false;
			try {
				ws.UploadData("INVENTORY", dsUtils.generateInventoryFileName(), data);
				uploaded = true;
			} catch (Exception ex) {
				
			}
			return uploaded;
		}

		private String extractUserLoginName(String fullUsername) {
			String userLoginName = fullUsername;
			String[] loginNames = fullUsername.replace('\\','/').split("/");
			if (loginNames.length > 1) {
				userLoginName = loginNames[1];
			}
			return userLoginName;
		}
	
		/**
		 * Writes the site's selection time as LastUploadTime in the short US format; errors are
		 * only logged.
		 */
		private void updateDatabase(SiteData siteData) {
			SQLiteDatabase db = null;
			try {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(InventoryService.this);
				db = dbHelper.getWritableDatabase();
				
				ContentValues values = new ContentValues();
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
				Date updateTime = new Date(siteData.getLastUploadTime());
			    String formattedDate = formatter.format(updateTime);
				values.put("LastUploadTime", formattedDate);
				
				db.update("Accounts", values,"id = " + siteData.getId(), null);
				
			} catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage());
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		
		/**
		 * Returns null for null, empty or unparseable text, which getSitesForUpdating treats as
		 * due for upload.
		 */
		private Date StringToDate(DateFormat formatter, String date){
		    Date dateObj = null;
		    if (date != null && !date.equals("")) {
			    try{
			        dateObj = formatter.parse(date);
			 
			    }catch(Exception ex) {
			    	dateObj = null;
			    }
		    }
		    return dateObj;
		}

		/**
		 * Called from the main thread by the location listener.
		 */
		public void setLatestLocation(Location loc) {
			mLatestLocation = loc;
		}

		public Location getLatestLocation() {
			return mLatestLocation;
		}
	}

	/**
	 * One account row chosen for upload; lastUploadTime is the selection time in milliseconds,
	 * written back only after success.
	 */
	public class SiteData {
		private long mId = 0;
		private String mUsername = null;
		private String mAddress = null;
		private long mLastUploadTime = 0;
		
		public SiteData(long   uid,
				        String username,
				        String address,
				        long   lastUploadTime) {
			mId = uid;
			mUsername = username;
			mAddress = address;
			mLastUploadTime = lastUploadTime;
		}
		
		public long getId() {
			return mId;
		}

		public String getUsername() {
			return mUsername;
		}
		
		public String getAddress() {
			return mAddress;
		}
		
		public long getLastUploadTime() {
			return mLastUploadTime;
		}
	}

	/**
	 * Runs on the main looper: stops further updates after the first fix, stores it, cancels the
	 * timeout and wakes the worker.
	 */
	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onLocationChanged(Location location) {
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if (lm != null) {
				lm.removeUpdates(this);
			} 
			// A fix is taken when none is held yet or when the timeout already fired.
			if (mLocationFixInterupted || mServiceHandler.getLatestLocation() == null) {
			  mServiceHandler.setLatestLocation(location);
			  mTimeoutHandler.removeCallbacks(mLocationTimeoutTask);
			  synchronized(mServiceHandler) {
				  mServiceHandler.notify();
			  }
			}
		}    
	};
	
	/**
	 * Fires on the main thread when the wait runs out: marks it interrupted, stops updates and
	 * wakes the worker so it falls back to the saved location.
	 */
	private Runnable mLocationTimeoutTask = new Runnable() {
		public void run() {
			//Timed out looking for location to update
			mLocationFixInterupted = true;
			
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if (lm != null) {
				lm.removeUpdates(mLocationListener);
				synchronized(mServiceHandler) {
				  mServiceHandler.notify();
				}
			}
	    }
	};	
}
