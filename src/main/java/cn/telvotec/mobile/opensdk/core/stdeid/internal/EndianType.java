/*
 * Byte-order choice between little-endian and big-endian.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum EndianType {
    TEID_ENDIAN_LITTLE, TEID_ENDIAN_BIG
}
