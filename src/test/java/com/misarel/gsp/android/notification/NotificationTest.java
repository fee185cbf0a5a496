/*
 * Tests the notification module. GspNotificationAgent.init checks the notification config held by
 * GspConfigManager, then either tries GCM registration or starts NotificationService for GCN
 * polling. NotificationService posts a signed request to the push URL and turns each returned
 * message into a system notification that opens SplashActivity. GcnBroadcastReceiver restarts
 * polling on boot, and GSPGCMIntentService turns a GCM message into a notification. setUp gives
 * GspMetaHive app id app1, key key1 and user u1, which the service intents and the signature use.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.misarel.androidbubble.SplashActivity;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcm.GSPGCMIntentService;
import com.misarel.gsp.android.notification.gcn.GcnBroadcastReceiver;
import com.misarel.gsp.android.notification.gcn.NotificationService;
import com.misarel.testutil.LocalServer;
import com.misarel.testutil.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GspNotificationAgent agent = GspNotificationAgent.getInstance();

    @Before
    public void setUp() {
        GspMetaInfo.init(app);
        GspMetaHive.getInstance().init(app, "app1", "key1");
        GspMetaHive.getInstance().setGameUserId("u1");
    }

    /**
     * Takes alternating key and value strings, and an odd count throws
     * ArrayIndexOutOfBoundsException. Each call replaces the whole config, so
     * config("is_open","true") drops the service_type that the previous call set.
     */
    private static Map<String, Object> config(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        GspConfigManager.getInstance().setNotificationConfig(map);
        return map;
    }

    /**
     * init must throw a GspException whose message contains the given reason text, or the test
     * fails.
     */
    private void refused(String why) {
        try {
            agent.init(app);
            fail("init must refuse: " + why);
        } catch (GspException expected) {
            assertTrue(expected.getMessage().contains(why));
        }
    }

    @Test
    public void initFollowsTheNotificationConfig() throws Exception {
        // The checks are expected in this order: null config, missing is_open, missing
        // service_type, then a missing sender_id for GCM. Each step supplies just enough keys to
        // reach the next check.
        GspConfigManager.getInstance().setNotificationConfig(null);
        refused("the config is null");
        config("service_type", "GCN");
        refused("the is_open is null");
        config("is_open", "true");
        refused("the service_type is null");
        config("is_open", "true", "service_type", "GCM");
        refused("the sender_id is required");

        config("is_open", "true", "service_type", "GCM", "sender_id", "42");
        agent.init(app);
        // With a complete GCM config, init is expected to log that there is no Google API service
        // and to start no service.
        assertTrue(ShadowLog.getLogsForTag("registeredOnGCMServer").stream().anyMatch(l -> l.msg.equals("no google api service")));
        assertNull(shadowOf(app).getNextStartedService());

        // In the GCN branch, the started intent carries the app id and key from GspMetaHive, with
        // loop_period and push_url passed on as the period and pushurl extras.
        config("is_open", "true", "service_type", "GCN", "loop_period", "60000", "push_url", "http://127.0.0.1:1/l");
        agent.init(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        assertEquals("app1", start.getStringExtra("gspAppId"));
        assertEquals("key1", start.getStringExtra("gspAppKey"));
        assertEquals("60000", start.getStringExtra("period"));
        assertEquals("http://127.0.0.1:1/l", start.getStringExtra("pushurl"));

        // After a full environment init, the config is set again so that setGameUserId sees a GCN
        // config, whatever init loaded. The new user id is then expected to restart
        // NotificationService.
        GspEnvironment.setReadRemoteJsonConfigInfo(false);
        GspEnvironment.getInstance().init(app, "app1", "key1", GspEnvironment.ServerNode.QA, new com.misarel.gsp.android.CallbackModuleInit() {
            public void onMoudleComplete(GspEnvironment.GspModuleId m, com.misarel.gsp.android.base.GspErrorCode c, String s) { }
            public void onAllMoudleComplete(com.misarel.gsp.android.base.GspErrorCode c, String s) { }
        });
        config("is_open", "true", "service_type", "GCN", "loop_period", "60000", "push_url", "http://127.0.0.1:1/l");
        agent.setGameUserId("u2");
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Unlike the DC test's helper, a pair without "=" throws ArrayIndexOutOfBoundsException here.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Builds the same extras the agent sends, then runs onCreate and onStartCommand with flags 0
     * and start id 1.
     */
    private ServiceController<NotificationService> startPolling(String pushUrl) {
        Intent intent = new Intent(app, NotificationService.class).putExtra("gspAppId", "app1").putExtra("gspAppKey", "key1")
                .putExtra("period", "60000").putExtra("pushurl", pushUrl);
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pollingPostsASignedRequestAndNotifiesEachMessage() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        try (LocalServer server = new LocalServer()) {
            // Two messages whose nid values are 3 and 0; the test expects them posted under
            // notification ids 3 and 0.
            server.body = "[{\"message\":\"hi\",\"id\":\"7\",\"nid\":\"3\"},{\"message\":\"Second\",\"id\":\"8\",\"nid\":\"0\"}]";
            ServiceController<NotificationService> service = startPolling(server.url("/l"));
            assertTrue(ShadowLog.getLogsForTag("NotificationService").stream().anyMatch(l -> l.msg.contains("onCreate start")));
            Map<String, String> sent = form(server.take().body);
            assertEquals("app1", sent.get("a"));
            assertEquals("u1", sent.get("u"));
            // s must equal the first 10 characters of the MD5 of app id, t, user id and key, with
            // t taken from the request itself.
            assertEquals(SecretUtils.getMD5Str("app1" + sent.get("t") + "u1" + "key1").substring(0, 10), sent.get("s"));
            // Waits until the agent has logged "ready dc 88 point" twice, once per message, before
            // stopping the service.
            MainLooper.idleUntil(() -> ShadowLog.getLogsForTag(GspNotificationAgent.LOG_TAG).stream().filter(l -> l.msg.equals("ready dc 88 point")).count() == 2);
            service.destroy();

            Notification notification = shadowOf(manager).getNotification(3);
            assertEquals("Bubble", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("7", open.getStringExtra("id"));
            assertEquals("hi", open.getStringExtra("msg"));
            Intent second = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
            assertEquals("8", second.getStringExtra("id"));
            assertEquals("Second", second.getStringExtra("msg"));
            // The message text is also expected in a HANDLE_MESSAGE broadcast under the gsp.notify
            // extra.
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                    "com.misarel.gsp.android.notification.HANDLE_MESSAGE".equals(i.getAction()) && "hi".equals(i.getStringExtra("gsp.notify"))));

            // With an empty user id, starting polling must send nothing, so idle must see no
            // request within 500 ms.
            GspMetaHive.getInstance().setGameUserId("");
            startPolling(server.url("/l")).destroy();
            assertTrue(server.idle(500));
        }
    }

    @Test
    public void bootRestartsPollingOnlyWithAGcnConfigAndIds() {
        // A boot with a GCM config starts nothing, and a boot with a GCN config restarts polling
        // with the stored app id.
        config("is_open", "true", "service_type", "GCM", "sender_id", "42");
        new GcnBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        config("is_open", "true", "service_type", "GCN", "loop_period", "60000", "push_url", "http://127.0.0.1:1/l");
        new GcnBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("app1", shadowOf(app).getNextStartedService().getStringExtra("gspAppId"));
    }

    @Test
    public void gcmMessageBecomesANotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // nid is not a number here, and the test expects the notification under id 0.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "gift")
                .putExtra("id", "9").putExtra("nid", "x");
        Robolectric.buildIntentService(GSPGCMIntentService.class, message).handleIntent();
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("gift", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
