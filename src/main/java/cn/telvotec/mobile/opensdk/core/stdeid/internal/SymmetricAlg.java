/*
 * Symmetric algorithm choices, from DES and SM4 through SCB2 at 128, 192 and 256 bits.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum SymmetricAlg {
    TEID_ALG_DES, TEID_ALG_3DES, TEID_ALG_AES, TEID_ALG_SM4, TEID_ALG_SM1,
    TEID_ALG_SCB2_128, TEID_ALG_SCB2_192, TEID_ALG_SCB2_256, TEID_ALG_0XFF
}
