// Stand-in for the Huawei wallet eID SDK's QRCodeResult (see EIDAuthApi).
package com.huawei.wallet.eidsdk;

public class QRCodeResult {
    private final String resultCode;
    private final String resultDesc;
    private final String qrCode;

    QRCodeResult(String resultCode, String resultDesc, String qrCode) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.qrCode = qrCode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getQrCode() {
        return qrCode;
    }
}
