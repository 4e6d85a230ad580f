package com.cyritro.haascloudfingerprintlock.device;

/**
 * Connection events for a BLE device, each keyed by its address string.
 */
public interface IBLECallback {

	public void onConnected(String address, String adapterAddress);

	public void onDisconnected(String address);

	public void onFail(String address);

	public void onLinkLoss(String address);

	public void onNotify(String address, byte[] data);

	/**
	 * 第一次连接失败
	 */
	public void loginFirstFail();

	/**
	 * 第二次链接失败
	 */
	public void loginSecondFail();
}
