/*
 * Splash screen that shows a logo and waits for one animation cycle. It then prepares the on-disk
 * config files from the APK and loads the native hellolua library before starting
 * AndroidBubbleActivity. When the bundled config version differs from the cached one, a full
 * redeploy runs on an AsyncTask. Otherwise only missing config files are extracted, followed by a
 * 2-second hold. The library load sets MainActivityHolder.isExternalLibLoaded, which
 * AndroidBubbleActivity requires, and resetting its creation counter here lets that activity's
 * next onCreate count as the first. Version files on disk decide whether each extraction repeats.
 * GspEnvironment is also initialized with the credentials of the fixed platform.
 */
package com.misarel.androidbubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.misarel.android.AppPlatformInfo;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.LogUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

import ssu.vnpd.hvzxo.zsst;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
	/**
	 * Fixed enum constant name; later upper-cased and turned back into an AppPlatformInfo with
	 * valueOf to look up the GspEnvironment credentials.
	 */
	private static String PLATFORM_TYPE = AppPlatformInfo.HE_BUBBLE.name();
    public Context context = null;
    /**
     * Created with the activity, so its posted runnables run on the main thread.
     */
    private Handler mHandler = new Handler();

    private ImageView mBackgroundImageView = null;
    private ImageView mLogoImageView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.log("ExternalLib::SplashActivity::onCreate:");
        // Resetting to 0 means the AndroidBubbleActivity started from here increments it to
        // exactly 1 and passes its duplicate-creation check.
        MainActivityHolder.numAndroidBubbleActivityCreate = 0;
        
        setContentView(R.layout.splash_layout);
        context = this;
        
        mBackgroundImageView = (ImageView)findViewById(R.id.background);
        mBackgroundImageView.setBackgroundColor(Color.rgb(255, 255, 255));

        mLogoImageView = (ImageView)findViewById(R.id.heLogo);

        // Stays 0 for the static logo, so the follow-up runnable is posted with no delay.
        int delayTime = 0;
        String platform = StartupConfig.getPlatformForSharePayment();
        AnimationDrawable logoAnimation = null; 
        // Only the "th_TH" and "zh_CN_egame" platform values get frame animations; any other value
        // shows the static logo.
        if (platform.equals("th_TH")) {	
        	mLogoImageView.setImageResource(R.anim.logo_anim);
        	logoAnimation = (AnimationDrawable)mLogoImageView.getDrawable();	
        } 
        else if (platform.equals("zh_CN_egame")) {
        	mLogoImageView.setImageResource(R.anim.egame_logo_anim);
        	logoAnimation = (AnimationDrawable)mLogoImageView.getDrawable();
        }
        else {
        	mLogoImageView.setImageResource(R.drawable.logo);
        }

        if (logoAnimation != null) {
	        logoAnimation.start();
	        
	        // wait until the logo animation has played once
	        for (int i=0; i<logoAnimation.getNumberOfFrames(); i++) {
	        	// Sums every frame's duration so the runnable fires after one full cycle; e.g. 10
	        	// frames of 100 ms give a 1000 ms delay.
	        	delayTime += logoAnimation.getDuration(i);
	        }
        }
	    
	    new Handler().postDelayed(new Runnable() {

	        @Override
	        public void run() {
	            // This choice decides how the library gets loaded. The redeploy path loads it in
	            // onPostExecute with no extra wait, while the other path fills in missing config
	            // files and waits 2 seconds first.
	            if (isNeedDeployScripts()) {
	                DeployDynamicScriptsTask deploy = new DeployDynamicScriptsTask();
	                deploy.execute((String[]) null);
	            }
	            else {
	                checkMissingOfflines();
	                SplashActivity.this.delaySwitchToMainActivity();
	            }
	            
	            try{
	    			// valueOf throws IllegalArgumentException when no constant matches; the
	    			// generic catch below logs it, and the splash flow continues either way.
	    			AppPlatformInfo appinfo = AppPlatformInfo.valueOf(PLATFORM_TYPE.toUpperCase());
	    			// Both callbacks are empty, so the outcome of the module init does not affect
	    			// the splash flow.
	    			GspEnvironment.getInstance().init(SplashActivity.this, appinfo.getAppId(), appinfo.getSecretKey(), appinfo.getServerNode(), new CallbackModuleInit() {
	    				
	    				@Override
	    				public void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode errorCode,
	    						String message) {
	    				}
	    				
	    				@Override
	    				public void onAllMoudleComplete(GspErrorCode errorCode, String message) {
	    				
	    				}
	    			});
	    		} catch (GspException gspe) {
	    			Log.d("GspNotification", "init GspNotification error: " + gspe.getMessage(), gspe);
	    		} catch (Exception e) {
	    			Log.e("GspNotification", "init GspNotification error, all exception: " + e.getMessage(), e);
	    		}
	        }
	    }, delayTime);
	    
	    zsst.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps the splash up 2 more seconds on the no-redeploy path, then loads the library and
	 * starts the game activity on the main thread.
	 */
	private void delaySwitchToMainActivity() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Must run before switchToMainActivity so the flag is set before
                // AndroidBubbleActivity.onCreate reads it. If loading fails the flag stays false,
                // and that activity sends control back here.
                loadLibrary();
                switchToMainActivity();
            }
        }, 2000);
    }
    
    private void loadLibrary() {
        LogUtils.log("SplashActivity::loadLibrary::" + StartupConfig.isExternalLibLoaderEnabled());
        // StartupConfig picks between copying the .so out of the APK and loading it from a file
        // path, or loading it by name from the app's installed native libraries.
        if (StartupConfig.isExternalLibLoaderEnabled()) {
            LogUtils.log("SplashActivity::loadLibrary::extractToExternalLibAndLoad");
            try {
				extractToExternalLibAndLoad();
				// Set only when the load returned without throwing.
				MainActivityHolder.isExternalLibLoaded = true;
			} catch (Exception ex) {
                LogUtils.e("Unable to load library from external", ex);
            } catch (UnsatisfiedLinkError ex) {
                LogUtils.e("Unable to load library from external: " + ex);
            }
        }
        else {
            LogUtils.log("SplashActivity::loadLibrary::loadLibrary");
            try {
                // System.loadLibrary maps "hellolua" to libhellolua.so in the app's native library
                // directory.
                System.loadLibrary("hellolua");
                MainActivityHolder.isExternalLibLoaded = true;
            } catch (UnsatisfiedLinkError ex) {
                LogUtils.e("Unable to load library: " + ex);
            }
        }
    }
    
    private void switchToMainActivity() {
        Intent intent = new Intent(this, AndroidBubbleActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Copies the native library out of the apk when the apk version changed, then loads it.
     */
    private void extractToExternalLibAndLoad() throws IOException {
        // Resolves to an external_lib folder next to the files directory, not inside it.
        String libPath = MetaInfo.getFilesDir() +  "/../external_lib/libhellolua.so";
        File so = new File(libPath);
        File versionFile = new File(MetaInfo.getFilesDir() + "/apkversion");

        // Extraction is skipped only when both the .so and the stored version file exist and the
        // stored text equals the APK's assets/apkversion exactly.
        boolean needExtract = true;

        String apkPath = context.getApplicationInfo().sourceDir;

        ZipExtractor ze = new ZipExtractor(apkPath);
        try {
            String apkVersion = ze.extractFileToString("assets/apkversion");
        
            if (so.exists() && versionFile.exists()) {    	
            	String currVersion = FileUtils.readFileToString(versionFile);
    	        if(currVersion.equals(apkVersion)){
    	        	needExtract = false;
    	        }        
            }
        
            if(needExtract){
    	        File folder = so.getParentFile();        
    	        if (!folder.exists()) {        
    	            // mkdir creates only the last folder level; if it fails, an IOException aborts
    	            // before anything is extracted.
    	            boolean created = folder.mkdir();
    	            if (!created) {
    	                throw new IOException("Error when make folder '" + folder.getPath() + "'");
    	            }
    	        }

                String cpu = MetaInfo.getCpuAbi();
    	        String zipPath = "lib/" + cpu + "/libhellolua.so";
    	        if (!ze.exists(zipPath)) {
    	            // Falls back to the generic armeabi entry for ARM ABIs, e.g. "armeabi-v7a"
    	            // with no lib/armeabi-v7a entry. A non-ARM ABI keeps its own path.
    	            if (cpu.startsWith("arm")) {
    	                zipPath = "lib/armeabi/libhellolua.so";
    	            }
    	        }
    	        ze.extractFile(zipPath, libPath);
    	        // The version is written only after the .so was extracted. If extraction throws,
    	        // the old or missing version forces another extraction next launch.
    	        FileUtils.writeStringToFile(versionFile, apkVersion);
            }       
        } finally {
            // The APK zip is closed on every path; System.load below is reached only when nothing
            // above threw.
            ze.close();
        }
        // System.load needs the absolute file path, unlike System.loadLibrary.
        System.load(libPath);

       
    }

    /**
     * Returns false only when the cached bundle_config_version exists, can be read and equals the
     * APK's copy. A missing file, a read error, a different version or a failure to read the APK
     * asset all return true.
     */
    private boolean isNeedDeployScripts() {
    	
        AssetManager assetsManager = this.getAssets();
        String cacheVersionPath = getAssetsFolder();
        // AssetManager paths are relative to the assets folder, so this has no "assets/" prefix,
        // unlike the zip entry names used elsewhere.
        String versionPathInApk = "Assets/resource/bundle_config_version";

        try {
            String versionInApk = extractAssetsToString(assetsManager, versionPathInApk);
            File versionFile = new File(cacheVersionPath + "/bundle_config_version");
            
            if (versionFile.exists()) {
                try {
                    String versionInCache = FileUtils.readFileToString(versionFile);
                    if (versionInApk.equals(versionInCache)) {
                        return false;
                    }
                }
                catch (Exception ex) {
                    LogUtils.e("Unable to open bundle_version file", ex);
                }
                LogUtils.log("Bundle exists, upgrading");
            }
            else {
                LogUtils.log("First deploy, extracting bundle");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            
        }
        return true;     
    }
    
    /**
     * Runs when no redeploy is needed. It scans every APK entry under assets/Assets/config/ and
     * extracts only those with no file on disk yet, leaving existing files as they are.
     */
    private void checkMissingOfflines()
    {
    	String cacheVersionPath = getAssetsFolder();
    	String configFolder = "assets/Assets";
    	String assetFile = getApplicationInfo().sourceDir;
    	
    	try {
    		ZipExtractor ze = new ZipExtractor(assetFile);

    		File file = new File(cacheVersionPath);
    		String parent = file.getParent();
    		
    		String outputEntry = null;
	        Enumeration<? extends ZipEntry> entries = ze.entries();
	        while (entries.hasMoreElements()) {
	            ZipEntry entry = entries.nextElement();
	            String entryName = entry.getName();
	            
	            // only config files missing from the cache are extracted
	            if(entryName.startsWith(configFolder + "/config/")){
	            	// Maps an entry to the parent of the Assets folder, e.g.
	            	// "assets/Assets/config/a.xml" becomes "<parent>/config/a.xml".
	            	outputEntry = parent + entryName.substring(configFolder.length());   
            		
	            	File outputFile = new File(outputEntry);
            		if(!outputFile.exists() && outputEntry != null){
            			File outputFolder = new File(outputEntry).getParentFile();
            			if (!outputFolder.exists()) {
            				outputFolder.mkdirs();            				
            			}            			
            			ze.extractFile(entry, outputEntry);
            			
            		}      			
	            }			    
    		}
    		ze.close();

    		LogUtils.log("checkMissingOfflines ex");
    	} catch (IOException e) {
            e.printStackTrace();            
        }
    }
    /**
     * Full redeploy, run on the AsyncTask's worker thread. It repeats the version check, validates
     * main_config.xml when present, and extracts every config entry, overwriting existing files.
     * It then restores three state files from the cache folder, clears the Assets folder except
     * "feed", and records the new version.
     */
    private void deployDynamicScripts() {
        AssetManager assetsManager = this.getAssets();
        String cacheVersionPath = getAssetsFolder();
        String versionPathInApk = "Assets/resource/bundle_config_version";
        
        ZipExtractor ze = null;

        try {
            String versionInApk = extractAssetsToString(assetsManager, versionPathInApk);
            File versionFile = new File(cacheVersionPath + "/bundle_config_version");
            
            if (versionFile.exists()) {
                try {
                    String versionInCache = FileUtils.readFileToString(versionFile);
                    if (versionInApk.equals(versionInCache)) {
                        return;
                    }
                }
                catch (Exception ex) {
                    LogUtils.e("Unable to open bundle_version file", ex);
                }
                LogUtils.log("Bundle exists, upgrading");
            }
            else {
                LogUtils.log("First deploy, extracting bundle");
            }
            
        	Pattern resRegex = Pattern.compile("assets/Assets/resource/(\\d+\\.\\d+)/");
        	
        	String assetFile = getApplicationInfo().sourceDir; 
        	ze = new ZipExtractor(assetFile);
        	// If main_config.xml exists it must have a resolutions attribute; when none is found
        	// the exception skips all extraction and the version write, so the redeploy is tried
        	// again next launch.
        	if (ze.exists("assets/Assets/resource/main_config.xml")) {
        		String mainConfigText = ze.extractFileToString("assets/Assets/resource/main_config.xml");
        		String matchedResolution = getResolutionFromMainConfig(mainConfigText);
        		if (matchedResolution == null) {
        			throw new Exception("No resolution matches in main_config.xml");
        		}
        		LogUtils.log("Extract full bundle");
        	}
        	else {
        		LogUtils.log("Extract mini bundle");
        	}
        	
        	String dataFolder = "assets/Assets";
        	String outputEntry = null;
        	File file = new File(cacheVersionPath);
		    String parent = file.getParent();

	            Enumeration<? extends ZipEntry> entries = ze.entries();
	            while (entries.hasMoreElements()) {
	                ZipEntry entry = entries.nextElement();
	                String entryName = entry.getName();
	                
	    	            // Unlike checkMissingOfflines, existing config files are overwritten here.
	    	            if((entryName.startsWith(dataFolder + "/config/"))){
	    	            	outputEntry = parent + entryName.substring(dataFolder.length());   
	    	            	File outputFolder = new File(outputEntry).getParentFile();
	    	            	if (!outputFolder.exists()) {
	    	            		outputFolder.mkdirs();            				
	    	            	}            			
	    	            	ze.extractFile(entry, outputEntry);
	    	            }
	               
	            }   
        	
	            // These three files are copied from cache/ into config/ after extraction,
	            // replacing any extracted copies of the same name. Each result is only logged, so
	            // a failed copy does not stop the deploy.
	            String[] filenames = {"user.state", "login.offline", "install.offline"};
	            for(String name : filenames)
	            {
	            	String cachedName = parent + "/cache/" + name;
	            	
	            	String configName = parent + "/config/" + name;

	            	boolean succ = FileUtils.copyFile(cachedName, configName);
	            	LogUtils.log("@@@@@@@@@@@@@copy file, source: "+cachedName + ", target: "+configName+", result: "+succ);
	            }
			
        	// remove everything from the assets folder except the feed directory
        	File assetsDir = new File(cacheVersionPath);
        	if (assetsDir.exists() && assetsDir.isDirectory()) {
        		// Every file and subfolder of the Assets folder is removed except a directory
        		// named exactly "feed".
        		for (File subDir : assetsDir.listFiles()) {
        			boolean isNeedToDelete = true;
        			if (subDir.isDirectory() && subDir.getName().equals("feed")) {
        				isNeedToDelete = false;
        			}
        			if (isNeedToDelete) {
        				deleteDir(subDir.getPath());
        				Log.d("SplashActivity", "delete file no use :" 
        						+ subDir.getName() + "");
        			}
        		}
        	}
        	
        	// Written last, so any exception earlier leaves the old version in place and the next
        	// launch redeploys.
        	FileUtils.writeStringToFile(versionFile, versionInApk);

        } catch (Exception e) {
            LogUtils.e("Unable to extract assets from apk", e);
        } finally {
            if (ze != null) {
                try {
                    ze.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Walks the list in order and returns the first entry whose number before the first '.' is at
     * least the screen height; if none qualifies, the last entry is returned, and an empty list
     * gives null. For height 720 and ["480.320", "800.480", "1280.720"], 480 fails and "800.480"
     * is returned. A non-numeric prefix throws NumberFormatException.
     */
    static String getMatchedResolution(List<String> supportResolutions) {
    	int rHeight = MetaInfo.getResolutionHeight();
    	String matchedResolution = null;
    	
    	for (int i=0; i<supportResolutions.size(); i++) {
    		matchedResolution = supportResolutions.get(i);
    		int sHeight = Integer.parseInt(matchedResolution.split("\\.")[0]);
    		if (rHeight <= sHeight) {
    			break;
    		}
    	}
    	return matchedResolution;
    }

    /**
     * Sibling of the files directory, e.g. the parent of files with "/Assets" appended.
     */
    static String getAssetsFolder() {
        File file = new File( MetaInfo.getFilesDir() );
        return file.getParent() + "/Assets";
    }

    static String getResolutionFromMainConfig(String mainConfigText) {
    	// Only the first resolutions attribute is used; e.g. resolutions="480.320, ,800.480"
    	// yields ["480.320", "800.480"] after trimming and dropping blanks.
    	Pattern resolutionRegex = Pattern.compile("resolutions=\"([^\"]+)\"");
    	Matcher resolutionMatcher = resolutionRegex.matcher(mainConfigText);
    	
    	if (resolutionMatcher.find()) {
    		String[] ss = resolutionMatcher.group(1).split(",");
    		List<String> resolutionList = new ArrayList<String>(ss.length);
    		for (int i=0; i<ss.length; i++) {
    			String s = ss[i].trim();
    			if (s.length() > 0) {
    				resolutionList.add(s);
    			}
    		}
    		
    		return getMatchedResolution(resolutionList);
    	}
    	
    	return null;
    }

    /**
     * Reads the whole asset into a string; closeQuietly closes the stream even when open or read
     * fails, and tolerates a null stream.
     */
    static String extractAssetsToString(AssetManager assetsManager, String path) throws IOException {
        InputStream in = null;
        try {
            in = assetsManager.open(path);
            return IOUtils.toString(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * doInBackground runs the redeploy off the main thread and always returns true. onPostExecute,
     * back on the main thread, therefore always loads the library and starts the game activity,
     * even after a failed deploy.
     */
    class DeployDynamicScriptsTask extends AsyncTask<String, Integer, Boolean> {
    	

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {            
            SplashActivity.this.deployDynamicScripts();
            publishProgress(100);           
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);       
            if (result) {
                loadLibrary();
                switchToMainActivity();
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	String message = intent.getStringExtra("msg");
    	if (message != null) {
    		String id = intent.getStringExtra("id");
        	GspDcAgent.dcOnclickNotification_89(getApplicationContext(), id);
    	}    	    	
    }
    /**
     * Deletes depth-first so each directory is emptied before its own delete call; a path that
     * does not exist is left alone.
     */
    public static void deleteDir(String filePath) { 
    	File file = new File(filePath); 
    	if (file.exists()) { 
    		if (file.isDirectory()) { 
    		File[] files = file.listFiles(); 
    		for (File file2 : files) { 
    		if (file2.isDirectory()) { 
    		deleteDir(file2.getPath()); 
    		} else { 
    		file2.delete(); 
    		} 
    		} 
    		} 
    		file.delete(); 
    	} 

    	} 
 }
