/*
 * Numeric result codes for SIM eID channel operations, each paired with a Chinese description;
 * getEnum maps a raw code back to its constant.
 */
package cn.telvotec.mobile.opensdk.core.simeid;

/**
 * Result codes of the SIM eID channel (SimEidRouter / FftChannel).
 */
public enum SIMeIDResultCode {
    RC_00(0x00, "成功"),
    RC_01(0x01, "参数无效"),
    RC_02(0x02, "通道SDK操作失败"),
    RC_03(0x03, "指令应答无效"),
    RC_04(0x04, "卡片返回错误状态字"),
    RC_05(0x05, "FCI中缺少标签"),
    RC_06(0x06, "AID不匹配"),
    RC_07(0x07, "没有符合策略的可用通道"),
    RC_08(0x08, "通道未打开或指令传输失败"),
    RC_09(0x09, "卡片拒绝执行指令"),
    RC_0A(0x0A, "应答数据为空"),
    RC_0B(0x0B, "不支持UICC通道"),
    RC_0C(0x0C, "支持UICC通道但未能打开");

    /**
     * A long, like the results of the SimEidRouter methods, so those results can go straight into
     * getEnum.
     */
    private final long index;
    private final String meaning;

    SIMeIDResultCode(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    public long getIndex() {
        return index;
    }

    public String getMeaning() {
        return meaning;
    }

    public static SIMeIDResultCode getEnum(long index) {
        // Scans all 13 constants in turn. An unknown code such as 0x0D returns null, so callers
        // must check the result before calling getMeaning.
        for (SIMeIDResultCode code : values()) {
            if (code.index == index) {
                return code;
            }
        }
        return null;
    }
}
