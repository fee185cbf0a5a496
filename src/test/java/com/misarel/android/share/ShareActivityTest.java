/*
 * Exercises ShareActivity.share for each share type against a Robolectric Cocos2dxActivity. Each
 * test checks what the Calls object receives, the toasts, the feed pictures written under the
 * app's Assets/resource/feed directory and the intents sent to WeChat. setUp registers the
 * activity with MainActivityHolder and writes five solid-colour PNGs into files/feedsrc. These
 * serve as the shared picture and as the pieces a level-win feed is built from. Each share test
 * calls ShareActivity.init with a locale first, because the locale decides the platform agent and
 * the language of the messages.
 */
package com.misarel.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.misarel.android.IPlatformConnect;
import com.misarel.android.PlatformConnection;
import com.misarel.android.share.facebook.FacebookAgent;
import com.misarel.android.share.sinaweibo.SinaWeiboAuthInfoKeeper;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.androidbubble.AndroidBubbleActivity;
import com.misarel.testutil.Calls;
import com.misarel.testutil.GlThread;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    private Cocos2dxActivity activity;
    private Application app;
    /**
     * Directory the source pictures are written to; tests pass paths inside it as the picture
     * parameter.
     */
    private File source;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
        source = new File(app.getFilesDir(), "feedsrc");
        source.mkdirs();
        // win.png is 400 by 100 and blue, so the composed feed keeps that width and stays blue
        // away from the overlays; the other colours let the pixel probes in the first test tell
        // each overlay apart.
        picture("win.png", 400, 100, Color.BLUE);
        picture("rank.png", 20, 20, Color.RED);
        picture("1.png", 10, 20, Color.GREEN);
        picture("2.png", 10, 20, Color.GREEN);
        picture("level.png", 20, 20, Color.YELLOW);
    }

    /**
     * Writes a solid w by h bitmap of one colour as a PNG; PNG is lossless and ignores the quality
     * value of 100.
     */
    private void picture(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(source, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Builds the map every share call uses. The tests use type 1 for Weibo, 2 for WeChat and 4 for
     * Facebook. Level id 12 also names the composed feed file, giving 12_win.png.
     */
    private static Map<String, Object> params(int type, String pic) {
        Map<String, Object> params = new HashMap<>();
        params.put(ShareConstants.PARAM_TYPE, type);
        params.put(ShareConstants.PARAM_PICTURE, pic);
        params.put(ShareConstants.PARAM_TITLE, "title");
        params.put(ShareConstants.PARAM_DESCRIPTION, "descr");
        params.put(ShareConstants.PARAM_LEVEL_ID, 12);
        return params;
    }

    /**
     * Resolves a name in the feed directory, which sits beside files under the app data directory;
     * an empty name gives the directory itself.
     */
    private File feed(String name) {
        return new File(app.getFilesDir().getParent() + "/Assets/resource/feed/" + name);
    }

    /**
     * Sums the absolute red, green and blue differences, so equal colours give 0 and pure red
     * against pure green gives 255 + 255 = 510; the probes below accept anything under 80 as near
     * the expected colour.
     */
    private static int channelDistance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void levelWinFeedIsComposedSavedOnceAndWeChatMissingIsReported() throws Exception {
        ShareActivity.init(activity, null, "zh_CN");
        // An empty old.jpg already in the feed directory shows whether saving a new feed clears
        // files that are there.
        feed("old.jpg").getParentFile().mkdirs();
        new FileOutputStream(feed("old.jpg")).close();

        Calls calls = new Calls();
        new ShareActivity().share(params(2, new File(source, "win.png").getPath()), calls);
        // No WeChat package is installed, so the share fails with error code 0 and the
        // not-installed text, and a zh_CN toast is shown too.
        assertEquals("gl error 0 weixin app not installed", calls.await(1));
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());

        // The feed was composed and saved before the failure; its name joins the level id and the
        // source picture name.
        File saved = feed("12_win.png");
        assertTrue(saved.exists());
        assertFalse(feed("old.jpg").exists());
        Bitmap composed = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(400, composed.getWidth());
        // Probes along row 30 expect the colours of rank.png, then 1.png/2.png, then level.png
        // from left to right, drawn over the blue background that is still found at (100, 60).
        assertTrue(channelDistance(Color.RED, composed.getPixel(270, 30)) < 80);
        assertTrue(channelDistance(Color.GREEN, composed.getPixel(303, 30)) < 80);
        assertTrue(channelDistance(Color.YELLOW, composed.getPixel(340, 30)) < 80);
        assertTrue(channelDistance(Color.BLUE, composed.getPixel(100, 60)) < 80);

        // Moving the time back 10 s means any rewrite by the second share would change it, so an
        // unchanged time shows the existing feed file is reused.
        long modified = saved.lastModified();
        saved.setLastModified(modified - 10000);
        new ShareActivity().share(params(2, new File(source, "win.png").getPath()), new Calls());
        assertEquals(modified - 10000, saved.lastModified());
    }

    /**
     * Registers a WeChat package with the given versionCode in the shadow package manager; the
     * share checks this value, as the first case of the next test shows.
     */
    private void installWeChat(int apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPIFactory.WECHAT_PACKAGE;
        info.versionCode = apiLevel;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void weChatGetsATimelineOrSessionRequestWhenItSupportsIt() throws Exception {
        installWeChat(1);
        ShareActivity.init(activity, null, "zh_CN");
        Calls old = new Calls();
        new ShareActivity().share(params(2, new File(source, "win.png").getPath()), old);
        // Version 1 is installed but too low for a timeline share, so the call fails with that
        // message.
        assertEquals("gl error 0 timeline not supported", old.await(1));

        // With 0x21020001 as the version the request goes out; draining the GL thread lets the
        // queued send run before the started intent is read.
        installWeChat(0x21020001);
        Calls timeline = new Calls();
        new ShareActivity().share(params(2, new File(source, "win.png").getPath()), timeline);
        com.misarel.testutil.GlThread.drain(activity);
        Intent sentTimeline = shadowOf(app).getNextStartedActivity();
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, sentTimeline.getPackage());
        // Scene 1 is the timeline.
        assertEquals(1, sentTimeline.getIntExtra(WXAPIFactory.EXTRA_SCENE, -1));

        Map<String, Object> session = params(2, new File(source, "win.png").getPath());
        // Turning timeline support off sends the picture to a chat session, scene 0, carrying the
        // title and a thumbnail 117 pixels wide.
        session.put(ShareConstants.PARAM_TIMELINE_SUPPORT, false);
        new ShareActivity().share(session, new Calls());
        com.misarel.testutil.GlThread.drain(activity);
        Intent sentSession = shadowOf(app).getNextStartedActivity();
        assertEquals(0, sentSession.getIntExtra(WXAPIFactory.EXTRA_SCENE, -1));
        assertEquals("title", sentSession.getStringExtra(WXAPIFactory.EXTRA_TITLE));
        Bitmap thumb = BitmapFactory.decodeByteArray(sentSession.getByteArrayExtra(WXAPIFactory.EXTRA_THUMB), 0,
                sentSession.getByteArrayExtra(WXAPIFactory.EXTRA_THUMB).length);
        assertEquals(117, thumb.getWidth());
        // A request that was sent reports nothing at that point, so the timeline callback stays
        // empty.
        assertTrue(timeline.calls.isEmpty());
    }

    @Test
    public void weiboSignsInFirstOrChecksTheLocalFile() throws Exception {
        ShareActivity.init(activity, null, "zh_CN");
        Calls noToken = new Calls();
        new ShareActivity().share(params(1, "http://127.0.0.1:1/pic.png"), noToken);
        // Without a stored Weibo token the share ends with a sign-in error.
        assertEquals("gl error 0 Weibo sign-in is not available on this device", noToken.await(1));

        // A token valid for another minute gets past sign-in, so the next failure comes from
        // checking that the picture file exists.
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken("tok");
        token.setExpiresTime(System.currentTimeMillis() + 60000);
        SinaWeiboAuthInfoKeeper.writeAccessToken(app, token);
        Calls missing = new Calls();
        Map<String, Object> params = params(1, "/nowhere/pic.png");
        params.put(ShareConstants.PARAM_FEED_ID, 7);
        new ShareActivity().share(params, missing);
        assertEquals("gl error 0 file not exist:/nowhere/pic.png", missing.await(1));
    }

    @Test
    public void facebookCannotSignInAndSaysSo() throws Exception {
        ShareActivity.init(activity, null, "th_TH");
        // The th_TH locale puts a FacebookAgent into PlatformConnection's private connect field,
        // which is read here through reflection.
        Field connect = PlatformConnection.class.getDeclaredField("connect");
        connect.setAccessible(true);
        assertTrue(connect.get(PlatformConnection.getInstance()) instanceof FacebookAgent);

        Calls calls = new Calls();
        new ShareActivity().share(params(4, new File(source, "win.png").getPath()), calls);
        assertEquals("gl error 0 分享失败:Facebook sign-in is not available on this device", calls.await(1));
        // Draining the GL thread after the first result checks that the failure is reported once
        // and not again.
        GlThread.drain(activity);
        assertEquals(1, calls.calls.size());

        // a picture that can't be read, or none at all, is reported as such
        Calls missing = new Calls();
        new ShareActivity().share(params(4, "/nowhere/pic.png"), missing);
        assertEquals("gl error 0 picture decode failed:/nowhere/pic.png", missing.await(1));
        // params(4, null) still holds the key, so it is removed to test an absent picture rather
        // than a null one.
        Map<String, Object> noPicture = params(4, null);
        noPicture.remove(ShareConstants.PARAM_PICTURE);
        Calls none = new Calls();
        new ShareActivity().share(noPicture, none);
        assertEquals("gl error 0 no picture to share", none.await(1));
    }

    @Test
    public void screenShotIsSavedAsTheFeedPicture() throws Exception {
        ShareActivity.init(activity, null, "zh_CN");
        Map<String, Object> params = params(2, "unused");
        // With the screen-shot flag set the picture parameter is not used, and a capture of the
        // screen is saved as the feed picture.
        params.put(ShareConstants.PARAM_SCREEN_SHOT, true);
        Calls calls = new Calls();
        new ShareActivity().share(params, calls);
        calls.await(1);
        File[] saved = feed("").listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        // The single saved file is named by twelve digits and a .jpg extension.
        assertTrue(saved[0].getName().matches("\\d{12}\\.jpg"));
    }

    @Test
    public void pauseReachesTheRegisteredPlatform() {
        // Collects, in order, what the registered connection hears.
        StringBuilder heard = new StringBuilder();
        ActivityController<AndroidBubbleActivity> game = Robolectric.buildActivity(AndroidBubbleActivity.class).create();
        PlatformConnection.getInstance().initConnectInstance(new IPlatformConnect() {
            public void onActivityResult(android.app.Activity a, int r, int c, Intent d) { }
            public void onResume(android.content.Context c, String id, Intent i) { }
            public void onResume() { heard.append("resume "); }
            public void onDestroy() { }
            public void onSaveInstanceState(android.os.Bundle b) { }
            public void onPause() { heard.append("pause"); }
        });
        // Only the resume and pause callbacks append text, so the expected string shows both
        // reached the connection through the game activity in lifecycle order.
        game.start().resume().pause();
        // Clearing the connection keeps this anonymous one from receiving callbacks in later
        // tests.
        PlatformConnection.getInstance().initConnectInstance(null);
        assertEquals("resume pause", heard.toString());
    }
}
