/*
 * Signature bytes together with the TeIDSignAlg named for them.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

public class SignResult {
    public TeIDSignAlg alg;
    public byte[] data;
}
