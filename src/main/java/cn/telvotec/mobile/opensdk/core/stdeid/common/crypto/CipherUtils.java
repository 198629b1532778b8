package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.util.ArrayList;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils;

/**
 * Secure-messaging MAC helpers in list form.
 */
public class CipherUtils {
    // the 8-byte MAC key: the iv encrypted with the session key (3DES, ECB)
    public static boolean encryptIv(ArrayList<Byte> key, ArrayList<Byte> iv, ArrayList<Byte> out) {
        byte[] k = ByteUtils.listToBytes(key);
        if (k.length == 16) k = CryptoUtils.expandKey(k);
        byte[] enc = RetailMac.encrypt(k, ByteUtils.listToBytes(iv), TripleDesUtil.ALGORITHM, "/ECB/NoPadding");
        if (enc == null) return false;
        out.addAll(ByteUtils.toByteList(enc, 8));
        return true;
    }

    // RetailMac over the first dataLen bytes, padded with 80 00..
    public static void computeCbcMac(ArrayList<Byte> iv, ArrayList<Byte> data, int dataLen, ArrayList<Byte> key, int keyLen, ArrayList<Byte> out) {
        byte[] padded = CryptoUtils.padToBlock(ByteUtils.listToBytes(new ArrayList<Byte>(data.subList(0, dataLen))), 8, true);
        RetailMac.computeMac(ByteUtils.listToBytes(iv), padded, ByteUtils.listToBytes(new ArrayList<Byte>(key.subList(0, keyLen))), out);
    }
}
