/*
 * Exercises GspEnvironment.init under Robolectric by checking what it reports through a
 * CallbackModuleInit: one report per module and one overall result. Each test first seeds the
 * shared singletons and static flags it depends on, such as the cached config and the
 * remote-config switch. It then calls init and runs the main looper until the overall callback has
 * arrived before asserting.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.misarel.android.GspNotification;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.testutil.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentTest {

    /** Records what GspEnvironment.init reports. */
    static class Reports implements CallbackModuleInit {
        /**
         * Sorted by the module id's natural ordering, and a later report for the same module
         * replaces the earlier one. Each value is the error code's string form plus a space and
         * the message, or just the code when the message is empty (for example "SUCCESS").
         */
        final Map<GspEnvironment.GspModuleId, String> modules = new TreeMap<>();
        /**
         * A copy-on-write list, so the test thread's isEmpty checks inside idleUntil see entries
         * that a callback adds on any thread.
         */
        final List<String> all = new CopyOnWriteArrayList<>();

        @Override
        public void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode errorCode, String message) {
            modules.put(module, errorCode + (message.isEmpty() ? "" : " " + message));
        }

        @Override
        public void onAllMoudleComplete(GspErrorCode errorCode, String message) {
            all.add(errorCode.name());
        }
    }

    @Test
    public void initLoadsManifestModulesAndFallsBackToTheCachedConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cached config: DC is open with unique key uk, there is an advertiser entry, notification
        // is closed and there is no payment entry. The expected reports below follow from these
        // entries.
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.game_config_info_json_fromat,
                "{\"dc\":{\"is_open\":\"true\",\"unique_key\":\"uk\"},\"advertiser\":{\"youmi\":{\"id\":\"1\"}},"
                        + "\"notification\":{\"is_open\":\"false\"}}");
        // The DC agent's init flag is static; clearing it lets the later assertion show that this
        // init set it.
        GspDcAgent.setInitFinishFlag(false);
        Reports reports = new Reports();
        // Remote reading is switched on, yet the assertions rely on the cached JSON above, as the
        // test's name says.
        GspEnvironment.setReadRemoteJsonConfigInfo(true);
        GspEnvironment.getInstance().init(app, "app1", "secret1", GspEnvironment.ServerNode.CN, reports);
        // The reports arrive later, so this runs the main looper until the overall callback has
        // fired.
        MainLooper.idleUntil(() -> !reports.all.isEmpty());

        assertEquals(List.of("SUCCESS"), reports.all);
        assertEquals("SUCCESS", reports.modules.get(GspEnvironment.GspModuleId.DC));
        assertTrue(GspDcAgent.isInitFinishFlag());
        // AD has a config entry but is expected to report that its module was not loaded. Only the
        // prefix is checked because more text follows it.
        assertTrue(reports.modules.get(GspEnvironment.GspModuleId.AD).startsWith("MODULE_ERROR module AD not load"));
        assertEquals("MODULE_ERROR no config for module NOTIFICATION", reports.modules.get(GspEnvironment.GspModuleId.NOTIFICATION));
        assertEquals("MODULE_ERROR no config for module PAYMENT", reports.modules.get(GspEnvironment.GspModuleId.PAYMENT));
        // Five reports: the four named here plus one more module whose result this test does not
        // inspect.
        assertEquals(5, reports.modules.size());
        assertEquals("app1", GspMetaHive.getInstance().getGspAppId());
        assertEquals("http://m.cn.game-host.example", GspEnvironment.getInstance().getServerAddress());
    }

    @Test
    public void modulesThatFailToInitOrAreNotDeclaredAreReportedAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GspEnvironment.setReadRemoteJsonConfigInfo(false);
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.game_config_info_json_fromat,
                "{\"notification\":{\"is_open\":\"true\"}}");
        Reports noServiceType = new Reports();
        GspEnvironment.getInstance().init(app, "app1", "secret1", GspEnvironment.ServerNode.QA, noServiceType);
        MainLooper.idleUntil(() -> !noServiceType.all.isEmpty());
        String notification = noServiceType.modules.get(GspEnvironment.GspModuleId.NOTIFICATION);
        assertTrue(notification, notification.startsWith("MODULE_ERROR") && notification.contains("service_type is null"));

        // a loader service that declares no meta-data loads no module
        ServiceInfo loader = app.getPackageManager().getServiceInfo(new ComponentName(app, GspModuleLoader.class),
                PackageManager.GET_META_DATA);
        // The cached config still opens notification, so the changed failure (not loaded, instead
        // of a missing service_type) comes only from re-registering the loader without meta-data.
        loader.metaData = null;
        shadowOf(app.getPackageManager()).addOrUpdateService(loader);
        Reports undeclared = new Reports();
        GspEnvironment.getInstance().init(app, "app1", "secret1", GspEnvironment.ServerNode.QA, undeclared);
        MainLooper.idleUntil(() -> !undeclared.all.isEmpty());
        assertTrue(undeclared.modules.get(GspEnvironment.GspModuleId.NOTIFICATION).startsWith("MODULE_ERROR module NOTIFICATION not load"));
    }

    @Test
    public void initRefusesAnEmptyAppIdOrSecret() {
        Application app = RuntimeEnvironment.getApplication();
        // Three bad pairs: an empty id, an empty secret and a null id. Each must throw a
        // GspException whose message contains "null", even the two that pass empty strings.
        for (String[] ids : new String[][] {{"", "s"}, {"a", ""}, {null, "s"}}) {
            try {
                GspEnvironment.getInstance().init(app, ids[0], ids[1], GspEnvironment.ServerNode.QA, new Reports());
                // fail throws AssertionError, which is not a GspException, so it escapes the catch
                // and ends the test.
                fail("init must refuse " + ids[0] + "/" + ids[1]);
            } catch (GspException expected) {
                assertTrue(expected.getMessage().contains("null"));
            }
        }
    }

    @Test
    public void gameUserIdReachesTheMetaHiveAndIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GspEnvironment.setReadRemoteJsonConfigInfo(false);
        Reports reports = new Reports();
        GspEnvironment.getInstance().init(app, "app1", "secret1", GspEnvironment.ServerNode.QA, reports);
        MainLooper.idleUntil(() -> !reports.all.isEmpty());

        // Constructing GspNotification with a user id is expected to set it in GspMetaHive and
        // persist it under metahive_game_userid.
        new GspNotification("app1", "secret1", "user-7", "zh_CN");
        assertEquals("user-7", GspMetaHive.getInstance().getGameUserId());
        assertEquals("user-7", GspLocalSetting.getInstance().getStringValueByKey(app, GspLocalSetting.KEY.metahive_game_userid));
        try {
            GspEnvironment.getInstance().setGameUserId("");
            fail("an empty user id must be refused");
        } catch (GspException expected) {
            assertEquals("user-7", GspMetaHive.getInstance().getGameUserId());
        }
    }
}
