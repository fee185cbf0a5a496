/*
 * Checks what SplashActivity and AndroidBubbleActivity do at startup on the app's data directory.
 * This covers upgrading the unpacked bundle when its version file is older, restoring missing
 * config files, handing over to the game once, and choosing the logo and screen resolution. Tests
 * seed files under the data directory, run the splash from the launcher intent through runSplash,
 * and then inspect the files and the intent it started. One test changes the platform through
 * reflection and resets it with StartupConfig.init.
 */
package com.misarel.androidbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.misarel.android.bridging.AndroidAppInfoBridge;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app data directory, parent of files, under which Assets, config and cache live.
     */
    private final File data = app.getFilesDir().getParentFile();

    private File file(String path) {
        return new File(data, path);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** Starts the splash from the launcher intent and returns the intent it hands to the game. */
    private Intent runSplash() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Idles the main looper in 100 ms steps, sleeping 10 ms between them, until the splash
        // finishes or 10 seconds pass; the result is null if nothing was started.
        long end = System.currentTimeMillis() + 10000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherStartUpgradesTheBundleAndOpensTheGameOnce() throws Exception {
        // Version 1.0 is older than the bundled one, so the splash upgrades. Old asset folders are
        // removed, the feed folder is kept, and the user state ends up in config.
        FileUtils.writeStringToFile(file("Assets/bundle_config_version"), "1.0", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(file("Assets/old/stale.lua"), "x", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(file("Assets/feed/keep.jpg"), "x", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(file("cache/user.state"), "state", StandardCharsets.UTF_8);

        Intent next = runSplash();
        assertEquals(AndroidBubbleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MainActivityHolder.isExternalLibLoaded);
        // The version file now holds the bundled 1.5.0, and default settings were written.
        assertEquals("1.5.0", read(file("Assets/bundle_config_version")));
        assertTrue(read(file("config/settings.xml")).contains("<sound>on</sound>"));
        assertEquals("state", read(file("config/user.state")));
        assertFalse(file("Assets/old").exists());
        assertTrue(file("Assets/feed/keep.jpg").exists());

        // The query of the data URI becomes the app source.
        next.setData(Uri.parse("bubble://start?campaign"));
        AndroidBubbleActivity game = Robolectric.buildActivity(AndroidBubbleActivity.class, next).setup().get();
        assertSame(game, MainActivityHolder.ACTIVITY);
        assertFalse(MainActivityHolder.isMainActivityCreated);
        assertEquals("campaign", new AndroidAppInfoBridge().getAppSource());
        List<Intent> shortcuts = shadowOf(app).getBroadcastIntents();
        // Creating the game sends one launcher shortcut broadcast and records it in
        // lua_preferences.
        assertEquals(1, shortcuts.stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
        assertEquals(1, app.getSharedPreferences("lua_preferences", Context.MODE_PRIVATE).getInt("is_shortcut_install", 0));

        // Creating the game a second time in the same process kills the process and starts the
        // splash again.
        Robolectric.buildActivity(AndroidBubbleActivity.class, next).create();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sameVersionOnlyRestoresMissingConfigFiles() throws Exception {
        // The version equals the bundled one, so there is no upgrade: old asset files stay and
        // only missing config files are written.
        FileUtils.writeStringToFile(file("Assets/bundle_config_version"), "1.5.0", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(file("Assets/old/kept.lua"), "x", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(file("config/mine.xml"), "mine", StandardCharsets.UTF_8);
        runSplash();
        assertTrue(file("config/settings.xml").exists());
        assertTrue(file("Assets/old/kept.lua").exists());

        // A changed settings.xml, and a config file the bundle does not have, are both left alone
        // on the next start.
        FileUtils.writeStringToFile(file("config/settings.xml"), "changed", StandardCharsets.UTF_8);
        runSplash();
        assertEquals("changed", read(file("config/settings.xml")));
        assertEquals("mine", read(file("config/mine.xml")));
    }

    @Test
    public void platformPicksTheLogoAndAResolutionIsMatched() throws Exception {
        // platformForSharePayment is private and static, so it is set through reflection with a
        // null target.
        Field platform = StartupConfig.class.getDeclaredField("platformForSharePayment");
        platform.setAccessible(true);
        platform.set(null, "th_TH");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ImageView logo = splash.findViewById(R.id.heLogo);
            assertTrue(logo.getDrawable() instanceof AnimationDrawable);
        } finally {
            // Resetting through StartupConfig.init makes the next splash show the plain logo
            // drawable.
            StartupConfig.init(app);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.heLogo);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // Resolution names are a height, a dot and a suffix. With h = 800, the list 799.1, 800.2,
        // 801.3 gives the exact match 800.2. With only 798.1 and 799.2, 799.2 is chosen over
        // 798.1.
        int h = MetaInfo.getResolutionHeight();
        assertEquals(h + ".2", SplashActivity.getMatchedResolution(List.of((h - 1) + ".1", h + ".2", (h + 1) + ".3")));
        assertEquals((h - 1) + ".2", SplashActivity.getMatchedResolution(List.of((h - 2) + ".1", (h - 1) + ".2")));
        // Spaces and the trailing comma around the resolutions attribute are dropped; without the
        // attribute the result is null.
        assertEquals(h + ".2", SplashActivity.getResolutionFromMainConfig("<main resolutions=\" " + h + ".2 , \"/>"));
        assertNull(SplashActivity.getResolutionFromMainConfig("<main/>"));
    }
}
