package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told by GspConfigManager, per module, whether the platform config holds its node.
 */
public interface CallbackGetConfigInfo {

    void onSuccessModuleConfig(GspEnvironment.GspModuleId module);

    /**
     * The counterpart of onSuccessModuleConfig, for a module whose node the config lacks.
     */
    void onFailureModuleConfig(GspEnvironment.GspModuleId module, GspErrorCode errorCode, String message);
}
