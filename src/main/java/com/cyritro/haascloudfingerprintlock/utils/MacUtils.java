/*
 * Regex patterns for a 16-hex-digit code and for MAC addresses: six hex pairs with or without
 * colons in either case, or 12 uppercase hex digits.
 */
package com.cyritro.haascloudfingerprintlock.utils;

public class MacUtils {
    public static final String CODE_MACTH_RULE = "[A-F0-9]{16}";

    public static final String MAC_MACTH_RULE_COLON = "(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"; //mac的匹配规则

    public static final String MAC_MACTH_RULE ="(?:[0-9A-Fa-f]{2}){6}"; //mac的匹配规则

    public final static String WIFI_MAC_MACTH_RULE="[A-F0-9]{12}";
}
