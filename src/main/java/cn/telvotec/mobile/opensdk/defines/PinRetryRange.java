/*
 * Minimum and maximum retry counts as longs; clear sets both back to zero.
 */
package cn.telvotec.mobile.opensdk.defines;

public class PinRetryRange {
    public long min;
    public long max;

    public void clear() {
        min = 0;
        max = 0;
    }
}
