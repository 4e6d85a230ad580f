/*
 * Wraps one received frame, held as an int array with one byte value per element, and reads named
 * fields from it at fixed offsets. Different frame kinds reuse the same offsets with different
 * meanings: password, cyclic password, event record, MCU/ZB/BT/TP version and fingerprint entry.
 * The caller should pick the getters that match the command byte from getDecodeDataCMD. Most
 * getters return -1 or "" when the array is null, but none check its length. Two-byte numbers are
 * big-endian, high*256+low.
 */
package com.cyritro.haascloudfingerprintlock.device;

import com.cyritro.haascloudfingerprintlock.utils.StringUtils;

public class DecodeCommand {
	
	private static final int PACKET_LENGTH = 20;
	/**
	 * 20 - 4 = 16, so BUSINESSDATA_LENGTH+1 in getDecodePWDUsefulFlag reads element 17.
	 */
	public static final int BUSINESSDATA_LENGTH = PACKET_LENGTH-4;
	public static final int BUSINESSDATA_FAIL = 0;
	public static final int BUSINESSDATA_SUCCESS = 1;
	
	/**
	 * Returned by the int getters when no array was supplied; the String getters return ""
	 * instead.
	 */
	private static int ERROR_DECODE = -1;

	/**
	 * The constructor stores the caller's array reference, and getDecodeData hands back that same
	 * reference.
	 */
	private int[] encode_data;

	public DecodeCommand(int[] encodedata) {
		encode_data = encodedata;
	}

	public int[] getDecodeData() {
		return encode_data;
	}

	/**
	 * 获取命令字节
	 * 
	 * @return
	 */
	public int getDecodeDataCMD() {
		// Element 2 is the command byte that says which getters apply to this frame.
		return encode_data == null ? ERROR_DECODE : encode_data[2];
	}

	/**
	 * 获取数据请求成功/失败字节
	 * 
	 * @return
	 */
	public int getDecodeRequestSuccessFlag() {
		// Only bit 0 of the flag byte is kept, so the result is 0 or 1 (or -1 with no data).
		return encode_data == null ? ERROR_DECODE : encode_data[3] & 0x01;
	}

	/**
	 * 获取密码ID
	 */
	public int getDecodePWDId() {
		// Example: bytes 0x01, 0x2C give 1*256 + 44 = 300.
		return encode_data == null ? ERROR_DECODE : encode_data[4] * 256
				+ encode_data[5];
	}

	/**
	 * 获取密码通讯ID
	 * 
	 * @return
	 */
	public int getDecodePWDSerialId() {
		return encode_data == null ? ERROR_DECODE : encode_data[6] * 256
				+ encode_data[7];
	}

	/**
	 * 获取密码类型
	 * 
	 * @return
	 */
	public int getDecodePWDType() {
		return encode_data == null ? ERROR_DECODE : encode_data[8];
	}

	/**
	 * 获取密码值
	 * 
	 * @return
	 */
	public String getDecodePWDValue() {
		String pwd;
		if (encode_data == null) {
			pwd = "";
		} else {
			pwd = "";
			int m;
			// The eight password bytes occupy elements 9 to 16.
			for (int i = 0; i < 8; i++) {
				m = encode_data[i + 9];
				// Keeps only the ASCII digits '0'..'9' (48..57) and skips every other byte, so
				// 0x31 0x32 0x00 ... gives "12".
				if (m >= 48 && m < 58) {
					pwd = pwd.concat(String.valueOf(m - 48));
				}
			}
		}

		return pwd;
	}

	/**
	 * 获取密码使用标志
	 * 
	 * @return
	 */
	public int getDecodePWDUsefulFlag() {
		// Element 17, just past the 16 business bytes.
		return encode_data == null ? ERROR_DECODE : encode_data[BUSINESSDATA_LENGTH+1];
	}

	/**
	 * 周期密码用户标志是否有效
	 * 
	 * @return
	 */
	public int getCyclePWDUsefulFlag() {
		// Returns the masked bit itself, 0x80 or 0, not 1 or 0.
		return encode_data == null ? ERROR_DECODE : encode_data[3] & 0x80;
	}

	/**
	 * 周期密码是否是最后一个密码
	 * 
	 * @return
	 */
	public int getCyclePWDIsLastPWD() {
		// Returns 0x04 or 0, so callers should test for non-zero.
		return encode_data == null ? ERROR_DECODE : encode_data[3] & 0x04;
	}

	/**
	 * 周期性密码，数据请求成功/失败字节
	 * 
	 * @return
	 */
	public int getCyclePWDDecodeRequestFlag() {
		return encode_data == null ? ERROR_DECODE : encode_data[3] & 0x01;
	}

	/**
	 * 周期密码使能星期
	 * 
	 * @return
	 */
	public int getCyclePWDWeekday() {
		// Bits 1 to 7 of element 4 hold the weekday mask; bit 0 belongs to the ID read by
		// getCyclePWDId.
		return encode_data == null ? ERROR_DECODE : encode_data[4] >> 1;
	}

	/**
	 * 周期性密码id
	 * 
	 * @return
	 */
	public int getCyclePWDId() {
		int ID;
		if (encode_data == null) {
			ID = ERROR_DECODE;
		} else {
			// The ID is 9 bits, with bit 0 of element 4 on top of element 5; element 4 = 0x0B,
			// element 5 = 0x10 gives 256 + 16 = 272, and the weekday value is 5.
			ID = (encode_data[4] & 0x01) * 256 + encode_data[5];
		}
		return ID;
	}

	/**
	 * 周期密码使能时间（start time）
	 * 
	 * @return
	 */
	public String getCyclePWDStartTime() {
		// Elements 6 and 7 become hour and minute, padded to two digits: 8 and 5 give "08:05".
		return encode_data == null ? "" : (encode_data[6] < 10 ? ("0" + encode_data[6])
				: (encode_data[6] + "")).concat(":")
				.concat(encode_data[7] < 10 ? ("0" + encode_data[7]) : (encode_data[7]) + "");
	}

	/**
	 * 获取周期性密码
	 * 
	 * @return
	 */
	public String getCyclePWDValue() {
		String pwd;
		if (encode_data == null) {
			pwd = "";
		} else {
			pwd = "";
			int m;
			// Same digit filter over elements 9 to 16 as getDecodePWDValue.
			for (int i = 0; i < 8; i++) {
				m = encode_data[i + 9];
				if (m >= 48 && m < 58) {
					pwd = pwd.concat(String.valueOf(m - 48));
				}
			}
		}

		return pwd;
	}

	/**
	 * 周期密码的结束时间
	 * 
	 * @return
	 */
	public String getCyclePWDEndTime() {
		// Elements 17 and 18 are the end hour and minute, formatted like the start time.
		return encode_data == null ? "" : (encode_data[17] < 10 ? ("0" + encode_data[17])
				: (encode_data[17] + "")).concat(":")
				.concat(encode_data[18] < 10 ? ("0" + encode_data[18]) : (encode_data[18]) + "");
	}

	/**
	 * 事件记录帧获取事件ID
	 * 
	 * @return
	 */
	public int getDecodeEventId() {
		return encode_data == null ? ERROR_DECODE : encode_data[4];
	}

	/**
	 * 事件记录帧获取所用密码ID
	 * 
	 * @return
	 */
	public int getDecodeEventUsePasswordId() {
		// In event frames the password ID starts one element later than in password frames, at
		// elements 5 and 6.
		return encode_data == null ? ERROR_DECODE : encode_data[5] * 256
				+ encode_data[6];
	}

	/**
	 * 事件记录帧获取事件类型
	 * 
	 * @return
	 */
	public int getDecodeEventType() {
		return encode_data == null ? ERROR_DECODE : encode_data[7];
	}

	/**
	 * 获取开锁时间
	 * 
	 * @return
	 */
	public long getEventTime() {
		// Unlike the other getters this one has no null branch, so the array must be present.
		// Elements 8 to 11 are combined big-endian and the result is multiplied by 1000.
		return ((encode_data[8] << 24) + (encode_data[9] << 16)
				+ (encode_data[10] << 8) + encode_data[11]) * 1000L;
	}

	// <editor-fold desc="GET_MCU_VERSION">
	/**
	 * 获取MCU 软件版本
	 * 
	 * @return
	 */
	public String getMcuSWVersion() {
		// Each of elements 4 to 6 is turned into hex text, passed through
		// StringUtils.appendZeroStr, and the three parts are joined with dots.
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[4]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[5]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[6]));
	}

	/**
	 * 获取MCU 硬件版本
	 * 
	 * @return
	 */
	public String getMcuHWVersion() {
		// The high nibble is the major number and the low nibble the minor: 0x21 = 33 gives "2.1".
		return encode_data == null ? "" : (encode_data[7] / 16) + "." + (encode_data[7] % 16);
	}

	/**
	 * 获取MCU 适配模式
	 * 
	 * @return
	 */
	public String getMcuMode() {
		String mode;
		if (encode_data == null) {
			mode = "";
		} else {
			mode = "";
			// Codes 0 to 2 map to labels; any other value leaves "".
			if (encode_data[8] == 0) {
				mode = "普通版";
			} else if (1 == encode_data[8]) {
				mode = "办公室版";
			} else if (2 == encode_data[8]) {
				mode = "办公室7s版";
			}
		}

		return mode;
	}

	/**
	 * 获取MCU 设备类型
	 * 
	 * @return
	 */
	public String getMcuDevType() {
		String devType;
		if (encode_data == null) {
			devType = "";
		} else {
			devType = "";
			// Codes 0 to 4 map to model names; any other value leaves "".
			if (encode_data[9] == 0) {
				devType = "X600";
			} else if (1 == encode_data[9]) {
				devType = "X600S";
			} else if (2 == encode_data[9]) {
				devType = "X630";
			} else if (3 == encode_data[9]) {
				devType = "X620";
			} else if (4 == encode_data[9]) {
				devType = "X610";
			}
		}

		return devType;
	}

	/**
	 * 获取MCU 类型
	 * 
	 * @return
	 */
	public String getMcuEdition() {
		String edition;
		if (encode_data == null) {
			edition = "";
		} else {
			edition = "";
			// Only 16 and 17 are recognised; other values give "".
			if (16 == encode_data[10]) {
				edition = "网络版";
			} else if (17 == encode_data[10]) {
				edition = "本地版";
			}
		}

		return edition;
	}

	// </editor-fold>

	// <editor-fold desc="GET_ZB_VERSION">
	public String getZBVersion() {
		// ZB, BT and TP version frames use the same layout as the MCU software version, elements 4
		// to 6.
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[4]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[5]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[6]));
	}

	/**
	 * 获取ZB Mac地址
	 * 
	 * @return
	 */
	public String getZBMac() {
		// Eight elements (7 to 14) form the ZB address, each rendered in hex and joined with
		// colons.
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[7]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[8]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[9]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[10]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[11]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[12]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[13]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[14]));
	}

	// </editor-fold>

	// <editor-fold desc="GET_BT_VERSION">
	public String getBTVersion() {
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[4]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[5]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[6]));
	}

	/**
	 * 获取BT Mac地址
	 * 
	 * @return
	 */
	public String getBTMac() {
		// The BT address uses six elements (7 to 12), two fewer than the ZB one.
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[7]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[8]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[9]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[10]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[11]))
				+ ":"
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[12]));
	}

	// </editor-fold>

	// <editor-fold desc="GET_TP_VERSION">
	public String getTPVersion() {
		return encode_data == null ? "" : StringUtils.appendZeroStr(Integer.toHexString(encode_data[4]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[5]))
				+ "."
				+ StringUtils.appendZeroStr(Integer.toHexString(encode_data[6]));
	}

	public String getTPMode() {
		// A single hex-rendered element 7.
		return encode_data == null ? ""
				: StringUtils.appendZeroStr(Integer.toHexString(encode_data[7]));
	}

	// </editor-fold>

	// <editor-fold desc="EntryFingerprint">
	/**
	 * 获取进入指纹失败字节
	 * 
	 * @return
	 */
	public int getEntryFingerprintFailByte() {
		// Elements 4 and 5 carry the failure byte and the stored fingerprint count.
		return encode_data == null ? ERROR_DECODE : encode_data[4];
	}

	/**
	 * 获取进入指纹已经有了多少个指纹
	 * 
	 * @return
	 */
	public int getEntryFingerprintCount() {
		return encode_data == null ? ERROR_DECODE : encode_data[5];
	}

	public int getFingerprintId() {
		return encode_data == null ? ERROR_DECODE : encode_data[6] * 256
				+ encode_data[7];
	}

	public int getFingerprintSerialId() {
		// Element 8 is skipped; the serial ID is elements 9 and 10.
		return encode_data == null ? ERROR_DECODE : encode_data[9] * 256
				+ encode_data[10];
	}
	// </editor-fold>

}
