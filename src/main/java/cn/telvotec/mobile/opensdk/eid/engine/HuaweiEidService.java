/*
 * Adapts the wallet eID SDK (EIDAuthApi) to the EIDServiceBase contract. Each override calls one
 * wallet API, logs around the call, and turns the wallet's integer or string result code into a
 * return value. It also stores a Chinese message that getLastError hands back. The message field
 * is shared by every operation and overwritten on each call, so it only describes the most recent
 * one. The serviceId given at construction goes into every signApply and sign request, and
 * transmit wraps the caller's data with buildPassJson before signing.
 */
package cn.telvotec.mobile.opensdk.eid.engine;

import android.content.Context;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.service.defines.TeIDServiceResult;

import com.huawei.wallet.eidsdk.EIDAuthApi;
import com.huawei.wallet.eidsdk.QRCodeResult;
import com.huawei.wallet.eidsdk.SigneIDApplyRequest;
import com.huawei.wallet.eidsdk.SigneIDApplyResult;
import com.huawei.wallet.eidsdk.SigneIDInfo;
import com.huawei.wallet.eidsdk.SigneIDRequest;
import com.huawei.wallet.eidsdk.SigneIDResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiEidService extends EIDServiceBase {
    public static final String LOG_PREFIX = "Huawei eID -> ";
    /**
     * Only transmit compares against this string; getAbilitiesTag and createEid check the integer
     * 1010 directly.
     */
    public static final String USER_CANCEL_CODE = "1010";
    /**
     * Success marker for the string result codes of signApply, sign and getQRCode; the integer
     * APIs are checked against numbers instead.
     */
    public static final String SUCCESS_CODE = "0";

    private String serviceId = "";
    /**
     * Set to "" after each success and to a description with the numeric code after each failure;
     * read by getLastError.
     */
    private String message = "";
    private EIDAuthApi authApi;

    private HuaweiEidService() {
    }

    public HuaweiEidService(Context context, String serviceId) {
        // Every operation in this class goes through this one instance, built from the caller's
        // context.
        this.authApi = new EIDAuthApi(context);
        Logger.log(LOG_PREFIX + "huawei wallet SDK：" + "v1.3");
        this.serviceId = serviceId;
    }

    // Wraps the sign data into the pass JSON expected by the wallet sign API; returns "" on JSON failure.
    private String buildPassJson(String signData) {
        JSONObject eIdJsonObject = new JSONObject();
        try {
            eIdJsonObject.put("formatVersion", "1");
            eIdJsonObject.put("passTypeIdentifier", "pass.type.eid.protocol");
            eIdJsonObject.put("passStyleIdentifier", "pass.style.eid.protocol.public");
            eIdJsonObject.put("organizationName", "Example Organization");
            eIdJsonObject.put("organizationPassId", "YOUR_ORGANIZATION_PASS_ID");
            // Only authData varies per call; every other field in the pass is a fixed literal.
            eIdJsonObject.put("authData", signData);

            JSONObject fieldsObject = new JSONObject();
            JSONObject appendFieldsObject = new JSONObject();
            appendFieldsObject.put("key", "protocolDetail");
            appendFieldsObject.put("value", "https://XXXX");
            appendFieldsObject.put("label", "协议详情");
            JSONArray appendArray = new JSONArray();
            appendArray.put(appendFieldsObject);
            fieldsObject.put("appendFields", appendArray);

            JSONObject commonFieldsObject = new JSONObject();
            commonFieldsObject.put("key", "protocolStyle");
            commonFieldsObject.put("value", "XXXX");
            commonFieldsObject.put("label", "电子协议");
            JSONArray commonArray = new JSONArray();
            commonArray.put(commonFieldsObject);
            fieldsObject.put("commonFields", commonArray);
            eIdJsonObject.put("fields", fieldsObject);

        } catch (JSONException e) {
            // The JSON error is swallowed, so transmit still calls sign, but with an empty
            // sign-data string.
            return "";


        }
        return eIdJsonObject.toString();
    }

    @Override
    public long getAbilitiesTag(boolean checkOnly, TeIDAbilitiesTagResult teIDAbilitiesTag) {
        Logger.log(LOG_PREFIX + "eIDAvailable BEGIN");
        // The flag is inverted before it reaches the wallet: checkOnly true passes false.
        int ret = authApi.eIDAvailable(!checkOnly);
        Logger.log(LOG_PREFIX + "eIDAvailable END ret = " + ret);
        // Codes 0, 1 and 2 all return TEID_SUCCESS; the availability level travels only in the
        // tag. For example, ret 1 yields tag TEID_AVAILABLE_EID_DIGITAL_ID and success.
        if (ret == 0) { // Neither eID nor eID digital ID opened
            message = "未开通eID（" + ret + "）";
            teIDAbilitiesTag.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1) { // Open digital ID only
            message = "仅开通eID数字身份（" + ret + "）";
            teIDAbilitiesTag.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 2) { // Have open eID and digital ID
            message = "";
            teIDAbilitiesTag.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        }
        // For every code from here on, teIDAbilitiesTag.tag is left as the caller set it and only
        // the return value and message report the outcome.
        if (ret == 1008) { //钱包版本过低，需要更新
            message = "请更新钱包到最新版本（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex();
        }
        // These seven wallet codes all collapse into a single access-failure result.
        if (ret == 1001 || ret == 1002 || ret == 1003 || ret == 1004
                || ret == 1009 || ret == 1011 || ret == 1012) { //华为钱包无访问权限
            message = "华为钱包无访问权限（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_ACCESS_FAILD.getIndex();
        }
        if (ret == 1010) { //用户取消
            message = "用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        }
        if (ret == 1014) { //未安装华为钱包
            message = "当前设备未安装华为钱包（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
        }
        if (ret == 1015) { //非华为荣耀手机
            message = "当前设备非华为或荣耀手机（" + ret + "）";
            return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        }
        if (ret == 1017) { //未同意钱包隐私协议
            message = "未同意钱包隐私协议（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex();
        }
        if (ret == 1018) { //网络异常
            message = "网络异常（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NETWORD_ERROR.getIndex();
        }
        if (ret == 1019) { //未登录
            message = "未登录（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex();
        }
        // Any code not matched above, such as 1005 or a negative value, falls through to a common
        // error whose message still carries the raw code.
        message = "通用错误（" + ret + "）";
        return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
    }

    @Override
    public long createEid() {
        Logger.log(LOG_PREFIX + "createeID BEGIN");
        int ret = authApi.createeID();
        Logger.log(LOG_PREFIX + "createeID END ret = " + ret);
        // The wallet's integer is compared with the TEID_SUCCESS index, so success here relies on
        // the two sharing the same value.
        if (ret == TeIDServiceResult.TEID_SUCCESS.getIndex()) { // success
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        }
        // Here 1008 maps to NOT_COMPATIBLE, while getAbilitiesTag maps the same code to
        // NEED_UPDATE.
        if (ret == 1008) { //华为钱包接口不支持
            message = "华为钱包接口不支持（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_COMPATIBLE.getIndex();
        }
        if (ret == 1010) {
            message = "eID开通阶段用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        }
        if (ret == 1012) { //钱包账户登录失败
            message = "华为钱包账户登录失败（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_ACCOUNT_ERROR.getIndex();
        }
        if (ret == 1013) { //当前设备不支持开通eID
            message = "当前设备不支持开通eID（" + ret + "）";
            return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        }
        if (ret == 1014) { //未安装华为钱包
            message = "华为钱包未安装（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
        }
        message = "通用错误（" + ret + "）";
        return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
    }

    @Override
    public long getEIDInfo(TeIDInfo eIDInfo) {
        SigneIDApplyRequest signApplyReq = new SigneIDApplyRequest();
        // Uses the service id fixed at construction.
        signApplyReq.setServiceId(serviceId);
        Logger.log(LOG_PREFIX + "signApply BEGIN");
        SigneIDApplyResult result = authApi.signApply(signApplyReq);
        Logger.log(LOG_PREFIX + "signApply END");
        String resultCode = result.getResultCode();
        Logger.log(LOG_PREFIX + "signApply resultCode = \"" + resultCode + "\"");

        // Only the exact string "0" counts as success; then the wallet's eID fields are copied one
        // by one into the caller's TeIDInfo.
        if (resultCode.equals(SUCCESS_CODE)) { // success
            SigneIDInfo eIDInfoHw = result.geteIDInfo();
            eIDInfo.setIdcarrier(eIDInfoHw.getIdcarrier());
            eIDInfo.setIssuerOrg(eIDInfoHw.getIssuerOrg());
            eIDInfo.setCarrierType(eIDInfoHw.getCarrierType());
            eIDInfo.setCosVersion(eIDInfoHw.getCosVersion());
            eIDInfo.setFwVersion(eIDInfoHw.getFwVersion());
            eIDInfo.setDeveloper(eIDInfoHw.getDeveloper());
            eIDInfo.setAppletVersion(eIDInfoHw.getAppletVersion());
            // These two values are constants set here, not read from the wallet result.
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
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        }
        // On failure the caller's TeIDInfo is left unchanged.
        message = result.getResultDesc() + "(" + resultCode + ")";
        Logger.log(LOG_PREFIX + message);
        // Unlike transmit, this returns the wallet's own code parsed in base 10 rather than a
        // TeIDServiceResult index; "1010" returns 1010. A non-numeric code would throw
        // NumberFormatException.
        return Integer.parseInt(result.getResultCode(), 10);
    }

    @Override
    public long transmit(String signData, int guiEnvType, EidDataHolder signedData) {
        // guiEnvType is only logged; it is not passed to the sign request.
        Logger.log(LOG_PREFIX + "transmit - eIDCmd = \"" + signData + "\"");
        Logger.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");

        SigneIDRequest signReq = new SigneIDRequest();
        signReq.setServiceId(serviceId);
        // The wallet receives the pass JSON from buildPassJson, not the raw signData.
        signReq.setSignData(buildPassJson(signData));
        Logger.log(LOG_PREFIX + "sign BEGIN");
        SigneIDResult result = authApi.sign(signReq);
        Logger.log(LOG_PREFIX + "sign END");
        String resultCode = result.getResultCode();
        Logger.log(LOG_PREFIX + "transmit - resultCode = \"" + resultCode + "\"");

        if (resultCode.equals(SUCCESS_CODE)) { // success
            // The signed result goes back to the caller through the holder; the return value only
            // reports status.
            signedData.value = result.getSignResultData();
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        }
        // This generic message is replaced below if the code is the cancel code.
        message = result.getResultDesc() + "(" + resultCode + ")";
        Logger.log(LOG_PREFIX + message);

        // For digit strings equalsIgnoreCase behaves like equals; "1010" maps to
        // TEID_USER_CANCELLED.
        if (resultCode.equalsIgnoreCase(USER_CANCEL_CODE)) {
            message = "用户主动取消操作" + "(" + resultCode + ")";
            Logger.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        }

        // Every other failure code becomes a common error, so the specific wallet code survives
        // only in the message.
        return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
    }

    @Override
    public long getAppReqCode(EidDataHolder appReqCode) {
        Logger.log(LOG_PREFIX + "getQRCode BEGIN");
        // Unlike signApply and sign, the QR code request carries no service id.
        QRCodeResult result = authApi.getQRCode();
        Logger.log(LOG_PREFIX + "getQRCode END");
        String resultCode = result.getResultCode();
        if (!resultCode.equals(SUCCESS_CODE)) {
            message = "geteIDAppReqCode - " + result.getResultDesc() + "(" + resultCode + ")";
            Logger.log(LOG_PREFIX + message);
            // As in getEIDInfo, the wallet's numeric code is returned directly, and
            // appReqCode.value is left unset.
            return Integer.parseInt(result.getResultCode(), 10);
        }
        // The QR code string is handed to the caller through the holder and also logged.
        appReqCode.value = result.getQrCode();
        Logger.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + appReqCode.value + "\"");
        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public String getLastError() {
        // Holds the message from whichever operation ran last; it is "" if that operation
        // succeeded.
        return message;
    }

}
