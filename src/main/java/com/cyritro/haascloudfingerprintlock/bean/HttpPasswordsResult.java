/*
 * Holds one page of Password objects in data plus next_page_url, the link to the following page as
 * given by the response; both stay null until set.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class HttpPasswordsResult implements Serializable {
    private String next_page_url;

    public String getNext_page_url() {
        return next_page_url;
    }

    public void setNext_page_url(String next_page_url) {
        this.next_page_url = next_page_url;
    }

    private ArrayList<Password> data;

    public ArrayList<Password> getData() {
        return data;
    }

    public void setData(ArrayList<Password> data) {
        this.data = data;
    }
}
