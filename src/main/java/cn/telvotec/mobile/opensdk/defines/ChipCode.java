package cn.telvotec.mobile.opensdk.defines;

/** Tag 96 of the application FCI (one byte as hex). */
public class ChipCode {
    private final String code;

    public ChipCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
