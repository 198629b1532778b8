package cn.telvotec.mobile.opensdk.core.common;

/**
 * 签验签服务功能抽象.
 *
 */
public abstract class AbstractSigner {
    /**
     * 签验签的原文.
     */
    protected byte[] message;

    /**
     * 签验签的结果.
     * <p>
     * 验签时，该内容为输入项，无签名结果输出.
     */
    protected byte[] signature;


    /**
     * 构造器.
     *
     * @param message   签验签的原文
     * @param signature 签名结果. 验签时，该内容为输入项，无签名结果输出.
     */
    public AbstractSigner(final byte[] message, final byte[] signature) {
        this.message = message;
        this.signature = signature;
    }

    /**
     * 签名.
     *
     * @return 签名结果
     * @throws TeID_CryptoException
     */
    public abstract byte[] sign() throws TeID_CryptoException;

    /**
     * 验签.
     *
     * @return 验签是否通过
     * @throws TeID_CryptoException
     */
    public abstract boolean verify() throws TeID_CryptoException;
}
