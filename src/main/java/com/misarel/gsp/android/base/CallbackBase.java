package com.misarel.gsp.android.base;

/**
 * Receives the result of an asynchronous GSP call.
 */
public interface CallbackBase<T> {
}
