/*
 * Wraps one IWXAPI that is created and registered at construction, and sends share requests
 * through it. Callers take the lazily built singleton, wrap their payload in a ShareContent that
 * supplies the media object, and pass it with a scene number to shareByWebchat. That method builds
 * a SendMessageToWX.Req and returns the result of sendReq.
 */
package com.cyritro.haascloudfingerprintlock.wechatshare;

import android.content.Context;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

/**
 * Shares content into WeChat through the WeChat SDK, registered with the app's WeChat app id.
 * One instance per process.
 */
public class WechatShareManager {
    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static WechatShareManager mInstance;

    private IWXAPI mWXApi;

    private WechatShareManager(Context context) {
        mWXApi = WXAPIFactory.createWXAPI(context, BaseApplication.WEICHAT_APP_ID, true);
        // The constructor is the only place registerApp is called, so it runs once per instance
        // and before any sendReq.
        mWXApi.registerApp(BaseApplication.WEICHAT_APP_ID);
    }

    /**
     * Only the application context is kept, so the caller's activity is not held.
     */
    public static synchronized WechatShareManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WechatShareManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * 分享的内容
     */
    public abstract class ShareContent {
        /**
         * Each subclass supplies the one media object its content becomes, which shareByWebchat
         * wraps in a WXMediaMessage.
         */
        protected abstract WXMediaMessage.IMediaObject getMediaObject();
    }

    /**
     * 文字分享内容
     */
    public class ShareContentText extends ShareContent {
        /**
         * ShareContentText is an inner class, so each instance keeps a reference to its manager;
         * getShareContentText creates one without the outer-instance syntax.
         */
        private String content;

        public ShareContentText(String content) {
            this.content = content;
        }

        @Override
        protected WXMediaMessage.IMediaObject getMediaObject() {
            return new WXTextObject(content);
        }
    }

    public ShareContent getShareContentText(String content) {
        return new ShareContentText(content);
    }

    /**
     * @param shareType the WeChat scene, 0 = a chat (SendMessageToWX.Req.WXSceneSession)
     * @return whether WeChat took the message; false when it is not installed
     */
    public boolean shareByWebchat(ShareContent shareContent, int shareType) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = new WXMediaMessage(shareContent.getMediaObject());
        // The number is passed through unchecked and chooses which WeChat scene receives the
        // message.
        req.scene = shareType;
        return mWXApi.sendReq(req);
    }
}
