// Stand-in for Google's GCM client library (a push service, not rebuilt). A device without
// Google's services (package com.google.android.gsf) fails checkDevice, as this machine does;
// registration asks Google's service by intent, and its answer reaches GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** The app must declare and use its C2D_MESSAGE permission to receive messages. */
    public static void checkManifest(Context context) {
        // Checks only that the permission is granted; the library also checks the manifest's GCM
        // receivers.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Application does not hold permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE)
                .putExtra("app", context.getPackageName()).putExtra("sender", String.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(GSF_PACKAGE)
                .putExtra("app", context.getPackageName()));
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean("onServer", flag).commit();
    }

    /**
     * Empty; the library unregisters its retry receiver here.
     */
    public static void onDestroy(Context context) {
    }
}
