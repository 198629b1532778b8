/*
 * Wraps android.util.Log debug and error output behind a static switch that stays off until
 * setEnabled(true) is called.
 */
package com.solvetec.eid.utils;

import android.util.Log;

public class TMKeyLog {
    private static boolean enabled = false;

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
