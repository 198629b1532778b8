package cn.telvotec.mobile.opensdk.openapi.req;

public enum TeIDChannelSelectPolicy {
    CH_NONE, CH_AUTO, CH_ESE, CH_OMA, CH_UICC, CH_NFC, CH_SMS;

    // The channel's name in TeIDSignEngine's error texts, as in "ESE->无可用的eID".
    @Override
    public String toString() {
        return name().substring(3);
    }
}
