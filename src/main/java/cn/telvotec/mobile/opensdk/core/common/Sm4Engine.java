/*
 * Wraps a JCE Cipher that is looked up through one shared BouncyCastle provider instance, so SM4
 * works without registering that provider globally. Callers get an engine by transformation
 * string, call init with a mode flag and a key, and then call doFinal.
 */
package cn.telvotec.mobile.opensdk.core.common;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SM4 over BouncyCastle. init's mode is 1 to encrypt and 0 to decrypt.
 */
public class Sm4Engine {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    private final Cipher cipher;

    private Sm4Engine(Cipher cipher) {
        this.cipher = cipher;
    }

    public static Sm4Engine getInstance(String transformation) throws Exception {
        return new Sm4Engine(Cipher.getInstance(transformation, PROVIDER));
    }

    public void init(int mode, byte[] key) throws Exception {
        // Any mode other than 1 decrypts, not only 0. The key bytes are used as given, and SM4
        // needs exactly 16 of them.
        cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
    }

    public byte[] doFinal(byte[] data) throws Exception {
        return cipher.doFinal(data);
    }
}
