/*
 * Process-wide singleton that holds the current activity and the state derived from it. That state
 * is the private SharedPreferences named lua_preferences and the default locale's language and
 * country, all captured in setActivity. It also holds an app source string that is set separately.
 * The bridge classes read this object, so setActivity must run before they are used. restart
 * relaunches the app and kills the current process.
 */
package com.misarel.android.bridging;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class AndroidSystemProxy {

    private static final AndroidSystemProxy instance = new AndroidSystemProxy();
    private Activity activity;
    private String appSrc;
    private SharedPreferences preferences;
    private String language;
    private String country;

    public static AndroidSystemProxy getInstance() {
        return instance;
    }

    private AndroidSystemProxy() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // The preferences are opened and the locale is captured only here, so they refresh only
        // when setActivity is called again.
        this.preferences = activity.getSharedPreferences("lua_preferences", Activity.MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        this.language = locale.getLanguage();
        this.country = locale.getCountry();
    }

    public Activity getActivity() {
        return this.activity;
    }

    public SharedPreferences getSharedPreferences() {
        return this.preferences;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getCountry() {
        return this.country;
    }

    public void setAppSrc(String value) {
        this.appSrc = value;
    }

    public String getAppSrc() {
        return this.appSrc;
    }

    public void restart() {
        Log.i("AndroidSystemProxy", "restart activity");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                // setFlags replaces every flag on the launch intent with CLEAR_TOP before the
                // intent is started.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                Log.i("AndroidSystemProxy", "restart, old pid: " + android.os.Process.myPid());
                // The current process is killed straight after the launch intent is sent, so no
                // code after this call runs in it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

    }
}
