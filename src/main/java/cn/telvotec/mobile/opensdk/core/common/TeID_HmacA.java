/*
 * HMAC algorithm choices; getMeaning gives the standard JCE Mac algorithm name for each choice.
 */
package cn.telvotec.mobile.opensdk.core.common;

public enum TeID_HmacA {
    HMAC_SHA1("HmacSHA1"),
    HMAC_SM3("HmacSM3");

    private final String meaning;

    TeID_HmacA(String meaning) {
        this.meaning = meaning;
    }

    public String getMeaning() {
        return meaning;
    }
}
