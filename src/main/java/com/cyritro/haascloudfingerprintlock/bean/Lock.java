/*
 * Serializable record for one lock, keyed by its Bluetooth MAC: equality and hashing use
 * bluetooth_mac alone. Collections therefore treat two Lock objects with the same MAC as one lock,
 * even when their token, remark or sync fields differ. The other fields hold identity, owner, add
 * progress, a presence flag, timestamps and the firmware version as plain values with getters and
 * setters.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;

public class Lock implements Serializable {


    @Override
    public boolean equals(Object obj) {
        // Only bluetooth_mac is compared, so new Lock("AA") equals any Lock whose MAC is "AA",
        // whatever its lock_id or token; a null or non-Lock argument gives false.
        if (obj != null && obj instanceof Lock) {
            Lock tobj = (Lock) obj;
            return bluetooth_mac.equals(tobj.getBluetooth_mac());
        } else {
            return false;

        }
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal locks land in the same hash
        // bucket; a null MAC hashes to 0.
        return bluetooth_mac == null ? 0 : bluetooth_mac.hashCode();
    }

    private String bluetooth_mac;
    private String lock_id;
    private String lock_code;//lock_No 000001
    private String remark;
    private String lock_token;
    private String address;
    private String account;
    private Integer addordelete;//0是删除 1是添加
    /**
     * add_step and is_active are boxed Integers, so they stay null when a lock is built with the
     * short constructors and are not set afterwards.
     */
    private Integer add_step; //1开始添加；2第一次请求成功；3第二次成功
    private Integer is_active;//锁内已经存在1 锁内不存在0
    private String sync_time;//这个sync_time只服务器同步返回过来的
    private String last_event_time;
    private String last_status_time;
    private String mcu_version;
    /**
     * Static, so it belongs to the class, is shared by every Lock and is not written by Java
     * serialization; it is kept as a zero-padded string.
     */
    public final static String MIN_MCU_VERSION = "01.16";

    public Lock() {
    }

    /**
     * Sets only bluetooth_mac, which is enough for equals and hashCode, so such a Lock can serve
     * as a lookup key in lists and sets.
     */
    public Lock(String bluetooth_mac) {
        this.bluetooth_mac = bluetooth_mac;
    }

    /**
     * Copies all fourteen values into the fields without checks; bluetooth_mac comes first,
     * matching its role as the equality key.
     */
    public Lock(String bluetooth_mac, String lock_id, String lock_code, String remark, String lock_token, String address,
                String account, Integer addordelete, Integer add_step, Integer is_active, String sync_time,
                String last_event_time, String last_status_time, String mcu_version) {
        this.bluetooth_mac = bluetooth_mac;
        this.lock_id = lock_id;
        this.lock_code = lock_code;
        this.remark = remark;
        this.lock_token = lock_token;
        this.address = address;
        this.account = account;
        this.addordelete = addordelete;
        this.add_step = add_step;
        this.is_active = is_active;
        this.sync_time = sync_time;
        this.last_event_time = last_event_time;
        this.last_status_time = last_status_time;
        this.mcu_version = mcu_version;
    }

    public String getBluetooth_mac() {
        return this.bluetooth_mac;
    }

    public void setBluetooth_mac(String bluetooth_mac) {
        this.bluetooth_mac = bluetooth_mac;
    }

    public String getLock_id() {
        return this.lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getLock_code() {
        return this.lock_code;
    }

    public void setLock_code(String lock_code) {
        this.lock_code = lock_code;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLock_token() {
        return this.lock_token;
    }

    public void setLock_token(String lock_token) {
        this.lock_token = lock_token;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Integer getAddordelete() {
        return this.addordelete;
    }

    public void setAddordelete(Integer addordelete) {
        this.addordelete = addordelete;
    }

    public Integer getAdd_step() {
        return this.add_step;
    }

    public void setAdd_step(Integer add_step) {
        this.add_step = add_step;
    }

    public Integer getIs_active() {
        return this.is_active;
    }

    public void setIs_active(Integer is_active) {
        this.is_active = is_active;
    }

    public String getSync_time() {
        return this.sync_time;
    }

    public void setSync_time(String sync_time) {
        this.sync_time = sync_time;
    }

    public String getLast_event_time() {
        return this.last_event_time;
    }

    public void setLast_event_time(String last_event_time) {
        this.last_event_time = last_event_time;
    }

    public String getLast_status_time() {
        return this.last_status_time;
    }

    public void setLast_status_time(String last_status_time) {
        this.last_status_time = last_status_time;
    }

    public String getMcu_version() {
        return this.mcu_version;
    }

    public void setMcu_version(String mcu_version) {
        this.mcu_version = mcu_version;
    }

}
