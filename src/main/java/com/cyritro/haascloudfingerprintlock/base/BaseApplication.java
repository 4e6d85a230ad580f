/*
 * Application class that, on startup, stores itself in a static field, registers with the WeChat
 * SDK, initialises Bugly with the release id and takes the BLEDevice singleton. It then prepares
 * the ZXing QR library. Its static getters hand the context and the device to the rest of the app,
 * so they return null until onCreate has run. It also holds shared constants such as device names,
 * BLE and fingerprint timeouts in milliseconds, and an intent extra key.
 */
package com.cyritro.haascloudfingerprintlock.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.tencent.bugly.Bugly;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class BaseApplication extends Application
{

    public static final String TAG = "zhf";

    /**
     * 是否debug
     */
    public static final boolean DEBUG = false;

    /**
     * 添加锁输入密码的次数
     */
    public static final int LOCKPWD_COUNT = 30;

    /**
     * 缺省锁密码
     */
    public static final String DEFAULT_DEVICE_CODE = "1662";

    /**
     * 调试时候锁的名称
     */
    public static final String DEBUG_DEVICE_NAME = "xtesth";
    /**
     * 真实锁的名称
     */
    public static final String REAL_DEVICE_NAME = "xlock";

    /**
     * BLE连接的最大时间
     */
    public static final int BLE_CONNECT_TIMEOUT = 10 * 1000;

    /**
     * 录指纹倒计时的最大时间
     */
    public static final int RECORD_FINGERPRINTS_TIMEOUT = 240 * 1000;

    /**
     * 发现设备,连接的Loading动画倒计时的间隔时间
     */
    public static final int BLE_CONNECT_COUNTDOWN = 1000;

    public static final String EXTRA_LOCK = "EXTRA_LOCK";


    /**
     * 微信的APPid
     */
    public static final String WEICHAT_APP_ID =
            "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    /**
     * Bugly的APPId(测试)
     */
    public static final String BUGLY_TEST_APP_ID = "YOUR_BUGLY_TEST_APP_ID";

    /**
     * Bugly的APPId(正式)
     */
    public static final String BUGLY_RELEASE_APP_ID = "YOUR_BUGLY_RELEASE_APP_ID";

    /**
     * Set in onCreate so that getApplication can supply a Context to code that has none of its
     * own.
     */
    private static BaseApplication application;

    /**
     * Stays null until onCreate fetches the singleton; callers such as the base activities and
     * fragment call it without a null check.
     */
    private static BLEDevice device = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        application = this;
        // The same app id is used to create the API object and to register it.
        api = WXAPIFactory.createWXAPI(this, WEICHAT_APP_ID, true);
        api.registerApp(WEICHAT_APP_ID);
        //Bugly
        Bugly.init(this, BUGLY_RELEASE_APP_ID, false);
        device = BLEDevice.getInstance();

        //初始化二维码
        ZXingLibrary.initDisplayOpinion(this);

    }

    public static BLEDevice getDevice()
    {
        return device;
    }

    /**
     * 获取Context
     */
    public static Context getApplication()
    {
        return application;
    }

    /**
     * Reads versionName for this package; if the lookup throws, the exception is printed and "" is
     * returned. It relies on getApplication, so onCreate must already have run.
     */
    public static String getAppCurrentVersion()
    {
        String version = "";
        try
        {
            PackageManager packageManager = getApplication().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * LogD, LogI and LogE all have empty bodies, so calls to them produce no output.
     */
    public static void LogD(String info)
    {
    }

    public static void LogI(String info)
    {
    }

    public static void LogE(String info)
    {
    }

}
