// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): an Activity whose
// runOnGLThread runs each task in order on one thread of its own, the role of the render thread,
// and whose init shows an empty view where the engine's render surface would be.
package org.cocos2dx.lib;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public void init() {
        setContentView(new FrameLayout(this));
    }

    /**
     * Tasks run even before init, unlike the engine's surface-view queue.
     */
    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
