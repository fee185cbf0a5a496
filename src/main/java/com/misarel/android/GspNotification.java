/*
 * Registers the given user id with the GspEnvironment singleton when the object is constructed.
 */
package com.misarel.android;

import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.exception.GspException;

public class GspNotification {
    public GspNotification(String gspAppId,String gspAppSecretKey,String uid,String platformType)
    {
        // Failures are logged, with GspException kept apart from other exceptions, and then
        // swallowed, so construction itself never throws because of this call.
        try {
            GspEnvironment.getInstance().setGameUserId(uid);
        }catch (GspException ge) {
            Log.e(GspNotification.class.getSimpleName(), "init GspNotification error: " + ge.getMessage(), ge);
        } catch (Exception e) {
            Log.e(GspNotification.class.getSimpleName(), "init GspNotification error. all exception: " + e.getMessage(), e);
        }
    }
    public void initGCM(String senderId){}
}
