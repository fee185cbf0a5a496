package com.misarel.testutil;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Waits for the engine stand-in's GL thread. */
public final class GlThread {

    private GlThread() {
    }

    /** Returns once every task queued on the GL thread before this call has run. */
    public static void drain(Cocos2dxActivity activity) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Relies on the GL thread running tasks in the order queued. After 10 s, get throws
        // TimeoutException.
        activity.runOnGLThread(() -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    public static boolean onGlThread() {
        // The thread is recognised by name only, so any thread named GLThread counts.
        return Thread.currentThread().getName().equals("GLThread");
    }
}
