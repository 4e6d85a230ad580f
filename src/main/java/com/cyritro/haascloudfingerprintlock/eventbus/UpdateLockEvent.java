package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 更新门锁信息的bus
 */
public class UpdateLockEvent {
}
