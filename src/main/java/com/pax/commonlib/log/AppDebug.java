/*
 * Wraps android.util.Log with one public static flag per level. Each method logs only while its
 * flag is true, so a caller can silence a level at run time by setting its flag.
 */
package com.pax.commonlib.log;

import android.util.Log;

/**
 * Log output to android.util.Log, one switch per level.
 */
public class AppDebug {

    /**
     * Public and not final, so any class can switch a level; all five start on.
     */
    public static boolean DEBUG_V = true;
    public static boolean DEBUG_D = true;
    public static boolean DEBUG_I = true;
    public static boolean DEBUG_W = true;
    public static boolean DEBUG_E = true;

    public static void d(String tag, String msg) {
        if (DEBUG_D) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_I) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG_W) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG_E) {
            Log.e(tag, msg);
        }
    }
}
