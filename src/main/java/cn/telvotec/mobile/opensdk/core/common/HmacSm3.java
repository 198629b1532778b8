/*
 * Implements the HMAC construction over a 64-byte block, with the hash step delegated to
 * Sm2Verifier.digest: initKey turns the key into inner and outer pads, and mac hashes pad-prefixed
 * data twice. Instances come only from forAlgorithm, which always selects the SM3 id, and initKey
 * must be called before mac.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HmacSm3 {
    private static final int SM3_ALGORITHM_ID = 1;
    private static final String HMAC_PREFIX = "Hmac";
    private static final String SM3_NAME = "sm3";

    private byte[] innerPad;
    private byte[] outerPad;

    private int hashAlg;

    private HmacSm3(int hashAlg) {
        this.hashAlg = hashAlg;
    }

    public static HmacSm3 forAlgorithm(String name) throws NoSuchAlgorithmException {
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("missing algorithm");
        }
        // The first four characters are dropped and the rest is compared case-insensitively, so
        // both HmacSM3 and hmacsm3 match sm3.
        if (!SM3_NAME.equalsIgnoreCase(name.substring(HMAC_PREFIX.length()))) {
            throw new NoSuchAlgorithmException(name + " not found");
        }
        return new HmacSm3(SM3_ALGORITHM_ID);
    }

    private byte[] hashIfSm3(byte[] val) throws Exception {
        if (hashAlg == SM3_ALGORITHM_ID) {
            return sm3Digest(val);
        } else {
            return null;
        }
    }

    private byte[] sm3Digest(byte[] data) throws Exception {
        return cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm2Verifier.digest(data);
    }

    private static byte[] concat(byte[] arr1, byte[] arr2) {
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        try {
            arr.write(arr1);
            arr.write(arr2);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return arr.toByteArray();
    }

    public void initKey(byte[] key) throws Exception {
        byte[] iPad = new byte[64];
        byte[] oPad = new byte[64];
        // Keys longer than the block are hashed first; shorter ones are zero-padded to 64 bytes
        // when copied into the zero-filled arrays.
        if (key.length > 64) {
            key = hashIfSm3(key);
        }
        Arrays.fill(iPad, (byte) 0x00);
        Arrays.fill(oPad, (byte) 0x00);
        System.arraycopy(key, 0, iPad, 0, key.length);
        System.arraycopy(key, 0, oPad, 0, key.length);
        // Each pad byte is XORed with 0x36 or 0x5C, so a zero key byte becomes 0x36 in the inner
        // pad and 0x5C in the outer pad.
        for (int i = 0; i < 64; i++) {
            iPad[i] ^= 0x36;
            oPad[i] ^= 0x5C;
        }
        this.innerPad = iPad;
        this.outerPad = oPad;
    }

    public byte[] mac(byte[] input) throws Exception {
        // The result is hash(outerPad || hash(innerPad || input)).
        byte[] inner = hashIfSm3(concat(innerPad, input));
        byte[] result = hashIfSm3(concat(outerPad, inner));
        return result;
    }
}
