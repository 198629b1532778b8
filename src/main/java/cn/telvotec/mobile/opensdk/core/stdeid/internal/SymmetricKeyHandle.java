/*
 * Pairs a symmetric algorithm with the numeric handle that identifies its key.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public class SymmetricKeyHandle {
    public SymmetricAlg alg;
    public long handle;
}
