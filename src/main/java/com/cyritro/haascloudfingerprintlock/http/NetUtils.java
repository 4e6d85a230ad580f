/*
 * Reports whether the device has a usable network by asking the system ConnectivityManager,
 * reached through the application, for the active network. checkNetConnection maps what it finds
 * to one of the status codes, and canNetworking reduces those codes to a boolean.
 */
package com.cyritro.haascloudfingerprintlock.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

/**
 * @describe  网络状况判断辅助类
 */
public abstract class NetUtils {
	/**
	 * Both are overwritten on every check and hold only the last lookup.
	 */
	private static ConnectivityManager mConnManager;
	private static NetworkInfo mNetworkInfo;
	public final static int DISABLE = -1;
	public final static int FAIL = -2;
	public final static int NOINFO = -3;
	public final static int EXCEPTION = -4;
	public final static int WAP = -5;
	public final static int OK = 1;

	private static int checkNetConnection() {
		int re_value = OK;
		try {
			mConnManager = (ConnectivityManager) BaseApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			mNetworkInfo = mConnManager.getActiveNetworkInfo();
			if (mNetworkInfo == null) {
				re_value = NOINFO;
			} else if (!mNetworkInfo.isConnected()) {
				re_value = DISABLE;
			} else {
				if (!TextUtils.isEmpty(mNetworkInfo.getExtraInfo())) {
					// indexOf must be above 0, so "wap" has to follow at least one character:
					// extra info "net.wap" gives WAP, but exactly "wap" stays OK.
					if (mNetworkInfo.getExtraInfo().toLowerCase().indexOf("wap") > 0) {
						re_value = WAP;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a null service, gives EXCEPTION, which canNetworking treats
			// as offline.
			re_value = EXCEPTION;
			ex.printStackTrace();
		}
		return re_value;
	}
	// 判断网络是否可用
	public static boolean canNetworking() {
		boolean isNetworking = false;

		int netState = checkNetConnection();
		// A WAP connection also counts as usable.
		if (netState == OK || netState == WAP) {
			isNetworking = true;
		}
		return isNetworking;
	}
}
