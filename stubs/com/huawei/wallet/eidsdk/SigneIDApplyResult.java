// Stand-in for the Huawei wallet eID SDK's SigneIDApplyResult (see EIDAuthApi).
package com.huawei.wallet.eidsdk;

public class SigneIDApplyResult {
    private final String resultCode;
    private final String resultDesc;
    private final SigneIDInfo eIDInfo;

    SigneIDApplyResult(String resultCode, String resultDesc, SigneIDInfo eIDInfo) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.eIDInfo = eIDInfo;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public SigneIDInfo geteIDInfo() {
        return eIDInfo;
    }
}
