/*
 * A plain bean of certificate fields, each a String with its own getter and setter, and null until
 * set.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** What readCertInfo reads off the signing certificate. */
public class TeIDCertInfo {
    private String sn;
    private String version;
    /**
     * The validity bounds are kept as text, not dates, so comparing them needs parsing in whatever
     * format the setter was given.
     */
    private String notBefore;
    private String notAfter;
    private String sigAlgName;
    /**
     * The signature algorithm is kept as a name and as an object identifier, with its parameters
     * as text.
     */
    private String sigAlgOID;
    private String sigAlgParams;
    private String issuer;
    private String issuerSN;
    private String subject;

    /**
     * The accessor names getSN and getIssuerSN do not match the field names sn and issuerSN in
     * case. JavaBeans introspection derives the properties "SN" and "issuerSN" from them, not
     * "sn".
     */
    public String getSN() {
        return sn;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public String getSigAlgName() {
        return sigAlgName;
    }

    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    public String getSigAlgOID() {
        return sigAlgOID;
    }

    public void setSigAlgOID(String sigAlgOID) {
        this.sigAlgOID = sigAlgOID;
    }

    public String getSigAlgParams() {
        return sigAlgParams;
    }

    public void setSigAlgParams(String sigAlgParams) {
        this.sigAlgParams = sigAlgParams;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuerSN() {
        return issuerSN;
    }

    public void setIssuerSN(String issuerSN) {
        this.issuerSN = issuerSN;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
