package cn.telvotec.mobile.opensdk.defines;

/** Tag 90 of the application FCI (one byte as hex): "00" 3DES, "01" SM4. */
public class CardTypeCode {
    private final String code;

    public CardTypeCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
