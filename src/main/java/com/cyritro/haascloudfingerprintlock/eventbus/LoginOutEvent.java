package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * 请求登出事件的bus
 * 
 */
public class LoginOutEvent {
}
