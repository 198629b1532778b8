/*
 * Pairs digest bytes with the hash algorithm named for them.
 */
package cn.telvotec.mobile.opensdk.defines;

public class HashResult {
    public HashAlg alg;
    public byte[] data;
}
