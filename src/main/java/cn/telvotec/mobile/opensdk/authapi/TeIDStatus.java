/*
 * Plain bean for one eID: its type, issuer, abilities tag and TeIDInfo record. Each field starts
 * null and changes only through its setter. The accessors use the lowercase-e spelling, such as
 * geteIDType and seteIDInfo, which callers must match exactly.
 */
package cn.telvotec.mobile.opensdk.authapi;

import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;

// One eID found by eID_GeteIDStatusList.
public class TeIDStatus {
    private TeIDType eIDType;
    private String issuer;
    private TeIDAbilitiesTag eIDAbilitiesTag;
    private TeIDInfo eIDInfo;

    public TeIDType geteIDType() {
        return eIDType;
    }

    public void seteIDType(TeIDType eIDType) {
        this.eIDType = eIDType;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public TeIDAbilitiesTag geteIDAbilitiesTag() {
        return eIDAbilitiesTag;
    }

    public void seteIDAbilitiesTag(TeIDAbilitiesTag eIDAbilitiesTag) {
        this.eIDAbilitiesTag = eIDAbilitiesTag;
    }

    public TeIDInfo geteIDInfo() {
        return eIDInfo;
    }

    public void seteIDInfo(TeIDInfo eIDInfo) {
        this.eIDInfo = eIDInfo;
    }
}
