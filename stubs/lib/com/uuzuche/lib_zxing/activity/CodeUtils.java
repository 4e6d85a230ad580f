/*
 * Stand-in for the unserved zxing-library (com.uuzuche.lib_zxing): written from this app's
 * callers only. The result keys an activity puts into the Intent extras it returns, and the
 * callback through which CaptureFragment reports a scan.
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;

/**
 * Only the constants and the callback are here; the library's CodeUtils also decodes bitmaps and
 * creates QR images.
 */
public class CodeUtils
{
    /**
     * int extra: RESULT_SUCCESS or RESULT_FAILED.
     */
    public static final String RESULT_TYPE = "result_type";

    /**
     * String extra: the text read from the code.
     */
    public static final String RESULT_STRING = "result_string";

    public static final int RESULT_SUCCESS = 1;

    public static final int RESULT_FAILED = 2;

    public interface AnalyzeCallback
    {
        /**
         * A code was read: the camera frame it was read from (grey, half size) and its text.
         */
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        /**
         * Scanning could not run (the camera could not be opened).
         */
        void onAnalyzeFailed();
    }
}
