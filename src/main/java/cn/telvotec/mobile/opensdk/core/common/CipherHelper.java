/*
 * Static shortcuts that wrap one input in an HmacSigner or Sm4Cipher with a fixed algorithm
 * (HMAC_SHA1, or SM4 in ECB mode with or without PKCS5 padding) and pass it through
 * CryptoDispatcher. Each one catches TeID_CryptoException, prints its stack trace and reports
 * failure as null, or as false for verification, so callers must check the result.
 */
package cn.telvotec.mobile.opensdk.core.common;

public class CipherHelper {
    /**
     * Returns false both when the tags differ and when verification fails, for example on an empty
     * sign or key, so a caller cannot tell the two cases apart.
     */
    public static boolean verifyHmac(byte[] content, byte[] sign, byte[] key) {
        HmacSigner co = new HmacSigner(TeID_HmacA.HMAC_SHA1, content, sign, key);
        try {
            return CryptoDispatcher.verifyWith(co);
        } catch (TeID_CryptoException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static byte[] encryptSm4(byte[] content, byte[] keyBytes) {
        Sm4Cipher co = new Sm4Cipher(TeID_SM4A.SM4_ECB_PKCS5PADDING, content, null, keyBytes);
        try {
            return CryptoDispatcher.encryptWith(co);
        } catch (TeID_CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] signHmac(byte[] content, byte[] key) {
        HmacSigner co = new HmacSigner(TeID_HmacA.HMAC_SHA1, content, null, key);
        try {
            return CryptoDispatcher.signWith(co);
        } catch (TeID_CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encryptSm4NoPadding(byte[] content, byte[] keyBytes) {
        Sm4Cipher co = new Sm4Cipher(TeID_SM4A.SM4_ECB_NOPADDING, content, null, keyBytes);
        try {
            return CryptoDispatcher.encryptWith(co);
        } catch (TeID_CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptSm4(byte[] cipher, byte[] keyBytes) {
        Sm4Cipher co = new Sm4Cipher(TeID_SM4A.SM4_ECB_PKCS5PADDING, null, cipher, keyBytes);
        try {
            return CryptoDispatcher.decryptWith(co);
        } catch (TeID_CryptoException e) {
            e.printStackTrace();
        }
        return null;
    }
}
