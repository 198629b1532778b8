/*
 * Triple-DES helpers that generate random keys, turn raw key bytes into a DESede key, encrypt and
 * decrypt in ECB mode with PKCS5 padding, and widen a 16-byte key to 24 bytes. Unlike the other
 * crypto helpers here, failures propagate as exceptions to the caller.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import android.annotation.SuppressLint;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesUtil {

    public static final String ALGORITHM = "DESede";
    public static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    @SuppressLint("TrulyRandom")
    public static byte[] generateKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(TripleDesUtil.ALGORITHM);
        // 168 is the effective DESede key size. The encoded key is 24 bytes, including parity
        // bits.
        kg.init(168);

        SecretKey secretKey = kg.generateKey();

        return (secretKey.getEncoded());
    }

    public static Key toKey(byte[] key) throws Exception {
        // DESedeKeySpec needs at least 24 bytes and uses only the first 24, so a 16-byte key must
        // go through expandKey first.
        DESedeKeySpec dks = new DESedeKeySpec(key);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TripleDesUtil.ALGORITHM);

        SecretKey secretKey = keyFactory.generateSecret(dks);

        return (secretKey);
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Key k = toKey(key);

        // PKCS5 padding always adds 1 to 8 bytes, so 16 bytes of data encrypt to 24. Decryption
        // throws when the input is not a multiple of 8 or the padding does not check out.
        Cipher cipher = Cipher.getInstance(TripleDesUtil.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, k);

        return (cipher.doFinal(data));
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance(TripleDesUtil.TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, k);

        return (cipher.doFinal(data));
    }

    // byte[16] -> byte[24]
    public static byte[] expandKey(byte[] bytes) {
        if(null == bytes) return null;

        if(16 != bytes.length) return null;

        // Same layout as CryptoUtils.expandKey: bytes 0-15, then bytes 0-7 again. Null or any
        // length other than 16 yields null.
        byte[] tmp = new byte[24];
        Arrays.fill(tmp, (byte) 0);
        System.arraycopy(bytes, 0, tmp, 0, 16);
        System.arraycopy(bytes, 0, tmp, 16, 8);

        return tmp;
    }

}
