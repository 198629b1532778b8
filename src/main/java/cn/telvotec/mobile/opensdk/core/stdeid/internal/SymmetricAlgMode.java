/*
 * Block-cipher mode choice for symmetric operations: ECB or CBC.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum SymmetricAlgMode {
    TEID_ALG_MODE_ECB, TEID_ALG_MODE_CBC
}
