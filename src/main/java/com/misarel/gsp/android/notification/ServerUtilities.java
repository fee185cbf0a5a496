/*
 * Posts the app id, game user id, GCM registration id and MAC to the GSP server's /gcm/register or
 * /gcm/unregister path, and mirrors the result in GCMRegistrar's registered-on-server flag.
 */
package com.misarel.gsp.android.notification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the GSP server, at the platform's address, which GCM registration id reaches a game user.
 */
public final class ServerUtilities {
    private static final String LOG_TAG = ServerUtilities.class.getName();

    private ServerUtilities() {
    }

    /** Whether the server took the registration; on success the device counts as registered there. */
    public static boolean register(Context context, String gameUserId, String regId, String mac) {
        boolean ok = post("/gcm/register", gameUserId, regId, mac);
        // A failed registration also sets the flag, to false.
        GCMRegistrar.setRegisteredOnServer(context, ok);
        return ok;
    }

    public static void unregister(Context context, String gameUserId, String regId, String mac) {
        // When the post fails, the flag keeps its previous value.
        if (post("/gcm/unregister", gameUserId, regId, mac)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    private static boolean post(String path, String gameUserId, String regId, String mac) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", GspMetaHive.getInstance().getGspAppId());
        params.put("user_id", gameUserId);
        params.put("reg_id", regId);
        params.put("mac", mac);
        try {
            // The response body is ignored: any reply that does not throw counts as taken, and any
            // exception from the post counts as refused.
            HttpUtils.stringFromPost(GspEnvironment.getInstance().getServerAddress() + path, params);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "GSP server did not take " + path + ": " + e);
            return false;
        }
    }
}
