/*
 * Gson fills access_token by field name, so it must match the reply's key.
 */
package com.cyritro.haascloudfingerprintlock.bean;

/**
 * The login/register reply as parsed by Gson. Only access_token is read.
 */
public class HttpToken {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
