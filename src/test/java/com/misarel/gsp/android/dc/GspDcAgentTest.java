/*
 * Tests the data-collection path. GspDcAgent keeps queued events in the gsp_data_count preferences
 * under data_all_key, restores a saved queue on init and uploads all of it as one form-encoded
 * request to a LocalServer, clearing the saved key afterwards. Further tests cover SplashActivity
 * recording a notification click as event 89, DataQueue's merge and size rules, and DcSender's GET
 * requests. Connectivity is switched through the shadow ConnectivityManager, so the upload timer
 * cannot send the queue before the test does.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misarel.android.utils.DcSender;
import com.misarel.androidbubble.SplashActivity;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.poseidon.MetaInfo;
import com.misarel.testutil.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GspDcAgentTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // The upload timer lives in a static field, so cancelling it stops a timer from an earlier
        // test firing during this one. Resetting the init flag lets init run again.
        if (GspDcAgent.m_timer != null) {
            GspDcAgent.m_timer.cancel();
            GspDcAgent.m_timer = null;
        }
        GspDcAgent.setInitFinishFlag(false);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Splits on "&" and then on the first "=" only, so a value containing "=" stays whole and a
     * key with no "=" maps to "". For example "a=1&b" gives a=1 and b="". A repeated key keeps its
     * last value.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return map;
    }

    @Test
    public void savedQueueIsRestoredAndEventsGoUpAsOneBatch() throws Exception {
        GspDcAgent.setCustomTestURL(server.url("/dc"));
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.game_config_info_json_fromat,
                "{\"dc\":{\"is_open\":\"true\",\"unique_key\":\"uk\"}}");
        // The saved queue is a JSON array whose items are strings, each holding one event's JSON.
        // Here there is one old event whose _ac_type is old.
        app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).edit()
                .putString("data_all_key", "[\"{\\\"_ac_type\\\":\\\"old\\\"}\"]").commit();
        GspMetaInfo.init(app);
        assertEquals(MetaInfo.getInstallKey(), GspMetaInfo.getInstallKey());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The original active network is kept so it can be restored once the events are queued.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, so the upload timer leaves the queue alone until the test sends it.
        shadowOf(cm).setActiveNetworkInfo(null);

        GspDcAgent.getInstance().init(app);
        GspDcAgent.dcUserActivate_11(app);
        GspDcAgent.dcReceiveNotification_88(app, "v1");
        String saved = app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).getString("data_all_key", null);
        // Three entries: the restored item plus the two new events, so both calls appended to the
        // saved queue while offline.
        assertEquals(3, new JSONArray(saved).length());

        shadowOf(cm).setActiveNetworkInfo(online);
        GspDcAgent.sendToServer();
        Map<String, String> sent = form(server.take().body);
        assertEquals("uk", sent.get("_uniq_key"));
        // _batch_value holds the events as a JSON array: the restored event first, then the new
        // ones in call order.
        JSONArray batch = new JSONArray(sent.get("_batch_value"));
        assertEquals(3, batch.length());
        assertEquals("old", batch.getJSONObject(0).getString("_ac_type"));
        JSONObject activate = batch.getJSONObject(1);
        assertEquals("11", activate.getString("_ac_type"));
        assertEquals("first_open", activate.getString("category"));
        assertEquals(GspMetaInfo.getInstallKey(), activate.getString("install_key"));
        // Only the length of time is checked, so the clock value does not matter.
        assertEquals(14, activate.getString("time").length());
        assertEquals("v1", batch.getJSONObject(2).getString("viral_id"));
        assertTrue(sent.containsKey("_user_id"));
        // After the upload succeeds, the saved queue key is expected to be removed.
        assertNull(app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).getString("data_all_key", null));
    }

    @Test
    public void aNotificationClickOnTheSplashRecordsEvent89() throws Exception {
        // Offline, so the upload timer keeps the saved queue.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // setup drives the activity to resumed, and newIntent delivers the click extras msg and
        // id. The id is expected to become viral_id of the first saved event.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.newIntent(new Intent().putExtra("msg", "hello").putExtra("id", "n1"));
        String saved = app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).getString("data_all_key", null);
        JSONObject event = new JSONArray(saved).getJSONObject(0);
        assertEquals("89", event.getString("_ac_type"));
        assertEquals("n1", event.getString("viral_id"));
    }

    @Test
    public void queueMergesSmallItemsAndDropsOversizedOnes() {
        // Two small pushes merge into one entry, and shift returns them joined by a comma without
        // brackets. An item of exactly LIMITED_ITEM_LENGTH is dropped. Two items of L/2+1
        // characters each total at least L+1, so they cannot merge and stay as two entries.
        DataQueue queue = new DataQueue();
        queue.push("{\"a\":1}");
        queue.push("{\"b\":2}");
        assertEquals(1, queue.length());
        assertEquals("{\"a\":1},{\"b\":2}", queue.shift());

        String big = "x".repeat(Config.LIMITED_ITEM_LENGTH);
        queue.push(big);
        assertEquals(0, queue.length());
        String half = "y".repeat(Config.LIMITED_ITEM_LENGTH / 2 + 1);
        queue.push(half);
        queue.push(half);
        assertEquals(2, queue.length());
    }

    @Test
    public void dcSenderSendsInstallAndNotificationInfo() throws Exception {
        // DcSender gets the local server URL, unique key and locale. The test expects the install
        // request to arrive before the notification one.
        DcSender.init(server.url("/log"), "uk", "zh_CN");
        DcSender.sendInstallInfo("install", "ref");
        DcSender.sendNotiInfo();
        LocalServer.Request install = server.take();
        LocalServer.Request noti = server.take();
        Map<String, String> installQuery = form(install.uri.substring(install.uri.indexOf('?') + 1));
        assertEquals("GET", install.method);
        assertEquals("11", installQuery.get("_ac_type"));
        assertEquals("install", installQuery.get("category"));
        assertEquals("ref", installQuery.get("src"));
        assertEquals(MetaInfo.getInstallKey(), installQuery.get("install_key"));
        // gameversion 1.5 and _user_id 12345 are not set anywhere in this test.
        assertEquals("1.5", installQuery.get("gameversion"));
        Map<String, String> notiQuery = form(noti.uri.substring(noti.uri.indexOf('?') + 1));
        assertEquals("101", notiQuery.get("_ac_type"));
        assertEquals("noti_enter", notiQuery.get("sub_category"));
        assertEquals("12345", notiQuery.get("_user_id"));
    }
}
