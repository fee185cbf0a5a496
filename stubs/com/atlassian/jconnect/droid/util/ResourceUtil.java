// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): finds the app's resources by
// name, as the library's screens are built from the host app's resources.
package com.atlassian.jconnect.droid.util;

import android.content.Context;

public class ResourceUtil {

    private static int find(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return find(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static int getMenuId(Context context, String name) {
        return find(context, name, "menu");
    }
}
