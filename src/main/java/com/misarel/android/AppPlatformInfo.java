/*
 * Enumerates the supported app platforms. Each constant carries a fixed app id, secret key and
 * GspEnvironment server node, which the enum constructor sets once and the getters read back.
 */
package com.misarel.android;

import com.misarel.gsp.android.GspEnvironment;

public enum AppPlatformInfo {
    HE_BUBBLE(
        "GSP_APP_ID_PLACEHOLDER",
        "GSP_SECRET_KEY_PLACEHOLDER",
        GspEnvironment.ServerNode.CN
    ),
    QQ_ZONE(
        "GSP_APP_ID_PLACEHOLDER",
        "GSP_SECRET_KEY_PLACEHOLDER",
        GspEnvironment.ServerNode.CN
    ),
    FACEBOOK(
        "GSP_APP_ID_PLACEHOLDER",
        "GSP_SECRET_KEY_PLACEHOLDER",
        GspEnvironment.ServerNode.US
    );

    /**
     * Runs once per constant when the enum class initialises. Nothing in the enum reassigns these
     * fields later, so each constant's values stay fixed for the life of the process.
     */
    private AppPlatformInfo(String appId,
                            String secretKey,
                            GspEnvironment.ServerNode serverNode) {
        this.gsp_app_id = appId;
        this.gsp_secret_key = secretKey;
        this.serverNode = serverNode;
    }

    private String gsp_app_id;
    private String gsp_secret_key;
    private GspEnvironment.ServerNode serverNode;

    public String getAppId() {
        return this.gsp_app_id;
    }

    public String getSecretKey() {
        return this.gsp_secret_key;
    }

    public GspEnvironment.ServerNode getServerNode() {
        return this.serverNode;
    }
}
