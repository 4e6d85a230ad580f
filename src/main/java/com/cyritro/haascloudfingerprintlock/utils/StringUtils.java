/*
 * String helpers for device codes, MAC addresses, time fields and phone numbers. Most return null
 * or an empty string for input they do not accept; splitMac and appendZeroStr instead throw on
 * null or badly shaped input.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.text.TextUtils;

public class StringUtils {
    /**
     * 截取设备码后六位密码
     *
     * @param deviceCode
     * @return
     */
    public static String subEnd(String deviceCode) {
        int length = deviceCode == null ? 0 : deviceCode.length();
        String password = null;
        // More than six characters are required, so a six-character code returns null; "ABCDEFGH"
        // gives "CDEFGH".
        if (deviceCode != null && 6 < length) {
            password = deviceCode.substring(length - 6, length);
        }
        return password;
    }

    /**
     * 拼接MAC地址
     *
     * @param mac:1234567890ab
     * @return
     */
    public static String joinMac(String mac) {
        String s = ":";
        String formatMac = null;
        // Only the length is checked, not the hex content: "1234567890ab" becomes
        // "12:34:56:78:90:ab", and any other length returns null.
        if (!TextUtils.isEmpty(mac) && mac.length() == 12) {
            StringBuilder sb = new StringBuilder();
            sb.append(mac.substring(0, 2)).append(s)
                    .append(mac.substring(2, 4)).append(s)
                    .append(mac.substring(4, 6)).append(s)
                    .append(mac.substring(6, 8)).append(s)
                    .append(mac.substring(8, 10)).append(s)
                    .append(mac.substring(10, mac.length()));
            formatMac = sb.toString();
        }
        return formatMac;
    }

    /**
     * MAC地址分割为数组,String转换为int
     *
     * @param mac 1A3FFF35C3CD
     * @return
     */
    public static int[] splitMac(String mac) {
        int[] intMacs = new int[6];
        // The colon form is split into six pairs; anything else is read as twelve hex digits, so a
        // shorter string throws StringIndexOutOfBoundsException and non-hex text throws
        // NumberFormatException. "1A3FFF35C3CD" gives 26, 63, 255, 53, 195, 205.
        if (mac.matches(MacUtils.MAC_MACTH_RULE_COLON)) {
            String[] macs = mac.split(":");
            for (int i = 0; i < macs.length; i++) {
                intMacs[i] = Integer.valueOf(macs[i], 16);
            }
        } else {
            for (int i = 0; i < 6; i++) {
                intMacs[i] = Integer.valueOf(mac.substring(i * 2, (i + 1) * 2), 16);
            }
        }
        return intMacs;
    }

    /**
     * 分离MAC地址字符串
     * AA:BB:CC:DD:EE:FF
     * 1A3FFF35C3CD
     *
     * @param mac
     * @return
     */
    public static String splitMacToString(String mac) {
        String formatMac = "";
        if (TextUtils.isEmpty(mac)) {
            formatMac = "";
        } else if (mac.matches(MacUtils.MAC_MACTH_RULE)) {
            formatMac = mac;
        } else if (mac.matches(MacUtils.MAC_MACTH_RULE_COLON)) {
            String[] macs = mac.split(":");
            for (int i = 0; i < macs.length; i++) {
                formatMac = formatMac.concat(macs[i]);
            }
        } else {
            formatMac = "";
        }
        return formatMac;
    }

    /**
     * 补0
     */
    public static String appendZeroStr(String timeStr) {
        // Only one-character input is padded: "5" becomes "05", while longer strings and "" are
        // returned as given.
        if (1 == timeStr.length()) {
            timeStr = "0".concat(timeStr);
        }
        return timeStr;
    }

    /**
     * 手机号*显示
     * @param cipher
     * @return
     */
    public static String cipherDisplay(String cipher) {
        String cipherStr = "";
        int length;
        if (TextUtils.isEmpty(cipher)) {
            cipherStr = "";
        } else {
            length = cipher.length();
            // Eleven or more characters keep the first three and everything from index 7, with
            // four asterisks in between: "13812345678" becomes "138****5678". Shorter input is
            // returned unmasked.
            if (length >= 11) {
                StringBuilder sb = new StringBuilder();
                sb.append(cipher.substring(0, 3)).append("****")
                        .append(cipher.substring(7, length));
                cipherStr = sb.toString();
            } else
                cipherStr = cipher;
        }
        return cipherStr;
    }
}
