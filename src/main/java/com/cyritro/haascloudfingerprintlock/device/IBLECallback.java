package com.cyritro.haascloudfingerprintlock.device;

/**
 * Connection events for a BLE device. Each carries the device's address, except onNotify, which
 * carries the lock token of the first login reply and "" for any later reply.
 */
public interface IBLECallback {

	public void onConnected(String address, String lock_token);

	public void onDisconnected(String address);

	public void onFail(String address);

	public void onLinkLoss(String address);

	public void onNotify(String lock_token, byte[] data);

	/**
	 * 第一次连接失败
	 */
	public void loginFirstFail();

	/**
	 * 第二次链接失败
	 */
	public void loginSecondFail();
}
