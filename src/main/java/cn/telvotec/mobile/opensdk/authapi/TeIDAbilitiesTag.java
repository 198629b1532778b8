package cn.telvotec.mobile.opensdk.authapi;

// What the eID on a channel can do. The eID service apps report the index as decimal digits that
// the adapters read as hex, so every index is written with the digits 0-9 only.
public enum TeIDAbilitiesTag {
    TEID_NOT_AVAILABLE_SUPPORT_ALL(0x10, "未开通eID"),
    TEID_NOT_AVAILABLE_SUPPORT_EID(0x11, "未开通eID（仅支持eID）"),
    TEID_NOT_AVAILABLE_NOT_SUPPORT_ALL(0x12, "当前设备不支持开通eID"),
    TEID_AVAILABLE_EID_DIGITAL_ID(0x20, "仅开通eID数字身份"),
    TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID(0x21, "已开通eID（支持eID数字身份）"),
    TEID_AVAILABLE_EID(0x22, "已开通eID"),
    TEID_AVAILABLE_SUPPORT_EID(0x23, "已开通eID（支持eID）"),
    TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID(0x24, "已开通eID和eID数字身份");

    private final long index;
    private final String meaning;

    TeIDAbilitiesTag(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    public long getIndex() {
        return index;
    }

    public String getMeaning() {
        return meaning;
    }

    // null for an index no tag has.
    public static TeIDAbilitiesTag getEnum(long index) {
        for (TeIDAbilitiesTag tag : values()) {
            if (tag.index == index) {
                return tag;
            }
        }
        return null;
    }
}
