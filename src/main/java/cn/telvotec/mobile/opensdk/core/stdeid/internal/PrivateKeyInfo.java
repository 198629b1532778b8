package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** An RSA private key in CRT form. */
public class PrivateKeyInfo {
    public AsymmetricAlg alg;
    public byte[] p = new byte[128];
    public byte[] q = new byte[128];
    public byte[] dp = new byte[128];
    public byte[] dq = new byte[128];
    public byte[] qInv = new byte[128];
    public int keyIndex;
}
