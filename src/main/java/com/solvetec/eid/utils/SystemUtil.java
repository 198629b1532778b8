/*
 * Reports the device model as given by android.os.Build.MODEL.
 */
package com.solvetec.eid.utils;

import android.os.Build;

public class SystemUtil {

    public static String getMODEL() {
        return Build.MODEL;
    }
}
