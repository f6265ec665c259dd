/*
 * Wraps android.util.Log. forceLogDebug always prints; every other method prints only when the
 * constant isEnableTrace is true, and with it false those calls do nothing.
 */
package com.jalveno.engine;

import android.util.Log;

public class DebugUtil {
    private static final boolean isEnableTrace = false;

    /**
     * Prints at debug level whatever the trace flag is set to.
     */
    public static void forceLogDebug(String TAG, String msg) {
        Log.d(TAG, msg);
    }


    public static void LogDebug(String TAG, String msg) {
        if (isEnableTrace) {
            Log.d(TAG, msg);
        }
    }
    public static void LogInfo(String TAG, String msg) {
        if (isEnableTrace) {
            Log.i(TAG, msg);
        }
    }
    public static void LogVerbose(String TAG, String msg) {
        if (isEnableTrace) {
            Log.v(TAG, msg);
        }
    }
    public static void TraceError(String TAG, String msg) {
        if (isEnableTrace) {
            Log.e(TAG, msg);
        }
    }
    public static void TraceWarning(String TAG, String msg) {
        if (isEnableTrace) {
            Log.w(TAG, msg);
        }
    }
    public static void TraceException(String TAG, Exception e) {
        if (isEnableTrace) {
            Log.e(Log.getStackTraceString(e), e.getMessage());
        }
    }

}
