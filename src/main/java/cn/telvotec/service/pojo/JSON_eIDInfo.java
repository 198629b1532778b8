/*
 * Seven package-private strings that only code in this package, such as JSONParser.parseeIDInfo,
 * can write; outside code reads them through getters. A new instance holds nulls until filled.
 */
package cn.telvotec.service.pojo;

public class JSON_eIDInfo {
    String idcarrier;
    String issuerOrg;
    String carrierType;
    String cosVersion;
    String fwVersion;
    String developer;
    String appletVersion;

    public String getIdcarrier() {
        return idcarrier;
    }

    public String getIssuerOrg() {
        return issuerOrg;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public String getCosVersion() {
        return cosVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getAppletVersion() {
        return appletVersion;
    }
}
