/*
 * Holds the fields of a server error body, filled through its setters and read through its
 * getters, with no logic of its own.
 */
package com.cyritro.haascloudfingerprintlock.http;

/**
 * A server error body: {"code":..., "message":..., "errors":{...}}. message starts as "" so that
 * callers can test it even when the body was not JSON and nothing was set.
 */
public class HttpErrorBean {
    private long code;
    private String message = "";
    /**
     * Kept as raw text, not parsed into a map, and null until setErrors is called.
     */
    private String errors;

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }
}
