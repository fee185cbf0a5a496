/*
 * Checks two ways into the game that do not start from the launcher: WXEntryActivity, which WeChat
 * opens with a request or a response, and CIServiceHelper's background service. A request starts
 * SplashActivity when no main activity is registered, and otherwise brings AndroidBubbleActivity
 * forward. A response is passed on the GL thread to WeiXinAgent's static callback. The service
 * test places logs where the service collects them and answers every request from a LocalServer
 * with one fixed body. It then follows the service through device registration, log upload,
 * version check and download.
 */
package com.misarel.androidbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.misarel.android.share.weixin.WeiXinAgent;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.androidbubble.wxapi.WXEntryActivity;
import com.misarel.poseidon.CIServiceHelper;
import com.misarel.poseidon.MetaInfo;
import com.misarel.testutil.Calls;
import com.misarel.testutil.LocalServer;
import com.misarel.testutil.MainLooper;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WXEntryActivity wechatSends(Intent extras) {
        // Builds and creates WXEntryActivity with an intent carrying WeChat's extras.
        return Robolectric.buildActivity(WXEntryActivity.class, extras).create().get();
    }

    @Test
    public void weChatRequestOpensTheGameAndAnswersReachTheShareCallback() throws Exception {
        // With no main activity registered, the request must start the app from the splash.
        MainActivityHolder.setActivity(null);
        WXEntryActivity entry = wechatSends(new Intent().putExtra(WXAPIFactory.EXTRA_REQ_TYPE, 4));
        assertTrue(entry.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        Cocos2dxActivity game = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(game);
        entry = wechatSends(new Intent().putExtra(WXAPIFactory.EXTRA_REQ_TYPE, 4));
        Intent front = shadowOf(entry).getNextStartedActivity();
        assertEquals(AndroidBubbleActivity.class.getName(), front.getComponent().getClassName());
        // The flags are exactly FLAG_ACTIVITY_CLEAR_TOP, so the existing game activity is brought
        // forward.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, front.getFlags());

        Calls calls = new Calls();
        // Responses report through this static field, so it is set before any response is sent.
        WeiXinAgent.mCallback = calls;
        // Codes 0, -2 and -3 are expected to become success, cancel, and an error carrying the
        // code and error string.
        int[] codes = {0, -2, -3};
        for (int code : codes) {
            entry = wechatSends(new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, code)
                    .putExtra(WXAPIFactory.EXTRA_ERR_STR, "failed").putExtra(WXAPIFactory.EXTRA_TRANSACTION, "t1"));
            assertTrue(entry.isFinishing());
        }
        calls.await(3);
        assertEquals(List.of("gl success", "gl cancel", "gl error -3 failed"), calls.calls);
        // The transaction extra of the success response is what Calls keeps as the last success.
        assertEquals("t1", calls.lastSuccess);
    }

    @Test
    public void ciServiceSendsLoginAndLogsAndOffersANewerVersion() throws Exception {
        File files = app.getFilesDir();
        // One log goes in each of three places: lua.log in errorlogs beside files, a .stacktrace
        // file in files, and a dump in MetaInfo's crash log directory.
        FileUtils.writeStringToFile(new File(files, "../errorlogs/lua.log"), "lua error", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(files, "a.stacktrace"), "java crash", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(MetaInfo.getCrashLogDir(), "dump1"), "native crash", StandardCharsets.UTF_8);
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        try (LocalServer server = new LocalServer()) {
            // Every path gets 2.0 back, so the same text serves as the newest version and later as
            // the downloaded file's content.
            server.body = "2.0";
            CIServiceHelper helper = CIServiceHelper.init(activity, server.url(""));
            helper.startService();
            List<String> seen = new ArrayList<>();
            // Collects the uri and body of each request until the version check arrives; by then
            // the registration and log uploads are expected to have been sent.
            while (seen.stream().noneMatch(u -> u.startsWith("/latestversion_session.php"))) {
                LocalServer.Request request = server.take();
                seen.add(request.uri + " " + request.body);
            }
            // The first request registers the device under the app's package name.
            assertTrue(seen.get(0).startsWith("/create_udid.php?project=com.misarel.androidbubble"));
            assertTrue(seen.stream().anyMatch(u -> u.contains("file=lua.") && u.endsWith(" lua error")));
            assertTrue(seen.stream().anyMatch(u -> u.contains("file=java.crash.") && u.endsWith(" java crash")));
            assertTrue(seen.stream().anyMatch(u -> u.contains("file=android.crash.") && u.endsWith(" native crash")));
            // Each uploaded log is deleted afterwards.
            assertFalse(new File(files, "../errorlogs/lua.log").exists());
            assertFalse(new File(files, "a.stacktrace").exists());
            assertFalse(new File(MetaInfo.getCrashLogDir(), "dump1").exists());

            // The update offer is a dialog naming the version in quotes; accepting it starts the
            // download.
            MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("'2.0'"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainLooper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The download is written under files and opened with ACTION_VIEW, and its content is
            // the server's body.
            assertTrue(install.getData().getPath().startsWith(app.getFilesDir().getPath() + "/"));
            assertEquals("2.0", FileUtils.readFileToString(new File(install.getData().getPath()), StandardCharsets.UTF_8));
            // The download path includes the project package and the version.
            assertTrue(server.take().uri.contains("/projects/com.misarel.androidbubble/2.0/"));
            helper.stopService();
        }
    }
}
