/*
 * Looks up a platform dimension by name at run time instead of using a fixed value.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 状态栏工具
 */
public class BarUtils {

    /**
     * 状态栏高度 in pixels, read from the system dimen status_bar_height; 0 when it is not defined.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and the check below turns that
        // into a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
