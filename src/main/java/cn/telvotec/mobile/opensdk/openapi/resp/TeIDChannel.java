/*
 * Channel kinds as reported; unlike TeIDChannelSelectPolicy there is no CH_NONE or CH_AUTO.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

public enum TeIDChannel {
    CH_NFC, CH_SMS, CH_OMA, CH_ESE, CH_UICC
}
