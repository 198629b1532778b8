package cn.telvotec.mobile.opensdk.openapi.resp;

// Result codes of TeIDSignEngine; getMeaning is the text that eID_GetLastError starts with.
public enum TeIDResultCode {
    RC_00(0x00, "成功"),
    RC_01(0x01, "参数无效"),
    RC_02(0x02, "获取eID信息失败"),
    RC_03(0x03, "签名失败"),
    RC_04(0x04, "用户取消"),
    RC_05(0x05, "请先成功调用eID_GetInfo"),
    RC_06(0x06, "签名指令无效"),
    RC_07(0x07, "当前通道不支持此操作"),
    RC_08(0x08, "开通eID失败"),
    RC_0A(0x0A, "未找到eID"),
    RC_0D(0x0D, "获取eID应用请求码失败"),
    RC_0E(0x0E, "无可用的eID或不支持eID应用请求码"),
    RC_0F(0x0F, "未读取到eID信息");

    private final long index;
    private final String meaning;

    TeIDResultCode(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    public long getIndex() {
        return index;
    }

    public String getMeaning() {
        return meaning;
    }

    // Codes from the SIM side reach this too; an unknown code gives RC_02.
    public static TeIDResultCode getEnum(long index) {
        for (TeIDResultCode code : values()) {
            if (code.index == index) {
                return code;
            }
        }
        return RC_02;
    }
}
