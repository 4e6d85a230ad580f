/*
 * Wraps one private SharedPreferences file holding the app version, the login token and user name,
 * the gesture and fingerprint unlock settings, and per-device counters. Most accessors reach the
 * file through BaseApplication. The counter methods take a Context and prefix each key with a
 * device string, which keeps values for different devices apart. refreshSp zeroes a device's
 * counters whenever the stored date differs from the one passed in, so counts last for one date
 * each. Writes use commit, which saves synchronously before the method returns.
 */
package com.cyritro.haascloudfingerprintlock.spconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

/**
 * SP数据
 */
public class MySharedPreferences {
    /**
     * Name of the single preferences file that every method here reads and writes.
     */
    private static final String APP_SP_NAME = "APP_SP_NAME";//存放SP数据
    private static final String APP_VERSION = "APP_VERSION";//存放版本号
    private static final String REMEMBER_USER = "REMEMBER_USER";//记录上次登录成功的用户
    private static final String REMEMBER_HTTPTOKEN = "REMEMBER_HTTPTOKEN";//记录上次登录成功的HTTPTOKEN
    private static final String SP_DATE = "SP_DATE";//存放当前日期
    /**
     * Default returned for a missing counter, and the value refreshSp resets counters to.
     */
    private static final int TOKEN_TYPE_DEFAULT_COUNT = 0;//记录次数的默认值
    private static final String GESTURE_CONFIG = "GESTURE_CONFIG";//存放手势配置信息
    private static final String FINGERPRINT_CONFIG = "FINGERPRINT_CONFIG";//存放指纹配置信息
    private static final String GESTURE = "GESTURE";//存放手势

    /**
     * 更新App版本号
     * @param current_version 版本号
     */
    public static void updateAppVersion(String current_version){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(APP_VERSION, current_version).commit();
    }

    /**
     * 获取App版本号
     * @return 版本号
     */
    public static String getAppVersion(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(APP_VERSION, "");
    }

    /**
     * 更新httptoken和用户名
     * @param http_token httptoken
     * @param user_name 用户名
     */
    public static void saveRemember(String http_token, String user_name){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Token and user name are written in two separate commits, so they are saved one after the
        // other rather than as one change.
        sp.edit().putString(REMEMBER_HTTPTOKEN, http_token).commit();
        sp.edit().putString(REMEMBER_USER, user_name).commit();
    }

    /**
     * 获取httptoken
     * @return httptoken
     */
    public static String getRememberHttpToken(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no login has been saved or after clearAccountInfo has run.
        return sp.getString(REMEMBER_HTTPTOKEN, "");
    }

    /**
     * 获取上次登录成功的用户名
     * @return 用户名
     */
    public static String getRememberUserName(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(REMEMBER_USER, "");
    }

    /**
     * 清除账户信息
     */
    public static void clearAccountInfo(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Clearing writes empty strings rather than removing the keys, which matches the empty
        // default the getters return.
        sp.edit().putString(REMEMBER_HTTPTOKEN, "").commit();
        sp.edit().putString(REMEMBER_USER, "").commit();
    }


    /**
     * 保存SP数据
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    public static void saveSp(Context context, String mac, String key, String value){
        SharedPreferences sp = context.getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // The stored key is mac joined directly to key, so mac "AA" with key "X" gives "AAX"; a
        // null mac throws NullPointerException from concat.
        sp.edit().putString(mac.concat(key), value).commit();
    }

    /**
     * 保存SP数据
     * @param context 上下文
     * @param key 键
     * @param value 值
     */
    public static void saveSp(Context context, String mac, String key, int value){
        SharedPreferences sp = context.getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Int variant using the same mac+key scheme, which getIntSp and refreshSp read and reset.
        sp.edit().putInt(mac.concat(key), value).commit();
    }

    /**
     * 获取int型的SP数据
     * @param context 上下文
     * @param key 键
     */
    public static int getIntSp(Context context, String mac, String key){
        SharedPreferences sp = context.getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Reads a counter under the same joined key; a counter never written comes back as
        // TOKEN_TYPE_DEFAULT_COUNT.
        return sp.getInt(mac.concat(key), TOKEN_TYPE_DEFAULT_COUNT);
    }

    /**
     * 刷新缓存数据
     * @param context 上下文
     */
    public static void refreshSp(Context context, String mac, String currentdate){
        // If the date stored for this device differs from currentdate, the new date is saved and
        // every counter named in the tokentype array is set to 0 for that device. A second call
        // with the same date does nothing.
        SharedPreferences sp = context.getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);

        //取出日期对比
        String date = sp.getString(mac.concat(SP_DATE),"2017-01-01");

        //日期不同刷新
        if(!date.equals(currentdate)){
            // The new date and all counter resets go through one editor and a single commit, so
            // they are saved together.
            SharedPreferences.Editor edit = sp.edit();
            //保存新的日期
            edit.putString(mac.concat(SP_DATE), currentdate);

            //清空所有计数
            String[] token_array = BaseApplication.getApplication().getResources().getStringArray(R.array.tokentype);
            for (int i = 0; i < token_array.length; i++) {
                edit.putInt(mac.concat(token_array[i]), TOKEN_TYPE_DEFAULT_COUNT);
            }

            edit.commit();
        }
    }

    /**
     * 保存指纹配置信息
     * @param is_open 是否开启
     */
    public static void saveFingerprintConfig(boolean is_open){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(FINGERPRINT_CONFIG, is_open).commit();
    }

    /**
     * 获取指纹配置信息
     * @return 是否开启
     */
    public static boolean getFingerprintConfig(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so fingerprint unlock is off until it is explicitly saved as on.
        return sp.getBoolean(FINGERPRINT_CONFIG, false);
    }

    /**
     * 保存手势配置信息
     * @param is_open 是否开启
     */
    public static void saveGestureConfig(boolean is_open){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(GESTURE_CONFIG, is_open).commit();
    }

    /**
     * 获取手势配置信息
     * @return 是否开启
     */
    public static boolean getGestureConfig(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        // Defaults to false, matching the fingerprint setting: gesture unlock is off until saved.
        return sp.getBoolean(GESTURE_CONFIG, false);
    }

    /**
     * 保存手势
     * @param gesture 手势
     */
    public static void saveGesture(String gesture){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(GESTURE, gesture).commit();
    }

    /**
     * 获取保存的手势
     * @return 手势
     */
    public static String getGesture(){
        SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(APP_SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(GESTURE, "");
    }

    /**
     * 清除保存的身份识别信息
     */
    public static void clearAuthenticationConfig(){
        // Empties the stored gesture and turns both unlock options off, using three separate
        // commits.
        saveGesture("");
        saveGestureConfig(false);
        saveFingerprintConfig(false);
    }


}
