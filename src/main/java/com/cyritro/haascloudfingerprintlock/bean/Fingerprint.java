/*
 * Plain serializable record for one fingerprint entry, holding its keys, the owning lock's
 * identifiers, owner details, an add-or-delete marker and its sync state. It stores values only
 * and has no behaviour beyond constructors, getters and setters.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;

public class Fingerprint implements Serializable {
    /**
     * id identifies this record and is distinct from finger_id; both are boxed Long, so either can
     * be null until assigned.
     */
    private Long id;

    private Long finger_id;

    private String account;
    /**
     * bluetooth_mac and lock_id both point at the owning lock, so a fingerprint can be matched to
     * a Lock by either value; Lock equality uses bluetooth_mac alone.
     */
    private String bluetooth_mac;
    private String lock_id;
    private String username;
    private String remark;
    private Integer addordelete;//0是删除 1是添加
    /**
     * is_sync is an Integer flag and sync_time a string; neither is parsed or checked here, and
     * nulls pass through unchanged.
     */
    private Integer is_sync;
    private String sync_time;

    public Fingerprint() {
    }

    public Fingerprint(Long id) {
        this.id = id;
    }

    /**
     * Assigns every argument to the field of the same name with no checks, so nulls are stored as
     * given; the parameter order follows the field order.
     */
    public Fingerprint(Long id, Long finger_id, String account,
                       String bluetooth_mac, String lock_id, String username, String remark,
                       Integer addordelete, Integer is_sync, String sync_time) {
        this.id = id;
        this.finger_id = finger_id;
        this.account = account;
        this.bluetooth_mac = bluetooth_mac;
        this.lock_id = lock_id;
        this.username = username;
        this.remark = remark;
        this.addordelete = addordelete;
        this.is_sync = is_sync;
        this.sync_time = sync_time;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFinger_id() {
        return this.finger_id;
    }

    public void setFinger_id(Long finger_id) {
        this.finger_id = finger_id;
    }

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getAddordelete() {
        return this.addordelete;
    }

    public void setAddordelete(Integer addordelete) {
        this.addordelete = addordelete;
    }

    public Integer getIs_sync() {
        return this.is_sync;
    }

    public void setIs_sync(Integer is_sync) {
        this.is_sync = is_sync;
    }

    public String getSync_time() {
        return this.sync_time;
    }

    public void setSync_time(String sync_time) {
        this.sync_time = sync_time;
    }

}
