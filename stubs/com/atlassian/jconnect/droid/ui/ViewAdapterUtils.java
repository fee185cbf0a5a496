// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): reuses a list row or inflates
// a new one.
package com.atlassian.jconnect.droid.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewAdapterUtils {

    public static View getOrInflate(Context context, int layoutId, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
    }
}
