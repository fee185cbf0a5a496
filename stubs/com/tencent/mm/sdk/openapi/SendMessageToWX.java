// Stand-in for the WeChat open SDK (WeChat is a host app, not rebuilt): the request that sends a message to a
// chat or to the timeline.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public static final int TYPE = 2;

        public int scene;
        public WXMediaMessage message;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
