/*
 * Receives request results; AndroidHttpURL calls onAllFinish last after any outcome.
 */
package com.cyritro.haascloudfingerprintlock.http;

/**
 * 请求结果回调
 */
public interface HttpCallBack {
    void onSuccess(int code, String body);
    void onFailure(int code, HttpErrorBean httpErrorBean);
    void onAllFinish();
}
