/*
 * XORs two arrays byte by byte; the result has the shorter length, and the longer array's tail is
 * ignored.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common;

public class XorUtils {
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }
}
