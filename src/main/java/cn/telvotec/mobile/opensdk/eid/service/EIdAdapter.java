package cn.telvotec.mobile.opensdk.eid.service;

import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;

// An eID service on the sign side (bound eID service app or Huawei wallet). Results are
// TeIDServiceResult indices or the service's own code; getErrorMessage explains the last failure.
public abstract class EIdAdapter {
    public abstract long checkEidAvailable(AbilityHolder abilityHolder);

    public abstract long createEid();

    public abstract long getEidInfo(TeIDInfo teIDInfo);

    public abstract long transmit(String signCmd, EidDataHolder respData);

    public abstract long getEidAppReqCode(EidDataHolder appReqCode);

    public abstract String getErrorMessage();
}
