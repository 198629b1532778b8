package cn.telvotec.mobile.opensdk.openapi.req;

public enum TeIDChannelSelectPolicy {
    CH_NONE, CH_AUTO, CH_ESE, CH_OMA, CH_UICC, CH_NFC, CH_SMS
}
