package com.cyritro.haascloudfingerprintlock.service;

/**
 * 服务接口
 */
public interface IService {
}
