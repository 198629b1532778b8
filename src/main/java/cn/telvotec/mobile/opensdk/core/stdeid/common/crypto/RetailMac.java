/*
 * Computes a four-byte MAC by chaining eight-byte blocks through single DES, using the DES encrypt
 * and decrypt helpers below for each step. The helpers log and return null on failure instead of
 * throwing. computeMac appends its four bytes to the caller's list and leaves the list untouched
 * when its inputs are rejected.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;

public class RetailMac {

    // CBC-MAC with single DES; with a 16-byte key the last block is decrypted with
    // the right half and encrypted again with the left half. Puts 4 bytes into result.
    public static void computeMac(byte iv[], byte data[], byte key[], ArrayList<Byte> result) {
        int datalen = data.length;
        int keylen = key.length;

        // On rejection nothing is added to result. iv must still hold at least eight bytes, since
        // the chaining value reads iv[0..7].
        if((0 == iv.length) || (0 == datalen) || (0 == keylen) || (keylen % 8 != 0) ) {
            Logger.log("perform - params are NOT valid!");
            return;
        }

        ArrayList<Byte> left = new ArrayList<Byte>();
        ArrayList<Byte> right = new ArrayList<Byte>();
        // The left half is always key bytes 0-7. The right half is filled only for keys of 16
        // bytes or more.
        for(int i = 0 ; i< 8; ++i) {
            left.add(key[i]);
        }
        if(keylen >= 16) {
            for(int j = 8; j < 16; ++j) {
                right.add(key[j]);
            }
        }

        byte hk[];
        byte lk[];

        String ALGORITHM = "DES";
        // Joined with ALGORITHM this gives DES/ECB/NoPadding, so every block passed to the cipher
        // must be exactly eight bytes.
        String TRANSFORMATION = "/ECB/NoPadding";

        lk = ByteUtils.listToBytes(left);

        ArrayList<Byte> ivn = new ArrayList<Byte>();
        for(int i = 0; i < 8; ++i) {
            ivn.add(iv[i]);
        }

        // Only whole eight-byte blocks are processed and trailing bytes are dropped, so callers
        // pad first, for example with CryptoUtils.padToBlock. 20 bytes give two blocks.
        for(int y = 0; y < data.length / 8; ++y) {
            ArrayList<Byte> temp = new ArrayList<Byte>();
            for(int i = 0; i < 8; ++i) {
                // CBC step: each block is XORed with the previous cipher output, starting from the
                // iv, then encrypted with the left key.
                temp.add((byte)(ivn.get(i) ^ data[8 * y + i]));
            }

            hk = ByteUtils.listToBytes(temp);
            byte[] mac = encrypt(lk, hk, ALGORITHM, TRANSFORMATION);
            ivn = ByteUtils.toByteList(mac);
        }

        // Only a 16-byte key takes the extra decrypt and encrypt. An 8- or 24-byte key returns the
        // first four bytes of the plain CBC result.
        if(keylen == 16) {
            hk = ByteUtils.listToBytes(right);

            byte ik[];
            ik = ByteUtils.listToBytes(ivn);
            byte[] temp = decrypt(hk, ik, ALGORITHM, TRANSFORMATION);
            ivn = ByteUtils.toByteList(temp);

            byte ok[];
            byte mac[];

            ok = ByteUtils.listToBytes(ivn);

            mac = encrypt(lk, ok, ALGORITHM, TRANSFORMATION);
            ivn = ByteUtils.toByteList(mac);

            // This appends rather than replaces, so pass an empty list to get exactly four bytes.
            for(int i = 0; i < 4; ++i) {
                result.add(ivn.get(i));
            }
        } else {
            for(int i = 0; i < 4; ++i) {
                result.add(ivn.get(i));
            }
        }

    }

    /**
     * Used by computeMac for every block. The key bytes form a SecretKeySpec directly, and any
     * exception is logged and turned into null.
     */
    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(byte[] keyBytes, byte[] data, String algorithm, String transformation) {
        byte result[];
        try {
            Cipher cipher = Cipher.getInstance(algorithm + transformation);
            SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.log(e.getMessage());
            result = null;
        }
        return (result);
    }

    /**
     * Mirror of encrypt in DECRYPT_MODE, used for the right-key step of the 16-byte MAC.
     */
    public static byte[] decrypt(byte[] keyBytes, byte[] data, String algorithm, String transformation) {
        byte result[];
        try {
            Cipher cipher = Cipher.getInstance(algorithm + transformation);
            SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.log(e.getMessage());
            result = null;
        }

        return (result);
    }
}
