package cn.telvotec.mobile.opensdk.eid.engine;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;

// An eID service on the auth side (bound eID service app or Huawei wallet). Results are
// TeIDServiceResult indices or the service's own code; getLastError explains the last failure.
public abstract class EIDServiceBase {
    public abstract long getAbilitiesTag(boolean needLoginPage, TeIDAbilitiesTagResult result);

    public abstract long createEid();

    public abstract long getEIDInfo(TeIDInfo eIDInfo);

    public abstract long transmit(String eIDCmd, int guiEnvType, EidDataHolder respData);

    public abstract long getAppReqCode(EidDataHolder appReqCode);

    public abstract String getLastError();
}
