/*
 * Which eID type a ReqParams requests; SdkExample passes TYPE_ESE.
 */
package cn.telvotec.mobile.opensdk.authapi;

public enum TeIDTypeSelectPolicy {
    TYPE_NONE, TYPE_AUTO, TYPE_ESE, TYPE_SIMEID
}
