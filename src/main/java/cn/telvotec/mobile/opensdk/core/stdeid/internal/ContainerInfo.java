/*
 * Per-container record of the exchange-key and signing-key algorithms, plus an integer of
 * attributes.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public class ContainerInfo {
    public AsymmetricAlg exchangeAlg;
    public AsymmetricAlg signAlg;
    public int attributes;
}
