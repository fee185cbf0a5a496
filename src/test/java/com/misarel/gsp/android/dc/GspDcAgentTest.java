package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.misarel.android.utils.DcSender;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).edit()
                .putString("data_all_key", "[\"{\\\"_ac_type\\\":\\\"old\\\"}\"]").commit();
        GspMetaInfo.init(app);
        assertEquals(MetaInfo.getInstallKey(), GspMetaInfo.getInstallKey());

        GspDcAgent.getInstance().init(app);
        Map<String, String> restored = form(server.take().body);
        assertEquals("uk", restored.get("_uniq_key"));
        assertEquals("[{\"_ac_type\":\"old\"}]", restored.get("_batch_value"));

        GspDcAgent.dcUserActivate_11(app);
        GspDcAgent.dcReceiveNotification_88(app, "v1");
        String saved = app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).getString("data_all_key", null);
        assertEquals(2, new JSONArray(saved).length());

        GspDcAgent.sendToServer();
        Map<String, String> sent = form(server.take().body);
        JSONArray batch = new JSONArray(sent.get("_batch_value"));
        assertEquals(2, batch.length());
        JSONObject first = batch.getJSONObject(0);
        assertEquals("11", first.getString("_ac_type"));
        assertEquals("first_open", first.getString("category"));
        assertEquals(GspMetaInfo.getInstallKey(), first.getString("install_key"));
        assertEquals(14, first.getString("time").length());
        assertEquals("v1", batch.getJSONObject(1).getString("viral_id"));
        assertTrue(sent.containsKey("_user_id"));
        assertNull(app.getSharedPreferences("gsp_data_count", Context.MODE_PRIVATE).getString("data_all_key", null));
    }

    @Test
    public void queueMergesSmallItemsAndDropsOversizedOnes() {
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
        assertEquals("1.5", installQuery.get("gameversion"));
        Map<String, String> notiQuery = form(noti.uri.substring(noti.uri.indexOf('?') + 1));
        assertEquals("101", notiQuery.get("_ac_type"));
        assertEquals("noti_enter", notiQuery.get("sub_category"));
        assertEquals("12345", notiQuery.get("_user_id"));
    }
}
