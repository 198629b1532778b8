/*
 * Immutable pair of a numeric result code and a detail string, set once in the constructor and
 * only read afterwards.
 */
package cn.telvotec.service;

// Reply of the eID service app's calls.
public class RespParams {
    private final long resultCode;
    private final String resultDetail;

    public RespParams(long resultCode, String resultDetail) {
        this.resultCode = resultCode;
        this.resultDetail = resultDetail;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getResultDetail() {
        return resultDetail;
    }
}
