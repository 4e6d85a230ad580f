/*
 * Turns a server error message into display text: four known messages map to fixed replacements,
 * and a null or empty message gets a generic retry prompt.
 */
package com.cyritro.haascloudfingerprintlock.http;

import android.text.TextUtils;

public class HttpMessageUtils {
    /**
     * sms valid code error：短信验证码错误
     * the user is not exists：该账号不存在
     * the password is error：密码错误
     * the old password id error：原密码错误
     */
    public static String getErrorMessage(String message) {
        String error;
        // This guard has to stay before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(message)) {
            error = "未知错误,请重试";
        } else {
            switch (message) {
                case "sms valid code error" :
                    error = "短信验证码错误";
                    break;
                case "the user is not exists" :
                    error = "该账号不存在";
                    break;
                case "the password is error" :
                    error = "密码错误";
                    break;
                case "the old password id error" :
                    error = "原密码错误,请验证后重试";
                    break;
                default :
                    // Unmatched messages pass through unchanged, so "timeout" comes back as
                    // "timeout".
                    error = message;
                    break;
            }
        }
        return error;
    }
}
