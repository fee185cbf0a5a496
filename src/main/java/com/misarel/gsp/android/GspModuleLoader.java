package com.misarel.gsp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never started: its manifest meta-data names the class of each GSP module, which GspEnvironment
 * reads.
 */
public class GspModuleLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service exists only to carry the manifest meta-data.
        return null;
    }
}
