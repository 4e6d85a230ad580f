/*
 * Plain data holder for one password row, filled from the PASSWORD table by PasswordDao and
 * written back by it. It implements Serializable so a whole object can be put in a Bundle or
 * Intent extra.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;

/**
 * One password of a lock, tied to it by bluetooth_mac and lock_id. id is the row key and is
 * assigned on insert; auth_id is the password's id inside the lock, unique only per lock.
 */
public class Password implements Serializable {
    /**
     * Null until the object is inserted. PasswordDao then sets the generated row id; a null id at
     * insert time is what lets SQLite choose one.
     */
    private Long id;
    private Long auth_id;// id of the password inside the lock
    private String lock_id;
    private String bluetooth_mac;
    private String account;
    private String password;
    /**
     * Kept as free text. Nothing here checks that it is one of the listed values, so comparisons
     * elsewhere must match the text exactly.
     */
    private String type;// "普通密码", "超级密码" or "周期密码"
    private String remark;
    /**
     * Both times are plain Strings, with no parsing or start-before-end check in this class.
     */
    private String start_time;
    private String end_time;
    private Integer cycle;// weekday mask of a cycle password (Sun 64 .. Sat 1)
    /**
     * Boxed Integer fields may be null, which PasswordDao stores as NULL.
     */
    private Integer addordelete;//0是删除 1是添加
    private Integer is_sync;
    private String sync_time;

    /**
     * Leaves every field null, including id, so the object counts as new until it is inserted.
     */
    public Password() {
    }

    /**
     * Arguments are assigned by position, in the column order of PasswordDao.
     */
    public Password(Long id, Long auth_id, String lock_id, String bluetooth_mac, String account,
                    String password, String type, String remark, String start_time, String end_time,
                    Integer cycle, Integer addordelete, Integer is_sync, String sync_time) {
        // Values are stored as given, with no checks; any of them may be null.
        this.id = id;
        this.auth_id = auth_id;
        this.lock_id = lock_id;
        this.bluetooth_mac = bluetooth_mac;
        this.account = account;
        this.password = password;
        this.type = type;
        this.remark = remark;
        this.start_time = start_time;
        this.end_time = end_time;
        this.cycle = cycle;
        this.addordelete = addordelete;
        this.is_sync = is_sync;
        this.sync_time = sync_time;
    }

    public Long getId() {
        return this.id;
    }

    /**
     * PasswordDao calls this with the new row id after insert; changing it later points updates
     * and deletes at a different row.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getAuth_id() {
        return this.auth_id;
    }

    public void setAuth_id(Long auth_id) {
        this.auth_id = auth_id;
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

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStart_time() {
        return this.start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return this.end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public Integer getCycle() {
        return this.cycle;
    }

    public void setCycle(Integer cycle) {
        this.cycle = cycle;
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
