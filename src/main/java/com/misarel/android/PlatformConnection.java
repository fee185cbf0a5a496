/*
 * Holds a single IPlatformConnect in an eagerly created singleton and forwards each lifecycle and
 * activity-result call to it. Every forwarding method checks for null first. Calls made before
 * initConnectInstance, or after it has been given null, are therefore dropped silently.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PlatformConnection {
    private static final PlatformConnection instance = new PlatformConnection();
    private IPlatformConnect connect;

    public static PlatformConnection getInstance() {
        return instance;
    }

    private PlatformConnection() {
    }

    /**
     * Replaces any connector registered earlier; only the latest one receives later events.
     */
    public void initConnectInstance(IPlatformConnect connect) {
        this.connect = connect;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if(this.connect != null){
            this.connect.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * The arguments pass through unchanged. This overload and the no-argument onResume call
     * different methods on the connector.
     */
    public void onResume(Context context, String gspAppId, Intent intent){
        if(this.connect != null){
            this.connect.onResume(context, gspAppId, intent);
        }
    }

    public void onResume() {
        if (this.connect != null) {
            this.connect.onResume();
        }
    }

    public void onPause() {
        if (this.connect != null) {
            this.connect.onPause();
        }
    }

    public void onDestroy(){
        if(this.connect != null){
            this.connect.onDestroy();
        }
    }

    public void onSaveInstanceState(Bundle outState){
        if(this.connect != null){
            this.connect.onSaveInstanceState(outState);
        }
    }
}
