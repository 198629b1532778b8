/*
 * Hex and length-value helpers built on HexCodec; a null byte array becomes the empty string.
 */
package com.solvetec.eid.utils;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexCodec;

public class FCharUtils {

    public static String showResult16Str(byte[] data) {
        return bytesToHexStr(data);
    }

    public static String bytesToHexStr(byte[] data) {
        return data == null ? "" : HexCodec.toHex(data);
    }

    public static byte[] hexString2ByteArray(String hex) {
        return HexCodec.fromHex(hex);
    }

    // two hex digits, so 16 gives "10"
    public static String int2HexStr(int value) {
        // Only the low eight bits survive the cast, so 300 (0x12C) yields 2C.
        return bytesToHexStr(new byte[]{(byte) value});
    }

    // a one-byte length in front of the value
    public static String hexStr2LV_1(String hex) {
        // The length counts bytes, that is characters divided by 2: "A1B2C3" gives 03 followed by
        // A1B2C3.
        return int2HexStr(hex.length() / 2) + hex;
    }
}
