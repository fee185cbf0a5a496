package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told of each module's init by GspEnvironment.init, then once when every module has been
 * reported.
 */
public interface CallbackModuleInit {

    void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode errorCode, String message);

    /**
     * Comes after every module has been reported through onMoudleComplete.
     */
    void onAllMoudleComplete(GspErrorCode errorCode, String message);
}
