/*
 * Adapts a remote signing engine, whose calls can throw RemoteException, to the EIDServiceBase
 * operations. Each operation makes one engine call and treats a nonzero result code as failure. It
 * then parses the JSON resultDetail with JSONParser and copies the parsed fields into a
 * caller-supplied holder or object. All operations share the message field: a failure stores a
 * description and a success resets it to empty, so getLastError reports only the most recent
 * operation. Parse and remote failures return TEID_COMMON_ERROR, while engine failure codes are
 * passed back unchanged except in getAbilitiesTag, which maps them to TEID_COMMON_ERROR.
 */
package cn.telvotec.mobile.opensdk.eid.engine;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.service.IeIDSignEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

public class EIDService extends EIDServiceBase {
    /**
     * Prepended to the log lines written by this class so they can be filtered in the shared log
     * output.
     */
    public static final String LOG_PREFIX = "TeIDService eID -> ";
    /**
     * Identifier passed to the engine's eIDAvailable call; no other operation uses it.
     */
    private String serviceId = "";
    private IeIDSignEngine signEngine;
    /**
     * Last error text shared by every operation; it starts empty and is rewritten by each
     * operation's outcome, success included.
     */
    private String message = "";

    /**
     * Kept private so callers must use the public constructor, which chains here through this()
     * and always supplies an engine.
     */
    private EIDService() {

    }

    /**
     * Besides storing its arguments, the constructor probes the engine once by asking for its
     * version. Every failure is only logged, so construction never fails because of the engine and
     * message stays untouched.
     */
    public EIDService(IeIDSignEngine signEngine, String serviceId) {
        this();
        this.signEngine = signEngine;
        this.serviceId = serviceId;

        try {
            Logger.log(LOG_PREFIX + "getVersion BEGIN");
            RespParams respParams = this.signEngine.getVerison();
            Logger.log(LOG_PREFIX + "getVersion END");

            // A result code of zero means success throughout this class; any other value is
            // treated as an engine error.
            long code = respParams.getResultCode();
            if (code != 0L) {
                Logger.log(LOG_PREFIX + "getVerison失败：" + respParams.getResultDetail() + "（" + code + "）");
                return;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "resultDetail = " + resultDetail);

            // The parsed version is only logged and not kept, so a JSONException here just ends
            // the constructor early.
            try {
                Logger.log(LOG_PREFIX + JSONParser.parseVersion(resultDetail).toString());
            } catch (JSONException je) {
                Logger.log(LOG_PREFIX + "parseVersion失败：" + je.toString());
                return;
            }

        } catch (RemoteException e) {
            Logger.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    @Override
    public long getAbilitiesTag(boolean needLoginPage, TeIDAbilitiesTagResult result) {
        try {
            Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams respParams = signEngine.eIDAvailable(serviceId);
            Logger.log(LOG_PREFIX + "eIDAvailable END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                message = "geteIDAbilitiesTag失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String resultDetail = respParams.getResultDetail();
            JSON_eIDState eIDState = null;
            try {
                eIDState = JSONParser.parseeIDState(resultDetail);
                String tag = eIDState.getEid_state();
                Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tag );
                // The tag must be non-empty and contain only decimal digits, so a state such as
                // "1A" is rejected here even though the next step reads it in base 16.
                if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)){
                    message = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                    Logger.log(LOG_PREFIX + message);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
                // The digits are read as hexadecimal, so a tag of "10" becomes 16 (logged as
                // "10"), and "11" becomes 17. A tag too long for a long makes parseLong throw
                // NumberFormatException, which is not caught in this method.
                long eIdState = Long.parseLong(tag, 16);
                Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));

                result.tag = TeIDAbilitiesTag.getEnum(eIdState);
            } catch (JSONException je) {
                message = "geteIDAbilitiesTag失败：" + je.toString();
                Logger.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
        } catch (RemoteException e) {
            message = "geteIDState失败：" + e.toString();
            Logger.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        // Reached only when the tag was parsed and stored, so the previous error text is cleared.
        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long createEid() {
        try {
            Logger.log(LOG_PREFIX + "createeID BEGIN");
            RespParams respParams = signEngine.createeID();
            Logger.log(LOG_PREFIX + "createeID END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                message = "createeID失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + message);
                // The engine's code is returned unchanged, so callers may see values other than
                // the TeIDServiceResult indexes.
                return code;
            }
            Logger.log(LOG_PREFIX + "createeID成功");
        } catch (RemoteException e) {
            message = "createeID失败：" + e.toString();
            Logger.log(message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long getEIDInfo(TeIDInfo eIDInfo) {
        try {
            Logger.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams respParams = signEngine.geteIDInfo();
            Logger.log(LOG_PREFIX + "geteIDInfo END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                message = "geteIDInfo失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + message);
                return code;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);
            JSON_eIDInfo jsonEIDInfo = null;
            try {
                jsonEIDInfo = JSONParser.parseeIDInfo(resultDetail);

                String idcarrier = jsonEIDInfo.getIdcarrier();
                // An info response without an idcarrier counts as failure, even when the JSON
                // itself parsed.
                if (TextUtils.isEmpty(idcarrier)) {
                    message = "geteIDInfo失败： idcarrier不存在";
                    Logger.log(LOG_PREFIX + message);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }

            } catch (JSONException je) {
                message = "geteIDInfo失败：" + je.toString();
                Logger.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            Logger.log(LOG_PREFIX + "geteIDInfo成功");

            eIDInfo.setIdcarrier(jsonEIDInfo.getIdcarrier());
            eIDInfo.setIssuerOrg(jsonEIDInfo.getIssuerOrg());
            eIDInfo.setCarrierType(jsonEIDInfo.getCarrierType());
            eIDInfo.setCosVersion(jsonEIDInfo.getCosVersion());
            eIDInfo.setFwVersion(jsonEIDInfo.getFwVersion());
            eIDInfo.setDeveloper(jsonEIDInfo.getDeveloper());
            eIDInfo.setAppletVersion(jsonEIDInfo.getAppletVersion());
            // These two values are fixed here and are not taken from the engine response.
            eIDInfo.setAgreeVersion("00");
            eIDInfo.setGuiEnvType("01");

            Logger.log(LOG_PREFIX + "idcarrier = \"" + eIDInfo.getIdcarrier() + "\"");
            Logger.log(LOG_PREFIX + "issuerOrg = \"" + eIDInfo.getIssuerOrg() + "\"");
            Logger.log(LOG_PREFIX + "carrierType = \"" + eIDInfo.getCarrierType() + "\"");
            Logger.log(LOG_PREFIX + "cosVersion = \"" + eIDInfo.getCosVersion() + "\"");
            Logger.log(LOG_PREFIX + "fwVersion = \"" + eIDInfo.getFwVersion() + "\"");
            Logger.log(LOG_PREFIX + "developer = \"" + eIDInfo.getDeveloper() + "\"");
            Logger.log(LOG_PREFIX + "appletVersion = \"" + eIDInfo.getAppletVersion() + "\"");
            Logger.log(LOG_PREFIX + "agreeVersion = \"" + eIDInfo.getAgreeVersion() + "\"");
            Logger.log(LOG_PREFIX + "guiEnvType = \"" + eIDInfo.getGuiEnvType() + "\"");
        } catch (RemoteException e) {
            message = "geteIDInfo失败：" + e.toString();
            Logger.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long transmit(String eIDCmd, int guiEnvType, EidDataHolder respData) {
        Logger.log(LOG_PREFIX + "transmit - eIDCmd = \"" + eIDCmd + "\"");
        Logger.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");
        try {
            Logger.log(LOG_PREFIX + "sign BEGIN");
            RespParams respParams = signEngine.sign(eIDCmd);
            Logger.log(LOG_PREFIX + "sign END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                message = "sign失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + message);
                // Like createEid, the engine's failure code is passed back as is.
                return code;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);
            JSON_eIDSign jsonEIDSign = null;
            try {
                jsonEIDSign = JSONParser.parseeIDSign(resultDetail);
            } catch (JSONException je) {
                message = "transmit失败：" + je.toString();
                Logger.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // respData.value is set only after a successful parse, so on failure it keeps whatever
            // the caller put in it.
            respData.value = jsonEIDSign.getSigned_data();
            Logger.log(LOG_PREFIX + "transmit - signedData = " + respData.value);
        } catch (RemoteException e) {
            message = "transmit失败：" + e.toString();
            Logger.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long getAppReqCode(EidDataHolder eIDDigId) {
        try {
            Logger.log(LOG_PREFIX + "geteIDDigitalId BEGIN");
            RespParams respParams = signEngine.geteIDDigitalId();
            Logger.log(LOG_PREFIX + "geteIDDigitalId END");

            long code = respParams.getResultCode();
            if (code != 0L) {
                message = "geteIDDigId失败：" + respParams.getResultDetail() + "（" + code + "）";
                Logger.log(LOG_PREFIX + message);
                // The engine's nonzero code is returned unchanged.
                return code;
            }

            String resultDetail = respParams.getResultDetail();
            JSON_eIDDigitalId jsonEIDDigitalId = null;
            try {
                jsonEIDDigitalId = JSONParser.parseeIDDigitalId(resultDetail);
            } catch (JSONException je) {
                message = "geteIDDigId失败：" + je.toString();
                Logger.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            eIDDigId.value = jsonEIDDigitalId.getEid_digital_id();
            Logger.log(LOG_PREFIX + "geteIDDigId - eIDDigId = \"" + eIDDigId.value + "\"");
        } catch (RemoteException e) {
            message = "geteIDDigId失败：" + e.toString();
            Logger.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public String getLastError() {
        return message;
    }
}
