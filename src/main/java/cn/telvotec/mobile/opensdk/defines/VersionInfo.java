package cn.telvotec.mobile.opensdk.defines;

/** Tag 92 of the application FCI (two bytes as hex). */
public class VersionInfo {
    private final String value;

    public VersionInfo(String value) {
        this.value = value;
    }

    public boolean isValid() {
        return value != null && !value.isEmpty();
    }

    @Override
    public String toString() {
        return value;
    }
}
