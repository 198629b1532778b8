/*
 * Adapts a remote eID signing engine to the EIdAdapter operations. Each eID operation calls one
 * engine method, treats a non-zero RespParams result code as failure, parses the JSON text in
 * resultDetail with JSONParser, and copies the needed fields into a caller-supplied holder. The
 * shared lastMessage field records the text of the latest failure and is reset to empty on
 * success, so getErrorMessage reflects only the most recent operation. The constructor also
 * queries the engine version, but only logs the outcome.
 */
package cn.telvotec.mobile.opensdk.eid.service;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.eid.service.AbilityHolder;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.service.IeIDSignEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

public class EidServiceImpl extends EIdAdapter {

    /**
     * Prepended to every log line so this class's output can be filtered.
     */
    public static final String LOG_PREFIX = "TeIDService eID -> ";

    /**
     * Sent to the engine only by checkEidAvailable; the other calls do not pass it.
     */
    private String serviceId = "";

    /**
     * Written by every eID operation: a failure description on error paths, empty on success. The
     * constructor never sets it.
     */
    private String lastMessage = "";

    /**
     * Assigned only by the public constructor and used without a null check, so every instance
     * must come from that constructor.
     */
    private IeIDSignEngine signEngine;

    /**
     * Private so callers cannot build an instance without an engine and service id.
     */
    private EidServiceImpl() {
    }


    /**
     * The version lookup is diagnostic only: any failure is logged and the constructor returns
     * early, but the object is still fully constructed and usable.
     */
    public EidServiceImpl(IeIDSignEngine service, String serviceId) {
        this();

        this.signEngine = service;
        this.serviceId = serviceId;

        try {
            Logger.log(LOG_PREFIX + "getVersion BEGIN");
            RespParams respParams = this.signEngine.getVerison();
            Logger.log(LOG_PREFIX + "getVersion END");

            long resultCode = respParams.getResultCode();
            //1.操作无异常
            if (resultCode != 0L) {
                Logger.log(LOG_PREFIX + "getVerison失败：" + respParams.getResultDetail() + "（" + resultCode + "）");
                return;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "resultDetail = " + resultDetail);
            try {
                Logger.log(LOG_PREFIX + JSONParser.parseVersion(resultDetail).toString());
            } catch (JSONException e) {
                Logger.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
                return;
            }
        } catch (RemoteException e) {
            Logger.log(LOG_PREFIX + "getVerison失败：" + e.toString());
            return;
        }

    }


    /**
     * Fills abilityHolder.abilitiesTag from the engine's eID state string. Unlike the other
     * operations, any engine failure is reported as TEID_COMMON_ERROR rather than the engine's own
     * code.
     */
    @Override
    public long checkEidAvailable(AbilityHolder abilityHolder) {
        long result;

        try {
            Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams respParams = this.signEngine.eIDAvailable(this.serviceId);
            Logger.log(LOG_PREFIX + "eIDAvailable END");


            //1.操作无异常
            result = respParams.getResultCode();
            // Any non-zero code, whatever its value, is collapsed into the common error code
            // below; the original code survives only in lastMessage.
            if (result != 0L) {
                lastMessage = "geteIDAbilitiesTag失败：" + respParams.getResultDetail() + "（" + result + "）";
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }


            String resultDetail = respParams.getResultDetail();
            JSON_eIDState eIDState;
            try {
                eIDState = JSONParser.parseeIDState(resultDetail);
            } catch (JSONException e) {
                lastMessage = "geteIDState失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }


            //验证teidAbilitiesTag
            String eIdStateStr = eIDState.getEid_state();
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + eIdStateStr);
            // Rejects an empty state and any state containing a non-digit character. Hex letters
            // also fail this check, so "1A" is rejected even though it would parse in base 16.
            if (TextUtils.isEmpty(eIdStateStr) || !TextUtils.isDigitsOnly(eIdStateStr)) {
                lastMessage = "geteIDAbilitiesTag失败：tag（=" + eIdStateStr + "）非法";
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            //acquire eIdAbilitiesTag object
            long eIdState = Long.parseLong(eIdStateStr, 16);
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
            // Only reached after the state has passed validation and been parsed, so abilityHolder
            // is left untouched on every failure path.
            abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(eIdState);


        } catch (RemoteException e) {
            lastMessage = "geteIDAbilitiesTag失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }


        // Cleared only here, after the holder has been filled, so an error from an earlier call
        // does not outlive a later success.
        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }


    /**
     * Asks the engine to create the eID. Nothing is parsed, because success is decided from the
     * result code alone.
     */
    @Override
    public long createEid() {
        try {
            Logger.log(LOG_PREFIX + "createeID BEGIN");
            RespParams respParams = this.signEngine.createeID();
            Logger.log(LOG_PREFIX + "createeID END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                lastMessage = "createeID失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + lastMessage);
                // Unlike checkEidAvailable, this returns the engine's own non-zero code to the
                // caller unchanged.
                return code;
            }

            Logger.log(LOG_PREFIX + "createeID成功");
        } catch (RemoteException e) {
            lastMessage = "createeID失败：" + e.toString();
            Logger.log(lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }


    /**
     * Copies the seven descriptive fields of the engine's eID info into teIDInfo. A non-zero
     * engine code is returned as is, while parse and remote failures become TEID_COMMON_ERROR.
     */
    @Override
    public long getEidInfo(TeIDInfo teIDInfo) {
        long code;

        try {
            Logger.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams respParams = this.signEngine.geteIDInfo();
            Logger.log(LOG_PREFIX + "geteIDInfo END");

            //1.操作无异常
            code = respParams.getResultCode();
            if (code != 0L) {
                lastMessage = "geteIDInfo失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + lastMessage);
                return code;
            }


            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);
            JSON_eIDInfo eIDInfo;
            try {
                eIDInfo = JSONParser.parseeIDInfo(resultDetail);
                Logger.log(LOG_PREFIX + "geteIDInfo成功");
            } catch (JSONException e) {
                lastMessage = "geteIDInfo失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }


            // The setters run only after parsing succeeds, so teIDInfo is either left as passed in
            // or receives all seven fields.
            teIDInfo.setIdcarrier(eIDInfo.getIdcarrier());
            teIDInfo.setIssuerOrg(eIDInfo.getIssuerOrg());
            teIDInfo.setCarrierType(eIDInfo.getCarrierType());
            teIDInfo.setCosVersion(eIDInfo.getCosVersion());
            teIDInfo.setFwVersion(eIDInfo.getFwVersion());
            teIDInfo.setDeveloper(eIDInfo.getDeveloper());
            teIDInfo.setAppletVersion(eIDInfo.getAppletVersion());

            //print
            Logger.log(LOG_PREFIX + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
            Logger.log(LOG_PREFIX + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
            Logger.log(LOG_PREFIX + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
            Logger.log(LOG_PREFIX + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
            Logger.log(LOG_PREFIX + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
            Logger.log(LOG_PREFIX + "developer = \"" + teIDInfo.getDeveloper() + "\"");
            Logger.log(LOG_PREFIX + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");


        } catch (RemoteException e) {
            lastMessage = "geteIDInfo失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }


    /**
     * Forwards the command string to the engine's sign call and returns the signed data through
     * eIDRespData.value.
     */
    @Override
    public long transmit(String eIDCmd, EidDataHolder eIDRespData) {
        Logger.log(LOG_PREFIX + "transmit - eidCmd = \"" + eIDCmd + "\"");
        long code;

        try {
            Logger.log(LOG_PREFIX + "sign BEGIN");
            RespParams respParams = this.signEngine.sign(eIDCmd);
            Logger.log(LOG_PREFIX + "sign END");

            code = respParams.getResultCode();
            // A non-zero code is returned unchanged; the detail text explains the failure, and no
            // JSON parsing is attempted.
            if (code != 0L) {
                //操作异常，具体信息从resultDetail中提取
                lastMessage = "sign失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + lastMessage);
                return code;
            }

            //1.操作无异常
            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);
            JSON_eIDSign eIDSign;
            try {
                eIDSign = JSONParser.parseeIDSign(resultDetail);
            } catch (JSONException e) {
                lastMessage = "transmit失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            // Set only on success. On any failure eIDRespData.value keeps whatever the caller put
            // there.
            eIDRespData.value = eIDSign.getSigned_data();
            Logger.log(LOG_PREFIX + "transmit - signedData = " + eIDRespData.value);


        } catch (RemoteException e) {
            lastMessage = "transmit失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }


        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }


    /**
     * Fetches the eID digital id from the engine and returns it through the holder's value. Error
     * codes follow the same rules as transmit.
     */
    @Override
    public long getEidAppReqCode(EidDataHolder eidDigitalIdHelper) {
        long code;

        try {
            Logger.log(LOG_PREFIX + "geteIDDigitalId BEGIN");
            RespParams respParams = this.signEngine.geteIDDigitalId();
            Logger.log(LOG_PREFIX + "geteIDDigitalId END");

            //1.操作无异常
            code = respParams.getResultCode();
            if (code != 0L) {
                lastMessage = "geteIDDigitalId失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + lastMessage);
                return code;
            }


            String resultDetail = respParams.getResultDetail();
            JSON_eIDDigitalId eIDDigitalId;
            try {
                eIDDigitalId = JSONParser.parseeIDDigitalId(resultDetail);
            } catch (JSONException e) {
                lastMessage = "geteIDAppReqCode失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // Written only after the JSON parses, so callers should check the return code before
            // reading the holder.
            eidDigitalIdHelper.value = eIDDigitalId.getEid_digital_id();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + eidDigitalIdHelper.value + "\"");


        } catch (RemoteException e) {
            lastMessage = "geteIDAppReqCode失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }


    /**
     * Returns "" after a successful operation or if no operation has run yet, and otherwise the
     * text of the latest failure, which includes either the engine's code and detail or the caught
     * exception.
     */
    @Override
    public String getErrorMessage() {
        return lastMessage;
    }
}
