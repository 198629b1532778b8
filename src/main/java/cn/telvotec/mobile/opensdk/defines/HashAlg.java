/*
 * Hash algorithm choices: SHA-1, SHA-256, SM3, or an automatic setting.
 */
package cn.telvotec.mobile.opensdk.defines;

public enum HashAlg {
    TEID_ALG_AUTO, TEID_ALG_SHA1, TEID_ALG_SHA256, TEID_ALG_SM3
}
