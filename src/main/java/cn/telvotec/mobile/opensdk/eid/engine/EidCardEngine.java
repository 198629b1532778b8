/*
 * Wraps a remote eID engine behind the EIDServiceBase operations, turning each engine reply (a
 * RespParams with a numeric code and a JSON detail string) into a long status code. Each public
 * operation follows the same path: call the engine, treat any nonzero code as failure, parse the
 * detail JSON, copy the parsed values into a caller-supplied output object, and return
 * TEID_SUCCESS. The operations share one piece of state, lastError, which each one overwrites with
 * a message on failure and resets to empty on success, so getLastError only describes the most
 * recent call. The constructor queries the engine version for logging only.
 */
package cn.telvotec.mobile.opensdk.eid.engine;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.engine.EidServiceLinker;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDAppReqCode;
import cn.telvotec.service.pojo.JSON_eIDRespData;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;
import org.json.JSONObject;

public class EidCardEngine extends EIDServiceBase {

    /**
     * Prepended to every engine log line so these messages can be told apart from other SDK
     * output.
     */
    public static final String LOG_PREFIX           = "TeIDEngine eID -> ";
    private Context context;
    /**
     * Remote engine that every operation calls; it is set only by the public constructor.
     */
    private IeIDEngine engine;
    /**
     * Passed only to eIDAvailable in getAbilitiesTag; the other engine calls take no service id.
     */
    private String serviceId                        = "";
    /**
     * Starts empty and is rewritten by every public operation, holding the failure message of the
     * last call or an empty string after a success.
     */
    private String lastError                        = "";

    /**
     * Stores only the context; the public constructor chains to it before assigning the engine and
     * service id.
     */
    private EidCardEngine(Context context) {
        this.context = context;
    }

    /**
     * Construction never fails on engine errors: a nonzero version code, a RemoteException or a
     * JSONException from parseVersion is only logged, and the object is still usable.
     */
    public EidCardEngine(Context context, IeIDEngine engine, String serviceId) {
        this(context);
        this.engine = engine;
        this.serviceId = serviceId;
        try {
            Logger.log(LOG_PREFIX + "getVersion BEGIN");
            RespParams respParams = engine.getVersion();
            Logger.log(LOG_PREFIX + "getVersion END");
            long resultCode = respParams.getResultCode();
            // A nonzero code ends the version check early, so parseVersion is never given an error
            // detail.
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
            }
        } catch (RemoteException e) {
            Logger.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }


    /**
     * [加密载体]解载体
     */
    private boolean decryptCarrierId(String tsmCarrierID, EidDataHolder carrierID){
        // Stays false on every failure path, and the carrierID holder is written only on success,
        // so a caller sees its old value after a false return.
        boolean ret = false;

        TeID_RespParams reqDecryptCarrierLabelRet;
        // The linker is fetched as a singleton from the context rather than held in a field, so
        // each call asks getInstance again.
        EidServiceLinker eidServiceLinker = EidServiceLinker.getInstance(context);

        reqDecryptCarrierLabelRet = eidServiceLinker.requestDecryptCarrierLabel(tsmCarrierID);
        if (reqDecryptCarrierLabelRet.isOK) {
            try {
                // The linker's more field is expected to be a JSON object; a missing result or
                // carrier_id key raises JSONException, which is caught below and yields false.
                JSONObject resultJSON = new JSONObject(reqDecryptCarrierLabelRet.more);
                String resultCode = resultJSON.getString("result");
                // Only the exact string 00 counts as success; any other result value logs
                // result_detail and returns false.
                if (resultCode.equals("00")) {
                    carrierID.value = resultJSON.getString("carrier_id");
                    ret = true;
                } else {
                    String resultMsg = resultJSON.getString("result_detail");
                    Logger.log("fecthCarrierID - reqDecryptCarrierLabel失败：" + resultMsg);
                }
            } catch (JSONException e) {
                Logger.log("fecthCarrierID - json异常："+e.toString());
            }
        }else{
            Logger.log("fecthCarrierID - reqDecryptCarrierLabel失败");
        }
        return ret;
    }

    /**
     * 获取eID标签
     *
     * @param abilitiesTag eID能力标签
     * @return 成功：TEID_SUCCESS，其他：错误码
     */
    @Override
    public long getAbilitiesTag(boolean bJumpToEIDIntro, TeIDAbilitiesTagResult abilitiesTag) {
        // Unlike the other operations, a nonzero engine code here is not passed back to the
        // caller; it is mapped to TEID_COMMON_ERROR and the original code survives only inside
        // lastError.
        try {
            Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams respParams = engine.eIDAvailable(serviceId);
            Logger.log(LOG_PREFIX + "eIDAvailable END");
            long resultCode = respParams.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDAbilitiesTag失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String resultDetail = respParams.getResultDetail();
            JSON_eIDState eidState;
            try {
                eidState = JSONParser.parseeIDState(resultDetail);
            } catch (JSONException e) {
                lastError = "geteIDAbilitiesTag失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String tag = eidState.getEid_state();
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tag);
            // The tag must be nonempty and made only of decimal digits, so a tag such as 1A is
            // rejected even though it is parsed as hexadecimal below.
            if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)) {
                lastError = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // The decimal-looking digits are read as base 16: a tag of 11 gives the state 0x11,
            // which is 17. Only RemoteException and JSONException are caught in this method, so a
            // NumberFormatException from a tag longer than 16 digits reaches the caller.
            long eIdState = Long.parseLong(tag, 16);
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));

            // Whatever value getEnum returns for this state is stored, and the call still reports
            // success.
            abilitiesTag.tag = TeIDAbilitiesTag.getEnum(eIdState);

            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            lastError = "geteIDAbilitiesTag失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * 开通eID
     *
     * @return 成功：TEID_SUCCESS，其他：错误码
     */
    @Override
    public long createEid() {
        try {
            Logger.log(LOG_PREFIX + "createeID BEGIN");
            // createeID returns nothing besides a status, so a zero code is the whole success
            // condition.
            RespParams respParams = engine.createeID();
            Logger.log(LOG_PREFIX + "createeID END");
            long resultCode = respParams.getResultCode();
            if (resultCode != 0L) {
                lastError = "createeID失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                // The engine's own nonzero code is returned unchanged, so callers can see
                // engine-specific codes as well as TEID_COMMON_ERROR.
                return resultCode;
            } else {
                Logger.log(LOG_PREFIX + "createeID成功");
            }
        } catch (RemoteException e) {
            lastError = "createeID失败：" + e.toString();
            Logger.log(lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastError = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * 获取eID信息
     *
     * @param eIDInfo      [OUT]eID信息
     * @return 成功：TEID_SUCCESS，其他：错误码
     */
    @Override
    public long getEIDInfo(TeIDInfo eIDInfo) {
        try {
            Logger.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams respParams = engine.geteIDInfo();
            Logger.log(LOG_PREFIX + "geteIDInfo END");
            long resultCode = respParams.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDInfo失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);
            String idcarrier;
            String issuerOrg;
            String carrierType;
            String cosVersion;
            String fwVersion;
            String developer;
            String appletVersion;
            String agreeVersion;
            String guiEnvType;
            try {
                // Seven fields are read with getString, so a missing one raises JSONException and
                // fails the call; agreeVersion and guiEnvType use optString, which gives an empty
                // string when the key is absent.
                JSONObject eIDinfo = (JSONObject) new JSONObject(resultDetail).get("eidinfo");
                idcarrier = eIDinfo.getString("idcarrier");
                issuerOrg = eIDinfo.getString("issuerOrg");
                carrierType = eIDinfo.getString("carrierType");
                cosVersion = eIDinfo.getString("cosVersion");
                fwVersion = eIDinfo.getString("fwVersion");
                developer = eIDinfo.getString("developer");
                appletVersion = eIDinfo.getString("appletVersion");
                agreeVersion = eIDinfo.optString("agreeVersion");
                guiEnvType = eIDinfo.optString("guiEnvType");

                Logger.log(LOG_PREFIX + "geteIDInfo成功");
            } catch (JSONException e) {
                lastError = "geteIDInfo失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // These six values are copied before idcarrier, agreeVersion and guiEnvType are
            // checked, so a call that fails a later check can leave eIDInfo partly filled.
            eIDInfo.setIssuerOrg(issuerOrg);
            eIDInfo.setCarrierType(carrierType);
            eIDInfo.setCosVersion(cosVersion);
            eIDInfo.setFwVersion(fwVersion);
            eIDInfo.setDeveloper(developer);
            eIDInfo.setAppletVersion(appletVersion);

            Logger.log(LOG_PREFIX + "idcarrier = " + idcarrier);

            // The result is kept in a variable because the later agreeVersion and guiEnvType
            // checks repeat it.
            boolean idcarrierEmpty = TextUtils.isEmpty(idcarrier);
            if (idcarrierEmpty) {
                lastError = "geteIDInfo失败 - idcarrier无效： " + "idcarrier = " + idcarrier;
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            eIDInfo.setIdcarrier(idcarrier);

            Logger.log(LOG_PREFIX + "agreeVersion = " + agreeVersion);

            // agreeVersion may be absent, otherwise it must be "00" or "01"
            boolean invalid = false;
            // An empty agreeVersion, whether absent or sent empty, is accepted; for example 02
            // would be rejected.
            if (!agreeVersion.equals("")) {
                invalid = !(agreeVersion.equals("00") || agreeVersion.equals("01"));
            }

            if (idcarrierEmpty || invalid) {
                lastError = "geteIDInfo失败 - agreeVersion无效： " + "agreeVersion = " + agreeVersion;
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            eIDInfo.setAgreeVersion(agreeVersion);

            Logger.log(LOG_PREFIX + "guiEnvType = " + guiEnvType);

            // guiEnvType is required and must be "01", "02" or "03"
            invalid = TextUtils.isEmpty(guiEnvType);
            if (!invalid) {
                invalid = !(guiEnvType.equals("01") || guiEnvType.equals("02") || guiEnvType.equals("03"));
            }

            if (idcarrierEmpty || invalid) {
                lastError = "geteIDInfo失败 - guiEnvType无效： " + "guiEnvType = " + guiEnvType;
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // guiEnvType is the last value set, so a successful return has stored all nine values
            // in eIDInfo.
            eIDInfo.setGuiEnvType(guiEnvType);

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
            lastError = "geteIDInfo失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastError = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * 指令透传
     *
     * @param eIDCmd     需要透传的eID命令
     * @param guiEnvType 调用eID时所在的GuiEnv类型
     * @param respData   透传命令的响应数据
     * @return 成功：TEID_SUCCESS，其他：错误码
     */
    @Override
    public long transmit(String eIDCmd, int guiEnvType, EidDataHolder respData) {
        // The command text is logged in full before it is sent.
        Logger.log(LOG_PREFIX + "transmit - eIDCmd = \"" + eIDCmd + "\"");
        Logger.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");

        try {
            Logger.log(LOG_PREFIX + "transmit BEGIN");
            // The guiEnvType argument goes to the engine as an int, while getEIDInfo reports the
            // type as a string such as 01.
            RespParams respParams = engine.transmit(eIDCmd, guiEnvType);
            Logger.log(LOG_PREFIX + "transmit END");
            long resultCode = respParams.getResultCode();
            if (resultCode != 0L) {
                lastError = "transmit失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = respParams.getResultDetail();
            Logger.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);
            JSON_eIDRespData eidRespData;
            try {
                eidRespData = JSONParser.parseeIDRespData(resultDetail);
            } catch (JSONException e) {
                lastError = "transmit失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // respData is written only after both the engine code and the JSON parse succeed; on
            // any failure it keeps its previous value.
            respData.value = eidRespData.getData();

            Logger.log(LOG_PREFIX + "transmit - data = " + respData.value);
        } catch (RemoteException e) {
            lastError = "transmit失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastError = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * 获取code
     *
     * @param appReqCode   code
     * @return 成功：TEID_SUCCESS，其他：错误码
     */
    @Override
    public long getAppReqCode(EidDataHolder appReqCode) {
        try {
            Logger.log(LOG_PREFIX + "geteIDAppReqCode BEGIN");
            RespParams respParams = engine.geteIDAppReqCode();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode END");
            long resultCode = respParams.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDAppReqCode失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = respParams.getResultDetail();
            JSON_eIDAppReqCode eidAppReqCode;
            try {
                // A JSONException from the parser fails the call with TEID_COMMON_ERROR, while a
                // nonzero engine code above is returned unchanged.
                eidAppReqCode = JSONParser.parseeIDAppReqCode(resultDetail);
            } catch (JSONException e) {
                lastError = "geteIDAppReqCode失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // The request code is stored in the holder as parsed, with no check for empty; only a
            // parse failure or engine error prevents the write.
            appReqCode.value = eidAppReqCode.getEid_app_req_code();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + appReqCode.value + "\"");
        } catch (RemoteException e) {
            lastError = "geteIDAppReqCode失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastError = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public String getLastError() {
        // Returns the message left by the most recent operation in this class; the constructor and
        // decryptCarrierId never change it.
        return lastError;
    }

    public static void main(String[] args) {

    }
}
