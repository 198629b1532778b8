/*
 * Holds two independent sets of values: nine private properties behind getter and setter pairs,
 * and seven public fields. The no-argument constructor leaves all sixteen null; the seven-argument
 * one fills only the public fields, so the properties stay null until their setters run.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

// Information on one eID. The adapters fill the properties; a SIM eID comes with the seven
// card fields of the constructor.
public class TeIDInfo {
    /**
     * The first seven properties match JSON_eIDInfo's fields by name; agreeVersion and guiEnvType
     * have no counterpart there and change only through their own setters.
     */
    private String idcarrier;
    private String issuerOrg;
    private String carrierType;
    private String cosVersion;
    private String fwVersion;
    private String developer;
    private String appletVersion;
    private String agreeVersion;
    /**
     * Each setter stores its value unchecked, so null or empty strings pass through.
     */
    private String guiEnvType;

    /**
     * These fields are public and unguarded, so any code may read or overwrite them directly.
     */
    public String appId;
    public String carrierId;
    public String certSn;
    public String channel;
    public String issuer;
    public String issuerSn;
    public String version;

    public TeIDInfo() {
    }

    /**
     * Arguments fill the public fields in declaration order, appId through version; as all seven
     * are strings, a swapped pair compiles silently.
     */
    public TeIDInfo(String appId, String carrierId, String certSn, String channel, String issuer,
            String issuerSn, String version) {
        this.appId = appId;
        this.carrierId = carrierId;
        this.certSn = certSn;
        this.channel = channel;
        this.issuer = issuer;
        this.issuerSn = issuerSn;
        this.version = version;
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public void setIdcarrier(String idcarrier) {
        this.idcarrier = idcarrier;
    }

    public String getIssuerOrg() {
        return issuerOrg;
    }

    public void setIssuerOrg(String issuerOrg) {
        this.issuerOrg = issuerOrg;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getCosVersion() {
        return cosVersion;
    }

    public void setCosVersion(String cosVersion) {
        this.cosVersion = cosVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public String getAgreeVersion() {
        return agreeVersion;
    }

    public void setAgreeVersion(String agreeVersion) {
        this.agreeVersion = agreeVersion;
    }

    public String getGuiEnvType() {
        return guiEnvType;
    }

    public void setGuiEnvType(String guiEnvType) {
        this.guiEnvType = guiEnvType;
    }
}
