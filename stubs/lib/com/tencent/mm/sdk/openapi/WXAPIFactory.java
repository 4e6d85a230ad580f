/*
 * Stand-in for the unserved WeChat open SDK (com.tencent.mm.sdk.openapi): written from this app's
 * callers only. No network and no WeChat app: WeChat counts as installed when the package manager
 * knows com.tencent.mm, and each request sent to an installed WeChat by a registered app is kept
 * in memory, in sent order, for getSentRequests to return.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory
{
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static final List<BaseReq> SENT_REQUESTS = new ArrayList<BaseReq>();

    /**
     * appId and checkSignature are not used: there is no WeChat to check them against.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
    {
        return new StandInApi(context.getApplicationContext());
    }

    /**
     * The requests WeChat has received so far, oldest first.
     */
    public static synchronized List<BaseReq> getSentRequests()
    {
        return new ArrayList<BaseReq>(SENT_REQUESTS);
    }

    private static class StandInApi implements IWXAPI
    {
        private final Context context;

        private boolean registered;

        StandInApi(Context context)
        {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId)
        {
            // The appId is ignored and registration always succeeds, even without WeChat; the
            // SDK's registerApp can return false.
            registered = true;
            return true;
        }

        @Override
        public boolean isWXAppInstalled()
        {
            try
            {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req)
        {
            if (!registered || !isWXAppInstalled())
            {
                return false;
            }
            synchronized (WXAPIFactory.class)
            {
                SENT_REQUESTS.add(req);
            }
            return true;
        }
    }
}
