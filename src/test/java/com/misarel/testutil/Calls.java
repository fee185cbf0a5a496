package com.misarel.testutil;

import com.misarel.android.utils.InvokeCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the callbacks of one game call, each with the thread it arrived on. */
public class Calls implements InvokeCallback {
    /**
     * Callbacks arrive on the GL thread and on others, hence a thread-safe list. Each entry starts
     * with "gl " or "other ".
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile Object lastSuccess;

    private static String thread() {
        return GlThread.onGlThread() ? "gl " : "other ";
    }

    @Override
    public void onSuccess(Object msg) {
        lastSuccess = msg;
        calls.add(thread() + "success");
    }

    @Override
    public void onError(int code, String msg) {
        calls.add(thread() + "error " + code + " " + msg);
    }

    @Override
    public void onCancel() {
        calls.add(thread() + "cancel");
    }

    /** Runs the main looper until the given number of callbacks have arrived, then returns the last. */
    public String await(int count) throws InterruptedException {
        // The count is 1-based, so await(2) returns the second callback. If it has not arrived
        // after 10 s, idleUntil throws AssertionError.
        MainLooper.idleUntil(() -> calls.size() >= count);
        return calls.get(count - 1);
    }

    public String orderId() {
        // Valid only after a success whose message is a Map holding orderId. Otherwise it throws.
        return ((Map<?, ?>) lastSuccess).get("orderId").toString();
    }
}
