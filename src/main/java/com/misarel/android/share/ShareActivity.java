/*
 * Shares a picture with text through an agent chosen by a numeric type. Static init must run
 * first: it stores the platform and the feed directory and builds only the agents for the
 * platform's locale prefix. share then reads its parameter map and settles on a picture. That
 * picture is a fresh screenshot, a processed copy of a local file kept in the feed folder, or a
 * URL passed unchanged. share then hands the picture and callback to the matching agent. Files in
 * the feed folder other than the one just used are deleted on each local-picture share.
 */
package com.misarel.android.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.misarel.android.PlatformConnection;
import com.misarel.android.share.facebook.DealwithImage;
import com.misarel.android.share.facebook.FacebookAgent;
import com.misarel.android.share.sinaweibo.SinaWeiboAgent;
import com.misarel.android.share.weixin.WeiXinAgent;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShareActivity {
	private static final String TAG = "ShareActivity";
    /**
     * Default feed id; when the feed id equals it, the picture name gets a levelId prefix and
     * combineImages is applied.
     */
    private static final int kWin_level_usual_1 = 1001;
    private static Context mainContext;
    /**
     * Type codes are compared by equality, so a combined value such as 3 matches none and share
     * does nothing.
     */
    private static final int SINA_WEIBO = 1;
    private static final int WEI_XIN = 2;
    private static final int FACEBOOK = 4;
    private static SinaWeiboAgent weiboAgent;
    private static WeiXinAgent weiXinAgent;
    private static FacebookAgent facebookAgent;
    /**
     * Set by init; processed pictures and screenshots are written to its "feed/" subfolder.
     */
    public static String feedFilePath;
    public static String sharePlatform;
	public static void init(Context context,Bundle savedInstanceState, String platform) {
		Log.d(TAG, "-------ShareActivity init , platform :" + platform);
		
		sharePlatform = platform;
		mainContext = context;
		feedFilePath = context.getFilesDir().getParent()+"/Assets/resource/";
		DealwithImage.init(mainContext);
		// share uses the agent for the requested type unchecked, so that type must belong to the
		// prefix initialised here: zh_CN builds the two Chinese agents, th_TH the Facebook one,
		// any other prefix none.
		if (platform.startsWith("zh_CN")) {
			weiboAgent = new SinaWeiboAgent(context);
			weiXinAgent = new WeiXinAgent(context);
		} else if (platform.startsWith("th_TH")) {
			initFacebook(context,savedInstanceState);
		}
	}
	public static void initFacebook(Context context,Bundle savedInstanceState) {
		Log.d(TAG, "-------facebookShareActivity init");
		facebookAgent = new FacebookAgent(context,savedInstanceState);
		PlatformConnection.getInstance().initConnectInstance(facebookAgent);
	}

	public void share(Map<String, Object> param,InvokeCallback callback) {
		
		Log.d(TAG, "ready to share!!!" + param);
		// Returns without calling callback, so the caller gets no result for an empty request.
		if (param == null || param.isEmpty())
			return;
		
		int type = 0;
		if (param.containsKey(ShareConstants.PARAM_TYPE)) {
			// Parsed from the string form, so 2 and "2" both work; a non-numeric value throws
			// NumberFormatException out of share.
			type = Integer.valueOf(String.valueOf(param.get(ShareConstants.PARAM_TYPE)));
		}
		Log.d(TAG, "ready to share!" + type);
		String description = null;
		if (param.containsKey(ShareConstants.PARAM_DESCRIPTION)) {
			description = String.valueOf(param.get(ShareConstants.PARAM_DESCRIPTION));
		}
		String picUrl = null;
		if (param.containsKey(ShareConstants.PARAM_PICTURE)) {
			picUrl = String.valueOf(param.get(ShareConstants.PARAM_PICTURE));
		}
		String title = null;
		if (param.containsKey(ShareConstants.PARAM_TITLE)) {
			title = String.valueOf(param.get(ShareConstants.PARAM_TITLE));
		}
		boolean timeLineEnable = true;
		if (param.containsKey(ShareConstants.PARAM_TIMELINE_SUPPORT)) {
			timeLineEnable = Boolean.valueOf(String.valueOf(param.get(ShareConstants.PARAM_TIMELINE_SUPPORT)));
		}
		
		long levelId = 0;
		if(param.containsKey(ShareConstants.PARAM_LEVEL_ID))
			levelId = Long.valueOf(String.valueOf(param.get(ShareConstants.PARAM_LEVEL_ID)));
		
		boolean isScreenShot = false;
		if(param.containsKey(ShareConstants.PARAM_SCREEN_SHOT))
			isScreenShot = Boolean.valueOf(String.valueOf(param.get(ShareConstants.PARAM_SCREEN_SHOT)));
		
		Bitmap bitmap = null;
		// Any other type falls through with no share and no callback.
		if (type == SINA_WEIBO || type == WEI_XIN || type == FACEBOOK) {
			
			if(isScreenShot)
			{
				bitmap = takeScreenShot(MainActivityHolder.ACTIVITY);
				// Hundredths of a second, zero-padded to 12 digits: 1700000000000 ms gives
				// 170000000000, so the file is feed/170000000000.jpg.
				String time = String.format("%012d", System.currentTimeMillis()/10);
				String newPicUrl = feedFilePath + "feed/"+time+".jpg";
				// On save failure picUrl keeps the given value, but bitmap still holds the
				// screenshot, which the FACEBOOK branch prefers.
				if(saveBitmap(bitmap, newPicUrl))
				{
					picUrl = newPicUrl;
					Log.d(TAG, "screen shot: save picture success! picUrl: "+newPicUrl);
				}else{
					Log.d(TAG, "screen shot: save picture failed!");
				}
				
			}
			else if(picUrl == null)
			{
				// Every platform shares a picture, so a share without one ends here.
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callback.onError(0, "no picture to share");
					}
				});
				return;
			}
			else if(!picUrl.startsWith("http"))
			{
				
				String feedId = String.valueOf(kWin_level_usual_1);
				if (param.containsKey(ShareConstants.PARAM_FEED_ID)) {
					feedId = String.valueOf(param.get(ShareConstants.PARAM_FEED_ID));
				}
				
				try{
					// E.g. picUrl "a/b/win.png" gives picName "win.png"; with the default feed id
					// and levelId 12, levelPicName is "12_win.png".
					int index = picUrl.lastIndexOf("/");
					String picName = picUrl.substring(index+1);
					
					String levelPicName = picName;
					if(Integer.valueOf(feedId) == kWin_level_usual_1)
					{
						levelPicName = String.valueOf(levelId) + "_" + picName;
					}
										
					String newPicUrl = feedFilePath + "feed/"+levelPicName;
					File file = new File(newPicUrl);
					// An existing processed file is reused without decoding, leaving bitmap null
					// so FACEBOOK gets the path.
					if(!file.exists())
					{
						Log.d(TAG, "read feed source image from path :"+picUrl +",save to :"+newPicUrl);
						bitmap = DealwithImage.decode(picUrl);
						
						if(bitmap == null)
						{
							Log.d(TAG, "bitmap decode failed!!!!!!!!!!!!!!");
						}
						else 
						{
							
							if(Integer.valueOf(feedId) == kWin_level_usual_1)
							{
								// A mutable ARGB_8888 copy is what combineImages receives,
								// together with the original path, levelId and platform.
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
								
								DealwithImage.combineImages(bitmap,picUrl, levelId, sharePlatform);
							}
							
							// If saving fails, picUrl stays the original path while bitmap holds
							// the processed image.
							if(saveBitmap(bitmap, newPicUrl))
							{
								picUrl = newPicUrl;
							}
						}
					}
					else
					{
						picUrl = newPicUrl;
					}
					// Keeps only the picture just used; earlier screenshots and processed pictures
					// in feed/ and its subfolders are deleted.
					List<String> excludeFiles = new LinkedList<String>();
					excludeFiles.add(levelPicName);
					deleteDir(feedFilePath+"feed/",excludeFiles);
					
				}catch(Exception e)
				{
					// Any exception here, such as a non-numeric feedId, leaves picUrl as it was
					// and the share still goes ahead.
					e.printStackTrace();
					Log.d(TAG, "error when combining images");
				}
				
			}
			
			Log.d(TAG, "share last pic url = "+picUrl);
			
			// The agent for the type must have been built by init, or this dereferences null.
			if (SINA_WEIBO == type) {
				weiboAgent.share(description, picUrl,callback);
			} else if (WEI_XIN == type) {
				weiXinAgent.share(title, description, picUrl,callback,timeLineEnable);
			}
			else if (FACEBOOK == type) {	
				// When a bitmap exists Facebook receives it, otherwise the picture at picUrl.
				if(bitmap != null)
					facebookAgent.readyToPostPhoto(bitmap,callback);
				else
					facebookAgent.readyToPostPhoto(picUrl,callback);
			}
		}
	}
	
	/**
	 * Returns the decor view's drawing cache bitmap; caching is switched on and left on.
	 */
	private static Bitmap takeScreenShot(Activity activity){
	    // View是你需要截图的View
	    View view = activity.getWindow().getDecorView();
	    Log.d(TAG, "takeScreenShow ,class of view is :"+view.getClass().getName());
	    view.setDrawingCacheEnabled(true);
	    view.buildDrawingCache();
	    return view.getDrawingCache();
	}
	
	/**
	 * Creates missing parent directories and writes JPEG at quality 60; returns false when the
	 * directory can't be made or the file can't be opened.
	 */
	public static boolean saveBitmap(Bitmap bitmap,String path) {
		boolean isSuccess = false;
		System.out.println(path);
		try {
			File file = new File(path);
			File parentPath = new File(file.getParent());
			boolean dirReady;
			if (!parentPath.exists()) {
			
				dirReady = parentPath.mkdirs();
			
			}
			else
				dirReady = true;
			if(dirReady)
			{
				FileOutputStream out = new FileOutputStream(file);
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
					out.flush();
					out.close();
				}
				isSuccess = true;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * 删除文件夹下的文件
	 */
	public static void deleteDir(String path,List<String> excFiles) {
		// Deletes every plain file under path, recursing into subfolders but keeping the folders
		// themselves; a missing path or a plain file returns at once.
		File file = new File(path);
		if (!file.exists()||!file.isDirectory()) {
			return;
		} 
			File[] files = file.listFiles();
			for (File subfile : files) {
				if (!subfile.isDirectory()) {
					boolean excluded = false;
					for(int i=0 ; i<excFiles.size(); i++)
					{
						// Matches bare names only, so a file with an excluded name is kept in any
						// subfolder too.
						if(excFiles.get(i).equals(subfile.getName()))
						{
							excluded = true;
							break;
						}
					}
					if(!excluded)
					{
						subfile.delete();
						Log.d(TAG, "delete no use feed image ,path = " + subfile.toString());
					}
				} else { 
					deleteDir(subfile.getPath(),excFiles);
				}
			}
			
	}
}
