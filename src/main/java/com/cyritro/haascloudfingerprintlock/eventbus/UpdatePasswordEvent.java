package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 更新设备密码事件的bus
 */
public class UpdatePasswordEvent {
}
