/*
 * Converts bytes to uppercase hexadecimal text and parses two-character hex pairs back into bytes.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.util.Locale;

public class HexCodec {
    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff turns negative bytes into 0 to 255, and a single digit gets a
            // leading zero, so 0x0A becomes "0A".
            String h = Integer.toHexString(buf[i] & 0xff);
            if (h.length() == 1) h = "0" + h;
            result.append(h.toUpperCase(Locale.US));
        }
        return result.toString();
    }

    public static byte[] fromHex(String hex) {
        if (null == hex || 0 == hex.length()) {
            return null;
        }

        // Upper-casing lets lowercase digits match the lookup table; for "3f", the result is 3 <<
        // 4 | 15 = 0x3F.
        hex = hex.toUpperCase(Locale.US);
        // An odd-length string loses its final character, because only whole pairs are read.
        int l = hex.length() / 2;
        byte[] data = new byte[l];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < l; i++) {
            data[i] = (byte) ((hexNibble(chars[i * 2]) << 4)
                    | (hexNibble(chars[i * 2 + 1])));
        }
        return data;
    }

    private static byte hexNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
