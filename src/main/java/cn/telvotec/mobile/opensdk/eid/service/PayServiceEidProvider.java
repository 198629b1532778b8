/*
 * Adapts a caller-supplied IeIDSignEngine to the EIdAdapter operations. Each call returns
 * RespParams. On code 0, resultDetail is parsed as JSON by JSONParser into a POJO whose fields
 * fill the caller's holder. A non-zero code is returned unchanged by most operations, but
 * checkEidAvailable maps it to TEID_COMMON_ERROR. RemoteException and JSONException always become
 * TEID_COMMON_ERROR. Each return path writes errorMessage, so getErrorMessage describes the latest
 * call, and the constructor only queries and logs the engine's version.
 */
package cn.telvotec.mobile.opensdk.eid.service;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.eid.service.AbilityHolder;
import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

public class PayServiceEidProvider extends EIdAdapter {
    public static final String LOG_TAG = "PayService eID -> ";

    /**
     * Owned by the caller; this class never creates or releases it.
     */
    private IeIDSignEngine signEngine;

    private String serviceId = "";
    private String errorMessage = "";

    private PayServiceEidProvider() {}

    public PayServiceEidProvider(IeIDSignEngine signEngine, String serviceId) {
        // signEngine and serviceId are assigned before the version query, so the early returns
        // below still leave a usable instance. A failed or unparsable version is only logged and
        // never stops construction.
        this();

        this.signEngine = signEngine;
        this.serviceId = serviceId;
        try {
            Logger.log(LOG_TAG + "getVerison BEGIN");
            RespParams respParams = signEngine.getVerison();
            Logger.log(LOG_TAG + "getVerison END");
            long ret = respParams.getResultCode();
            if (ret != 0) {
                Logger.log(LOG_TAG + "getVerison失败：" + respParams.getResultDetail() + "（" + ret + "）");
                return;
            }
            String resultDetailStr = respParams.getResultDetail();
            Logger.log(LOG_TAG + "resultDetail = " + resultDetailStr);
            try {
                // The parsed version object is used only for its toString in the log.
                Logger.log(LOG_TAG + JSONParser.parseVersion(resultDetailStr).toString());
            } catch (JSONException e) {
                Logger.log(LOG_TAG + "parseVersion失败：" + e.toString());
            }
        } catch (RemoteException e) {
            Logger.log(LOG_TAG + "getVerison失败：" + e.toString());
        }
    }

    @Override
    public long checkEidAvailable(AbilityHolder abilityHolder) {
        try {
            Logger.log(LOG_TAG + "eIDAvailable BEGIN");
            // Only this operation passes serviceId to the engine.
            RespParams respParams = signEngine.eIDAvailable(serviceId);
            Logger.log(LOG_TAG + "eIDAvailable END");
            long ret = respParams.getResultCode();
            // Unlike the other operations, a non-zero engine code is not passed through here; it
            // becomes TEID_COMMON_ERROR.
            if (ret != 0) {
                errorMessage = "geteIDAbilitiesTag失败：" + respParams.getResultDetail() + "（" + ret + "）";
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            String resultDetailStr = respParams.getResultDetail();
            JSON_eIDState eIDState;
            try {
                eIDState = JSONParser.parseeIDState(resultDetailStr);
            } catch (JSONException e) {
                errorMessage = "geteIDAbilitiesTag失败：" + e.toString();
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            String tag = eIDState.getEid_state();
            Logger.log(LOG_TAG + "geteIDAbilitiesTag - tag = " + tag);
            // isDigitsOnly rejects null, empty and any hex letter, so a state such as "0A" fails
            // here even though the next line parses base 16.
            if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)) {
                errorMessage = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            // The decimal-looking digits are read as hexadecimal. For example, "12" gives 0x12 =
            // 18, and that number is what getEnum receives.
            long eIdState = Long.parseLong(tag, 16);
            Logger.log(LOG_TAG + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
            // abilitiesTag is written only on this success path; every error path leaves the
            // caller's value in place.
            abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(eIdState);
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDAbilitiesTag失败：" + e.toString();
            Logger.log(LOG_TAG + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid() {
        try {
            Logger.log(LOG_TAG + "createeID BEGIN");
            RespParams respParams = signEngine.createeID();
            Logger.log(LOG_TAG + "createeID END");
            long ret = respParams.getResultCode();
            if (ret != 0) {
                errorMessage = "createeID失败：" + respParams.getResultDetail() + "（" + ret + "）";
                Logger.log(LOG_TAG + errorMessage);
                // The engine's own non-zero code goes back to the caller unchanged, so results can
                // mix engine codes with TeIDServiceResult indexes.
                return ret;
            }
            Logger.log(LOG_TAG + "createeID成功");
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "createeID失败：" + e.toString();
            Logger.log(LOG_TAG + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getEidInfo(TeIDInfo teIDInfo) {
        try {
            Logger.log(LOG_TAG + "geteIDInfo BEGIN");
            RespParams respParams = signEngine.geteIDInfo();
            Logger.log(LOG_TAG + "geteIDInfo END");
            long ret = respParams.getResultCode();
            if (ret != 0) {
                errorMessage = "geteIDInfo失败：" + respParams.getResultDetail() + "（" + ret + "）";
                Logger.log(LOG_TAG + errorMessage);
                // As in createEid, the engine's code passes through. teIDInfo is filled only after
                // both the call and the JSON parse succeed.
                return ret;
            }
            String resultDetailStr = respParams.getResultDetail();
            Logger.log(LOG_TAG + "geteIDInfo - resultDetail = " + resultDetailStr);
            JSON_eIDInfo eIDInfo;
            try {
                eIDInfo = JSONParser.parseeIDInfo(resultDetailStr);
                Logger.log(LOG_TAG + "geteIDInfo成功");
            } catch (JSONException e) {
                errorMessage = "geteIDInfo失败：" + e.toString();
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            // The same seven fields as the other provider are copied one to one from the parsed
            // JSON.
            teIDInfo.setIdcarrier(eIDInfo.getIdcarrier());
            teIDInfo.setIssuerOrg(eIDInfo.getIssuerOrg());
            teIDInfo.setCarrierType(eIDInfo.getCarrierType());
            teIDInfo.setCosVersion(eIDInfo.getCosVersion());
            teIDInfo.setFwVersion(eIDInfo.getFwVersion());
            teIDInfo.setDeveloper(eIDInfo.getDeveloper());
            teIDInfo.setAppletVersion(eIDInfo.getAppletVersion());
            Logger.log(LOG_TAG + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
            Logger.log(LOG_TAG + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
            Logger.log(LOG_TAG + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
            Logger.log(LOG_TAG + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
            Logger.log(LOG_TAG + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
            Logger.log(LOG_TAG + "developer = \"" + teIDInfo.getDeveloper() + "\"");
            Logger.log(LOG_TAG + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDInfo失败：" + e.toString();
            Logger.log(LOG_TAG + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long transmit(String signCmd, EidDataHolder eidData) {
        Logger.log(LOG_TAG + "transmit - signCmd = \"" + signCmd + "\"");

        try {
            Logger.log(LOG_TAG + "sign BEGIN");
            // signCmd is handed to the engine exactly as received; no JSON wrapper is built around
            // it.
            RespParams respParams = signEngine.sign(signCmd);
            Logger.log(LOG_TAG + "sign END");
            long ret = respParams.getResultCode();
            // Non-zero engine codes are returned as is. eidData.value is set only when the response
            // parses.
            if (ret != 0) {
                errorMessage = "sign失败：" + respParams.getResultDetail() + "（" + ret + "）";
                Logger.log(LOG_TAG + errorMessage);
                return ret;
            }
            String resultDetailStr = respParams.getResultDetail();
            Logger.log(LOG_TAG + "transmit - resultDetail = " + resultDetailStr);
            JSON_eIDSign eIDSign;
            try {
                // The signature is read from the signed_data field of the parsed response.
                eIDSign = JSONParser.parseeIDSign(resultDetailStr);
            } catch (JSONException e) {
                errorMessage = "transmit失败：" + e.toString();
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            eidData.value = eIDSign.getSigned_data();
            Logger.log(LOG_TAG + "transmit - signedData = \"" + eidData.value + "\"");
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "transmit失败：" + e.toString();
            Logger.log(errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getEidAppReqCode(EidDataHolder eidData) {
        try {
            Logger.log(LOG_TAG + "geteIDAppReqCode BEGIN");
            // The engine call has no arguments; the value returned comes from the eid_digital_id
            // field of its JSON response.
            RespParams respParams = signEngine.geteIDDigitalID();
            Logger.log(LOG_TAG + "geteIDAppReqCode END");
            long ret = respParams.getResultCode();
            // Non-zero codes pass through unchanged. A parse failure returns TEID_COMMON_ERROR and
            // leaves eidData.value untouched.
            if (ret != 0) {
                errorMessage = "geteIDAppReqCode失败：" + respParams.getResultDetail() + "（" + ret + "）";
                Logger.log(LOG_TAG + errorMessage);
                return ret;
            }
            String resultDetailStr = respParams.getResultDetail();
            JSON_eIDDigitalId eIDDigitalId;
            try {
                eIDDigitalId = JSONParser.parseeIDDigitalId(resultDetailStr);
            } catch (JSONException e) {
                errorMessage = "geteIDAppReqCode失败：" + e.toString();
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            eidData.value = eIDDigitalId.getEid_digital_id();
            Logger.log(LOG_TAG + "geteIDAppReqCode - eIDDigId = \"" + eidData.value + "\"");
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDAppReqCode失败：" + e.toString();
            Logger.log(LOG_TAG + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
