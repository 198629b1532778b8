/*
 * Builds a 16-byte block from a factor string and its bitwise complement, SM4-encrypts that block
 * with the secret string's bytes as key, and uses the ciphertext as the key for HMAC-SHA1 signing
 * or SM4 string encryption. Results travel as hex strings, and a failure anywhere in the chain
 * surfaces as null or false.
 */
package cn.telvotec.mobile.opensdk.core.common;

public class FactorCrypto {
    public static byte[] deriveKey(String factor) {
        byte[] factorBytes = StringBytes.toKeyBytes(factor);
        // For an 8-byte factor the loop fills all 16 bytes: factor bytes 0x01 and 0x7F land at
        // indexes 0 and 1, and their complements 0xFE and 0x80 land at 8 and 9.
        byte[] result = new byte[16];

        // 前半部分为因子本身，后半部分为其按位取反
        for (int i = 0; i < factorBytes.length; ++i) {
            result[i] = factorBytes[i];
            result[i + factorBytes.length] = (byte) (~factorBytes[i]);
        }

        return result;
    }

    public static byte[] encryptFactorBlock(String factor, String secretStr) {
        byte[] key = FactorCrypto.deriveKey(factor);

        // The derived block is the data and the secret is the SM4 key; with no padding the output
        // is one 16-byte block, or null on failure.
        return CipherHelper.encryptSm4NoPadding(key, StringBytes.toKeyBytes(secretStr));// SM4加密
    }

    public static String signString(String str, String vc_key, String secretStr) {
        String s = null;
        byte[] sign = CipherHelper.signHmac(StringBytes.toBytes(str), FactorCrypto.encryptFactorBlock(vc_key, secretStr));
        if (!ByteUtils.isEmpty(sign)) {
            s = ByteUtils.bytesToHex(sign);
        }
        return s;
    }

    public static boolean verifySign(String sign, String str, String vc_key, String secretStr) {
        return CipherHelper.verifyHmac(StringBytes.toBytes(str),
                ByteUtils.hexToBytes(sign), FactorCrypto.encryptFactorBlock(vc_key, secretStr));
    }

    public static String encryptString(String str, String vc_key, String secretStr) {
        String s = null;
        byte[] enstr = CipherHelper.encryptSm4(StringBytes.toBytes(str),
                FactorCrypto.encryptFactorBlock(vc_key, secretStr));
        if (!ByteUtils.isEmpty(enstr)) {
            s = ByteUtils.bytesToHex(enstr);
        }
        return s;
    }

    public static String decryptString(String str, String vc_key, String secretStr) {
        String s = null;
        byte[] destr = CipherHelper.decryptSm4(ByteUtils.hexToBytes(str),
                FactorCrypto.encryptFactorBlock(vc_key, secretStr));
        if (!ByteUtils.isEmpty(destr)) {
            s = ByteUtils.bytesToString(destr);
        }
        return s;
    }

    public static void main(String[] args) {
    }
}
