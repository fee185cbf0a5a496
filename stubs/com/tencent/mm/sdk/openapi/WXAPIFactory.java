// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): makes the API. Whether WeChat is
// installed, and its API level (its version code), come from the device's package manager;
// requests go to the WeChat app by intent, and the intents it sends back become requests and
// answers through the EXTRA_ keys below.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Builds an IWXAPI that finds WeChat through the package manager and sends requests to it and
 * reads its replies as intents.
 */
public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_SEND = "com.tencent.mm.sdk.SEND";
    public static final String EXTRA_APP_ID = "wx_app_id";
    public static final String EXTRA_TRANSACTION = "wx_transaction";
    public static final String EXTRA_SCENE = "wx_scene";
    public static final String EXTRA_TITLE = "wx_title";
    public static final String EXTRA_DESCRIPTION = "wx_description";
    public static final String EXTRA_THUMB = "wx_thumb";
    public static final String EXTRA_REQ_TYPE = "wx_req_type";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_ERR_STR = "wx_err_str";

    /**
     * checkSignature is ignored here, whereas the WeChat SDK, when it is true, checks the
     * installed WeChat app's signing certificate before talking to it.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private PackageInfo wechat() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isWXAppInstalled() {
                return wechat() != null;
            }

            // This stub ignores the id, sends nothing to WeChat and only reports whether WeChat is
            // installed, while the SDK's registerApp registers the given app id with WeChat.
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public int getWXAppSupportAPI() {
                PackageInfo info = wechat();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_APP_ID, appId)
                        .putExtra(EXTRA_TRANSACTION, req.transaction)
                        .putExtra(EXTRA_REQ_TYPE, req.getType());
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                    intent.putExtra(EXTRA_SCENE, send.scene)
                            .putExtra(EXTRA_TITLE, send.message.title)
                            .putExtra(EXTRA_DESCRIPTION, send.message.description)
                            .putExtra(EXTRA_THUMB, send.message.thumbData);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null) {
                    return false;
                }
                final String transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                if (intent.hasExtra(EXTRA_ERR_CODE)) {
                    BaseResp resp = new BaseResp();
                    resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                    resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                    resp.transaction = transaction;
                    handler.onResp(resp);
                    return true;
                }
                if (intent.hasExtra(EXTRA_REQ_TYPE)) {
                    final int type = intent.getIntExtra(EXTRA_REQ_TYPE, 0);
                    BaseReq req = new BaseReq() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                    req.transaction = transaction;
                    handler.onReq(req);
                    return true;
                }
                return false;
            }
        };
    }
}
