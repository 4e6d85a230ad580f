/*
 * Serializable record for one token belonging to a lock, linked by lock_id and bluetooth_mac. It
 * carries the token's value, type and creation time together with add-or-delete and sync flags,
 * and has only constructors, getters and setters.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;

public class TokenBean implements Serializable {
    private Long id;//id用于lock的token的同步

    private String lock_id;//锁的id
    private String bluetooth_mac;//蓝牙mac
    /**
     * value, create_time and type are all kept as strings and are never parsed or checked here.
     */
    private String value;
    private String remark;
    private String create_time;
    private String type;
    private Integer addordelete;//0是删除 1是添加
    /**
     * is_sync is a boxed Integer whose values this class does not interpret; it can be null until
     * set.
     */
    private Integer is_sync;

    public TokenBean() {
    }

    /**
     * Sets only id and leaves every other field null.
     */
    public TokenBean(Long id) {
        this.id = id;
    }

    /**
     * Assigns each of the nine arguments to the field of the same name, in field order, with no
     * validation.
     */
    public TokenBean(Long id, String lock_id, String bluetooth_mac, String value,
                     String remark, String create_time, String type, Integer addordelete,
                     Integer is_sync) {
        this.id = id;
        this.lock_id = lock_id;
        this.bluetooth_mac = bluetooth_mac;
        this.value = value;
        this.remark = remark;
        this.create_time = create_time;
        this.type = type;
        this.addordelete = addordelete;
        this.is_sync = is_sync;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLock_id() {
        return this.lock_id;
    }

    public void setLock_id(String lock_id) {
        this.lock_id = lock_id;
    }

    public String getBluetooth_mac() {
        return this.bluetooth_mac;
    }

    public void setBluetooth_mac(String bluetooth_mac) {
        this.bluetooth_mac = bluetooth_mac;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreate_time() {
        return this.create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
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

}
