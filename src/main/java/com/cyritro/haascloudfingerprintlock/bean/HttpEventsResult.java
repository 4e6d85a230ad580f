/*
 * Only data can be read back out of this class. The paging fields have setters but no getters, so
 * they are carried along but never consulted through it.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of events with the server's paging fields, filled by Gson or field by field.
 */
public class HttpEventsResult implements Serializable {
    /**
     * total is a Long and stays null when the value is not provided. The int fields default to 0
     * instead.
     */
    private Long total;
    private int per_page;
    private int current_page;
    private int last_page;
    /**
     * Both page links stay null unless they are set.
     */
    private String next_page_url;
    private String prev_page_url;
    private ArrayList<Event> data;

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setPer_page(int per_page) {
        this.per_page = per_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }

    public void setNext_page_url(String next_page_url) {
        this.next_page_url = next_page_url;
    }

    public void setPrev_page_url(String prev_page_url) {
        this.prev_page_url = prev_page_url;
    }

    /**
     * Returns the list itself, not a copy, and it is null until set.
     */
    public ArrayList<Event> getData() {
        return data;
    }

    public void setData(ArrayList<Event> data) {
        this.data = data;
    }
}
