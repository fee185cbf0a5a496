/*
 * Gathers device, SIM, network, screen, memory and app-package details into static fields and
 * serves them through static getters. init(Context) must run before most getters return real
 * values: it stores the context, checks READ_PHONE_STATE once, then calls the per-item helper
 * methods in a fixed order and caches their results. Several methods (getNetworkInfo(),
 * getWifiState, getAvailMem, getMyMem, isAirPlaneModeOn, isSimCardAlready) instead query live
 * state through the stored context on each call, so they also depend on init. initLanguageFirst
 * can run earlier to fill only locale and time zone. Per-install and per-session identifiers are
 * also created in init.
 */
package com.misarel.poseidon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class MetaInfo {
    private static final String TAG = MetaInfo.class.getName();

    /**
     * Twelve-character fallback from getMacAddress when the Wi-Fi state permission is missing or
     * no address is reported; it has the same colon-free uppercase shape as real results.
     */
    final static String defaultMacAddress = "000000000000";

    /**
     * Empty until init fills it from the context; crashLogDir is built from it and the version
     * name.
     */
    private static String filesDir = "";

    private static String crashLogDir = "";

    private static String apkPath = "";

    /**
     * These defaults for packageName, apkVersion and apkVersionCode stand until init replaces them
     * with values read from the running package.
     */
    private static String packageName = "com.misarel.androidbubble";

    private static String apkVersion = "1.5";

    private static int apkVersionCode = 10506;

    /**
     * Kept by init and reused by the no-argument getters that query system services live; those
     * throw a NullPointerException if called before init.
     */
    private static Context context;

    private static String macAddress;

    /**
     * Defaults stay in effect until initLanguageFirst or init reads the default Locale.
     */
    private static String language = "zh";

    private static String country = "CN";

    // not dst adjusted time zone, dst adjusted is ignored
    private static int timeZone = 8;
    
    /**
     * Set in init from the subscriber ID; null before init.
     */
    private static NetOperatorType netOperatorType;

    // ---------------------CPU-------------------------
    private static int sdk;

    private static String cpuAbi;

    // -------------------memory------------------------
    private static long totalMem;

    /**
     * After init, resolutionHeight always holds the shorter screen side and resolutionWidth the
     * longer one, whatever the orientation at init time.
     */
    private static int resolutionHeight;

    private static int resolutionWidth;

    private static String resolution;

    // ------------------device---------------------------
    private static String deviceSerialNumber;

    private static String androidId;

    private static String ipAddress; // ipv4 network ip

    private static String phoneNum;

    private static String imei;

    private static String simCountry;

    private static String netOperatorName;

    private static String netOperatorNum;

    private static String iccid; // iccid in sim card

    private static String imsi; // imsi code in sim card

    private static int simNetworkType;

    private static int simPhoneType;

    private static boolean jailbreak = false;

    // ------------------version info-----------------------
    private static String osVersion;

    private static String deviceName;
    
    private static String deviceModel;

    private static String machineType;
    
    // -------------------screen info----------------------
    private static float densityIndependentPixel;
    private static int dotsPerInch;
    
    /**
     * Derived in init by getUUID from the serial number and IMEI, so it stays the same across
     * sessions as long as those inputs do.
     */
    private static String uuid;

    private static String sdCardRoot;

    // whether READ_PHONE_STATE is granted
    private static boolean phoneStatePermitted;

    /**
     * sessionUuid is random and fresh on every init call, while installKey persists in
     * SharedPreferences and newInstalled tells whether this init created it.
     */
    private static String sessionUuid;
    private static String installKey;
    private static boolean newInstalled;

    public static String getSdCardRoot() {
        return sdCardRoot;
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static String getPhoneNum() {
        return phoneNum;
    }

    public static String getImei() {
        return imei;
    }

    public static String getSimCountry() {
        return simCountry;
    }
    
    public static String getNetOperatorName() {
        return netOperatorName;
    }
    
    public static String getNetOperatorNum() {
        return netOperatorNum;
    }    
    
    public static String getIccid() {
        return iccid;
    }

    public static String getImsi() {
        return imsi;
    }

    public static String getFilesDir() {
        return filesDir;
    }

    public static String getApkPath() {
        return apkPath;
    }

    public static String getCrashLogDir() {
        return crashLogDir;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getApkVersion() {
        return apkVersion;
    }

    public static int getApkVersionCode() {
        return apkVersionCode;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getCountry() {
        return country;
    }

    public static int getTimeZone() {
        return timeZone;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getMachineType() {
        return machineType;
    }

    public static boolean isJailbreak() {
        return jailbreak;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }
    
    /**
     * Live query through the stored context; see getNetworkInfo(Context) for the return values.
     */
    public static int getNetworkInfo() {
        return getNetworkInfo(context);
    }
    
    public static int getNetworkSubType() {
        return getNetworkSubType(context);
    }

    public static float getDensityIndependentPixel() {
        return densityIndependentPixel;
    }
    
    public static int getDotsPerInch() {
        return dotsPerInch;
    }
    
    /**
     * Returns "" when phoneStatePermitted is false, which is also its state before init sets it;
     * otherwise the TelephonyManager value. The other SIM and operator getters taking a Context
     * follow the same pattern.
     */
    public static String getPhoneNum(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getLine1Number();
        } else {
            return "";
        }
    }
    
    public static String getResolution() {
        return resolution;
    }
    
    public static String getImei(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } else {
            return "";
        }
    }
    
    public static String getSimCountry(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimCountryIso();
        } else {
            return "";
        }
    }    
    
    public static String getNetOperatorName(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkOperatorName();
        } else {
            return "";
        }
    }
    
    public static String getNetOperatorNum(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkOperator();
        } else {
            return "";
        }
    }
    
    public static String getIccid(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimSerialNumber();
        } else {
            return "";
        }
    }

    public static String getImsi(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } else {
            return "";
        }
    }
    
    public static int getResolutionHeight() {
        return resolutionHeight;
    }

    public static int getResolutionWidth() {
        return resolutionWidth;
    }
    
    public static String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }
    
    public static String getAndroidId() {
        return androidId;
    }    
    
    public static int getSdk() {
        return sdk;
    }
    
    public static int getSimNetworkType() {
        return simNetworkType;
    }
    
    public static int getSimPhoneType() {
        return simPhoneType;
    }
    
    public static String getCpuAbi() {
        return cpuAbi;
    }

    /**
     * False before init, since cpuAbi is still null then.
     */
    public static boolean isCpuArmv7a() {
        return cpuAbi == null ? false : cpuAbi.equals("armeabi-v7a");
    }
    
    public static String getSessionUuid() {
        return sessionUuid;
    }
    
    public static String getInstallKey() {
        return installKey;
    }
    
    public static boolean isNewInstalled() {
        return newInstalled;
    }

    /**
     * Lets callers set language, country and time zone before a Context exists; init repeats the
     * same three reads later.
     */
    public static void initLanguageFirst() {
        // init as soon as possible
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        // getRawOffset is in milliseconds and ignores daylight saving; integer division by
        // 3,600,000 truncates toward zero, so +5:30 (19,800,000 ms) becomes 5 and -3:30 becomes
        // -3.
        timeZone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }

    public static void init(Context context) {
        MetaInfo.context = context;
        
        // Checked once here; every telephony helper called below reads this flag, so it has to be
        // set before them.
        phoneStatePermitted = context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        packageName = context.getPackageName();
        apkVersion = MetaInfo.getApkVersionName(context);
        // The version code falls back to 0, and the name to null, if the package lookup throws,
        // replacing the static defaults.
        apkVersionCode = MetaInfo.getApkVersionCode(context);
        macAddress = MetaInfo.getMacAddress(context);

        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);

        // init totalMem
        totalMem = MetaInfo.getTotalMemFromFile();

        // If getFilesDir yields null the exception is logged and both paths keep their previous
        // values, empty strings on a first run.
        try {
            filesDir = context.getFilesDir().getAbsolutePath();
            // The folder name includes the version name, so each app version gets its own crash
            // log directory.
            crashLogDir = filesDir + "/crashlog-" + apkVersion;
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        try {
            apkPath = context.getApplicationInfo().sourceDir;
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        jailbreak = isRoot();

        deviceModel = android.os.Build.MODEL;
        osVersion = android.os.Build.VERSION.RELEASE;
        sdk = android.os.Build.VERSION.SDK_INT;
        // machineType and deviceModel both come from Build.MODEL, so they always hold the same
        // string.
        machineType = android.os.Build.MODEL;
        deviceName = android.os.Build.DEVICE;
        
        // Null when no non-loopback IPv4 address exists.
        ipAddress = MetaInfo.getLocalIpAddress();
        phoneNum = MetaInfo.getPhoneNum(context);
        imei = MetaInfo.getImei(context);
        simCountry = MetaInfo.getSimCountry(context);  
        netOperatorName = MetaInfo.getNetOperatorName(context);
        netOperatorNum = MetaInfo.getNetOperatorNum(context);
        iccid = MetaInfo.getIccid(context);
        imsi = MetaInfo.getImsi(context);
        netOperatorType = MetaInfo.getNetOperatorType(context);
        sdCardRoot = MetaInfo.getExternalStorageDirectory();
        densityIndependentPixel = MetaInfo.getDensityIndependentPixel(context);
        dotsPerInch = MetaInfo.getDotsPerInch(context);
        deviceSerialNumber = MetaInfo.getDeviceSerialNumber(context);
        androidId = MetaInfo.getAndroidId(context);
        simNetworkType = MetaInfo.getSimNetworkType(context);
        simPhoneType = MetaInfo.getSimPhoneType(context);
        cpuAbi = android.os.Build.CPU_ABI;   
        
        // Must stay after the deviceSerialNumber, imei and deviceModel assignments above, because
        // getUUID reads those static fields rather than querying the device.
        uuid = MetaInfo.getUUID(context);
        
        DisplayMetrics metric = context.getResources().getDisplayMetrics();

        resolutionHeight = metric.heightPixels; // 屏幕高度（像素）
        resolutionWidth = metric.widthPixels; // 屏幕宽度（像素）
        // Normalizes to landscape: a portrait reading of 1080 wide and 1920 high is swapped, so
        // the string becomes "1920x1080".
        if (resolutionHeight > resolutionWidth) {
            int temp = resolutionWidth;
            resolutionWidth = resolutionHeight;
            resolutionHeight = temp;
        }
        resolution = resolutionWidth + "x" + resolutionHeight;

        sessionUuid = UUID.randomUUID().toString();
        
        // The preferences file name uses the packageName field set at the start of init, so it
        // follows the running package.
        SharedPreferences sp = context.getSharedPreferences(getPackageName()+".InstallInfo", Context.MODE_PRIVATE);
        installKey = sp.getString("InstallKey", null);
        // A missing key marks a first run: a random UUID is created and committed synchronously
        // before newInstalled is set, so later inits read it back and report false.
        if (installKey == null) {
            installKey = UUID.randomUUID().toString();
            sp.edit().putString("InstallKey", installKey).commit();
            newInstalled = true;
        } else {
            newInstalled = false;
        }
    }

    /**
     * Looks for an su binary in three fixed directories, checked in order, and the first hit fixes
     * which path is listed. Finding the file is not enough: the method then runs ls -l on it and
     * returns true only if an output line shows the setuid bit. Any exception while running or
     * reading the command leaves the result false.
     */
    public static boolean isRoot() {
        // %s is filled with the directory where su was found, giving for instance "ls -l
        // /system/xbin/su".
        String command = "ls -l /%s/su";
        boolean result = false;

        File file = new File("/system/bin/su");
        if (file.exists())  {
            result = true;
            command = String.format(command, "system/bin");
        } else {
            file = new File("/system/xbin/su");
            if (file.exists())  {
                result = true;
                command = String.format(command, "system/xbin");
            } else  {
                file = new File("/data/bin/su");
                if (file.exists())  {
                    result = true;
                    command = String.format(command, "data/bin");
                }
            }
        }
        
        if (result) {
            // from here on, result means "su has the setuid bit"
            result = false;
            Runtime runtime = Runtime.getRuntime();
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            Process proc = null;
            try {
                proc = runtime.exec(command);
                inputStream = proc.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;

                while ((line = bufferedReader.readLine()) != null) {

                    if (line != null && line.length() > 4) {
                        // Only the first four characters, the owner permission part, are checked:
                        // "-rwsr-xr-x" gives "-rws", which contains 's', so true; "-rwxr-xr-x"
                        // gives false. Lines of four characters or fewer are skipped.
                        if (line.substring(0, 4).contains("s")) {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Streams are closed and the process destroyed whatever happened above; errors
                // while closing are swallowed.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (proc != null) {
                        proc.destroy();
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Requires ACCESS_WIFI_STATE; a reported address such as "aa:bb:cc:dd:ee:ff" is returned as
     * "AABBCCDDEEFF".
     */
    public static String getMacAddress(Context context) {
        String result = defaultMacAddress;
        if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                result = info.getMacAddress().replaceAll(":", "").toUpperCase();
            }
        }
        return result;
    }

    /**
     * Returns 0 on any exception during the package lookup.
     */
    public static int getApkVersionCode(Context context) {
        int code = 0;

        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            code = pi.versionCode;
        } catch (Exception e) {
            // ignore, just return default value
        }

        return code;
    }

    /**
     * Despite the variable name this holds the version name; null is returned on any failure.
     */
    public static String getApkVersionName(Context context) {
        String code = null;

        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            code = pi.versionName;
        } catch (Exception e) {
            // ignore, just return default value
        }

        return code;
    }

    /**
     * Returns -1 when there is no active network or it is not connected, otherwise the
     * ConnectivityManager type constant of the active network.
     */
    public static int getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();

        if (net == null || !net.isConnected()) {
            return -1;
        }

        return net.getType();
    }

    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * non-loopback address whose text form is IPv4, skipping IPv6 ones. Returns null if none
     * matches or an IOException is thrown.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (IOException ex) {
        }
        return null;
    }
    
    /**
     * Builds a seed string from the serial number, IMEI and model cached by init and turns it into
     * an uppercase UUID string.
     */
    public static String getUUID(Context context) {
        String m = "";
        
        // The serial is used only if it is not null, "", "0" or "unknown" in any case; it gets the
        // model as prefix, so model "X1" and serial "ABC" give "X1.ABC".
        if (deviceSerialNumber != null && !"".equals(deviceSerialNumber) && !"0".equals(deviceSerialNumber) && !"unknown".equals(deviceSerialNumber.toLowerCase())) {
            m = deviceSerialNumber;
            if (deviceModel != null) {
                m = deviceModel + "." + m;
            }
        }
        
        // The IMEI passes the same checks plus a fifteen-zero value. It gets the model prefix only
        // when no serial part exists, so the model appears once: "X1.ABC" plus IMEI "123" gives
        // "X1.ABC123", while an IMEI alone gives "X1.123".
        if (imei != null && !"".equals(imei) && !"0".equals(imei) && !"000000000000000".equals(imei) && !"unknown".equals(imei.toLowerCase())) {
            String i = imei;
            if (!"".equals(m)) {
                // do nothing
            } else if (deviceModel != null) {
                i = deviceModel + "." + i;
            }
            m += i;
        }
        
        // Returned unchanged when neither the serial nor the IMEI is usable, or when hashing
        // throws.
        String uuidString = "00000000-0000-0000-0000-000000000000";
        
        if (!"".equals(m)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // The seed is MD5-hashed to 16 bytes, and UUID.nameUUIDFromBytes hashes those
                // bytes again with MD5 and sets the version-3 bits, so equal seeds always give
                // equal identifiers.
                md.update(m.getBytes("UTF-8"));
                byte[] digest = md.digest();
                
                uuidString = UUID.nameUUIDFromBytes(digest).toString().toUpperCase();
            } catch (Exception e) {
                // ignore exception
            }        
        }
        
        return uuidString;
    }
    
    public static String getUuid() {
        return uuid;
    }

    /**
     * Returns the absolute path only when the state is MEDIA_MOUNTED; a read-only or absent card
     * gives null.
     */
    public static String getExternalStorageDirectory() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return null;
        }
    }
    
    /**
     * Display scale factor relative to 160 dpi, for example 2.0 on a 320 dpi screen.
     */
    public static float getDensityIndependentPixel(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    
    public static int getDotsPerInch(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
    
    /**
     * Reads the system property ro.serialno through reflection on android.os.SystemProperties.get;
     * since that method is static, the class object passed as receiver is ignored. Any failure,
     * such as the class or method being absent, leaves "".
     */
    public static String getDeviceSerialNumber(Context context) {
        String serial = "";
        try { 
            Class<?> c=Class.forName("android.os.SystemProperties"); 
            Method get=c.getMethod("get",String.class); 
            serial = (String)(get.invoke(c, "ro.serialno")); 
        } catch(Exception e) { 
            // ignore exception
        }
        return serial;
    }
    
    public static String getAndroidId(Context context) {
        return android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
    }
    
    /**
     * Returns 0 without READ_PHONE_STATE, otherwise the TelephonyManager network type constant.
     */
    public static int getSimNetworkType(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkType();
        } else {
            return 0;
        }
    }

    public static int getSimPhoneType(Context context) {
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getPhoneType();
        } else {
            return 0;
        }
    }

    /**
     * beijing time: yyyyMMddHHmmss
     * 
     * @return yyyyMMddHHmmss
     */
    public static String getBeijingTimeStr() {
        // Calendar.MONTH is zero-based, hence the +1; every field is zero-padded, so four-digit
        // years always give a 14-digit string.
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
    
    /**
     * Returns 1 only when the Wi-Fi network is connected, 0 if it is absent or disconnected;
     * relies on the context stored by init.
     */
    public static int getWifiState() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo net = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (net == null || !net.isConnected()) {
            return 0;
        }

        return 1;
    }

    /**
     * Returns the mobile subtype only when the active, connected network is TYPE_MOBILE; Wi-Fi,
     * other types or no connection give -1.
     */
    public static int getNetworkSubType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();

        if (net == null || !net.isConnected()) {
            return -1;
        }

        switch (net.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return net.getSubtype();
            default:
                break;
        }

        return -1;
    }
    
    /**
     * Needs API 16 for MemoryInfo.totalMem, as the annotations declare; init uses
     * getTotalMemFromFile instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi") 
    public static long getTotalMem(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return outInfo.totalMem;
    }
    
    public static long getTotalMem() {
        return totalMem;
    }
    
    /**
     * Parses only the first line of /proc/meminfo, expected to look like "MemTotal: 2048000 kB":
     * the text between ':' and the first 'k' is trimmed, parsed and shifted left by 10 to turn kB
     * into bytes, here 2,097,152,000. An unreadable file or a blank line returns 0.
     */
    public static long getTotalMemFromFile() {
        BufferedReader br = null;
        String path = "/proc/meminfo";
        String content = null;
        try {
           br = new BufferedReader(new FileReader(path),8);
           String line = null;
           if ((line = br.readLine()) != null ){
              content = line;
           }
        } catch (FileNotFoundException e) {
           e.printStackTrace();
        } catch (IOException e) {
           e.printStackTrace();
        } finally {
           if (br != null){
              try {
                       br.close();
              } catch (IOException e) {
                    e.printStackTrace();
              }
           }
        }
        
        long total = 0;
        
        if (content != null&& content.trim().length() != 0) {
           int begin = content.indexOf(':');
           int end = content.indexOf('k');
           total = Long.parseLong(content.substring(begin + 1, end).trim()) << 10;
        }
        
        return total;
     }    
    
    /**
     * Available memory in bytes, fetched live through the stored context on each call.
     */
    public static long getAvailMem() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return outInfo.availMem;
    }    
    
    /**
     * getMyMemoryState fills in this process's pid, which is passed to getProcessMemoryInfo; the
     * total PSS in kB is shifted left by 10 into bytes, or 0 is returned if no info comes back.
     */
    public static long getMyMem() {
        long myMem = 0;
        ActivityManager.RunningAppProcessInfo outState = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(outState);
        
        int pids[] = new int[1];
        pids[0] = outState.pid;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo memoryInfos[] = am.getProcessMemoryInfo(pids);
        if (memoryInfos != null && memoryInfos.length >= 1) {
            Debug.MemoryInfo memoryInfo = memoryInfos[0];
            myMem = ((long)memoryInfo.getTotalPss()) << 10;
        }
        return myMem;
    }

    /**
     * Classifies the SIM operator by the first five characters of the IMSI. Each operator constant
     * carries a comma-separated list of five-character codes; NO_SIM and UNKNOWN carry none, so
     * lookups never match them.
     */
    public static enum NetOperatorType {
        NO_SIM(-1, null), UNKNOWN(0, null), CHINA_MOBILE(1, "46000,46002,46007"), CHINA_UNICOM(
                2, "46001,46006"), CHINA_TELCOM(3, "46003,46005");

        private int value;

        private String mccMncs;

        private static final int MCC_MNC_SIZE = 5;

        private NetOperatorType(int v, String s) {
            value = v;
            mccMncs = s;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null, or under five characters after trimming, gives NO_SIM. Otherwise the first five
         * characters of the untrimmed string are searched as a substring of each list in
         * declaration order; the first constant containing them wins, and no match gives UNKNOWN,
         * as for an IMSI starting "12345".
         */
        public static NetOperatorType valueOfIMSI(String imsi) {
            if (imsi == null || imsi.trim().length() < MCC_MNC_SIZE) {
                return NO_SIM;
            } else {
                String mccMnc = imsi.substring(0, MCC_MNC_SIZE);
                for (NetOperatorType n : values()) {
                    if (n.mccMncs != null && n.mccMncs.indexOf(mccMnc) >= 0) {
                        return n;
                    }
                }
                return UNKNOWN;
            }
        }
    }
    
    /**
     * Without READ_PHONE_STATE this returns UNKNOWN rather than NO_SIM, so a missing permission
     * and an unmatched operator look the same to callers.
     */
    public static NetOperatorType getNetOperatorType(Context context) {
        if (phoneStatePermitted) {        
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return NetOperatorType.valueOfIMSI(telephonyManager.getSubscriberId());
        } else {
            return NetOperatorType.UNKNOWN;
        }
    }
    
    public static NetOperatorType getNetOperatorType() {
        return netOperatorType;
    }    
    
    /**
     * Reads AIRPLANE_MODE_ON from Settings.System with 0 as default; any nonzero value counts as
     * on.
     */
    public static boolean isAirPlaneModeOn() {
        int airPlaneMode = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        return airPlaneMode != 0;
    } 
    
    /**
     * True only in SIM_STATE_READY; absent, locked or not-ready SIMs give false. Relies on the
     * context stored by init.
     */
    public static boolean isSimCardAlready() {
        TelephonyManager mtm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mtm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

}
