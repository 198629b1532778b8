/*
 * Tells a container's key-exchange key apart from its signing key.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum KeyType {
    TEID_KEY_EXCHANGE, TEID_SIGN
}
