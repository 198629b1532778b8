/*
 * Looks up a card status word as four hex digits; the match is exact and case-sensitive, so 6a82
 * falls to 未知状态码, and a null sw throws NullPointerException.
 */
package com.solvetec.eid.constant;

public class InsideDataStateCode {

    // 卡片状态字的含义
    public static String getInsideErrorMsg(String sw) {
        switch (sw) {
            case "6700":
                return "长度错误";
            case "6982":
                return "安全状态不满足";
            case "6A82":
                return "文件未找到";
            case "6A86":
                return "参数P1P2错误";
            case "6D00":
                return "指令不支持";
            case "6E00":
                return "CLA不支持";
            default:
                return "未知状态码";
        }
    }
}
