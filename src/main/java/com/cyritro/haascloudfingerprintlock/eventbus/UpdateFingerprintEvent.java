package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 更新设备指纹事件的bus
 */
public class UpdateFingerprintEvent {
}
