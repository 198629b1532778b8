/*
 * Adapts a remote IeIDEngine service to the EIdAdapter operations. Each operation calls one engine
 * method, checks the RespParams result code, parses the JSON result detail with JSONParser, and
 * copies the parsed values into the object the caller passed in. A nonzero code, a JSONException
 * or a RemoteException is logged and recorded in lastError. A success clears lastError, so
 * getErrorMessage describes only the most recent operation. The constructor queries the engine
 * version once and only logs it, and serviceId is sent only with the availability check.
 */
package cn.telvotec.mobile.opensdk.eid.service;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.eid.service.AbilityHolder;
import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDAppReqCode;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDRespData;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

/**
 * 基于IeIDEngine服务的eID引擎实现
 */
public class EidEngineAdapter extends EIdAdapter {
    public static final String LOG_PREFIX = "TeIDEngine eID -> ";

    /**
     * Engine handle used by every operation; it is set in the public constructor and never
     * replaced.
     */
    private IeIDEngine engine;
    /**
     * Sent only to eIDAvailable in checkEidAvailable, because the other engine calls take no
     * service id.
     */
    private String serviceId = "";
    /**
     * Text of the most recent failure, set on each error path and reset to empty on each success.
     * The constructor never writes it, and getErrorMessage returns it unchanged.
     */
    private String lastError = "";

    private EidEngineAdapter() {
    }

    /**
     * engine must be non-null, because getVersion is called at once and only RemoteException is
     * caught. A failed version query is only logged and never stops construction.
     */
    public EidEngineAdapter(IeIDEngine engine, String serviceId) {
        // The field initializers run as part of this chained call, so serviceId and lastError
        // start as empty strings before the assignments below.
        this();

        this.engine = engine;
        this.serviceId = serviceId;

        /* 获取版本号 */
        try {
            Logger.log(LOG_PREFIX + "getVersion BEGIN");
            // The version is never stored: its code and detail only reach the log. A nonzero code
            // ends the constructor early, but engine and serviceId are already assigned.
            RespParams param = this.engine.getVersion();
            Logger.log(LOG_PREFIX + "getVersion END");
            long rc = param.getResultCode();
            if (rc != 0) {
                Logger.log(LOG_PREFIX + "getVerison\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09");
                return;
            }
            String resultDetail = param.getResultDetail();
            Logger.log(LOG_PREFIX + "resultDetail = " + resultDetail);
            try {
                // Parsed only so its string form can be logged. A JSONException is caught here so
                // that a bad version payload still lets construction finish.
                Logger.log(LOG_PREFIX + JSONParser.parseVersion(resultDetail).toString());
            } catch (JSONException e1) {
                Logger.log(LOG_PREFIX + "parseVersion\u5931\u8d25\uff1a" + e1.toString());
            }
        } catch (RemoteException e) {
            Logger.log(LOG_PREFIX + "getVerison\u5931\u8d25\uff1a" + e.toString());
        }
    }

    /**
     * Reads the eID state tag from the engine and, only on success, stores the matching
     * TeIDAbilitiesTag in abilityHolder. Unlike the other operations, a nonzero engine code is not
     * passed back. It becomes TEID_COMMON_ERROR like every other failure here.
     */
    @Override
    public long checkEidAvailable(AbilityHolder abilityHolder) {
        try {
            long rc;
            Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams param = engine.eIDAvailable(serviceId);
            Logger.log(LOG_PREFIX + "eIDAvailable END");
            if ((rc = param.getResultCode()) != 0) {
                lastError = "geteIDAbilitiesTag\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String resultDetail = param.getResultDetail();
            JSON_eIDState json_eIDState = null;
            try {
                json_eIDState = JSONParser.parseeIDState(resultDetail);
            } catch (JSONException e) {
                lastError = "geteIDAbilitiesTag\u5931\u8d25\uff1a" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String tagStr = json_eIDState.getEid_state();
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tagStr);

            if (TextUtils.isEmpty(tagStr) || !TextUtils.isDigitsOnly(tagStr)) {
                lastError = "geteIDAbilitiesTag\u5931\u8d25\uff1atag\uff08=" + tagStr + "\uff09\u975e\u6cd5";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            } else {
                // A tag whose hexadecimal value exceeds Long.MAX_VALUE, such as sixteen 9s, makes
                // Long.parseLong throw NumberFormatException. This method does not catch that
                // exception.
                long eidStateLong = Long.parseLong(tagStr, 16);
                // Converts the value back to hex only for the log, so leading zeros drop out: a
                // tag of "0012" is logged as "12".
                String eIdState = Long.toHexString(eidStateLong);
                Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + eIdState);
                // abilityHolder is written only on this path; after any failure it keeps whatever
                // value it had before.
                abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(eidStateLong);
                lastError = "";
                return TeIDServiceResult.TEID_SUCCESS.getIndex();
            }
        } catch (RemoteException e) {
            lastError = "geteIDAbilitiesTag\u5931\u8d25\uff1a" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Asks the engine to create the eID. The result detail is used only in the failure message and
     * is never parsed. A nonzero engine code is returned unchanged, while a RemoteException
     * becomes TEID_COMMON_ERROR.
     */
    @Override
    public long createEid() {
        try {
            long rc;
            Logger.log(LOG_PREFIX + "createeID BEGIN");
            RespParams param = engine.createeID();
            Logger.log(LOG_PREFIX + "createeID END");
            rc = param.getResultCode();
            if (rc != 0) {
                lastError = "createeID\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09";
                Logger.log(LOG_PREFIX + lastError);
                return rc;
            }
        } catch (RemoteException e) {
            lastError = "createeID\u5931\u8d25\uff1a" + e.toString();
            Logger.log(lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

        Logger.log(LOG_PREFIX + "createeID\u6210\u529f");
        lastError = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * Fills the caller's TeIDInfo from the engine's JSON reply. The seven setters run only after
     * parsing succeeds, so on any failure eidInfo is left as it was. A nonzero engine code is
     * returned unchanged, and parse and remote failures return TEID_COMMON_ERROR.
     */
    @Override
    public long getEidInfo(TeIDInfo eidInfo) {
        try {
            long rc;
            Logger.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams param = this.engine.geteIDInfo();
            Logger.log(LOG_PREFIX + "geteIDInfo END");
            if ((rc = param.getResultCode()) != 0) {
                lastError = "geteIDInfo\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09";
                Logger.log(LOG_PREFIX + lastError);
                return rc;
            }

            String resultDetail = param.getResultDetail();
            Logger.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);
            JSON_eIDInfo json_eIDInfo = null;
            try {
                json_eIDInfo = JSONParser.parseeIDInfo(resultDetail);
            } catch (JSONException e) {
                lastError = "geteIDInfo\u5931\u8d25\uff1a" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            Logger.log(LOG_PREFIX + "geteIDInfo\u6210\u529f");

            // Copies each parsed value across one by one; the log lines below read the values back
            // from eidInfo, so they show what the caller will see.
            eidInfo.setIdcarrier(json_eIDInfo.getIdcarrier());
            eidInfo.setIssuerOrg(json_eIDInfo.getIssuerOrg());
            eidInfo.setCarrierType(json_eIDInfo.getCarrierType());
            eidInfo.setCosVersion(json_eIDInfo.getCosVersion());
            eidInfo.setFwVersion(json_eIDInfo.getFwVersion());
            eidInfo.setDeveloper(json_eIDInfo.getDeveloper());
            eidInfo.setAppletVersion(json_eIDInfo.getAppletVersion());

            Logger.log(LOG_PREFIX + "idcarrier = \"" + eidInfo.getIdcarrier() + "\"");
            Logger.log(LOG_PREFIX + "issuerOrg = \"" + eidInfo.getIssuerOrg() + "\"");
            Logger.log(LOG_PREFIX + "carrierType = \"" + eidInfo.getCarrierType() + "\"");
            Logger.log(LOG_PREFIX + "cosVersion = \"" + eidInfo.getCosVersion() + "\"");
            Logger.log(LOG_PREFIX + "fwVersion = \"" + eidInfo.getFwVersion() + "\"");
            Logger.log(LOG_PREFIX + "developer = \"" + eidInfo.getDeveloper() + "\"");
            Logger.log(LOG_PREFIX + "appletVersion = \"" + eidInfo.getAppletVersion() + "\"");

            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            lastError = "geteIDInfo\u5931\u8d25\uff1a" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }

    }

    /**
     * Sends signCmd to the engine and stores the data field of the parsed JSON reply in
     * respData.value. The engine call always gets 1 as its second argument. respData is written
     * only on success, and a nonzero engine code is returned as it stands.
     */
    @Override
    public long transmit(String signCmd, EidDataHolder respData) {
        // Logged before the remote call, so the command appears in the log even when the call or
        // the parse fails.
        Logger.log(LOG_PREFIX + "transmit - signCmd = \"" + signCmd + "\"");
        try {
            long rc;
            Logger.log(LOG_PREFIX + "transmit BEGIN");
            RespParams param = this.engine.transmit(signCmd, 1);
            Logger.log(LOG_PREFIX + "transmit END");
            if ((rc = param.getResultCode()) != 0) {
                lastError = "transmit\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09";
                Logger.log(LOG_PREFIX + lastError);
                return rc;
            }

            String resultDetail = param.getResultDetail();
            Logger.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);
            JSON_eIDRespData jCmdEidResult = null;
            try {
                jCmdEidResult = JSONParser.parseeIDRespData(resultDetail);
            } catch (JSONException e) {
                lastError = "transmit\u5931\u8d25\uff1a" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            respData.value = jCmdEidResult.getData();
            Logger.log(LOG_PREFIX + "transmit - data = " + respData.value);
            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            lastError = "transmit\u5931\u8d25\uff1a" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Fetches the app request code in the same way as transmit. A nonzero engine code is passed
     * through, and parse or remote failures become TEID_COMMON_ERROR. appReqCode.value is written
     * only after a successful parse.
     */
    @Override
    public long getEidAppReqCode(EidDataHolder appReqCode) {
        try {
            long rc;
            Logger.log(LOG_PREFIX + "geteIDAppReqCode BEGIN");
            RespParams param = this.engine.geteIDAppReqCode();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode END");
            if ((rc = param.getResultCode()) != 0) {
                lastError = "geteIDAppReqCode\u5931\u8d25\uff1a" + param.getResultDetail() + "\uff08" + rc + "\uff09";
                Logger.log(LOG_PREFIX + lastError);
                return rc;
            }

            String resultDetail = param.getResultDetail();
            JSON_eIDAppReqCode jCmdEidResult = null;
            try {
                jCmdEidResult = JSONParser.parseeIDAppReqCode(resultDetail);
            } catch (JSONException e) {
                lastError = "geteIDAppReqCode\u5931\u8d25\uff1a" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            // The parsed eid_app_req_code string becomes the caller's result and is then logged in
            // quotes, so an empty value remains visible in the log.
            appReqCode.value = jCmdEidResult.getEid_app_req_code();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + appReqCode.value + "\"");
            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            lastError = "geteIDAppReqCode\u5931\u8d25\uff1a" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Returns the text left by the latest operation: empty after a success, otherwise the failure
     * message. Reading it does not clear it, and it stays empty if only the constructor has
     * failed.
     */
    @Override
    public String getErrorMessage() {
        return lastError;
    }
}
