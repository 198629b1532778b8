// Stand-in for the Huawei wallet eID SDK's SigneIDApplyRequest (see EIDAuthApi).
package com.huawei.wallet.eidsdk;

public class SigneIDApplyRequest {
    private String serviceId;

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
