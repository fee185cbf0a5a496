/*
 * Lifecycle and activity-result callbacks for a platform integration; PlatformConnection forwards
 * the host activity's events to one registered instance.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IPlatformConnect {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onResume(Context context, String gspAppId, Intent intent);
    void onResume();
    void onDestroy();
    void onSaveInstanceState(Bundle outState);
    void onPause();
}
