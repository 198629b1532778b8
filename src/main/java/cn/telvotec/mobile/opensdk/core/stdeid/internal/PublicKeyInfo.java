package cn.telvotec.mobile.opensdk.core.stdeid.internal;

import java.util.Arrays;

/** An RSA key (modulus, exponent) or an SM2 point (X||Y). */
public class PublicKeyInfo {
    public AsymmetricAlg alg;
    public byte[] modulus = new byte[256];
    public byte[] exponent = new byte[4];
    public byte[] point = new byte[64];
    public int keyIndex;

    public void clear() {
        Arrays.fill(modulus, (byte) 0);
        Arrays.fill(exponent, (byte) 0);
        Arrays.fill(point, (byte) 0);
        keyIndex = 0;
    }
}
