package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

/**
 * A GSP module loaded by GspEnvironment from the GspModuleLoader meta-data; each has a static
 * getInstance.
 */
public interface GspModule {

    /**
     * Each method reports a failure as a GspException rather than through a return value.
     */
    void init(Context context) throws GspException;

    void setGameUserId(String gameUserId) throws GspException;

    Map moduleInfo() throws GspException;
}
