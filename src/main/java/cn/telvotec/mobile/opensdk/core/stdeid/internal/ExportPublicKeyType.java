/*
 * Three public-key export variants: random-hash, signed or plain.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum ExportPublicKeyType {
    TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH, TEID_EXPORT_PUBLIC_KEY_SIGNED, TEID_EXPORT_PUBLIC_KEY_PLAIN
}
