/*
 * Routes SDK messages through one static on/off switch and one shared tag, at debug level through
 * log and at error level through error. The byte and number helpers build their text and then hand
 * it to log.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.util.Log;

/**
 * The SDK's log: off until setEnabled(true, tag), then sent to android.util.Log under the tag.
 */
public class Logger {
    private static boolean enabled = false;
    private static String tag = "eID-SDK";

    public static void setEnabled(boolean on, String logTag) {
        enabled = on;
        // A null tag keeps the current one, so setEnabled(false, null) only switches logging off.
        if (logTag != null) tag = logTag;
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" instead of handing null to Log.
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void logBytes(String label, byte[] data) {
        // A null array logs the label followed by the word null; otherwise the label is followed
        // by ByteUtils.bytesToHex of the array.
        log(label + (data == null ? "null" : ByteUtils.bytesToHex(data)));
    }

    public static void logValue(String label, long value) {
        // Example: 255 logs the label followed by 0xff; Long.toHexString treats negatives as
        // unsigned, so -1 logs 0xffffffffffffffff.
        log(label + "0x" + Long.toHexString(value));
    }

    public static void error(String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }
}
