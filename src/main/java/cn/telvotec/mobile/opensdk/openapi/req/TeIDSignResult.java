/*
 * Immutable record of six strings, set once by the constructor in declaration order and only read
 * back through getters.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

// A signature the caller made on the NFC channel, for eID_PerformSign to pack.
public class TeIDSignResult {
    /**
     * relationId is stored as given; nothing here checks it against any SignRequiringData.
     */
    private String relationId;
    private String eIDSign;
    private String eIDSignAlg;
    private String eIDCertSN;
    private String eIDCertIssuer;
    private String eIDCertIssuerSN;

    /**
     * No argument is checked, so null or empty values are stored as given; since all six are
     * strings, swapped arguments compile without complaint.
     */
    public TeIDSignResult(String relationId, String eIDSign, String eIDSignAlg, String eIDCertSN,
            String eIDCertIssuer, String eIDCertIssuerSN) {
        this.relationId = relationId;
        this.eIDSign = eIDSign;
        this.eIDSignAlg = eIDSignAlg;
        this.eIDCertSN = eIDCertSN;
        this.eIDCertIssuer = eIDCertIssuer;
        this.eIDCertIssuerSN = eIDCertIssuerSN;
    }

    public String getRelationId() {
        return relationId;
    }

    public String geteIDSign() {
        return eIDSign;
    }

    public String geteIDSignAlg() {
        return eIDSignAlg;
    }

    public String geteIDCertSN() {
        return eIDCertSN;
    }

    public String geteIDCertIssuer() {
        return eIDCertIssuer;
    }

    public String geteIDCertIssuerSN() {
        return eIDCertIssuerSN;
    }
}
