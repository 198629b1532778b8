/*
 * Produces a 32-byte digest of the whole input with a new HashDigest, reset before the single
 * update.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

public class Sm2Verifier {
    // one-shot SM3
    public static byte[] digest(byte[] data) {
        HashDigest sm3 = new HashDigest();
        sm3.reset();
        sm3.update(data);
        byte[] out = new byte[32];
        sm3.doFinal(out);
        return out;
    }
}
