/*
 * Callback the four-box view fires once every box holds a character.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview;

/**
 * 输入密码完成接口
 * */
public interface OnInputDeviceCodeFinish {
    void inputFinish();
}
