/*
 * Adapts the wallet SDK's EIDAuthApi to the EIdAdapter operations. Each override calls one API
 * method, logs before and after, and turns the SDK's code into a TeIDServiceResult index, except
 * where a parsed SDK code is passed through. Every return path also writes a readable text to
 * errorMessage, which is the only state that changes across calls, so getErrorMessage describes
 * only the most recent operation. The public constructor must run first: it creates the api from
 * the given Context and stores the serviceId that getEidInfo and transmit put on their requests.
 */
package cn.telvotec.mobile.opensdk.eid.service;

import android.content.Context;

import cn.telvotec.mobile.opensdk.eid.service.AbilityHolder;
import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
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

public class HuaweiEidProvider extends EIdAdapter {
    /**
     * SUCCESS_CODE is compared with the SDK's string result codes in getEidInfo, transmit and
     * getEidAppReqCode. USER_CANCELLED_CODE is used only by transmit; checkEidAvailable and
     * createEid test the int 1010 directly.
     */
    public static final String LOG_TAG = "Huawei eID -> ";
    public static final String SUCCESS_CODE = "0";
    public static final String USER_CANCELLED_CODE = "1010";

    /**
     * Built once in the public constructor and used by every operation; nothing here replaces it.
     */
    private EIDAuthApi api;

    private String serviceId = "";
    private String errorMessage = "";

    /**
     * Leaves api unset, so only the public constructor yields a working instance.
     */
    private HuaweiEidProvider() {}

    public HuaweiEidProvider(Context context, String serviceId) {
        super();

        api = new EIDAuthApi(context);

        // This is fixed text written to the log for diagnostics; it is not read from the SDK.
        String sdkVer = "huawei wallet SDK：WalletEidSDK-8.1.12.300";
        Logger.log(LOG_TAG + sdkVer);

        this.serviceId = serviceId;
    }

    // Wraps the data to sign in the pass JSON expected by the wallet; returns "" if building fails
    private String buildSignData(String sign) {
        // Only the sign argument varies: it goes into authData, and every other key holds a
        // constant. Two calls with different input therefore differ only in authData.
        JSONObject signJSON = new JSONObject();
        JSONObject extrasJSON = new JSONObject();
        JSONObject appendFields = new JSONObject();
        JSONObject commonFields = new JSONObject();
        JSONArray appendFieldsJsonArr = new JSONArray();
        JSONArray commonFieldsJsonArr = new JSONArray();
        try {
            signJSON.put("formatVersion", "1");
            signJSON.put("passTypeIdentifier", "pass.type.eid.protocol");
            signJSON.put("passStyleIdentifier", "pass.style.eid.protocol.public");
            signJSON.put("organizationName", "issuer.example");
            signJSON.put("organizationPassId", "YOUR_ORGANIZATION_PASS_ID");

            signJSON.put("authData", sign);

            appendFields.put("key", "protocolDetail");
            appendFields.put("value", "https://XXXX");
            appendFields.put("label", "协议详情");
            appendFieldsJsonArr.put(appendFields);
            // The result nests as fields → {appendFields: [one entry], commonFields: [one entry]},
            // and each entry carries key, value and label.
            extrasJSON.put("appendFields", appendFieldsJsonArr);

            commonFields.put("key", "protocolStyle");
            commonFields.put("value", "XXXX");
            commonFields.put("label", "电子协议");
            commonFieldsJsonArr.put(commonFields);
            extrasJSON.put("commonFields", commonFieldsJsonArr);

            signJSON.put("fields", extrasJSON);
        } catch (JSONException e) {
            return "";
        }

        return signJSON.toString();
    }

    @Override
    public long checkEidAvailable(AbilityHolder abilityHolder) {
        // Codes 0, 1 and 2 all return TEID_SUCCESS and differ only in the tag written to
        // abilityHolder, so a caller must read the holder to learn what is enabled. For example,
        // ret 1 returns success, sets TEID_AVAILABLE_EID_DIGITAL_ID and still leaves a non-empty
        // errorMessage. For 1010 and any other code, abilitiesTag is not written and keeps the
        // caller's value.
        Logger.log(LOG_TAG + "eIDAvailable BEGIN");
        int ret = api.eIDAvailable();
        Logger.log(LOG_TAG + "eIDAvailable END ret = " + ret);
        if (ret == 0) {
            errorMessage = "未开通eID（" + ret + "）";
            // Each tag is looked up through getEnum with the index of a known constant, so it
            // resolves to that constant's entry.
            abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1) {
            errorMessage = "仅开通eID数字身份（" + ret + "）";
            abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 2) {
            errorMessage = "";
            abilityHolder.abilitiesTag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1010) {
            errorMessage = "用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        }
        else {
            errorMessage = "通用错误（" + ret + "）";
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid() {
        // A return value equal to the TEID_SUCCESS index counts as success. Codes 1008, 1010,
        // 1012, 1013 and 1014 map to specific results; for example, 1014 gives
        // TEID_ESE_APP_NO_INSTALLED. Every other value, 1011 included, becomes TEID_COMMON_ERROR.
        Logger.log(LOG_TAG + "createeID BEGIN");
        int ret = api.createeID();
        Logger.log(LOG_TAG + "createeID END ret = " + ret);
        if (ret == TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            errorMessage = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1008) {
            errorMessage = "华为钱包接口不支持（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_COMPATIBLE.getIndex();
        } else if (ret == 1010) {
            errorMessage = "eID开通阶段用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        } else if (ret == 1012) {
            errorMessage = "华为钱包账户登录失败（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_ACCOUNT_ERROR.getIndex();
        } else if (ret == 1013) {
            errorMessage = "当前设备不支持开通eID（" + ret + "）";
            return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        } else if (ret == 1014) {
            errorMessage = "华为钱包未安装（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
        } else {
            errorMessage = "通用错误（" + ret + "）";
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getEidInfo(TeIDInfo teIDInfo) {
        // Only the serviceId from construction goes on the request.
        SigneIDApplyRequest signeIDApplyRequest = new SigneIDApplyRequest();
        signeIDApplyRequest.setServiceId(serviceId);
        Logger.log(LOG_TAG + "signApply BEGIN");
        SigneIDApplyResult signeIDApplyResult = api.signApply(signeIDApplyRequest);
        Logger.log(LOG_TAG + "signApply END");
        String resultCode = signeIDApplyResult.getResultCode();
        Logger.log(LOG_TAG + "signApply resultCode = \"" + resultCode + "\"");
        // On failure the SDK's own code is returned as a decimal number, for example "1012"
        // becomes 1012, rather than being mapped. Callers can therefore receive SDK codes as well
        // as TeIDServiceResult indexes, and teIDInfo is left unchanged.
        if (!resultCode.equals(SUCCESS_CODE)) {
            errorMessage = signeIDApplyResult.getResultDesc() + "(" + resultCode + ")";
            Logger.log(LOG_TAG + errorMessage);
            return Integer.parseInt(signeIDApplyResult.getResultCode(), 10);
        }

        SigneIDInfo eIDInfoRet = signeIDApplyResult.geteIDInfo();
        // The seven fields are copied one to one into the caller's object, which is the only
        // output on success.
        teIDInfo.setIdcarrier(eIDInfoRet.getIdcarrier());
        teIDInfo.setIssuerOrg(eIDInfoRet.getIssuerOrg());
        teIDInfo.setCarrierType(eIDInfoRet.getCarrierType());
        teIDInfo.setCosVersion(eIDInfoRet.getCosVersion());
        teIDInfo.setFwVersion(eIDInfoRet.getFwVersion());
        teIDInfo.setDeveloper(eIDInfoRet.getDeveloper());
        teIDInfo.setAppletVersion(eIDInfoRet.getAppletVersion());
        Logger.log(LOG_TAG + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
        Logger.log(LOG_TAG + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
        Logger.log(LOG_TAG + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
        Logger.log(LOG_TAG + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
        Logger.log(LOG_TAG + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
        Logger.log(LOG_TAG + "developer = \"" + teIDInfo.getDeveloper() + "\"");
        Logger.log(LOG_TAG + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
        errorMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long transmit(String signData, EidDataHolder eidData) {
        Logger.log(LOG_TAG + "transmit - signData = \"" + signData + "\"");

        // transmit is the only caller of buildSignData, so the request carries the wallet pass
        // JSON built around the caller's data.
        String signDataJson = buildSignData(signData);

        SigneIDRequest signeIDRequest = new SigneIDRequest();
        signeIDRequest.setServiceId(serviceId);
        signeIDRequest.setSignData(signData);
        signeIDRequest.setSignData(signDataJson);
        Logger.log(LOG_TAG + "sign BEGIN");
        SigneIDResult signeIDResult = api.sign(signeIDRequest);
        Logger.log(LOG_TAG + "sign END");
        String resultCode = signeIDResult.getResultCode();
        Logger.log(LOG_TAG + "transmit - resultCode = \"" + resultCode + "\"");
        // Unlike getEidInfo, a failing code is not passed through. Only the cancel code gets its
        // own result, and any other code other than "0" becomes TEID_COMMON_ERROR.
        if (!resultCode.equals(SUCCESS_CODE)) {
            errorMessage = signeIDResult.getResultDesc() + "(" + resultCode + ")";
            Logger.log(LOG_TAG + errorMessage);

            if (resultCode.equalsIgnoreCase(USER_CANCELLED_CODE)) {
                // For a cancel, this text replaces the SDK's description built just above.
                errorMessage = "用户主动取消操作(" + resultCode + ")";
                Logger.log(LOG_TAG + errorMessage);
                return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
            }
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        // eidData.value is written only here, so on any failure the holder keeps its previous
        // value.
        eidData.value = signeIDResult.getSignResultData();
        errorMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long getEidAppReqCode(EidDataHolder eidData) {
        Logger.log(LOG_TAG + "getQRCode BEGIN");
        // No request object is sent here, so serviceId plays no part in this call.
        QRCodeResult qrCodeResult = api.getQRCode();
        Logger.log(LOG_TAG + "getQRCode END");
        String resultCode = qrCodeResult.getResultCode();
        // As in getEidInfo, a failing code is returned parsed as decimal, and eidData.value is left
        // unchanged.
        if (!resultCode.equals(SUCCESS_CODE)) {
            errorMessage = "geteIDAppReqCode - " + qrCodeResult.getResultDesc() + "(" + resultCode + ")";
            Logger.log(LOG_TAG + errorMessage);
            return Integer.parseInt(qrCodeResult.getResultCode(), 10);
        }
        // The QR code string is what this operation returns to the caller through eidData.
        eidData.value = qrCodeResult.getQrCode();
        Logger.log(LOG_TAG + "geteIDAppReqCode - eIDDigId = \"" + eidData.value + "\"");
        errorMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
