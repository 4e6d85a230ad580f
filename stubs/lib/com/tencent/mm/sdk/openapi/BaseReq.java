/*
 * Stand-in for the unserved WeChat open SDK (com.tencent.mm.sdk.openapi): written from this app's
 * callers only. A request the app sends to WeChat.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Holds nothing, unlike the SDK class, which carries a transaction field.
 */
public abstract class BaseReq
{
}
