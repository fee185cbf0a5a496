/*
 * Robolectric tests for the Android bridge classes. setUp builds a resumed Cocos2dxActivity and
 * hands it to both MainActivityHolder and AndroidSystemProxy. Each test then drives one bridge and
 * checks what it left behind: preference values for storage, listener calls for the Lua pipe,
 * device and app values after MetaInfo.init, and a toast plus a captured DC request for the
 * context bridge.
 */
package com.misarel.android.bridging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;


import com.misarel.android.utils.DcSender;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;
import com.misarel.testutil.LocalServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and both holders get the
        // same instance so either lookup path finds a live activity.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
        AndroidSystemProxy.getInstance().setActivity(activity);
    }

    @Test
    public void storageKeepsStringsAndIntsInLuaPreferences() {
        AndroidStorageBridge storage = new AndroidStorageBridge();
        storage.setString("name", "bubble");
        storage.setInteger("level", 7);

        // A fresh bridge reads the values back, so they live in shared preferences rather than in
        // the first instance.
        AndroidStorageBridge again = new AndroidStorageBridge();
        assertEquals("bubble", again.getString("name", null));
        assertEquals(7, again.getInteger("level", 0));
        assertEquals("none", again.getString("missing", "none"));
        // Reads the "lua_preferences" file directly, which pins the file name and mode the bridge
        // writes with.
        assertEquals(7, activity.getSharedPreferences("lua_preferences", Context.MODE_PRIVATE).getInt("level", 0));
    }

    @Test
    public void luaPipeStoresOrPassesAndTellsListenersOnlyOfChanges() {
        AndroidLuaPipe pipe = AndroidLuaPipe.getInstance();
        List<String> heard = new ArrayList<>();
        // The listener packs value, persistent flag and old value into one string so a single list
        // assertion checks all three; the key argument is ignored.
        AndroidLuaPipeListener listener = (key, value, persistent, old) -> heard.add(value + "/" + persistent + "/" + old);
        pipe.addKeyListener(listener, "score");
        // The listener is registered twice on the same key, yet each change is heard once below,
        // so a duplicate registration adds no second call.
        pipe.addKeyListener(listener, "score");

        pipe.set("score", "1", true);
        pipe.set("score", "1", true);
        pipe.set("score", "2", false);
        pipe.set("score", null, true);

        // Trace: the repeated "1" raises no event; "2" sent non-persistently reports old null and
        // does not replace the stored "1"; the persistent null then reports old "1" and clears the
        // stored value.
        assertEquals(List.of("1/true/null", "2/false/null", "null/true/1"), heard);
        assertNull(pipe.get("score"));
        pipe.removeKeyListener(listener, "score");
        pipe.set("score", "3", true);
        // After removal the change to "3" is still stored but no longer heard, so the list stays
        // at three entries.
        assertEquals(3, heard.size());
        assertEquals("3", pipe.get("score"));
    }

    @Test
    public void deviceAndAppInfoAfterMetaInfoInit() {
        Application app = RuntimeEnvironment.getApplication();
        MetaInfo.init(app);
        AndroidDeviceInfoBridge device = new AndroidDeviceInfoBridge();
        String key = device.getInstallKey();
        assertNotNull(key);
        // A second MetaInfo.init keeps the same install key and the device no longer counts as
        // newly installed.
        MetaInfo.init(app);
        assertEquals(key, device.getInstallKey());
        assertFalse(device.isNewInstalled());

        assertEquals(java.util.Locale.getDefault().getLanguage(), device.getLanguage());
        // Only ranges are checked, because the Robolectric environment decides the actual network,
        // Wi-Fi and memory values.
        assertTrue(device.getNetworkInfo() >= -1);
        assertTrue(device.getWifiState() == 0 || device.getWifiState() == 1);
        assertTrue(device.getTotalMem() > 0);
        assertTrue(device.getAvailMem() >= 0);

        AndroidAppInfoBridge appInfo = new AndroidAppInfoBridge();
        // A blank source falls back to "googleplay"; in the next case each of ':', quote, ',' and
        // '|' becomes '-'.
        AndroidSystemProxy.getInstance().setAppSrc(" ");
        assertEquals("googleplay", appInfo.getAppSource());
        AndroidSystemProxy.getInstance().setAppSrc("a:b'c,d|e");
        assertEquals("a-b-c-d-e", appInfo.getAppSource());
    }

    @Test
    public void contextBridgeToastsAndSendsDcPairs() throws Exception {
        AndroidContextBridge bridge = new AndroidContextBridge();
        bridge.postToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        try (LocalServer server = new LocalServer()) {
            DcSender.init(server.url("/dc"), "uk", "zh_CN");
            // The third argument is split on commas into pairs; "bad" has no '=' and is dropped,
            // so the query holds 4 fixed keys plus a=1 and b=2, which makes 6.
            bridge.dcSend("42", "u1", "a=1,b=2,bad");
            LocalServer.Request request = server.take();
            assertEquals("GET", request.method);
            assertTrue(request.uri.startsWith("/dc?"));
            // substring(4) strips the "/dc?" prefix before splitting on '&'.
            List<String> query = List.of(request.uri.substring(4).split("&"));
            assertEquals(6, query.size());
            assertTrue(query.containsAll(List.of("_ac_type=42", "_user_id=u1", "_uniq_key=uk", "platform=zh_CN", "a=1", "b=2")));
        }
    }
}
