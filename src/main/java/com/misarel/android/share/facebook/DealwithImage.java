/*
 * Loads bitmaps from app assets, the file system or an http URL, stamps a rank badge followed by
 * level digits onto an image, and shrinks images to fit a box. decode(String) picks the source by
 * prefix: "http" goes to the network, a leading slash to a file path, and anything else to the
 * assets, which need init to have stored a Context first. combineImages draws onto the bitmap it
 * is given, so that bitmap must be mutable, and it loads each piece through decode from the folder
 * of photoUrl.
 */
package com.misarel.android.share.facebook;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DealwithImage {
	private static final String TAG = "DealWithImage";

	private static final DealwithImage instance = new DealwithImage();

	public static DealwithImage getInstance() {
		return instance;
	}

	/**
	 * Shared by all the static decoders. It stays null until init is called, and until then
	 * decodeFromApk logs an error and returns null.
	 */
	private static Context mainContext = null;

	public static void init(Context context) {
		mainContext = context;
	}

	public static Bitmap decodeFromApk(String imagePath) {
		if (mainContext == null) {
			Log.e(TAG, "decode from apk failed, mainContext is NOT inited!");
			return null;
		}
		try {
			Bitmap img = null;
			AssetManager am = mainContext.getAssets();
			InputStream input = am.open(imagePath);
			img = BitmapFactory.decodeStream(input);
			input.close();
			return img;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(TAG, "decode from apk failed");
		}
		return null;
	}

	public static Bitmap decodeFromPath(String imagePath) {
		return BitmapFactory.decodeFile(imagePath);
	}

	public static Bitmap decode(String imagePath, boolean isApkSource) {
		return isApkSource ? decodeFromApk(imagePath) : decodeFromPath(imagePath);
	}

	public static Bitmap decode(String imageUrl) {
		Log.d(TAG, "ready to decode image from :" + imageUrl);
		// Example: "icons/rank.png" has no leading slash, so it is read from the assets, while
		// "/sdcard/rank.png" is read as a file.
		if (imageUrl.startsWith("http")) {
			try {
				InputStream input = new URL(imageUrl).openStream();
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			} catch (IOException io) {
			}
			return null;
		} else {
			return decode(imageUrl, !imageUrl.startsWith("/"));
		}
	}

	public static Bitmap combineImages(Bitmap sourceImage, String photoUrl, long level, String language) {
		// 等级基准位置
		int x = 264;
		int y = 23;

		// Keeps everything up to and including the last slash, so "dir/a/p.png" gives "dir/a/". A
		// path with no slash gives an empty prefix.
		String feedPath = photoUrl.substring(0, photoUrl.lastIndexOf("/") + 1);
		String levelStr = String.valueOf(level);

		// combine rank icon
		String imgRankPath = feedPath + "rank.png";
		Bitmap imgRank = DealwithImage.decode(imgRankPath);
		Canvas bmpCanvas = new Canvas(sourceImage);
		bmpCanvas.drawBitmap(imgRank, x, y, null);

		// combine number icon
		x += imgRank.getWidth() + 15;
		// Draws one image per decimal digit, named after that digit. Level 37 draws 3.png and then
		// 7.png, each placed 5 px after the previous one's width.
		for (int i = 0; i < levelStr.length(); i++) {
			char num = levelStr.charAt(i);
			String imgNumPath = feedPath + num + ".png";
			Bitmap imgNum = DealwithImage.decode(imgNumPath);
			bmpCanvas.drawBitmap(imgNum, x, y, null);
			x += imgNum.getWidth() + 5;
		}

		// combine level icon
		if (language.equals("zh_CN")) {
			String imgLevelPath = feedPath + "level.png";
			Bitmap imgLevel = DealwithImage.decode(imgLevelPath);
			bmpCanvas.drawBitmap(imgLevel, x + 10, y, null);
		}
		return sourceImage;
	}

	public static Bitmap formatSize(Bitmap src, int wMax, int hMax) {
		int widthSrc = src.getWidth();
		int heightSrc = src.getHeight();

		// scale by the side that exceeds its limit the most
		float ratio = widthSrc / (float) wMax > heightSrc / (float) hMax ? wMax / (float) widthSrc : hMax / (float) heightSrc;
		// Example: 800x300 fitted into 400x400 compares 2.0 with 0.75, so ratio = 400/800 = 0.5.
		// An image already inside the box gets a ratio above 1, which is capped to 1, and src is
		// returned unscaled.
		ratio = ratio > 1 ? 1 : ratio;

		if (ratio != 1) {
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);

			// Scales the whole source into a new bitmap with filtering and leaves src as it is.
			return Bitmap.createBitmap(src, 0, 0, widthSrc, heightSrc, matrix, true);
		}
		return src;
	}
}
