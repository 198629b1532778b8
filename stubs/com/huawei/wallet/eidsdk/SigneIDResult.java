// Stand-in for the Huawei wallet eID SDK's SigneIDResult (see EIDAuthApi).
package com.huawei.wallet.eidsdk;

public class SigneIDResult {
    private final String resultCode;
    private final String resultDesc;
    private final String signResultData;

    SigneIDResult(String resultCode, String resultDesc, String signResultData) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.signResultData = signResultData;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getSignResultData() {
        return signResultData;
    }
}
