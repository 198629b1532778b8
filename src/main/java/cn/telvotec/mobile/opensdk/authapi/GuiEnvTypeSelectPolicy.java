package cn.telvotec.mobile.opensdk.authapi;

// GUI environment for eID_Auth; getValue is the decimal guiEnvType handed to the eID service.
public enum GuiEnvTypeSelectPolicy {
    TYPE_AUTO("00"),
    TYPE_TEE("01"),
    TYPE_REE("02");

    private final String value;

    GuiEnvTypeSelectPolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
