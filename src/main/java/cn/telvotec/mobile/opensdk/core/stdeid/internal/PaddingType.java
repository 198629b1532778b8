/*
 * Selects between two padding variants, type 1 and type 2.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum PaddingType {
    TEID_PADDING_TYPE_1, TEID_PADDING_TYPE_2
}
