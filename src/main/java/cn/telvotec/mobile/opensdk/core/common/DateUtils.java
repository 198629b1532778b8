/*
 * Formats epoch milliseconds as a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
