// Stand-in for the Huawei wallet eID SDK's SigneIDRequest (see EIDAuthApi).
package com.huawei.wallet.eidsdk;

public class SigneIDRequest {
    private String serviceId;
    private String signData;

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    String getSignData() {
        return signData;
    }
}
