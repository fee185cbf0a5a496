/*
 * Collects device, app, locale, network and telephony details once in init and caches them in
 * static fields that the plain getters return; before init runs, those getters give built-in
 * defaults, nulls or zeros. The helpers that take a Context query Android services directly, and
 * init calls them in a fixed order because later steps read earlier results: crashLogDir uses
 * apkVersion, and getUUID reads deviceModel, imei and deviceSerialNumber. Telephony identifiers
 * are read only when READ_PHONE_STATE was granted at init; otherwise they come back empty or zero.
 * An install key is kept in a shared store and created when the store has none.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class GspMetaInfo {
	private static final String TAG = GspMetaInfo.class.getName();
	/**
	 * Empty until init fills it; crashLogDir is built from it.
	 */
	private static String filesDir = "";
	private static String crashLogDir = "";
	/**
	 * packageName, apkVersion and apkVersionCode hold these defaults until init overwrites them
	 * with the installed package's values.
	 */
	private static String packageName = "com.misarel.happyfish";
	private static String apkVersion = "1.3";
	private static int apkVersionCode = 10300;
	private static boolean jailbreak = false;
	
	/**
	 * The language and country defaults last only until init copies them from the default Locale.
	 */
	private static  String language = "zh";
	private static  String country = "CN";
	
	private static String machineType;
	private static String deviceName;
	private static String deviceModel;
	private static String iccid;
	private static String netOperatorName;
	private static String netOperatorNum;
	private static String macAddress;
	private static String  simCountry;
	private static String sdCardRoot;
	private static boolean phoneStatePermitted;
	private static int resolutionWidth;
	private static int resolutionHeight;
	private static String resolution;
	private static String osVersion;
	private static int sdk;
	private static int simNetworkType;
	private static int simPhoneType;
	private static String cpuAbi;
	private static String uuid;
	/**
	 * Context saved by init; the no-argument getNetworkInfo uses it, so that call needs init to
	 * have run first.
	 */
	private static Context context;
	
	/**
	 * 设备序列号
	 */
	private static String deviceSerialNumber;
	
	/**
	 * androidId
	 */
	private static String androidId;
	private static float densityIndependentPixel;  
	private static int dotsPerInch;
	private static String phoneNum;
	private static String imei;
	private static String imsi;
	private static String ipAddress;
	/**
	 * Whole hours of the default zone's raw offset, as computed in init.
	 */
	private static int timeZone;
	private static String installKey;
	
	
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
	
	public static int getNetworkInfo() {
		return getNetworkInfo(context);
	}
	
	public static float getDensityIndependentPixel() {
		return densityIndependentPixel;
	}
	
	public static int getDotsPerInch() {
		return dotsPerInch;
	}
	
	
	/**
	 * Returns an empty string without asking TelephonyManager when phone-state permission was not
	 * granted. The flag is false before init, so the same happens then; getImei, getIccid and
	 * getImsi follow the same rule.
	 */
	public static String getPhoneNum(Context context) {
		String phoneNum = "";
		if(phoneStatePermitted) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			phoneNum = tm.getLine1Number();
		}
		return phoneNum;
	}
	
	public static String getResolution() {
		return resolution;
	}

	public static String getImei(Context context){
    	String imei = "";
    	if(phoneStatePermitted) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = tm.getDeviceId();
    	}
        return imei;
    }
	
	/**
	 * Unlike the identifier getters, the country and operator queries are not gated on the
	 * permission flag.
	 */
	public static String getSimCountry(Context context) {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }
	
	public static String getNetOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
	
	public static String getNetOperatorNum(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }
    public static String getIccid(Context context) {
    	String iccid = "";
    	if(phoneStatePermitted) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        iccid = tm.getSimSerialNumber();
    	}
        return iccid;
    }
    
    public static String getImsi(Context context){
    	String imsi = "";
    	if(phoneStatePermitted) {
    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		imsi = tm.getSubscriberId();
    	}
        return imsi;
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
	 * False while cpuAbi is still null, which is the case before init.
	 */
	public static boolean isCpuArmv7a() {
		if(null == cpuAbi) return false;
		else return cpuAbi.equals("armeabi-v7a");
	}
	

	/**
	 * Fills every cached field, so it must run before the plain getters return device values. Each
	 * call re-queries everything and overwrites the previous results.
	 */
	public static void init(Context context) {
		GspMetaInfo.context = context;
		// The permission is checked by package name and set first, because every phone-state
		// helper called below consults this flag.
		phoneStatePermitted =  context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		packageName = context.getPackageName();
		apkVersion = getApkVersionName(context);
		apkVersionCode = getApkVersionCode(context);
		macAddress = getMacAddress(context);
		language = Locale.getDefault().getLanguage();
		country  = Locale.getDefault().getCountry();
		// Integer division truncates. UTC+8 gives 28800000/3600000 = 8, UTC+5:30 gives
		// 19800000/3600000 = 5, and zones west of UTC give negative hours.
		timeZone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
		filesDir = context.getFilesDir().getAbsolutePath();
		// Uses apkVersion from the line above, so version name 1.3 gives a directory ending in
		// crashlog-1.3. A null version name concatenates as crashlog-null.
		crashLogDir = filesDir + "/crashlog-" + apkVersion;
		jailbreak = isRoot();
		deviceModel = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		sdk = Build.VERSION.SDK_INT;
		machineType = Build.MODEL;
		deviceName = Build.DEVICE;
		ipAddress = getLocalIpAddress();
		phoneNum = getPhoneNum(context);
		imei = getImei(context);
		simCountry = getSimCountry(context);
		netOperatorName = getNetOperatorName(context);
		netOperatorNum = getNetOperatorNum(context);
		iccid = getIccid(context);
		imsi = getImsi(context);
		sdCardRoot = getExternalStorageDirectory();
		densityIndependentPixel = getDensityIndependentPixel(context);
		dotsPerInch = getDotsPerInch(context);
		deviceSerialNumber = getDeviceSerialNumber(context);
		androidId = getAndroidId(context);
		simNetworkType = getSimNetworkType(context);
		simPhoneType = getSimPhoneType(context);
		cpuAbi = Build.CPU_ABI;
		// Must come after deviceModel, imei and deviceSerialNumber are set, since getUUID reads
		// those static fields rather than querying again.
		uuid = getUUID(context);	
		
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
        resolutionHeight = metric.heightPixels;
        resolutionWidth = metric.widthPixels;  
        // Stores the longer side as width whatever the orientation. Height 1920 and width 1080 are
        // swapped to width 1920 and height 1080, so resolution reads 1920x1080.
        if(resolutionHeight > resolutionWidth) {
        	int tmp = resolutionWidth;
        	resolutionWidth = resolutionHeight;
        	resolutionHeight = tmp;
        }
       
        resolution = resolutionWidth + "x" + resolutionHeight;

		// Kept in the engine's own store, so the engine and GSP report the same install key.
		installKey = GspLocalSetting.getInstance().getStringValueByKeyWithEngineSameCacheFile(context);
		// When the store holds no key, a random UUID is generated and written through the same
		// store so that a later read finds it.
		if (installKey == null) {
			installKey = UUID.randomUUID().toString();
			GspLocalSetting.getInstance().setStringValueByKeyWithEngineSameCacheFile(context, installKey);
		}
	}

	public static String getInstallKey() {
		return installKey;
	}

	public static int getTimeZone() {
		return timeZone;
	}

	public static String getBeijingTimeStr() {
		return com.misarel.poseidon.MetaInfo.getBeijingTimeStr();
	}

	public static String getAppName(Context context) {
		return GspEnvironment.getInstance().getAppName(context);
	}

	public static int getIcon(Context context) {
		return GspEnvironment.getInstance().getIcon(context);
	}

	
	/**
	 * Returns true only when an su binary exists at one of three fixed paths and its listing shows
	 * an s in the first four characters. Any exception while running the command leaves the result
	 * false.
	 */
	public static boolean isRoot() {
		String binPath = "/system/bin/su";
		String xBinPath = "/system/xbin/su";
		String dataPath = "/data/bin/su";
		String executeCmd = "ls -l /%s/su";
		
		boolean rooted = false;
		boolean suFound = false;

		// The paths are checked in order, and only the first match fills the %s. For example,
		// system/bin turns the command into ls -l /system/bin/su.
		if(new File(binPath).exists()) {
			suFound = true;
			executeCmd = String.format(executeCmd, "system/bin");
		} else if(new File(xBinPath).exists()) {
			suFound = true;
			executeCmd = String.format(executeCmd, "system/xbin");
		} else if(new File(dataPath).exists()){
			suFound = true;
			executeCmd = String.format(executeCmd, "data/bin");
		}

		if(suFound) {
			Process proc = null;
			BufferedReader br = null;
			Runtime runtime = Runtime.getRuntime();
			InputStream in = null;
			try {
				proc = runtime.exec(executeCmd);
				in = proc.getInputStream();
				br = new BufferedReader(new InputStreamReader(in));
				String result;
				// Every output line is checked. For a line starting -rwsr-xr-x, the first four
				// characters -rws contain s.
				while ((result = br.readLine()) != null) {
					// an 's' in the permission column means su carries the setuid bit
					if (result.length() > 4
							&& result.substring(0, 4).contains("s")) {
						rooted = true;
					}
				}

			} catch (Exception ex) {

			} finally {
				// Errors while closing streams or destroying the process are swallowed, so they
				// cannot change the result already computed.
				try {
					if (in != null) {
						in.close();
					}
					if (br != null) {
						br.close();
					}
					if (proc != null) {
						proc.destroy();
					}
				} catch (Exception ex) {
				}
			}
		}
		return rooted;
	}
	
	/**
	 * 获取设备标识
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context){
		// Colons are stripped and letters upper-cased, so ab:cd:ef:01:23:45 becomes ABCDEF012345.
		// When there is no connection info or no address, a fixed twelve-character string is
		// returned.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info != null && info.getMacAddress() != null) {
			return info.getMacAddress().replaceAll(":", "").toUpperCase();
		}else {
			return "000000000000";
		}
	}
	
	/**
	 * 获取应用版本号
	 * @param context
	 * @return
	 */
	public static int getApkVersionCode(Context context)
	{
		// Stays 0 when the package lookup throws, because any exception is swallowed.
		int verCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			verCode = pi.versionCode;
		}catch(Exception e) {
			
		}
		
		return verCode;
	}
	
	public static String getApkVersionName(Context context) {
		// Stays null when the package lookup throws, because any exception is swallowed.
		String versionName = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	/**
	 * Returns the ConnectivityManager type constant of the active network only when that network
	 * is connected; otherwise it returns -1.
	 */
	public static int getNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		if(net != null && net.isConnected()) {
			return net.getType();
		}
		return -1;
	}	
	
	
	/**
	 * Returns the first non-loopback IPv4 address, in the order interfaces and their addresses are
	 * enumerated. IPv6 addresses are skipped, and null comes back when nothing matches or listing
	 * throws an IOException.
	 */
	public static String getLocalIpAddress() {
	      try {
	            for (Enumeration<NetworkInterface> en = NetworkInterface
	                        .getNetworkInterfaces(); en.hasMoreElements();) {
	               NetworkInterface intf = en.nextElement();
	               for (Enumeration<InetAddress> enumIpAddr = intf
	                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                  InetAddress inetAddress = enumIpAddr.nextElement();
	                  if (!inetAddress.isLoopbackAddress()) {
	                     if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                       return inetAddress.getHostAddress();
	                     }
	                  }
	               }
	            }
	         } catch (IOException ex) {
	         }
	      return null;
	   }
	
	/**
	 * Builds an identifier from the cached serial number and IMEI, so it gives a device-specific
	 * value only after init has filled those fields.
	 */
	public static String getUUID(Context context) {
		String deviceSN = deviceSerialNumber;
		// A serial that is null, empty, 0 or unknown (in any case) is dropped. Otherwise the model
		// is prefixed: model Pixel and serial AB12 give Pixel.AB12.
		if(deviceSN == null || "".equals(deviceSN) || "0".equals(deviceSN) 
				|| "unknown".equals(deviceSN.toLowerCase())) {
			deviceSN = "";
		} else {
			
			if(deviceModel != null) {
				deviceSN = deviceModel + "." + deviceSN;
			}
		}
		
		
		String imei = GspMetaInfo.imei;
		
		
		// The model prefix goes on the IMEI only when the serial was dropped, so the model appears
		// at most once in the seed. With serial AB12, the seed is Pixel.AB12 followed by the raw
		// IMEI.
		if(imei == null || "".equals(imei) || "0".equals(imei) || "000000000000000".equals(imei)
				|| "unknown".equals(imei.toLowerCase())) {
			imei = "";
		} else if("".equals(deviceSN) && deviceModel != null) {
			imei = deviceModel + "." + imei;
		}
		String seed = deviceSN + imei;
		
		// When neither value is usable, a fixed constant UUID string is returned without hashing.
		if("".equals(seed)) {
			return "00000000-0000-0000-0000-000000000000";
		}
		
		String value = "";
		try {
			// The seed is MD5-hashed here, and UUID.nameUUIDFromBytes hashes those 16 bytes again
			// with MD5 to form a version 3 UUID, which is then upper-cased. Any failure returns
			// the same fixed string as the empty-seed case.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(seed.getBytes("UTF-8"));
			byte[] result = md5.digest();
			String idString = UUID.nameUUIDFromBytes(result).toString();
			
			value = idString.toUpperCase();
		}catch(Exception e) {
			
			value = "00000000-0000-0000-0000-000000000000";
		}
		return value;
	}
	
	public static String getUuid() {
		return uuid;
	}
	
	/**
	 * Returns null unless external storage is in the mounted state, so sdCardRoot can be null
	 * after init.
	 */
	public static String getExternalStorageDirectory() {
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Returns the display's scale factor relative to the baseline density, not a pixel count.
	 */
	public static float getDensityIndependentPixel(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();  
		return displayMetrics.density;
	}
	
	public static int getDotsPerInch(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics(); 
		return displayMetrics.densityDpi;
	}
	/**
	 * 获取设备序列号
	 * @param context
	 * @return
	 */
	public static String getDeviceSerialNumber(Context context) {
		String serial = "";
		// Reads the ro.serialno system property through reflection on SystemProperties.get. Any
		// failure, including the class or method being unavailable, leaves the empty string.
		String className = "android.os.SystemProperties"; 
		try { 
			Class<?> c = Class.forName(className);
			Method get = c.getMethod("get", String.class);  
			serial = (String)get.invoke(c, "ro.serialno");  
		} catch (Exception e) {  
	        
		} 
		return serial;
	}
	
	
	
	public static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
	

	
	/**
	 * Returns 0 without the phone-state permission; otherwise it returns the TelephonyManager
	 * network type constant.
	 */
	public static int getSimNetworkType(Context context) {
		int type = 0;
		if(phoneStatePermitted) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			type = tm.getNetworkType();
		}
		return type;
	}
	
	/**
	 * Returns 0 without the phone-state permission; otherwise it returns the TelephonyManager
	 * phone type constant.
	 */
	public static int getSimPhoneType(Context context) {
		int ret = 0;
		if(phoneStatePermitted) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			ret = tm.getPhoneType();
		}
		return ret;
	}
	
}
