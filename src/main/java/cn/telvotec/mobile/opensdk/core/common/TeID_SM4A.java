/*
 * SM4 transformation choices; getMeaning yields the string that Sm4Engine.getInstance takes.
 * NoPadding needs input in whole 16-byte blocks.
 */
package cn.telvotec.mobile.opensdk.core.common;

public enum TeID_SM4A {
    SM4_ECB_PKCS5PADDING("SM4/ECB/PKCS5Padding"),
    SM4_ECB_NOPADDING("SM4/ECB/NoPadding");

    private final String meaning;

    TeID_SM4A(String meaning) {
        this.meaning = meaning;
    }

    public String getMeaning() {
        return meaning;
    }
}
