package cn.telvotec.mobile.opensdk.defines;

import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;

// Card info of the SIM eID applet: the card info file (version, cardId, carrierType), the object
// identifiers from its FCI, and what readCardInfo derives for the engines.
public class CardInfo2 {
    public String version;
    public String cardId;
    public String carrierType;
    public FileId oid92;
    public String oid91;
    public String oid94;
    public String oid95;
    public String appId;
    public String carrierId;
    public String certSn;
    public String issuer;
    public String issuerSn;
    public String idcarrier;
    public TeIDChannel channel;

    public void clear() {
        version = null;
        cardId = null;
        carrierType = null;
        oid92 = null;
        oid91 = null;
        oid94 = null;
        oid95 = null;
        appId = null;
        carrierId = null;
        certSn = null;
        issuer = null;
        issuerSn = null;
        idcarrier = null;
        channel = null;
    }

    // true once the card info file has been read (the FCI identifiers come earlier, on open)
    public boolean isLoaded() {
        return version != null && cardId != null && carrierType != null;
    }
}
