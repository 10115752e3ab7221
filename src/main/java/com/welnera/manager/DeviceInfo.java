/*
 * Gathers device facts (display, memory, CPU, storage, Wi-Fi, Bluetooth, cameras, installed apps,
 * telephony and system identifiers) from the Context given to the constructor and returns them as
 * strings or small holder objects. Each public getter stands alone and reads only the stored
 * context and platform APIs, so they may be called in any order. Several go through helpers:
 * getMemInfo uses parseLine, getCameraInfo tries getCameraInfoEx before opening the default
 * camera, getInstalledApps filters system apps with isIncludedApp, and getProduct reuses
 * getBlueToothInfo. Many failures are caught, leaving holders with their default field values or
 * strings set to "".
 */
package com.welnera.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    private static final String TAG = "DeviceInfo";
    /**
     * getAndroid_id treats an ID equal to this constant the same as a null ID and returns "" for
     * both.
     */
    private static final String NULL_ANDROID_ID	= "000000000000000";


    /**
     * The only state the object keeps; every getter reaches system services, resources and the
     * package manager through it.
     */
    private Context context							= null;

    public DeviceInfo(Context c) {
        context = c;
    }

    /**
     * Fills a new DisplayMetrics from the window manager's default display, so each call returns a
     * fresh snapshot.
     */
    public DisplayMetrics getDisplay() {
        DisplayMetrics display = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(display);
        return display;
    }

    /**
     * Runs cat on /proc/meminfo and reads only the first two lines, turning their kB values into
     * whole megabytes; fields not read stay 0.
     */
    public MemInfo getMemInfo() {
        MemInfo memInfo = new MemInfo();
        try {
            String[] args = new String[] {"/system/bin/cat", "/proc/meminfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader buffReader = new BufferedReader(reader);
            // First line is MemTotal, second is MemFree (values in kB)
            String line = buffReader.readLine();
            if (line != null) {
                // For "MemTotal:  2048000 kB", parseLine yields "2048000", and 2048000 / 1024.0 =
                // 2000.0 rounds to 2000 MB.
                memInfo.totalMem = (int) Math.round(Integer.parseInt(parseLine(line)) / 1024.0);
            }
            line = buffReader.readLine();
            if (line != null) {
                memInfo.freeMem = (int) Math.round(Integer.parseInt(parseLine(line)) / 1024.0);
            }
            // Reached only when both reads succeed; an IOException jumps to the catch and leaves
            // the remaining fields at 0.
            buffReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return memInfo;
    }

    /**
     * Keeps the text after the first colon of the first /proc/cpuinfo line, e.g. "Processor :
     * ARMv7 Processor rev 0 (v7l)" gives "ARMv7 Processor rev 0 (v7l)"; without a colon the name
     * stays "".
     */
    public CpuInfo getCpuInfo() {
        CpuInfo cpuInfo = new CpuInfo();
        try {
            String[] args = new String[] {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader buffReader = new BufferedReader(reader);
            String line = buffReader.readLine();
            if (line != null) {
                String[] toks = line.split(":");
                if (toks.length >= 2) {
                    cpuInfo.name = toks[1].trim();
                }
            }
            buffReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return cpuInfo;
    }

    /**
     * Reports external storage only when it is mounted, read-only included; internal storage from
     * the data directory is always measured. All sizes are whole megabytes.
     */
    public StorageInfo getStorageInfo() {
        StorageInfo storage = new StorageInfo();
        String state = Environment.getExternalStorageState();
        storage.hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (storage.hasExternalStorage) {
            File dir = Environment.getExternalStorageDirectory();
            storage.externalPath = dir.getPath();
            StatFs stat = new StatFs(dir.getPath());
            @SuppressWarnings("deprecation")
            long totalBlocks = stat.getBlockCount(), blockSize = stat.getBlockSize(), availableBlocks = stat.getAvailableBlocks();
            // For 1,000,000 blocks of 4096 bytes: 4,096,000,000 / 1,048,576 = 3906.25, which
            // rounds to 3906 MB.
            storage.externalSize = (int) Math.round(totalBlocks * blockSize / (1024.0 * 1024));
            storage.externalFree = (int) Math.round(availableBlocks * blockSize / (1024.0 * 1024));
        }
        File dir = Environment.getDataDirectory();
        storage.internalPath = dir.getPath();
        StatFs stat = new StatFs(dir.getPath());
        @SuppressWarnings("deprecation")
        long totalBlocks = stat.getBlockCount(), blockSize = stat.getBlockSize(), availableBlocks = stat.getAvailableBlocks();
        // The products are kept as long because block count times block size can exceed the int
        // range before the division brings them down to megabytes.
        long iSize = totalBlocks * blockSize;
        long iFree = availableBlocks * blockSize;
        storage.internalSize = (int) Math.round(iSize / (1024.0 * 1024));
        storage.internalFree = (int) Math.round(iFree / (1024.0 * 1024));
        return storage;
    }

    /**
     * Fills a WifiNetInfo from the current connection; if the Wi-Fi service or its connection info
     * is null, every field keeps its default.
     */
    public WifiNetInfo getWifiNetInfo() {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiNetInfo wifi = new WifiNetInfo();
        if (wifiMan != null) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null) {
                // Set whenever connection info is returned, without checking the adapter state.
                wifi.wifiEnabled = true;
                String macAddr = wifiInf.getMacAddress();
                // getLinkSpeed reports Mbps, so 72 becomes 72,000,000 bits per second.
                wifi.speed = wifiInf.getLinkSpeed() * 1000000L;
                if (wifiInf.getSSID()!=null) {
                    wifi.SSID = wifiInf.getSSID();
                }
                if (wifiInf.getBSSID()!=null) {
                    wifi.BSSID = wifiInf.getBSSID();
                    // MAC-style strings are upper-cased with dashes, so "aa:bb:cc:dd:ee:ff"
                    // becomes "AA-BB-CC-DD-EE-FF".
                    wifi.BSSID = wifi.BSSID.toUpperCase().replace(':', '-');
                }
                if (macAddr!=null) {
                    wifi.macAddress = macAddr.toUpperCase().replace(':', '-');
                }
                DhcpInfo dhcpInf = wifiMan.getDhcpInfo();
                // A non-zero DHCP server address selects the DHCP branch, which takes the address,
                // mask, gateway and DNS values from the lease; each value that is 0 is left as "".
                if (dhcpInf.serverAddress!=0) {
                    if (dhcpInf.ipAddress!=0) {
                        wifi.ipAddress = Formatter.formatIpAddress(dhcpInf.ipAddress);
                    }
                    if (dhcpInf.netmask!=0) {
                        wifi.subnetAdress = Formatter.formatIpAddress(dhcpInf.netmask);
                        wifi.netAddress = Formatter.formatIpAddress((dhcpInf.ipAddress & dhcpInf.netmask));
                    }
                    if (dhcpInf.gateway!=0) {
                        wifi.defaultGateway = Formatter.formatIpAddress(dhcpInf.gateway);
                    }
                    if (dhcpInf.dns1!=0) {
                        wifi.dns1 = Formatter.formatIpAddress(dhcpInf.dns1);
                    }
                    if (dhcpInf.dns2!=0) {
                        wifi.dns2 = Formatter.formatIpAddress(dhcpInf.dns2);
                    }
                    wifi.dhcpEnabled = true;
                    wifi.dhcpServer = Formatter.formatIpAddress(dhcpInf.serverAddress);
                } else {
                    // Without a DHCP server only the address from WifiInfo is used; mask, gateway
                    // and DNS stay "".
                    int ip = wifiInf.getIpAddress();
                    if (ip!=0) {
                        wifi.ipAddress = Formatter.formatIpAddress(ip);
                    }
                }
            }
        }
        return wifi;
    }


    /**
     * Bluetooth details are read only when the context is an Activity; any other context returns
     * the defaults.
     */
    public BlueToothInfo getBlueToothInfo() {
        BlueToothInfo bt = new BlueToothInfo();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // queues it, so the fields are set before this method returns only in the first case.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String s;
                    BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();
                    if (b!=null) {
                        bt.btEnabled = b.isEnabled();
                        s = b.getName();
                        if (s != null) {
                            bt.name = s;
                        }
                        s = b.getAddress();
                        if (s != null) {
                            bt.macAddress = s.toUpperCase().replace(':', '-');
                        }
                    } else {
                        bt.btEnabled = false;
                        bt.macAddress = "";
                    }
                }
            });
        }
        return bt;
    }

    /**
     * Prefers the per-camera list from getCameraInfoEx; when that returns null, it opens the
     * default camera and reports its current picture size as a single entry.
     */
    public List<CameraInfo> getCameraInfo() {
        List<CameraInfo> cameras = new ArrayList<CameraInfo>();
        Camera camera = null;
        try {
            List<CameraInfo> tmp = getCameraInfoEx();
            if (tmp!=null) {
                cameras.addAll(tmp);
            } else {
                // Fall back to the default camera only
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPictureSize();
                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.pictureHeight = size.height;
                cameraInfo.pictureWidth = size.width;
                // Megapixels use 2^20 pixels, so 2592 x 1944 = 5,038,848 pixels gives about 4.81.
                cameraInfo.megapixels = (size.height * size.width) / (1024.0 * 1024);
                cameraInfo.hasCamera = true;
                cameras.add(cameraInfo);
            }
        } catch (Exception e) {
        } finally {
            if (camera!=null) {
                camera.release();
            }
        }

        return cameras;
    }

    /**
     * Lists non-system apps plus system apps whose process name matches an entry of the
     * included_system_apps resource, sorted by label.
     */
    public List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        String[] includedSystemApps = context.getResources().getStringArray(R.array.included_system_apps);

        for (ApplicationInfo appInfo : packages){
            // System apps are skipped unless explicitly included
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || isIncludedApp(appInfo.processName, includedSystemApps)) {
                PackageInfo pi = null;
                try {
                    // If the package cannot be found, pi stays null and the app is still added,
                    // with version and times left at their defaults.
                    pi = pm.getPackageInfo(appInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                AppInfo app = new AppInfo();
                app.flags = appInfo.flags;
                if (appInfo.processName!=null) {
                    app.processName = appInfo.processName;
                }
                app.name = (String) pm.getApplicationLabel(appInfo);
                if (pi != null && pi.versionName != null) {
                    app.version = pi.versionName;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
                        try {
                            // The install and update times are read by reflection and only when a
                            // version name exists; a missing field is logged and other errors
                            // leave both times at 0.
                            Field f = PackageInfo.class.getField("lastUpdateTime");
                            app.lastUpdateTime = f.getLong(pi);
                            f = PackageInfo.class.getField("firstInstallTime");
                            app.firstInstallTime = f.getLong(pi);
                        } catch (NoSuchFieldException e) {
                            Log.w(TAG, e.getMessage());
                        } catch(Exception e) {
                        }
                    }
                }
                apps.add(app);
            }
        }
        // Uses AppInfo.compareTo, so the order is by label ignoring case.
        Collections.sort(apps);
        return apps;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Uses the Bluetooth adapter name when getBlueToothInfo has filled a non-empty one, otherwise
     * Build.PRODUCT.
     */
    public String getProduct() {
        String product;
        BlueToothInfo bt = getBlueToothInfo();
        if (bt.name!=null && !bt.name.equals("")) {
            product = bt.name;
        } else {
            product = Build.PRODUCT;
        }
        return product;
    }

    public int getKeyboard() {
        return context.getResources().getConfiguration().keyboard;
    }

    /**
     * Calls the static get(String) of android.os.SystemProperties by reflection, so the receiver
     * passed to invoke is ignored.
     */
    public String getSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String)get.invoke(c, "ro.serialno");
            // An exception anywhere in the lookup, including a null result reaching toUpperCase,
            // leaves serial null so "" is returned.
            serial = serial.toUpperCase();
        } catch (Exception e) {
        }
        if (serial==null) {
            serial = "";
        }
        return serial;
    }

    /**
     * Same reflective lookup as getSerialNumber for the hardware property, without upper-casing;
     * any failure yields "".
     */
    public String getHardware() {
        String hardware = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            hardware = (String)get.invoke(c, "ro.hardware");
        } catch (Exception e) {
        }
        if (hardware==null) {
            hardware = "";
        }
        return hardware;
    }

    /**
     * A null line number becomes "" before upper-casing, so the result is never null.
     */
    public String getPhoneNumber() {
        String pnr = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        pnr = telephonyManager.getLine1Number();
        if (pnr==null) {
            pnr = "";
        }
        pnr = pnr.toUpperCase();
        return pnr;
    }

    /**
     * Same pattern as getPhoneNumber for the device ID: null becomes "", otherwise the value is
     * upper-cased.
     */
    public String getIMEI() {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        if (imei==null) {
            imei = "";
        }
        imei = imei.toUpperCase();
        return imei;
    }

    /**
     * Reads the secure-settings ID; a null ID or one equal to NULL_ANDROID_ID becomes "", and any
     * other is upper-cased.
     */
    public String getAndroid_id() {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null || android_id.equals(NULL_ANDROID_ID)) {
            android_id = "";
        }
        android_id = android_id.toUpperCase();
        return android_id;
    }

    /**
     * Must equal the last index of CODE_NAMES (24 for its 25 entries); raising one without
     * extending the other would index past the array.
     */
    private static final int HIGHEST_API_LEVEL = 24;
    private static final String[] CODE_NAMES = {"", "1.0", "1.1", "Cupcake", "Donut",
        "Eclair", "Eclair", "Eclair", "Froyo", "Gingerbread",
        "Gingerbread", "Honeycomb", "Honeycomb", "Honeycomb",
        "Ice Cream Sandwich", "Ice Cream Sandwich", "Jelly Bean", "Jelly Bean",
        "Jelly Bean", "KitKat", "KitKat", "Lollipop", "Lollipop",
        "Marshmallow","Nougat"
        };
    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getOSName() {
        // SDK_INT 23 gives CODE_NAMES[23], "Marshmallow"; any level above HIGHEST_API_LEVEL gives
        // "".
        return android.os.Build.VERSION.SDK_INT <= HIGHEST_API_LEVEL ? CODE_NAMES[android.os.Build.VERSION.SDK_INT] : "";
    }

    /**
     * Reflective lookup of the product version property, returning "" when the class, method or
     * value is missing.
     */
    public String getSystemVersion() {
        String ver = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            ver = (String)get.invoke(c, "ro.product.version");
        } catch (Exception e) {
        }
        if (ver==null) {
            ver = "";
        }
        return ver;
    }

    /**
     * Each field keeps "" when the telephony manager returns null for it; unlike getIMEI, values
     * are not upper-cased here.
     */
    public TelephonyInfo getTelephonyInfo() {
        TelephonyInfo telephonyInfo = new TelephonyInfo();
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmp = manager.getNetworkOperatorName();
        if (tmp!=null) {
            telephonyInfo.networkOperatorName = tmp;
        }
        tmp = manager.getLine1Number();
        if (tmp != null) {
            telephonyInfo.number = tmp;
        }
        tmp = manager.getSimOperatorName();
        if (tmp != null) {
            telephonyInfo.simOperatorName = tmp;
        }
        tmp = manager.getDeviceId();
        if (tmp != null) {
            telephonyInfo.imei = tmp;
        }

        return telephonyInfo;
    }


    /**
     * Looks up one package by name; if it is not installed, the stack trace is printed and the
     * AppInfo keeps its "" defaults.
     */
    @SuppressWarnings("deprecation")
    public AppInfo getAppInfo(String packageName) {
        PackageManager pm = context.getPackageManager();
        AppInfo app = new AppInfo();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            if (pInfo.applicationInfo!=null) {
                app.name = (String) pm.getApplicationLabel(pInfo.applicationInfo);
                app.processName = pInfo.applicationInfo.processName;
            }
            app.version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app;
    }



    /**
     * Returns the first word after the first colon: "MemFree:  512000 kB" gives "512000"; a line
     * without a colon gives "".
     */
    private String parseLine(String line) {
        if (line != null) {
            String[] toks = line.split(":");
            if (toks.length >= 2) {
                return toks[1].trim().split(" ")[0];
            }
        }
        return "";
    }

    // Uses reflection so the multi-camera API is only touched where it exists; returns null on failure
    private List<CameraInfo> getCameraInfoEx() {
        List<CameraInfo> crs = new ArrayList<CameraInfo>();
        Camera camera = null;
        try {
            // Camera methods are found by reflection and called with a null receiver because they
            // are static.
            Method method = Camera.class.getDeclaredMethod ("getNumberOfCameras", (Class<?>[])null);
            int nrOfCameras = (Integer)method.invoke(null);

            for(int i = 0; i < nrOfCameras; i++) {
                Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
                Object cameraInfoObject = cameraInfoClass.newInstance();

                // Each camera is opened, queried and released before the next index is opened, so
                // at most one is held at a time.
                method = Camera.class.getDeclaredMethod("open", new Class[]{int.class});
                camera = (Camera)method.invoke(null, i);

                method = Camera.class.getDeclaredMethod("getCameraInfo", int.class, cameraInfoClass);
                method.invoke(null, i, cameraInfoObject);

                Field field = cameraInfoClass.getDeclaredField("facing");
                // The facing value is compared below with CameraInfo.CAMERA_LOCATION_BACK.
                int location = field.getInt(cameraInfoObject);

                Camera.Parameters params = camera.getParameters();

                // Pick the largest supported picture size
                List<Camera.Size> lstSizes = params.getSupportedPictureSizes();
                int res = 0, height = 0, width = 0;
                // For sizes 640x480 (307,200) and 1920x1080 (2,073,600), the larger wins, giving
                // about 1.98 megapixels; an empty list leaves res, height and width at 0.
                for(Camera.Size size : lstSizes){
                    int currRes = size.height * size.width;
                    if(res < currRes) {
                        res = currRes;
                        height = size.height;
                        width = size.width;
                    }
                }
                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.cameraLocation = location;
                cameraInfo.pictureHeight = height;
                cameraInfo.pictureWidth = width;
                cameraInfo.megapixels = res / (1024.0 * 1024);
                cameraInfo.hasCamera = true;
                camera.release();
                camera = null;

                // Back cameras go to the front of the list
                if (cameraInfo.cameraLocation == CameraInfo.CAMERA_LOCATION_BACK) {
                    // Inserting at index 0 puts back cameras first, with a later back camera ahead
                    // of an earlier one.
                    crs.add(0, cameraInfo);
                } else {
                    crs.add(cameraInfo);
                }
            }
        } catch (Exception e) {
            // Any failure, even after some cameras were read, discards the whole list so
            // getCameraInfo falls back to the default camera. A camera still open is released.
            if (camera != null) camera.release();
            crs = null;
        }
        return crs;
    }

    /**
     * Matches when processName starts with an entry plus a dot, so "com.example" includes
     * "com.example.app" but not "com.examplefoo".
     */
    private boolean isIncludedApp(String processName, String[] includedApps) {
        boolean include = false;
        for (String appName: includedApps) {
            if (processName.startsWith(appName+'.')) {
                include = true;
                break;
            }
        }
        return include;
    }

    /**
     * Holds one app's label, version, process name, install times and flags; compareTo orders by
     * label ignoring case, which is what Collections.sort in getInstalledApps uses.
     */
    public class AppInfo implements Comparable<AppInfo> {
        public String name = "",
            version = "",
            processName = "";
        public long firstInstallTime = 0,
            lastUpdateTime = 0;
        public int flags = 0;

        @Override
        public int compareTo(AppInfo appInfo) {
            return this.name.compareToIgnoreCase(appInfo.name);
        }

    }

    /**
     * Both values are whole megabytes and stay 0 when /proc/meminfo could not be read.
     */
    public class MemInfo {
        public int freeMem = 0, totalMem = 0;
    }


    public class CpuInfo {
        public String name = "";
    }


    /**
     * Sizes are whole megabytes; the external fields keep their defaults unless hasExternalStorage
     * is true.
     */
    public class StorageInfo {
        String internalPath = "";
        int internalSize = 0, internalFree = 0;
        boolean hasExternalStorage = false;
        String externalPath = "";
        int externalSize = 0, externalFree = 0;
    }


    /**
     * Static, so it can be created without a DeviceInfo; cameraLocation is compared with
     * CAMERA_LOCATION_BACK, and hasCamera is true on every entry the camera methods add.
     */
    public static class CameraInfo {
        public static int CAMERA_LOCATION_BACK = 0,
            CAMERA_LOCATION_FRONT = 1;
        public int cameraLocation = 0,
            pictureHeight, pictureWidth;
        public double megapixels;
        public boolean hasCamera = false;
    }


    public class TelephonyInfo {
        public String simOperatorName = "",
            number = "",
            networkOperatorName ="",
            imei = "";
    }


    /**
     * Addresses are dotted strings and "" when unknown; speed is in bits per second and the MAC
     * and BSSID use upper-case dashed form.
     */
    public class WifiNetInfo {
        boolean wifiEnabled = false;
        String ipAddress = "",
            macAddress = "",
            netAddress = "",
            subnetAdress = "",
            defaultGateway = "",
            dns1 = "",
            dns2 = "";
        boolean dhcpEnabled = false;
        String dhcpServer = "";
        String SSID  = "";
        String BSSID = "";
        long speed = 0;
    }


    /**
     * Filled by getBlueToothInfo; macAddress uses upper-case dashed form, and the name is also
     * read by getProduct.
     */
    public class BlueToothInfo {
        boolean btEnabled = false;
        String name = "";
        String macAddress = "";
    }



}
