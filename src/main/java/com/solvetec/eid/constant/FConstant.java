/*
 * Maps card-function error codes to text; TmKeyBase.sendApdu sets 29 when an exchange fails, and
 * unlisted codes give 未知错误.
 */
package com.solvetec.eid.constant;

public class FConstant {

    public static String getCardErrorMsg(int code) {
        switch (code) {
            case 29:
                return "指令交互失败";
            case 32:
                return "卡片应答错误";
            case 35:
                return "测试模式不支持该功能";
            default:
                return "未知错误";
        }
    }
}
