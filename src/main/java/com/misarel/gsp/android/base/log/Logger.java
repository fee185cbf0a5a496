package com.misarel.gsp.android.base.log;

import android.util.Log;

/**
 * A named logger writing to the Android log under its name.
 */
public class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        // Each call makes a new Logger; two made with the same name log identically.
        return new Logger(name);
    }

    public void d(String msg) {
        Log.d(name, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(name, msg, t);
    }
}
