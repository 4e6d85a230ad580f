/*
 * Holds one lock event both as a row of the EVENT table, mapped by EventDao, and as an item of
 * HttpEventsResult.data from the server. EventDao builds instances with the nine-argument
 * constructor and refills them with the setters, while content is carried only in memory. Because
 * the class is Serializable, events can travel in Intent extras and Bundles.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;

/**
 * One lock event (open, lock, alarm...). content mirrors the server's {"name": ...} object and
 * is not a column: events loaded from the table have content null, name holds the same text.
 */
public class Event implements Serializable {
    /**
     * Null until the event is inserted, when EventDao.updateKeyAfterInsert sets it to the new row
     * id.
     */
    private Long id;
    /**
     * lock_id and bluetooth_mac are both stored, and each has its own entry in EventDao.Properties
     * for queries.
     */
    private String lock_id;
    private String bluetooth_mac;
    private String account;
    private String type;
    private String event_time;//yyyy-MM-dd HH:mm:ss
    private String name;
    /**
     * Stored as INTEGER, and a null here is kept as SQL NULL rather than 0.
     */
    private Integer is_sync;
    private Integer addordelete;//0是删除 1是添加

    private Content content;// not a column

    /**
     * The no-argument constructor lets Gson create an event before filling its fields when it
     * parses HttpEventsResult.data.
     */
    public Event() {
    }

    /**
     * Arguments are assigned by position, in the column order of EventDao. content is left null.
     */
    public Event(Long id, String lock_id, String bluetooth_mac, String account, String type,
                 String event_time, String name, Integer is_sync, Integer addordelete) {
        // No copying or checks are done, and null is accepted for every argument.
        this.id = id;
        this.lock_id = lock_id;
        this.bluetooth_mac = bluetooth_mac;
        this.account = account;
        this.type = type;
        this.event_time = event_time;
        this.name = name;
        this.is_sync = is_sync;
        this.addordelete = addordelete;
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

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEvent_time() {
        return this.event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIs_sync() {
        return this.is_sync;
    }

    public void setIs_sync(Integer is_sync) {
        this.is_sync = is_sync;
    }

    public Integer getAddordelete() {
        return this.addordelete;
    }

    public void setAddordelete(Integer addordelete) {
        this.addordelete = addordelete;
    }

    public Content getContent() {
        return this.content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * The name object sent to and received from the server with an event.
     */
    public static class Content implements Serializable {
        private String name;

        public Content() {
        }

        public Content(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
