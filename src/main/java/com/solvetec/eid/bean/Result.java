/*
 * Mutable holder of a success flag, a four-digit state code and a message; on failure TmKeyBase
 * sets the message to ResultStateCode's text for the code, such as 0001 with 通道未初始化或未打开.
 */
package com.solvetec.eid.bean;

// Outcome of one exchange: on success the message is the card's reply in hex, status word included.
public class Result {
    private boolean flag;
    private String stateCode;
    private String message;

    /**
     * Leaves flag false and both strings null until the setters run.
     */
    public Result() {
    }

    public Result(boolean flag, String stateCode, String message) {
        this.flag = flag;
        this.stateCode = stateCode;
        this.message = message;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shows all three fields for logging; a null string prints as null.
     */
    @Override
    public String toString() {
        return "Result{flag=" + flag + ", stateCode=" + stateCode + ", message=" + message + "}";
    }
}
