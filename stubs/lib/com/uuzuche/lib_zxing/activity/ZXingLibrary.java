/*
 * Stand-in for the unserved zxing-library (com.uuzuche.lib_zxing): written from this app's
 * callers only. Records the screen size once at start-up; CaptureFragment uses it to pick the
 * camera preview size and orientation.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary
{
    static int screenWidth;

    static int screenHeight;

    public static void initDisplayOpinion(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
