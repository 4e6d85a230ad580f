/*
 * Formats and parses times with SimpleDateFormat, always in the default time zone; formatting uses
 * the default locale and parsing uses Locale.US. Each call builds its own formatter, so calls
 * share no formatter state. Parsing goes through a ParsePosition, which makes a mismatched string
 * return null, and the following getTime call then throws NullPointerException.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * 时间单位（毫秒）
     */
    public final static long SECOND = 1000;

    public final static long MINUTE = 60 * SECOND;

    public final static long HOUR = 60 * MINUTE;

    /**
     * DAY is 86,400,000; all four constants are durations in milliseconds for use with
     * currentTimeMillis arithmetic.
     */
    public final static long DAY = 24 * HOUR;

    /**
     * 获取年月日时分秒的时间
     *
     * @return
     */
    public static String getStringCurrentTime() {
        // Always 19 characters. Token.EncryptToken reads index 9, the last day digit, so this
        // pattern must keep its layout.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static String getStringCurrentDate() {
        long nowTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(nowTime);
        return formatter.format(curDate);
    }

    /**
     * 将时间戳转换为时间
     */
    public static String longToStrTime(long currentTime, String formatType) {
        Date date;
        date = new Date(currentTime);// 将时间戳转化为对象
        // formatType is used without a locale, so month and weekday names follow the device's
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.format(date); // 对日期时间格式化
    }

    /**
     * 将Long 转换为 yyyy-MM-dd EEEE HH:mm:ss
     *
     * @param currentTime
     * @return
     */
    public static String longToStrWeekday(long currentTime) {
        // EEEE yields the full weekday name in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd EEEE HH:mm:ss");
        Date curDate = new Date(currentTime);
        return formatter.format(curDate);
    }

    /**
     * 将formatType格式的时间转换为 yyyy-MM-dd EEEE HH:mm:ss
     *
     * @param strTime
     * @return
     */
    public static String strToStrWeekday(String strTime, String formatType) {
        SimpleDateFormat format = new SimpleDateFormat(formatType, Locale.US);
        ParsePosition pos = new ParsePosition(0);
        // No parse error is thrown here; a strTime that does not match formatType only surfaces as
        // the NullPointerException from getTime below.
        Date strtodate = format.parse(strTime, pos);
        return longToStrWeekday(strtodate.getTime());
    }

    /**
     * 将formatType格式的时间转换为 yyyy-MM-dd EEEE
     *
     * @param strTime
     * @return
     */
    public static String strToStrWeekdayWithoutTime(String strTime, String formatType) {
        SimpleDateFormat format = new SimpleDateFormat(formatType, Locale.US);
        ParsePosition pos = new ParsePosition(0);
        // Parsed the same way as strToStrWeekday, then reformatted without the time of day.
        Date strtodate = format.parse(strTime, pos);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd EEEE");
        Date curDate = new Date(strtodate.getTime());
        return formatter.format(curDate);
    }

    /**
     * 将时间戳转换为时间
     */
    public static String longToStrDate(long currentTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(currentTime);
        return formatter.format(curDate);
    }


    /**
     * 获取当前时间一个小时后的时间
     *
     * @return
     */
    public static String getStringEndTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Exactly HOUR milliseconds after now, in the same layout as getStringCurrentTime.
        long nowTime = System.currentTimeMillis() + HOUR;
        Date oneHourDate = new Date(nowTime);
        return formatter.format(oneHourDate);
    }

    /**
     * 将字符串转为时间戳
     *
     * @param user_time
     * @return
     */
    public static long strToDateLong(String user_time, String formatType) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType, Locale.US);
        Date d;
        ParsePosition pos = new ParsePosition(0);
        // Returns milliseconds since the epoch, read in the default time zone.
        d = sdf.parse(user_time, pos);
        return d.getTime();
    }

    /**
     * 小于10日期转换
     *
     * @param time
     * @return
     */
    public static String intTimeToString(int time) {
        String str = "";
        // Single digits gain a leading zero: 7 becomes "07", while 12 stays "12".
        if (time < 10) {
            str = "0" + time;
        } else {
            str = String.valueOf(time);
        }
        return str;
    }
}
