/*
 * Turns Result's four-digit state codes into text; TmKeyBase uses 0001 for no channel and 0004 for
 * a failed or too-short reply.
 */
package com.solvetec.eid.constant;

public class ResultStateCode {

    public static String getResult(String stateCode) {
        switch (stateCode) {
            case "0000":
                return "成功";
            case "0001":
                return "通道未初始化或未打开";
            case "0004":
                return "指令交互异常";
            case "0005":
                return "该类型的通道未打开";
            default:
                return "未知错误";
        }
    }
}
