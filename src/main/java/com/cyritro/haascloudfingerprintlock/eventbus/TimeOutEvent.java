package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 超时请求事件的bus
 * 
 */
public class TimeOutEvent {
}
