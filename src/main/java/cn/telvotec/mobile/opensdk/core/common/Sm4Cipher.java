/*
 * Wraps Sm4Engine for one encryption or decryption of the byte arrays held by the base class, with
 * the mode and padding chosen by the algorithm's meaning string. Both directions check the
 * algorithm, input and key for null or zero length, then create an engine, initialise it with a
 * mode flag and the key, and run doFinal once.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.text.MessageFormat;

/**
 * SM4算法
 *
 */
public class Sm4Cipher extends AbstractCipher {
    private TeID_SM4A algorithm;
    private byte[] key;

    public Sm4Cipher(TeID_SM4A algorithm, byte[] plainData, byte[] cipherData, byte[] key) {
        super(plainData, cipherData);
        this.algorithm = algorithm;
        this.key = key;
    }

    @Override
    public byte[] encrypt() throws TeID_CryptoException {
        if (null == this.algorithm) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm"));
        }
        // Encryption reads only plainData; the cipherData passed to the constructor is ignored,
        // which is why CipherHelper passes null there.
        if (null == this.plainData || (this.plainData.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "explicit"));
        }
        if (null == this.key || (this.key.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));
        }

        // Any exception from the engine is printed and rethrown as TeID_CryptoException carrying
        // only the algorithm name, so the cause is lost to callers.
        try {
            Sm4Engine engine = Sm4Engine.getInstance(this.algorithm.getMeaning());
            //算法模式（1为加密），密钥【解密时必须保持一致】
            engine.init(1, this.key);
            //执行加密操作，返回密文
            byte[] result = engine.doFinal(this.plainData);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} encrypt.", this.algorithm.getMeaning()));
        }
    }

    @Override
    public byte[] decrypt() throws TeID_CryptoException {
        if (null == this.algorithm) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm"));
        }
        // Decryption reads only cipherData, reported as cipher when missing; recovering the
        // plaintext needs the same key and algorithm that were used for encryption.
        if (null == this.cipherData || (this.cipherData.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "cipher"));
        }
        if (null == this.key || (this.key.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));
        }

        try {
            Sm4Engine engine = Sm4Engine.getInstance(this.algorithm.getMeaning());
            //算法模式（0为解密），密钥
            engine.init(0, this.key);
            //执行解密操作，返回明文
            byte[] result = engine.doFinal(this.cipherData);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} decrypt.", this.algorithm.getMeaning()));
        }
    }
}
