/*
 * Reports whether the GPS location provider is enabled, using the application's LocationManager.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

public class GPSUtils {
    /**
     * 判断Gps是否打开
     *
     * @return true 表示开启
     */
    public static boolean judgePhoneVersionToOpenGPS() {
        // Build.VERSION.SDK holds the API level as text; below API 23 the method answers true
        // without checking.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) BaseApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return true;
        }
    }


}
