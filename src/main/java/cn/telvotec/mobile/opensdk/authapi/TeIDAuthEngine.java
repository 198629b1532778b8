/*
 * Gives applications one shared engine that queries, activates and uses an eID held on an eSE or
 * SIM eID channel, and reports each outcome as a numeric result code plus a readable last-error
 * message. Most operations follow the same path: check the arguments, configure the shared
 * EidServiceManager with a service id derived from the caller's, link a channel, work through the
 * bound EIDServiceBase adapter, and unlink before returning. Authentication takes two calls in
 * order. eID_BuildReqPacket picks the channel and stores it in chatType, and stores the GUI
 * environment policy in guiEnvType. eID_Auth then reuses both to parse a command, transmit it and
 * wrap the reply. The operations that return result codes set lastError on failure and clear it on
 * success.
 */
package cn.telvotec.mobile.opensdk.authapi;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.command.EIdCmdBuilder;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.engine.EidServiceManager;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.spl.SplScheduler;
import cn.telvotec.service.defines.TeIDServiceResult;

import java.util.ArrayList;

/**
 * Only one instance exists, so every field below is shared by all callers. The synchronized(this)
 * blocks serialize only the adapter calls; linking, unlinking and field updates on serviceManager
 * run outside them.
 */
public class TeIDAuthEngine {

    private static final String TAG = TeIDAuthEngine.class.getName();
    /**
     * Tag passed to Logger.setEnabled when SDK logging is switched on or off.
     */
    private static final String LOG_TAG = "eID-Auth-Engine";
    /**
     * Declared volatile so the double-checked locking in eID_GetInstance gives other threads a
     * fully constructed engine.
     */
    private static volatile TeIDAuthEngine oneInstance = null;

    // 上下文
    private Context context = null;

    // 实例的当前状态
    private int chatType;           // eID通道类型
    /**
     * Overwritten by every operation that takes ReqParams, even when its validation then fails,
     * and replaced by the SdkUtils.makeServiceId form once the checks pass.
     */
    private String serviceId;       // 当前使用的业务代码
    private boolean createNow;      // 指示使用方是否要立即激活eID
    /**
     * Taken from the command parsed in eID_Auth and written into the response packet that call
     * builds.
     */
    private String strRelationId;   // eID交互关联标识
    /**
     * Returned by eID_GetLastError; empty after a successful operation.
     */
    private String lastError;       // 最后的错误消息

    // GUI环境类型(认证时使用)
    private int guiEnvType;

    /**
     * Obtained once in the context constructor. All configuration, channel linking and status
     * queries go through it.
     */
    private EidServiceManager serviceManager = null;
    /**
     * Created and started when the engine is constructed; the engine makes no later call on it.
     */
    private SplScheduler splHandler = null;

    // 私有构造函数(是单例)
    private TeIDAuthEngine() {
        // 255 means no channel has been chosen. eID_BuildReqPacket later sets 4 for the eSE
        // channel or 3 for the SIM eID channel, and eID_GetUsedType and eID_Auth both refuse to
        // proceed while the value is 255.
        this.chatType = 255;
        this.serviceId = "";
        this.createNow = false;
        this.strRelationId = "";
        this.lastError = "";
        Logger.log("eID SDK VERSION：" + TeIDAuthEngine.eID_GetVersion());
    }

    // 私有构造函数(是单例)
    private TeIDAuthEngine(Context context) {
        // Runs the no-argument constructor first, so the state fields have their defaults before
        // the scheduler and service manager are created.
        this();
        // Keeps the application context rather than the one passed in, so an Activity given by the
        // caller is not held for the singleton's lifetime.
        this.context = context.getApplicationContext();
        this.splHandler = new SplScheduler(this.context);
        this.splHandler.startUpdates();
        this.serviceManager = EidServiceManager.getInstance(this.context);
    }

    // 单例获取方法
    public static TeIDAuthEngine eID_GetInstance(Context context) {
        // The unlocked check avoids taking the lock once the engine exists. The second check
        // inside the lock stops two racing threads from both constructing it. Only the context
        // from the first call is used; context arguments on later calls are ignored.
        if (oneInstance == null) {
            synchronized (TeIDAuthEngine.class) {
                if (oneInstance == null) {
                    oneInstance = new TeIDAuthEngine(context);
                }
            }
        }
        return oneInstance;
    }

    public static String eID_GetVersion() {
        return "v3.1.15.5-alpha-2021-0223carrierLabel-1";
    }

    /**
     * Static, so logging can be switched on or off before any instance exists.
     */
    public static void eID_EnableLog(boolean enableLog) {
        Logger.setEnabled(enableLog, LOG_TAG);
    }

    // 设置最后的错误消息
    private void setLastError(String lastError) {
        this.lastError = lastError;
    }

    private String buildLastError(long rc) {
        return buildLastError(rc, "");
    }

    private String buildLastError(long rc, String suitError) {
        return buildLastError(rc, suitError, "");
    }

    /**
     * The message starts from the result code's meaning and optionally adds a detail and a channel
     * label. The result is stored in lastError and also returned. For a meaning M, detail D and
     * label L the message is "M(L->D)". With an empty label it is "M(D)". With an empty detail it
     * is just "M" and the label is dropped.
     */
    private String buildLastError(long rc, String suitError, String chatName) {
        String result = TeIDResultCode.getEnum(rc).getMeaning();
        if (TextUtils.isEmpty(suitError)) {
            this.lastError = result;
        } else {
            if (TextUtils.isEmpty(chatName)) {
                this.lastError = result + "(" + suitError + ")";
            } else {
                this.lastError = result + "(" + chatName + "->" + suitError + ")";
            }
        }
        return this.lastError;
    }

    /**
     * Maps the channel chosen by the last eID_BuildReqPacket to a type: 3 gives TYPE_SIMEID, 4
     * gives TYPE_ESE, and any other value gives TYPE_NONE. For 255 it also returns TYPE_NONE but
     * records RC_05 as the last error instead of clearing it.
     */
    public TeIDType eID_GetUsedType() {
        if (255 == this.chatType) {
            this.buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDType.TYPE_NONE;
        }
        TeIDType teIDType = TeIDType.TYPE_NONE;
        switch (this.chatType) {
            case 3:
                teIDType = TeIDType.TYPE_SIMEID;
                break;
            case 4:
                teIDType = TeIDType.TYPE_ESE;
                break;
        }
        this.setLastError("");
        return teIDType;
    }

    /**
     * Reads the abilities tag of the eSE channel only, since the link always asks for "ese", and
     * writes it into result.tag. params must be non-null. The service id is checked before result,
     * so a blank id together with a null result is reported as an id error.
     */
    public long eID_GetAbilitiesTag(final ReqParams params, TeIDAbilitiesTagResult result) {
        this.serviceId = params.getServiceId();
        Logger.log("eID_GetAbilitiesTag - serviceId = " + this.serviceId);
        if (!ByteUtils.isNotBlank(this.serviceId)) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        // configure below receives this derived id, not the raw one from params.
        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);

        if (result == null) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数result为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceManager.configure(this.serviceId, true, false, false);
        this.serviceManager.linkService("ese", "auth");
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        // Even without a usable adapter the link is released, and the manager's own error text
        // becomes the detail of RC_0C.
        if (!SdkUtils.isEidAdapter(handler)) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_0C.getIndex(), this.serviceManager.getLastError());
            return TeIDResultCode.RC_0C.getIndex();
        }

        long resCode = this.serviceManager.getLastResult();
        Logger.log("eID_GetAbilitiesTag - resCode = 0x" + Long.toHexString(resCode));
        // Service results are translated after releasing the link. TEID_ESE_APP_NEED_UPDATE gives
        // RC_0D. Not-confirmed-agreement or not-logged-in gives RC_0E. Any other failure gives
        // RC_0C, with the manager's error text as the detail.
        if (resCode != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            this.serviceManager.unlinkService();
            if (resCode == TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex()) {
                // ESE-APP需要升级
                this.buildLastError(TeIDResultCode.RC_0D.getIndex());
                return TeIDResultCode.RC_0D.getIndex();
            } else if (resCode == TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex()
                    || resCode == TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex()) {
                // ESE-APP需要登录和同意协议
                this.buildLastError(TeIDResultCode.RC_0E.getIndex());
                return TeIDResultCode.RC_0E.getIndex();
            } else {
                this.buildLastError(TeIDResultCode.RC_0C.getIndex(), this.serviceManager.getLastError());
                return TeIDResultCode.RC_0C.getIndex();
            }
        } else {
            TeIDAbilitiesTag abilitiesTag = this.serviceManager.getAbilitiesTag();
            Logger.log("eID_GetAbilitiesTag - abilitiesTag = " + abilitiesTag);
            // The tag is passed to the caller exactly as the manager returned it; the link is
            // released afterwards.
            result.tag = abilitiesTag;
        }
        this.serviceManager.unlinkService();
        this.setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Activates an eID on the eSE channel. It links and maps the update, agreement and login
     * results the same way as eID_GetAbilitiesTag, but reports other failures as RC_08. params
     * must be non-null.
     */
    public long eID_Create(ReqParams params) {
        this.serviceId = params.getServiceId();
        Logger.log("eID_Create - serviceId = " + this.serviceId);
        if (!ByteUtils.isNotBlank(this.serviceId)) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);

        this.serviceManager.configure(this.serviceId, true, true, false);
        this.serviceManager.linkService("ese", "auth");
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        if (!SdkUtils.isEidAdapter(handler)) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_08.getIndex(), this.serviceManager.getLastError());
            return TeIDResultCode.RC_08.getIndex();
        }

        long resCode = this.serviceManager.getLastResult();
        Logger.log("eID_Create - resCode = 0x" + Long.toHexString(resCode));
        if (resCode != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            this.serviceManager.unlinkService();
            if (resCode == TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex()) {
                // ESE-APP需要升级
                this.buildLastError(TeIDResultCode.RC_0D.getIndex());
                return TeIDResultCode.RC_0D.getIndex();
            } else if (resCode == TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex()
                    || resCode == TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex()) {
                // ESE-APP需要登录和同意协议
                this.buildLastError(TeIDResultCode.RC_0E.getIndex());
                return TeIDResultCode.RC_0E.getIndex();
            } else {
                this.buildLastError(TeIDResultCode.RC_08.getIndex(), this.serviceManager.getLastError());
                return TeIDResultCode.RC_08.getIndex();
            }
        }

        TeIDAbilitiesTag abilitiesTag = this.serviceManager.getAbilitiesTag();
        Logger.log("eID_Create - abilitiesTag = " + abilitiesTag);
        // A missing tag means there is nothing to activate, so it is reported as RC_08.
        if (abilitiesTag == null) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_08.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_08.getIndex();
        }
        // Activation runs only when SdkUtils.isNotAvailable accepts the tag's index. For any other
        // tag the call falls through to RC_08, with the tag's meaning as the detail.
        if (SdkUtils.isNotAvailable(abilitiesTag.getIndex())) {
            long execResult;
            // Holding the engine's monitor keeps this activation from overlapping any other
            // adapter call made by this engine under the same lock.
            synchronized (this) {
                execResult = handler.createEid();
            }
            // Success gives RC_00, user cancellation gives RC_04, and anything else gives RC_08.
            // In both failure cases the adapter's error text becomes the detail.
            if (TeIDServiceResult.TEID_SUCCESS.getIndex() == execResult) {
                this.serviceManager.unlinkService();
                this.setLastError("");
                return TeIDResultCode.RC_00.getIndex();
            } else if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == execResult) {
                this.serviceManager.unlinkService();
                String errMessage = handler.getLastError();
                Logger.log(errMessage);
                this.buildLastError(TeIDResultCode.RC_04.getIndex(), errMessage);
                return TeIDResultCode.RC_04.getIndex();
            } else {
                this.serviceManager.unlinkService();
                String errMessage = handler.getLastError();
                Logger.log(errMessage);
                this.buildLastError(TeIDResultCode.RC_08.getIndex(), errMessage);
                return TeIDResultCode.RC_08.getIndex();
            }
        }
        this.serviceManager.unlinkService();
        String errMessage = abilitiesTag.getMeaning();
        Logger.log(errMessage);
        this.buildLastError(TeIDResultCode.RC_08.getIndex(), errMessage);
        return TeIDResultCode.RC_08.getIndex();
    }

    /**
     * First step of authentication. It picks a channel, fills reqPacket.data with the request
     * packet, and remembers the channel and GUI environment for eID_Auth. Checks run in this
     * order: params, the type policy (null or TYPE_NONE is rejected), the GUI policy, reqPacket,
     * then serviceId. Each failed check returns RC_01.
     */
    public long eID_BuildReqPacket(final ReqParams params, StringResult reqPacket) {
        if (params == null) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        TeIDTypeSelectPolicy typeSelectPolicy = params.geteIDTypeSelectPolicy();
        Logger.log("eID_BuildReqPacket - eIDTypeSelectPolicy = " + typeSelectPolicy);
        if (typeSelectPolicy == null || typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_NONE) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的eID类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        GuiEnvTypeSelectPolicy envTypeSelectPolicy = params.getGuiEnvTypeSelectPolicy();
        Logger.log("eID_BuildReqPacket - guiEnvTypeSelectPolicy = " + envTypeSelectPolicy);
        if (envTypeSelectPolicy == null) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的GUI环境类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (reqPacket == null) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数reqPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        // Kept on the instance; it decides below whether an eID that is not yet available gets
        // activated in the middle of this call.
        this.createNow = params.isCreateNow();
        Logger.log("eID_BuildReqPacket - createNow = " + this.createNow);
        this.serviceId = params.getServiceId();
        Logger.log("eID_BuildReqPacket - serviceId = " + this.serviceId);
        if (!ByteUtils.isNotBlank(this.serviceId)) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);
        // Cleared only after validation has passed, so any later failure leaves eID_Auth refusing
        // with RC_05. A validation failure above keeps the channel and GUI environment from the
        // previous successful build.
        this.guiEnvType = 0; // 先清空下认证时用的GUI环境类型
        this.serviceManager.configure(this.serviceId, false, this.createNow, false);

        // TYPE_ESE requests "ese" and TYPE_SIMEID requests "simeid". Any other policy requests
        // "all", which leaves the choice to the manager.
        String channelName = "all";
        if (typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_ESE) {
            channelName = "ese";
        } else if (typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_SIMEID) {
            channelName = "simeid";
        }
        Logger.log("eID_BuildReqPacket - channelTag = " + channelName);

        this.serviceManager.linkService(channelName, "auth");
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        if (!SdkUtils.isEidAdapter(handler)) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // The output and channel are reset before reading the channel that was actually linked.
        // That way the fallback success test at the end only sees data written during this call.
        reqPacket.data = "";
        this.chatType = 255;
        // Even when "all" was requested, only "ese" (chatType 4) or "simeid" (chatType 3) may
        // continue; any other channel name fails with RC_07.
        channelName = this.serviceManager.getChannel();
        Logger.log("eID_BuildReqPacket - channel = " + channelName);
        if (channelName.equals("ese")) {
            this.chatType = 4;
        } else if (channelName.equals("simeid")) {
            this.chatType = 3;
        } else {
            this.serviceManager.unlinkService();
            Logger.log("无可用的eID");
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // The link result is used only for the user-cancellation check below; it does not decide
        // whether preparation is attempted.
        long resCode = this.serviceManager.getLastResult();
        Logger.log("eID_BuildReqPacket - resCode = " + resCode);
        TeIDAbilitiesTag abilitiesTag = this.serviceManager.getAbilitiesTag();
        Logger.log("eID_BuildReqPacket - abilitiesTag = " + abilitiesTag);
        if (abilitiesTag == null) {
            this.serviceManager.unlinkService();
            Logger.log("无可用的eID");
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }
        // This is the usual success path: the tag shows an available eID and prepareAuthData
        // returns RC_00. Because of short-circuiting, prepareAuthData is not called for an
        // unavailable eID. The GUI environment policy is saved before unlinking so eID_Auth can
        // use it.
        if (SdkUtils.isEidAvailable(abilitiesTag.getIndex())
                && (TeIDResultCode.RC_00.getIndex() == this.serviceManager.prepareAuthData(
                channelName, this.chatType, envTypeSelectPolicy, reqPacket))) {
            this.guiEnvType = this.serviceManager.getGuiEnvPolicy();
            this.serviceManager.unlinkService();
            this.setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        } else if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == resCode) {
            this.serviceManager.unlinkService();
            String errMessage = this.serviceManager.getLastError();
            Logger.log(errMessage);
            this.buildLastError(TeIDResultCode.RC_04.getIndex(), errMessage);
            return TeIDResultCode.RC_04.getIndex();
        } else {
            // 如果需要激活eID则进行激活操作
            if (this.createNow && SdkUtils.isNotAvailable(abilitiesTag.getIndex())) {
                long execResult;
                synchronized (this) {
                    execResult = handler.createEid();
                }
                if (TeIDServiceResult.TEID_SUCCESS.getIndex() == execResult
                        && (TeIDResultCode.RC_00.getIndex() == (execResult = this.serviceManager.
                        prepareAuthData(channelName, this.chatType, envTypeSelectPolicy, reqPacket)))) {
                    this.serviceManager.unlinkService();
                    this.guiEnvType = this.serviceManager.getGuiEnvPolicy();
                    this.setLastError("");
                    return TeIDResultCode.RC_00.getIndex();
                } else if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == execResult) {
                    this.serviceManager.unlinkService();
                    String errMessage = handler.getLastError();
                    Logger.log(errMessage);
                    this.buildLastError(TeIDResultCode.RC_04.getIndex(), errMessage);
                    return TeIDResultCode.RC_04.getIndex();
                } else {
                    this.serviceManager.unlinkService();
                    String errMessage = handler.getLastError();
                    Logger.log(errMessage);
                    this.buildLastError(TeIDResultCode.RC_08.getIndex(), errMessage);
                    return TeIDResultCode.RC_08.getIndex();
                }
            }
        }
        // Reached when preparation did not report success and no activation ran. chatType is
        // already 3 or 4 here, so the outcome depends only on whether reqPacket.data was filled
        // during this call: non-empty gives RC_00, empty gives RC_02.
        this.serviceManager.unlinkService();
        if (255 != this.chatType && (!TextUtils.isEmpty(reqPacket.data))) {
            this.setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        }
        Logger.log("无可用的eID");
        this.buildLastError(TeIDResultCode.RC_02.getIndex(), "无可用的eID");
        return TeIDResultCode.RC_02.getIndex();
    }

    /**
     * Second step of authentication. It needs a prior successful eID_BuildReqPacket (chatType not
     * 255 and guiEnvType not 0) and otherwise returns RC_05 before checking any argument. It
     * parses strEIdCmd for the stored channel, transmits the extracted APDU with the saved GUI
     * environment, and returns the wrapped reply in strRespPacket.data.
     */
    public long eID_Auth(String strEIdCmd, StringResult strRespPacket) {
        Logger.log("eID_Auth - eIDCmd = \"" + strEIdCmd + "\"");
        if ((255 == this.chatType) || (0 == this.guiEnvType)) {
            this.buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDResultCode.RC_05.getIndex();
        }
        if (!ByteUtils.isNotBlank(strEIdCmd)) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDCmd无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (strRespPacket == null) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数respPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        // The output is cleared before parsing, so every failure below leaves it empty.
        strRespPacket.data = "";

        EIdCmdBuilder eIdCmdBuilder = new EIdCmdBuilder();
        // A command that does not parse for this channel type gives RC_06 with the builder's
        // message. The relation id is stored only after a successful parse.
        if (!eIdCmdBuilder.parseEIdCmd(this.chatType, strEIdCmd)) {
            this.buildLastError(TeIDResultCode.RC_06.getIndex(), eIdCmdBuilder.getMessage());
            return TeIDResultCode.RC_06.getIndex();
        }
        this.strRelationId = eIdCmdBuilder.getRelationId();
        String apdu = eIdCmdBuilder.getEidCmd();
        Logger.log("eID_Auth - apdu = \"" + apdu + "\"");

        // Maps the stored channel back to a link name and to a policy whose string form labels
        // error messages. 4 gives "ese" and TYPE_ESE, 3 gives "simeid" and TYPE_SIMEID, and
        // anything else stays "all" and TYPE_AUTO.
        TeIDTypeSelectPolicy policy = TeIDTypeSelectPolicy.TYPE_AUTO;
        String policyName = "all";
        if (4 == this.chatType) {
            policyName = "ese";
            policy = TeIDTypeSelectPolicy.TYPE_ESE;
        } else if (3 == this.chatType) {
            policyName = "simeid";
            policy = TeIDTypeSelectPolicy.TYPE_SIMEID;
        }
        Logger.log("eID_Auth - channelTarget = \"" + policyName + "\"");

        // This method does not call configure, so the manager keeps whatever configuration the
        // last operation set.
        this.serviceManager.linkService(policyName, "auth");
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        if (!SdkUtils.isEidAdapter(handler)) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID", policy.toString());
            return TeIDResultCode.RC_07.getIndex();
        }

        TeIDAbilitiesTag abilitiesTag = this.serviceManager.getAbilitiesTag();
        if (abilitiesTag == null) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }
        // An eID that is not currently available fails with RC_07. The detail carries both the
        // tag's meaning and its string form.
        if (!SdkUtils.isEidAvailable(abilitiesTag.getIndex())) {
            this.serviceManager.unlinkService();
            String errMessage = abilitiesTag.getMeaning() + "(" + abilitiesTag + ")";
            Logger.log("eID_Auth失败：" + errMessage);
            this.buildLastError(TeIDResultCode.RC_07.getIndex(), errMessage, policy.toString());
            return TeIDResultCode.RC_07.getIndex();
        }

        EidDataHolder holder = new EidDataHolder();
        long execResult;
        synchronized (this) {
            // The transmit call runs under the engine's lock. The link is released immediately
            // afterwards, whatever the outcome.
            execResult = handler.transmit(apdu, this.guiEnvType, holder);
        }
        this.serviceManager.unlinkService();
        if (TeIDResultCode.RC_00.getIndex() == execResult) {
            String resultData = holder.value;
            Logger.log("eID_Transmit - resultData = \"" + resultData + "\"");
            // The reply packet combines chat-type entries, the relation id from the parsed
            // command, and the data the adapter returned.
            strRespPacket.data = new SignCmdBuilder().addDefaultChatType().
                    addChatType(4).
                    addRelationId(this.strRelationId).
                    addSignPacket(resultData).
                    build();
            Logger.log("eID_Auth - result.data = \"" + strRespPacket.data + "\"");
            this.setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        } else {
            // User cancellation gives RC_04 and any other adapter failure gives RC_03. Both use
            // the adapter's error text and carry the policy label.
            if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == execResult) {
                String errMessage = handler.getLastError();
                Logger.log(errMessage);
                this.buildLastError(TeIDResultCode.RC_04.getIndex(), errMessage, policy.toString());
                return TeIDResultCode.RC_04.getIndex();
            } else { // 其它错误
                this.buildLastError(TeIDResultCode.RC_03.getIndex(), handler.getLastError(), policy.toString());
                return TeIDResultCode.RC_03.getIndex();
            }
        }
    }

    public String eID_GetLastError() {
        return this.lastError;
    }

    /**
     * Collects eID states for the "all" channel selection into eIDStatusList.statusList. The
     * checks run in this order: params, serviceId, then the output list; each failure returns
     * RC_01.
     */
    public long eID_GeteIDStatusList(final ReqParams params, TeIDStatusList eIDStatusList) {
        if (params == null) {
            Logger.log("eID_GeteIDStateList失败：" + "参数params为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        this.serviceId = params.getServiceId();
        if (!ByteUtils.isNotBlank(this.serviceId)) {
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (eIDStatusList == null) {
            Logger.log("eID_GeteIDStateList失败：" + "参数eIDStatusList为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatusList为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        // The caller's existing list is cleared and reused; a null list is replaced with a new
        // one.
        if (eIDStatusList.statusList != null) {
            eIDStatusList.statusList.clear();
        } else {
            eIDStatusList.statusList = new ArrayList<>();
        }
        this.serviceManager.clearServiceMap();
        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);
        this.serviceManager.configure(this.serviceId, false, false, false);
        this.serviceManager.linkServiceStatusList("all", eIDStatusList);

        // Only an empty list counts as failure (RC_0A). Any non-empty list returns RC_00, whatever
        // states its entries hold.
        if (eIDStatusList.statusList.isEmpty()) {
            this.serviceManager.unlinkService();
            this.buildLastError(TeIDResultCode.RC_0A.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_0A.getIndex();
        }
        this.setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Reads the eID application request code for one eID described by a status entry. The adapter
     * is found from the entry's issuer and idcarrier rather than by linking a channel, and
     * configure is not called. In order, it checks: the status, the output, the type (only
     * TYPE_ESE or TYPE_SIMEID), a tag that supports the digital id, and an info object with a
     * non-empty idcarrier. Each failure returns RC_01.
     */
    public long eID_GeteIDAppReqCode(final TeIDStatus eIDStatus, StringResult eIDAppReqCode) {
        if (eIDStatus == null) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDStatus为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (eIDAppReqCode == null) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDAppReqCode为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDAppReqCode为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        TeIDType eIDType;
        if (((eIDType = eIDStatus.geteIDType()) != TeIDType.TYPE_ESE) && (eIDType != TeIDType.TYPE_SIMEID)) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDStatus的eIDType无效或不支持");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDType无效或不支持");
            return TeIDResultCode.RC_01.getIndex();
        }

        TeIDAbilitiesTag abilitiesTag = eIDStatus.geteIDAbilitiesTag();
        if (abilitiesTag == null) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDStatus的eIDAbilitiesTag无效");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDAbilitiesTag无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (!SdkUtils.isDigitalIdSupported(abilitiesTag.getIndex())) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDStatus的eIDAbilitiesTag不支持获取eID应用请求码");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDAbilitiesTag不支持获取eID应用请求码");
            return TeIDResultCode.RC_01.getIndex();
        }

        TeIDInfo eIDInfo = eIDStatus.geteIDInfo();
        if ((eIDInfo == null) || (TextUtils.isEmpty(eIDInfo.getIdcarrier()))) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDStatus的eIDInfo无效或eIDInfo中的idcarrier为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDInfo无效或eIDInfo中的idcarrier为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        // The key built from issuer and idcarrier selects the service. If the manager then holds
        // no adapter, the call fails with RC_09.
        String serviceUId = SdkUtils.makeKey(eIDStatus.getIssuer(), eIDInfo.getIdcarrier());
        this.serviceManager.findOneService(serviceUId);
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        if (handler == null) {
            this.serviceManager.unlinkService();
            Logger.log("eID_GeteIDAppReqCode失败：" + "无可用的eID");
            this.buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();
        }

        long execResult;
        EidDataHolder holder = new EidDataHolder();
        synchronized (this) {
            // The digital-id support check is repeated on the tag the adapter reports now, not
            // only on the one the caller supplied. The request code is read only if this fresh tag
            // passes. The whole sequence stays inside the lock.
            TeIDAbilitiesTagResult result = new TeIDAbilitiesTagResult();
            execResult = handler.getAbilitiesTag(false, result);
            if (TeIDServiceResult.TEID_SUCCESS.getIndex() != execResult) {
                this.serviceManager.unlinkService();
                String errMessage = handler.getLastError();
                Logger.log("eID_GeteIDAppReqCode失败：" + errMessage);
                this.buildLastError(TeIDResultCode.RC_09.getIndex(), errMessage, "ESE");
                return TeIDResultCode.RC_09.getIndex();
            } else {
                abilitiesTag = result.tag;
                if (!SdkUtils.isDigitalIdSupported(abilitiesTag.getIndex())) {
                    this.serviceManager.unlinkService();
                    String errMessage = abilitiesTag.getMeaning();
                    Logger.log("eID_GeteIDAppReqCode失败：" + errMessage);
                    this.buildLastError(TeIDResultCode.RC_09.getIndex(), errMessage, "ESE");
                    return TeIDResultCode.RC_09.getIndex();
                }
                execResult = handler.getAppReqCode(holder);
            }
        }

        // The link is released once, after the locked block. A non-zero result from getAppReqCode
        // gives RC_09 with the adapter's error text.
        this.serviceManager.unlinkService();
        if (0 != execResult) {
            Logger.log("eID_GeteIDAppReqCode：" + handler.getLastError());
            this.buildLastError(TeIDResultCode.RC_09.getIndex(), handler.getLastError(), "ESE");
            return TeIDResultCode.RC_09.getIndex();
        }
        // On success the adapter's holder value becomes the output as it is.
        eIDAppReqCode.data = holder.value;
        Logger.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + eIDAppReqCode.data);
        this.setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Reads the request code through a channel chosen by the type policy, linked for
     * "app_req_code" rather than "auth". Checks run in this order: params, serviceId, policy, then
     * the output; each failure returns RC_01. Unlike the status-entry overload, the tag is read
     * from the manager once and not queried again.
     */
    public long eID_GeteIDAppReqCode(final ReqParams params, StringResult eIDAppReqCode) {
        if (params == null) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数params为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }
        this.serviceId = params.getServiceId();
        if (!ByteUtils.isNotBlank(this.serviceId)) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数params的serviceId无效");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        TeIDTypeSelectPolicy typeSelectPolicy = params.geteIDTypeSelectPolicy();
        Logger.log("eID_GeteIDAppReqCode - eIDTypeSelectPolicy = " + typeSelectPolicy);
        if (typeSelectPolicy == null || typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_NONE) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数params的eID类型选择策略无效");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的eID类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }
        if (eIDAppReqCode == null) {
            Logger.log("eID_GeteIDAppReqCode失败：" + "参数eIDAppReqCode为空");
            this.buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDAppReqCode为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        // Uses the same policy-to-channel mapping as eID_BuildReqPacket, with "all" as the
        // default.
        String channelName = "all";
        if (typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_ESE) {
            channelName = "ese";
        } else if (typeSelectPolicy == TeIDTypeSelectPolicy.TYPE_SIMEID) {
            channelName = "simeid";
        }

        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);
        this.serviceManager.configure(this.serviceId, false, false, false);
        Logger.log("linkeIDService - channelTag = " + channelName);
        this.serviceManager.linkService(channelName, "app_req_code");
        EIDServiceBase handler = this.serviceManager.getEidAdapter();
        if (!SdkUtils.isEidAdapter(handler)) {
            this.serviceManager.unlinkService();
            Logger.log("eID_GeteIDAppReqCode失败：" + "无可用的eID");
            this.buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();
        }
        TeIDAbilitiesTag abilitiesTag = this.serviceManager.getAbilitiesTag();
        if (abilitiesTag == null) {
            this.serviceManager.unlinkService();
            Logger.log("eID_GeteIDAppReqCode失败：" + "无可用的eID");
            this.buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();
        }
        // The code is read only when the tag supports the digital id. Otherwise the call fails
        // with RC_09, carrying the tag's meaning and string form.
        if (SdkUtils.isDigitalIdSupported(abilitiesTag.getIndex())) {
            long execResult;
            EidDataHolder holder = new EidDataHolder();
            synchronized (this) {
                execResult = handler.getAppReqCode(holder);
            }
            this.serviceManager.unlinkService();
            // Any non-zero adapter result fails with RC_09. The link has already been released at
            // this point.
            if (0 != execResult) {
                String errMessage = handler.getLastError();
                Logger.log("eID_GeteIDAppReqCode失败：" + errMessage);
                this.buildLastError(TeIDResultCode.RC_09.getIndex(), errMessage);
                return TeIDResultCode.RC_09.getIndex();
            }
            eIDAppReqCode.data = holder.value;
            Logger.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + eIDAppReqCode.data);
            this.setLastError("");
            return TeIDResultCode.RC_00.getIndex();
        }
        this.serviceManager.unlinkService();
        String errMessage = abilitiesTag.getMeaning() + "(" + abilitiesTag + ")";
        Logger.log("eID_GeteIDAppReqCode失败：" + errMessage);
        this.buildLastError(TeIDResultCode.RC_09.getIndex(), errMessage);
        return TeIDResultCode.RC_09.getIndex();
    }
}
