package com.misarel.gsp.android.base.data;

/**
 * The result of a synchronous GSP call.
 */
public class DataResult<T> {
}
