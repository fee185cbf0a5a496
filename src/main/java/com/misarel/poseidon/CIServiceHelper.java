/*
 * Process-wide helper, created once by init, that reports this device to a server at baseUrl on a
 * daemon thread and then polls it for a newer app version. run first sends device details, then
 * uploads recent logcat output, a lua log and crash files, deleting each file after a successful
 * upload. After that it asks for the latest version every ten seconds until stopService sets
 * isStop. A new version is offered once in a dialog posted to the thread that created the helper.
 * Choosing Yes downloads the apk in an AsyncTask and opens the package installer. Device details
 * come from MetaInfo.
 */
package com.misarel.poseidon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

public class CIServiceHelper implements Runnable {
    static final String TAG = CIServiceHelper.class.getName();
	/**
	 * Poll period in milliseconds; the same amount is added to runningTime after each sleep.
	 */
	static final int SLEEP_INTERVAL = 10000;
	
	/**
	 * Set once by init; getInstance returns null until then.
	 */
	private static CIServiceHelper instance;
	private String baseUrl;
	private Context context;
	/**
	 * Random uppercase UUID fixed for this object's lifetime and sent with every version poll.
	 */
	private String session;
	/**
	 * volatile because stopService is called from a different thread than the one running the
	 * polling loop.
	 */
	private volatile boolean isStop;
	/**
	 * Handler() binds to the Looper of the thread that calls init, so init must run on a thread
	 * with a Looper, usually the main one, or the constructor throws.
	 */
	private Handler uiThreadHandler;
	/**
	 * Sum of the sleep intervals in milliseconds; request time is not counted. It is sent to the
	 * server in seconds.
	 */
	private int runningTime;
	/**
	 * Last version offered to the user, kept so the same version is not offered twice.
	 */
	private String currentLatest;
	
	public static CIServiceHelper getInstance() {
		return instance;
	}
	
	private CIServiceHelper(Context context, String baseUrl) {
		this.context = context;
		this.runningTime = 0;
		this.baseUrl = baseUrl;
		this.session = UUID.randomUUID().toString().toUpperCase();
		this.uiThreadHandler = new Handler();
		this.isStop = true;
	}
	
	/**
	 * Later calls return the first instance and ignore their arguments, including a different
	 * baseUrl.
	 */
	public static CIServiceHelper init(Context context, String baseUrl) throws Exception {
		if (instance == null) {
			instance = new CIServiceHelper(context, baseUrl);
		}

		return instance;
	}
	
	public boolean isServiceStop() {
		return isStop;
	}
	
	/**
	 * Each call starts a new thread, so calling it again while a loop is running gives two polling
	 * loops.
	 */
	public void startService() {
		if (baseUrl != null && baseUrl.length() > 0) {
			Log.d(TAG, "Starting Bundle Helper, baseUrl=" + baseUrl);
			isStop = false;
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
		else {
			Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
		}
	}
	
	/**
	 * The loop checks this flag only after its current sleep, so stopping takes effect within
	 * about one interval.
	 */
	public void stopService() {
		isStop = true;
	}
	
	/**
	 * Returns early when the request failed (null), when the server reports the installed version,
	 * or when this version was already offered. For example, with 1.0 installed and 1.1 on the
	 * server, the dialog appears once and later 1.1 polls do nothing.
	 */
	private void processApkVersionUpdate() {
		String latest = getLatestVersion();
		if (latest == null || latest.equals(MetaInfo.getApkVersion())) {
			return;
		}
		
		if (latest.equals(currentLatest)) {
			return;
		}
		
		currentLatest = latest;
		Log.d(TAG, "New version coming:" + latest);
		showDownloadDialogInBackground(latest);
		Log.d(TAG, "after pop new version dialog:" + latest);
	}
	
	@Override
	public void run() {
		sendLoginInfo();
		
		submitLogcatInfo();
		submitLuaLog();
		submitCrashLog();
		// Cleared before polling, so a restarted loop offers a pending version again.
		currentLatest = null;
		
		while (!isStop) {
			processApkVersionUpdate();

			// An interrupt just ends the sleep early; the loop goes on.
			try {
				Thread.sleep(SLEEP_INTERVAL);
			}
			catch (Exception ex) {
			}
			
			runningTime += SLEEP_INTERVAL;
		}
	}

	private void showDownloadDialogInBackground(final String version) {
		// Dialogs have to be built on the UI thread, so this polling thread posts the work to
		// uiThreadHandler.
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("New version arrival")
				.setMessage("New version '" + version + "' has been built, do you want to download it?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openIntentToDownload(version);
					}
				})
				.setNegativeButton("No", null)
				.show();
			 }
		});
	}
	
	/**
	 * Any exception, including one caused by a null input, yields an empty string.
	 */
	static String urlEncode(String s) {
		String encodedString = "";
		try {
			encodedString = URLEncoder.encode(s, "utf-8");
		}
		catch (Exception ex) {}
		return encodedString;
	}
	
	public void sendLoginInfo() {
		// Only machine type, device name and model are URL-encoded; the other values go into the
		// query as they are.
		String url = baseUrl + "/create_udid.php?project=" + MetaInfo.getPackageName() + "&mac=" + MetaInfo.getMacAddress() +
		             "&version=" + MetaInfo.getApkVersion() + "&hw.udid=" + MetaInfo.getMacAddress() + "&os.language=" + MetaInfo.getLanguage() +
		             "&hw.machine=" + urlEncode(MetaInfo.getMachineType()) + "&user.deviceName=" + urlEncode(MetaInfo.getDeviceName()) + "&os.version=" + MetaInfo.getOsVersion() + 
		             "&os.isJailbreak=" + (MetaInfo.isJailbreak() ? 1 : 0) + "&hw.model=" + urlEncode(MetaInfo.getDeviceModel()) +
		             "&os.countrycode=" + MetaInfo.getCountry();
		try {
			// The response body is ignored; a failure is only logged.
			HttpUtils.stringFromUrl(url);
		}
		catch (IOException ex) {
			LogUtils.e("Unable to sendLoginInfo to " + url, ex);
		}
		
	}

	public String getLatestVersion() {
		// runningTime is sent in whole seconds, so 30000 ms becomes time=30.
		String url = baseUrl + "/latestversion_session.php?project=" + MetaInfo.getPackageName() +
		             "&session=" + session + "&mac=" + MetaInfo.getMacAddress() + "&version=" +
		             MetaInfo.getApkVersion() + "&time=" + runningTime / 1000;

		String latestVer = null;
		try {
			// The whole response body is taken as the version string and later compared verbatim
			// with the installed version.
			latestVer = HttpUtils.stringFromUrl(url);
		}
		catch (Exception ex) {
			LogUtils.e("Unable to download latest version from " + url, ex);
		}
		
		return latestVer;
	}
	
	/**
	 * Null when external storage is not mounted.
	 */
	public static String getSDCardRoot() {
		return Environment.getExternalStorageState().equals(
    			Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	/**
	 * Uses the app's files directory when external storage is unavailable.
	 */
	private String getSDCardPath() {
        String sdroot = getSDCardRoot();
        if (sdroot == null || sdroot.length() == 0) {
        	sdroot = MetaInfo.getFilesDir();
        }
        
		return sdroot + "/tmp/poseidon";
	}
	
	private static void showDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	/**
	 * doInBackground fetches url into file off the UI thread. onPostExecute then runs on the UI
	 * thread and either launches the installer or shows a failure dialog.
	 */
	static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;
		private String url;
		private String file;
		
		public DownloadApkTask(Context context, String url, String file) {
			this.context = context;
			this.url = url;
			this.file = file;
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// No progress listener is passed, so publishProgress is never called and
				// onProgressUpdate never runs.
				HttpUtils.downloadFromUrl(url, file);
			}
			catch (Exception ex) {
				LogUtils.e("Unable to download latest version apk", ex);
				return false;
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				// Readable, not writable, by the package installer.
				new File(file).setReadable(true, false);
				// ACTION_VIEW with the apk MIME type hands the file URI to the package installer.
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
				context.startActivity(i);
			}
			else {
				showDialog(context, "New version download failure", "Unable to download apk from " + url);
			}
		}
	}

	private void openIntentToDownload(String version) {
		// The app's own folder: no other app can replace the apk before it is installed.
		File folder = new File(MetaInfo.getFilesDir());
        if (!folder.exists()) {
        	if (!folder.mkdirs()) {
        		showDialog(context, "New version download failure", "Unable to mkdir temp folders for downloading");
				return;
        	}
        }
		
	    // The same file name is used for each package, so each download overwrites the previous
	    // apk.
	    String apkFile = folder + "/" + MetaInfo.getPackageName() + ".apk";
		// Builds, for example, baseUrl/projects/<package>/<version>/<package>.apk.
		String url = baseUrl + "/projects/" + MetaInfo.getPackageName() + "/" + version + "/" + MetaInfo.getPackageName() + ".apk";
		// AsyncTask.execute must be called on the UI thread; here it is, because this method runs
		// from the dialog's click listener.
		try {
			(new DownloadApkTask(context, url, apkFile)).execute();
		}
		catch (Exception ex) {
			LogUtils.e("Unable to download version apk file from " + url, ex);
		}
	}

	private void submitLogcatInfo() {
        byte[] buf;
        Process process = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			// -t 2000 dumps the last 2000 lines with timestamps and exits, so reading to the end
			// of the stream terminates.
			process = Runtime.getRuntime().exec(new String[] {"logcat", "-t", "2000", "-v", "time"});
			InputStream is = process.getInputStream();
			byte[] data = new byte[4096];
			int len = 0;
			while ((len = is.read(data)) > 0) {
				bout.write(data, 0, len);
			}
			
			buf = bout.toByteArray();
			bout.close();
		}
		catch (IOException ex) {
			LogUtils.e("Unable to get logcat info", ex);
			return;
		}
		finally {
			// The process is destroyed on both the success and the failure path.
			if (process != null) {
				process.destroy();
			}
		}
		
		// Nothing is posted when logcat produced no output.
		if (buf.length != 0) {
			// The upload name uses the current time in seconds, as in helog.<seconds>.log.
			long lastModified = System.currentTimeMillis() / 1000;
			String url = baseUrl +
					"/log.php?project=" + MetaInfo.getPackageName() +
					"&mac=" + MetaInfo.getMacAddress() +
					"&version=" + MetaInfo.getApkVersion() +
					"&file=helog." + lastModified + ".log";

			try {
				HttpUtils.stringFromPost(url, buf);
			}
			catch (Exception ex) {
				LogUtils.e("Unable to post logcat info to " + url, ex);
			}
		}
	}
        
	private void submitLuaLog() {
		String filesDir = MetaInfo.getFilesDir();
		if (filesDir == null) {
			return;
		}
		
		// The path points to an errorlogs folder beside the files directory, under its parent.
		File file = new File(filesDir + "/../errorlogs/lua.log");
		if (file.exists() == false) {
			return;
		}
		
		long lastModifiedTime = file.lastModified() / 1000;
		String macAddress = MetaInfo.getMacAddress();
		String name = "lua." + lastModifiedTime + ".log";
		String url = baseUrl + "/log.php?file=" + name + "&mac=" + macAddress 
				+ "&project=" + MetaInfo.getPackageName()
				+ "&version=" + MetaInfo.getApkVersion();
		try {
			byte[] buf = FileUtils.readFileToBytes(file);
			HttpUtils.stringFromPost(url, buf);
			Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]");
			// Deleted only after a successful post, so a failed upload is retried on the next run.
			file.delete();
		} catch (Exception ex) {
			LogUtils.e("Unable to upload lua log to " + url, ex);
		}
	}
	
	private void submitCrashLog() {
		submitJavaCrashLog();
		submitNativeCrashLog();
	}
	
	private void submitJavaCrashLog() {
		String filesDir = MetaInfo.getFilesDir();
		if (filesDir == null) {
			return;
		}
		
		File folder = new File(filesDir);
				
		//find all .stacktrace file
		File[] listOfFiles = folder.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(".stacktrace");
		    }
		});
		if (listOfFiles == null) {
			return;
		}
		
		for (File file : listOfFiles) {
			try {
				String macAddress = MetaInfo.getMacAddress();
				String md5 = FileUtils.getFileMd5(file);
				// The name comes from the file's content hash, not its time, and this URL carries
				// no version parameter.
				String name = "java.crash." + md5 + ".log";
				String url = baseUrl + "/log.php?file=" + name + "&mac=" + macAddress + "&project=" + MetaInfo.getPackageName();

				byte[] buf = FileUtils.readFileToBytes(file);
				HttpUtils.stringFromPost(url, buf);
				Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]");
				
				file.delete();
			}
			catch (Exception ex) {
				LogUtils.e("Unable to handle java crash file:" + file.getName(), ex);
			}
		}
	}
	
	private void submitNativeCrashLog() {
		String crashLogDir = MetaInfo.getCrashLogDir();
		if (crashLogDir == null) {
			return;
		}

		File folder = new File(crashLogDir);		
		// Every entry in the crash folder is uploaded, with no filter on its name.
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) {
			return;
		}
		
		for (File file : listOfFiles) {
			// Files modified within the same second get the same upload name.
			long lastModified = file.lastModified() / 1000;
			String url = baseUrl +
					"/log.php?project=" + MetaInfo.getPackageName() + 
					"&mac=" + MetaInfo.getMacAddress() +
					"&version=" + MetaInfo.getApkVersion() +
					"&file=android.crash." + lastModified + ".log";

			try {
				byte[] content = FileUtils.readFileToBytes(file);
				HttpUtils.stringFromPost(url, content);
				file.delete();
			} catch (Exception ex) {
				LogUtils.e("Unable to upload crash dump to " + url, ex);
			}
		}
	}
}
