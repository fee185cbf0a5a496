package com.misarel.android.utils;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, which do not keep the process alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        // setDaemon only works before the thread starts, so it is set before the thread is
        // returned.
        thread.setDaemon(true);
        return thread;
    }
}
