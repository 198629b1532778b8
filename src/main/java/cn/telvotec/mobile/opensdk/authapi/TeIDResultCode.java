/*
 * Maps each numeric result code of TeIDAuthEngine to a constant and its Chinese text. The codes
 * run from 0x00 to 0x0E with no constant for 0x0B, so getEnum(0x0B) returns null like any other
 * unknown code. getEnum scans all fourteen constants in declaration order and returns the first
 * match.
 */
package cn.telvotec.mobile.opensdk.authapi;

// Result codes of TeIDAuthEngine; getMeaning is the text that eID_GetLastError starts with.
public enum TeIDResultCode {
    RC_00(0x00, "成功"),
    RC_01(0x01, "参数无效"),
    RC_02(0x02, "构造请求数据包失败"),
    RC_03(0x03, "认证失败"),
    RC_04(0x04, "用户取消"),
    RC_05(0x05, "请先成功调用eID_BuildReqPacket"),
    RC_06(0x06, "eIDCmd无效"),
    RC_07(0x07, "无可用于认证的eID"),
    RC_08(0x08, "开通eID失败"),
    RC_09(0x09, "获取eID应用请求码失败"),
    RC_0A(0x0A, "未找到eID"),
    RC_0C(0x0C, "获取eID能力标签失败"),
    RC_0D(0x0D, "ESE-APP需要升级"),
    RC_0E(0x0E, "ESE-APP需要登录和同意协议");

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

    // null for a code no constant has.
    public static TeIDResultCode getEnum(long index) {
        for (TeIDResultCode code : values()) {
            if (code.index == index) {
                return code;
            }
        }
        return null;
    }
}
