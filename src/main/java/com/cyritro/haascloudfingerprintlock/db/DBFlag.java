/*
 * Integer codes for the step, add/delete and sync columns used by the database code. Several codes
 * share a value: NORMAL and NOT_ACTIVE are both 0, and ACTIVED, ADD_TO_LOCK, GET_FROM_LOCK, SYNCED
 * and GET_TOKEN are all 1. A value's meaning therefore depends on the column it is compared with.
 */
package com.cyritro.haascloudfingerprintlock.db;

public final class DBFlag {

    /**
     * 0：正常状态
     */
    public static final int NORMAL=0;
    /**
     * 1：已激活
     */
    public static final int ACTIVED=1;

    /**
     *  0：锁未激活使用
     */
    public static final int NOT_ACTIVE=0;

    /**
     * 2: 锁上已删除
     */
    public static final int DELETED_FROM_LOCK=2;
    /**
     * 1: 添加到锁上
     */
    public static final int ADD_TO_LOCK=1;

    /**
     * 1: 获取到锁上的口令/指纹
     */
    public static final int GET_FROM_LOCK=1;
    /**
     * 2：修改口令
     */
    public static final int MODIFY_CODE=2;
    /**
     * 3：锁已经同步过了
     */
    public static final int LOCK_SYNCED=3;

    /**
     * 0: 未同步数据
     */
    public static final int NOT_SYNC=0;

    /**
     * 1: 已同步数据
     */
    public static final int SYNCED=1;

    /**
     * 获取到公钥
     */
    public static final int GET_TOKEN=1;
}
