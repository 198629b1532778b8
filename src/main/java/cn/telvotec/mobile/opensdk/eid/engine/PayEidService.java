/*
 * Adapts a remote eID sign engine, reached over Android binder calls that can throw
 * RemoteException, to the EIDServiceBase operations. Each overridden operation calls one engine
 * method, treats a zero RespParams result code as success, and parses the JSON result detail with
 * JSONParser. It then copies the parsed fields into a caller-supplied holder and returns a status
 * as a long. Every overridden operation except getLastError rewrites lastError, clearing it to
 * empty on success. The engine and serviceId passed to the constructor are shared by all later
 * calls.
 */
package cn.telvotec.mobile.opensdk.eid.engine;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;
import cn.telvotec.service.RespParams;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

public class PayEidService extends EIDServiceBase {

    public static final String LOG_PREFIX = "PayService eID -> ";

    /**
     * Private and reached only through this() below. Field initializers run inside this
     * constructor, so the empty serviceId default is set before the public constructor overwrites
     * it, not after.
     */
    private PayEidService() {

    }
    ;
    /**
     * Stores the engine and service id before any remote call, so the object is usable even if the
     * version query fails. A non-zero code, a JSON error or a RemoteException is only logged, so
     * construction never throws and lastError is left empty.
     */
    public PayEidService(IeIDSignEngine signEngine, String serviceId) {
        this();
        this.engine = signEngine;
        this.serviceId = serviceId;
        try {
            Logger.log(LOG_PREFIX + "getVerison BEGIN");
            RespParams resp = signEngine.getVerison();
            Logger.log(LOG_PREFIX + "getVerison END");
            long resultCode = resp.getResultCode();

            if (resultCode != 0) {
                Logger.log(LOG_PREFIX + "getVerison失败：" + resp.getResultDetail() + "（" + resultCode + "）");
                return;
            }

            String version = resp.getResultDetail();
            Logger.log(LOG_PREFIX + "resultDetail = " + version);
            try {
                // The parsed version is only written to the log; no field keeps it.
                Logger.log(LOG_PREFIX + JSONParser.parseVersion(version).toString());
            } catch (JSONException e) {
                Logger.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
                return;
            }
        }catch (RemoteException e) {
            Logger.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    @Override
    public long getAbilitiesTag(boolean needLoginPage, TeIDAbilitiesTagResult result) {
        try {
            Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams resp = engine.eIDAvailable(serviceId);
            Logger.log(LOG_PREFIX + "eIDAvailable END");
            long resultCode = resp.getResultCode();

            if(resultCode != 0) {
                lastError = "geteIDAbilitiesTag失败：" + resp.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String stateResp = resp.getResultDetail();

            JSON_eIDState eidState = null;

            try {
                eidState = JSONParser.parseeIDState(stateResp);

            }catch (JSONException e) {
                lastError = "geteIDAbilitiesTag失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // result.tag is written only after every check passes, so on any failure the caller's
            // result object is left as it was.
            String tagStr = eidState.getEid_state();

            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tagStr);

            // The tag must be non-empty and made only of the digits 0 to 9; isEmpty also treats
            // null as empty. The check runs before the hex parse, so a tag with letters a to f is
            // refused. For example, "10" passes and is then read as hexadecimal, giving 16 (0x10).
            if (TextUtils.isEmpty(tagStr) || !TextUtils.isDigitsOnly(tagStr)) {
                lastError = "geteIDAbilitiesTag失败：tag（=" + tagStr + "）非法";
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            long eIdState = Long.parseLong(tagStr, 16);
            Logger.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));

            // The mapping from the numeric state to an enum value is done by
            // TeIDAbilitiesTag.getEnum.
            result.tag = TeIDAbilitiesTag.getEnum (eIdState);
            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch(RemoteException e) {
            lastError = "geteIDAbilitiesTag失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid()  {
        try {
            Logger.log(LOG_PREFIX + "createeID BEGIN");
            RespParams resp = engine.createeID();
            Logger.log(LOG_PREFIX + "createeID END");
            long resultCode = resp.getResultCode();
            if(resultCode != 0) {
                lastError = "createeID失败：" + resp.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            Logger.log(LOG_PREFIX + "createeID成功" );
            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();

        }catch(RemoteException e) {
            lastError = "createeID失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getEIDInfo(TeIDInfo eIDInfo) {
        try {
            Logger.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams resp = engine.geteIDInfo();
            Logger.log(LOG_PREFIX + "geteIDInfo END");
            long resultCode = resp.getResultCode();
            if(resultCode != 0) {
                lastError = "geteIDInfo失败：" + resp.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = resp.getResultDetail();

            Logger.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);

            JSON_eIDInfo resEIdInfo;

            try {
                resEIdInfo = JSONParser.parseeIDInfo(resultDetail);

            }catch (JSONException e) {
                lastError = "geteIDInfo失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            Logger.log(LOG_PREFIX + "geteIDInfo成功" );

            // Seven fields are copied from the parsed JSON. The two set just below come from the
            // constants "00" and "01", not from the engine.
            eIDInfo.setIdcarrier(resEIdInfo.getIdcarrier());
            eIDInfo.setIssuerOrg(resEIdInfo.getIssuerOrg());
            eIDInfo.setCarrierType(resEIdInfo.getCarrierType());
            eIDInfo.setCosVersion(resEIdInfo.getCosVersion());
            eIDInfo.setFwVersion(resEIdInfo.getFwVersion());
            eIDInfo.setDeveloper(resEIdInfo.getDeveloper());
            eIDInfo.setAppletVersion(resEIdInfo.getAppletVersion());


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
            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();

        }catch(RemoteException e) {
            lastError = "geteIDInfo失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long transmit(String eIDCmd, int guiEnvType, EidDataHolder signedData) {
        Logger.log(LOG_PREFIX + "transmit - eIDCmd = \"" + eIDCmd + "\"");
        Logger.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");
        try {
            Logger.log(LOG_PREFIX + "sign BEGIN");
            RespParams resp = engine.sign(eIDCmd);
            Logger.log(LOG_PREFIX + "sign END");
            long resultCode = resp.getResultCode();
            if(resultCode != 0) {
                lastError = "sign失败：" + resp.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = resp.getResultDetail();
            Logger.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);

            JSON_eIDSign resEidSigned = null;

            try {
                resEidSigned = JSONParser.parseeIDSign(resultDetail);
            }catch (JSONException e) {
                lastError = "transmit失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // The holder is written only on success. On a failed call it keeps whatever value the
            // caller put in it.
            signedData.value = resEidSigned.getSigned_data();
            Logger.log(LOG_PREFIX + "transmit - signedData = \"" + signedData.value + "\"");

            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();

        }catch(RemoteException e) {
            lastError = "transmit失败：" + e.toString();
            Logger.log(lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getAppReqCode(EidDataHolder appReqCode) {
        try {
            Logger.log(LOG_PREFIX + "geteIDAppReqCode BEGIN");
            RespParams resp = engine.geteIDDigitalID();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode END");
            long resultCode = resp.getResultCode();
            if(resultCode != 0) {
                lastError = "geteIDAppReqCode失败：" + resp.getResultDetail() + "（" + resultCode + "）";
                Logger.log(LOG_PREFIX + lastError);
                return resultCode;
            }

            String resultDetail = resp.getResultDetail();


            JSON_eIDDigitalId resEIdDigId;

            try {
                resEIdDigId = JSONParser.parseeIDDigitalId(resultDetail);

            }catch (JSONException e) {
                lastError = "geteIDAppReqCode失败：" + e.toString();
                Logger.log(LOG_PREFIX + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // appReqCode.value is set only on the success path.
            appReqCode.value = resEIdDigId.getEid_digital_id();
            Logger.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + appReqCode.value + "\"");

            lastError = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();

        }catch(RemoteException e) {
            lastError = "geteIDAppReqCode失败：" + e.toString();
            Logger.log(LOG_PREFIX + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    /**
     * Set once by the public constructor. Every operation calls through it with no null check, so
     * it must not be null.
     */
    private IeIDSignEngine engine;
    /**
     * Sent only to eIDAvailable. The other engine calls take no service id.
     */
    private String serviceId = "";
    /**
     * Shared by all operations, so it describes only the most recent call.
     */
    private String lastError = "";
}
