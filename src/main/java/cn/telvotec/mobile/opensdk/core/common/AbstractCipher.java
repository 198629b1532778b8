package cn.telvotec.mobile.opensdk.core.common;

/**
 * 加解密服务功能抽象.
 *
 */
public abstract class AbstractCipher {
    /**
     * 明文.
     */
    protected byte[] plainData;

    /**
     * 密文.
     */
    protected byte[] cipherData;


    /**
     * 构造器.
     *
     * @param plainData  明文
     * @param cipherData 密文
     */
    public AbstractCipher(final byte[] plainData, final byte[] cipherData) {
        this.plainData = plainData;
        this.cipherData = cipherData;
    }

    /**
     * 加密/编码.
     *
     * @return 密文
     * @throws TeID_CryptoException
     */
    public abstract byte[] encrypt() throws TeID_CryptoException;

    /**
     * 解密/解码.
     *
     * @return 明文
     * @throws TeID_CryptoException
     */
    public abstract byte[] decrypt() throws TeID_CryptoException;
}
