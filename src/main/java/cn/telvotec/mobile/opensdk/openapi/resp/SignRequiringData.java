/*
 * Mutable pair of strings with plain setters; both fields are null until set, and nothing checks
 * their contents.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

// What the caller signs itself on the NFC channel.
public class SignRequiringData {
    private String relationId;
    private String dataToSign;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }
}
