/*
 * Pairs numeric password-type codes with Chinese display labels; the codes are 0x01 to 0x07 plus
 * 0xff for the super password, and STR_UNKNOW is a label with no matching code.
 */
package com.cyritro.haascloudfingerprintlock.device;

public class PasswordMode {
	public static final int NORMAL = 0x01;
	public static final int COMMOND = 0x05;
	public static final int CYCLE = 0x02;
	public static final int NFC = 0x03;
	public static final int SUPER = 0xff;
	public static final int MANAGER = 0x04;
	public static final String STR_NORMAL = "普通密码";
	public static final String STR_COMMOND = "指令密码";
	public static final String STR_CYCLE = "周期密码";
	public static final String STR_NFC = "NFC密码";
	public static final String STR_SUPER = "超级密码";
	public static final String STR_MANAGER = "管理密码";
	/**
	 * UUID and TOKEN (0x06, 0x07) pair with the labels STR_UUID and STR_TOKEN below.
	 */
	public static final int UUID = 0x06;
	public static final int TOKEN = 0x07;
	
	public static final String STR_UUID = "身份证密码";
	public static final String STR_TOKEN = "临时密码";
	
	public static final String STR_UNKNOW = "未知类型";
	
}
