/*
 * Static checks against the application context for fingerprint use: whether USE_FINGERPRINT is
 * granted, whether fingerprint hardware is present, and whether at least one fingerprint is
 * enrolled.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

public class FingerprintUtils {
    public static boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSupportFingerprint() {
        boolean isSupport = false;
        // FingerprintManager exists from API 23 (M), so older devices report no support; a null
        // service also counts as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) BaseApplication.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
            isSupport = fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        return isSupport;
    }

    public static boolean hasFingerprint() {
        boolean hasFingerprint = false;
        // Below API 23 this returns false without a query; newer devices ask FingerprintManager
        // for enrolled fingerprints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) BaseApplication.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
            hasFingerprint = fingerprintManager.hasEnrolledFingerprints();
        }
        return hasFingerprint;
    }
}
