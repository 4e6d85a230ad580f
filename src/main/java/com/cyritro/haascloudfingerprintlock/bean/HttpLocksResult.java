/*
 * Holds a response's list of Lock objects in data; it is null until set and is returned as stored.
 */
package com.cyritro.haascloudfingerprintlock.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class HttpLocksResult implements Serializable {
    private ArrayList<Lock> data;

    public ArrayList<Lock> getData() {
        return data;
    }

    public void setData(ArrayList<Lock> data) {
        this.data = data;
    }
}
