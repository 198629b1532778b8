/*
 * Holder for a verification outcome; verified defaults to false.
 */
package cn.telvotec.mobile.opensdk.defines;

public class VerifyResult {
    public boolean verified;
}
