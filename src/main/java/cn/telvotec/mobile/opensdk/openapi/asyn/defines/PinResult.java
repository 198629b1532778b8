/*
 * PIN state: a lock flag and a count of retries.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

public class PinResult {
    public boolean isLock;
    public int retryNum;
}
