/*
 * Runs a signer or cipher by calling its abstract operation and returning the result unchanged;
 * any TeID_CryptoException from the implementation passes straight to the caller.
 */
package cn.telvotec.mobile.opensdk.core.common;

/**
 * 签验签加解密分发器.
 *
 */
public class CryptoDispatcher {
    public static byte[] signWith(AbstractSigner signer) throws TeID_CryptoException {
        return signer.sign();
    }

    public static boolean verifyWith(AbstractSigner signer) throws TeID_CryptoException {
        return signer.verify();
    }

    public static byte[] encryptWith(AbstractCipher cipher) throws TeID_CryptoException {
        return cipher.encrypt();
    }

    public static byte[] decryptWith(AbstractCipher cipher) throws TeID_CryptoException {
        return cipher.decrypt();
    }

}
