package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 更新Token事件的bus
 */
public class UpdateTokenEvent {
}
