/*
 * The address is set once in the constructor and has no setter, so subscribers can only read it.
 */
package com.cyritro.haascloudfingerprintlock.eventbus;

/**
 * Bus event posted when a lock is picked in the scan list. It carries the lock's Bluetooth address.
 */
public class SelectLockEvent {
    private String mac;

    public SelectLockEvent(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
