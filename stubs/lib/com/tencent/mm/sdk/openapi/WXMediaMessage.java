/*
 * Stand-in for the unserved WeChat open SDK (com.tencent.mm.sdk.openapi): written from this app's
 * callers only. A message shared into WeChat; its content is the media object.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage
{
    /**
     * The content of a message, e.g. WXTextObject.
     */
    public interface IMediaObject
    {
    }

    /**
     * The SDK message also has title and description fields.
     */
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject)
    {
        this.mediaObject = mediaObject;
    }
}
