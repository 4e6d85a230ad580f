/*
 * Stand-in for the unserved WeChat open SDK (com.tencent.mm.sdk.openapi): written from this app's
 * callers only. Sharing a message into WeChat.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX
{
    /**
     * Only the chat scene is defined; the SDK also has timeline and favorite scenes.
     */
    public static class Req extends BaseReq
    {
        /**
         * Scene: share into a chat chosen in WeChat.
         */
        public static final int WXSceneSession = 0;

        public WXMediaMessage message;

        public int scene;
    }
}
