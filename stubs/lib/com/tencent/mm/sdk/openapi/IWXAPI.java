/*
 * Stand-in for the unserved WeChat open SDK (com.tencent.mm.sdk.openapi): written from this app's
 * callers only. The app's handle to WeChat; see WXAPIFactory for what the stand-in does.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Declares only a few of the SDK interface's methods.
 */
public interface IWXAPI
{
    boolean registerApp(String appId);

    /**
     * Whether WeChat (package com.tencent.mm) is installed.
     */
    boolean isWXAppInstalled();

    /**
     * Hands a request to WeChat; returns whether it was handed over.
     */
    boolean sendReq(BaseReq req);
}
