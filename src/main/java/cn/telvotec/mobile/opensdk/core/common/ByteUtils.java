/*
 * Gathers the conversions that the SDK's command and card code rely on: hex and Base64 text, byte
 * arrays to and from ArrayList<Byte>, integers to byte sequences, and small string and PIN checks.
 * Every method is static and the class keeps no state, so any thread may call it.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexCodec;

/**
 * Byte, hex, Base64 and string helpers shared by the SDK. Hex is upper case; multi-byte integers
 * are big-endian, except intToBytes and shortToBytes, which give the low byte first.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static String bytesToHex(byte[] data) {
        return data == null ? null : HexCodec.toHex(data);
    }

    // hex of the first n bytes
    public static String bytesToHex(byte[] data, int n) {
        // Arrays.copyOf pads with zeros when n exceeds the array length, so bytesToHex(new
        // byte[]{1}, 3) gives "010000". A negative n throws.
        return bytesToHex(java.util.Arrays.copyOf(data, n));
    }

    public static byte[] hexToBytes(String hex) {
        return HexCodec.fromHex(hex);
    }

    public static boolean isHexString(String s) {
        // Null and empty strings are rejected. An odd length still passes, so "ABC" returns true
        // although it is not a whole number of bytes.
        return s != null && s.length() > 0 && s.matches("[0-9A-Fa-f]+");
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // null on bad input
    public static byte[] decodeBase64(String text) {
        if (text == null) return null;
        try {
            // Android's decoder throws IllegalArgumentException on malformed input, which is
            // turned into a null return here.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ArrayList<Byte> toByteList(byte[] data) {
        // A null array becomes an empty list instead of throwing.
        return data == null ? new ArrayList<Byte>() : toByteList(data, data.length);
    }

    // the first n bytes
    public static ArrayList<Byte> toByteList(byte[] data, int n) {
        ArrayList<Byte> list = new ArrayList<Byte>(n);
        // An n larger than data.length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < n; i++) list.add(data[i]);
        return list;
    }

    public static byte[] listToBytes(ArrayList<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    // big-endian, nBytes long
    public static ArrayList<Byte> intToList(int value, int nBytes) {
        ArrayList<Byte> list = new ArrayList<Byte>(nBytes);
        // Only the low nBytes bytes are kept: intToList(0x1234, 3) gives 00 12 34, and
        // intToList(0x1234, 1) gives 34.
        for (int i = nBytes - 1; i >= 0; i--) list.add((byte) (value >>> (8 * i)));
        return list;
    }

    // little-endian: [0] is the low byte
    public static byte[] intToBytes(int value) {
        // For example, 0x01020304 becomes 04 03 02 01.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    // little-endian: [0] is the low byte
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    // [n, length in n big-endian bytes]
    public static byte[] lengthToBytes(int length) {
        byte[] out = new byte[5];
        out[0] = 4;
        // The count byte is always 4. For example, lengthToBytes(13) gives 04 00 00 00 0D, the
        // prefix SdkExample puts before its 13-byte APDU.
        for (int i = 0; i < 4; i++) out[1 + i] = (byte) (length >>> (8 * (3 - i)));
        return out;
    }

    // big-endian, unsigned; more than 4 bytes is a bad length
    public static int bytesToInt(byte[] data) {
        if (data.length > 4) throw new IllegalArgumentException("bad length " + data.length);
        int value = 0;
        // An empty array gives 0. With four bytes the top bit becomes the sign, so FF FF FF FF
        // gives -1.
        for (byte b : data) value = (value << 8) | (b & 0xFF);
        return value;
    }

    public static int bytesToLength(byte[] data) {
        return bytesToInt(data);
    }

    public static short bytesToShort(byte[] data) {
        // The cast keeps the low 16 bits, so {0x80, 0x00} gives -32768.
        return (short) bytesToInt(data);
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isNumeric(String s) {
        // The regex accepts ASCII digits only, so isValidPin accepts any length of digits,
        // including a single "0".
        return s != null && s.length() > 0 && s.matches("[0-9]+");
    }

    public static boolean isValidPin(String pin) {
        return isNumeric(pin);
    }

    // the first n bytes are equal
    public static boolean compare(byte[] a, byte[] b, int n) {
        // Returns false if either array is null or shorter than n. With n of 0 and two non-null
        // arrays it returns true.
        if (a == null || b == null || a.length < n || b.length < n) return false;
        for (int i = 0; i < n; i++) if (a[i] != b[i]) return false;
        return true;
    }

    public static String normalizeIssuer(String issuer) {
        return issuer == null ? "" : issuer.trim();
    }

    public static String currentTime() {
        // Uses the device's default time zone. Locale.US keeps the digits ASCII whatever the
        // device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
