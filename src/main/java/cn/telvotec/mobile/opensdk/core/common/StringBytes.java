package cn.telvotec.mobile.opensdk.core.common;

public class StringBytes {
    public static byte[] toBytes(String s) {
        return ByteUtils.stringToBytes(s);
    }

    // key material is written in hex
    public static byte[] toKeyBytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }
}
