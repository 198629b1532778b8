/*
 * Finds the eID mobile services installed on the device, binds one of them, and keeps it as the
 * current adapter; it also builds the command data that is sent to that adapter. configure stores
 * the service id and options. linkService then tries a manufacturer adapter that needs no binding.
 * If that is not accepted, checkService asks SplManager for candidate entries, sorts them by
 * priority and binds each package against up to three service classes until selectAdapter accepts
 * one. The chosen adapter, channel, availability and ability tag stay in fields and are also
 * written to PrefStore. The status-list path walks the same entries, records package names by
 * issuer key for findOneService, and prepareAuthData uses the adapter that a link left behind.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.authapi.TeIDResultCode;
import cn.telvotec.mobile.opensdk.authapi.TeIDStatus;
import cn.telvotec.mobile.opensdk.authapi.TeIDStatusList;
import cn.telvotec.mobile.opensdk.authapi.TeIDType;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.http.NetworkChecker;
import cn.telvotec.mobile.opensdk.eid.engine.EIDServiceBase;
import cn.telvotec.mobile.opensdk.eid.engine.EIDService;
import cn.telvotec.mobile.opensdk.eid.engine.EidCardEngine;
import cn.telvotec.mobile.opensdk.eid.engine.HuaweiEidService;
import cn.telvotec.mobile.opensdk.eid.engine.PayEidService;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.spl.AppEntry;
import cn.telvotec.mobile.opensdk.spl.SplStore;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理eID移动服务的查找、绑定与调用
 */
public class EidServiceManager {

    private static final String className = "cn.telvotec.mobile.opensdk.b.e.g";
    /**
     * Read without a lock in the first check of getInstance, so it is volatile; a thread then sees
     * either null or a fully built manager.
     */
    private static volatile EidServiceManager instance;

    /**
     * Holds the application context, not the caller's, so that the long-lived singleton never
     * keeps an Activity alive.
     */
    private Context appContext;
    /**
     * Binder for the pay service class, set by payConnection. selectAdapter and bindAdapter check
     * it first, before signEngine and engine.
     */
    private IeIDSignEngine payEngine = null;
    /**
     * Binder for the sign service class, set by signConnection. Its interface type lives in a
     * different package from payEngine's, even though the simple name is the same.
     */
    private cn.telvotec.service.IeIDSignEngine signEngine = null;
    /**
     * Binder for the engine service class, set by engineConnection. unlinkService checks this
     * field first when it decides which connection to unbind.
     */
    private IeIDEngine engine = null;

    /**
     * The adapter that later calls go through. selectAdapter, bindAdapter, findOneService and the
     * manufacturer path of linkService set it, and linkService and checkService reset it to null
     * first. prepareAuthData dereferences it without a null check, so a link must have succeeded
     * before that call.
     */
    private EIDServiceBase eidAdapter = null;
    /**
     * Service id that configure stores; linkService, linkServiceStatusList and findOneService
     * build their adapters with it.
     */
    private String serviceId = "";
    private boolean createNow = false;
    private boolean needLoginPage = false;
    private boolean ignoreNonDevice = false;
    /**
     * One latch is shared by all three connections. Each bind method resets it before binding, and
     * the connection callbacks open or release it.
     */
    private EngineLatch connectWaiter = null;
    /**
     * True once a connection callback has opened the latch. unlinkService does nothing while this
     * is false, so a binding whose callback never came is not unbound there.
     */
    private boolean connected = false;

    /**
     * Assigned only on the "auth" paths. linkService does not reset it, so on other paths it keeps
     * the value from an earlier call.
     */
    private boolean eidAvailable = false;
    private String lastError;
    private String channel = "";
    private TeIDAbilitiesTag abilitiesTag = null;
    /**
     * Starts as success and is reset by configure and checkService. Only an "auth" request whose
     * ability-tag query fails stores that failure code here.
     */
    private long lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();
    /**
     * Written only by prepareAuthData; it is 0 until the first successful policy choice.
     */
    private int guiEnvPolicy = 0;
    /**
     * Maps SdkUtils.makeKey(issuer, idcarrier) to the package that reported that eID, or to a
     * marker value for the manufacturer adapter. The status-list pass fills it, findOneService
     * reads it and clearServiceMap empties it.
     */
    private Map<String, String> pkgNameByIssuer;

    /**
     * 在Service连接成功后回调
     */
    private ServiceConnection payConnection = new ServiceConnection() {

        // Runs on the main thread after bindPayService's bindService call. It stores the
        // interface, then opens the latch so the waiting bind call can return.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log("payServiceConnection - onServiceConnected");
            payEngine = IeIDSignEngine.Stub.asInterface(service);
            // The result of openEngine becomes connected, which later decides whether
            // unlinkService unbinds anything.
            connected = connectWaiter.openEngine();
        }

        // Marks the link as down and releases the latch; the payEngine field keeps its value.
        public void onServiceDisconnected(ComponentName className) {
            Logger.log("payServiceConnection - onServiceDisconnected");
            connected = false;
            connectWaiter.releaseEngine();
        }
    };

    private ServiceConnection signConnection = new ServiceConnection() {

        // Same steps as payConnection, but it fills signEngine for bindSignService.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log("serviceConnection - onServiceConnected");
            signEngine = cn.telvotec.service.IeIDSignEngine.Stub.asInterface(service);
            connected = connectWaiter.openEngine();
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.log("serviceConnection - onServiceDisconnected");
            connected = false;
            connectWaiter.releaseEngine();
        }
    };

    private ServiceConnection engineConnection = new ServiceConnection() {

        // Same steps as the other connections, but it fills engine for bindEngineService.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log("engineConnection - onServiceConnected");
            engine = IeIDEngine.Stub.asInterface(service);
            connected = connectWaiter.openEngine();
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.log("engineConnection - onServiceDisconnected");
            connected = false;
            connectWaiter.releaseEngine();
        }
    };

    /**
     * Creates the latch and the issuer map once; only getInstance calls this constructor.
     */
    private EidServiceManager(Context context) {
        appContext = context.getApplicationContext();
        connectWaiter = new EngineLatch();
        pkgNameByIssuer = new HashMap<String, String>();
    }

    /**
     * 获取EidServiceManager类的唯一实例
     * 
     * @param context
     *            Context
     * @return EidServiceManager
     */
    public static EidServiceManager getInstance(Context context) {
        // Double-checked locking means only the first call creates the instance. The context of
        // later callers is ignored, because only its application context was kept.
        if (null == instance) {
            synchronized (EidServiceManager.class) {
                if (null == instance) {
                    instance = new EidServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 将统计得到的eID移动服务信息按优先级数值从小到大排序，方便之后按序使用
     * 
     * @param serviceInfos
     *            统计得到的eID移动服务信息列表
     */
    public static void sortServiceInfos(ArrayList<AppEntry> serviceInfos) {
        // 按优先级数值从小到大排序
        Collections.sort(serviceInfos, new Comparator<AppEntry>() {

            @Override
            public int compare(AppEntry info1, AppEntry info2) {
                String priority1 = info1.getPriority();
                String priority2 = info2.getPriority();
                // Priorities are parsed as base-10 numbers, so "3" sorts before "10", whereas
                // string order would put it after. A null or non-numeric priority throws
                // NumberFormatException. Collections.sort is stable, so entries with equal
                // priority keep the order SplManager gave them.
                long compare = Long.parseLong(priority1, 10) - Long.parseLong(priority2, 10);
                // Reduces the difference to -1, 0 or 1; for example "10" against "3" gives 7,
                // which becomes 1.
                return compare > 0 ? 1 : (compare < 0 ? -1 : 0);
            }
        });
    }

    /**
     * Wraps whichever binder is connected in an adapter, queries its ability tag and decides
     * whether the service is accepted. For "auth", a service is accepted if its eID is available,
     * or if it is not yet opened and createNow asks for online opening; the hit is then persisted.
     * For other uses, only "app_req_code" with digital ID support is accepted. eidAdapter keeps
     * the new adapter even when the result is false.
     */
    private boolean selectAdapter(String eIDServiceId, String usedFor, boolean createNow, String hitAppName, String hitPkgName, String hitServiceName,
            String hitPriority, String hitChannel) {

        // Pay is checked before sign, and sign before engine. checkService unlinks before each
        // entry, so normally only the binder just bound is set.
        if (null != payEngine) {
            eidAdapter = new PayEidService(payEngine, eIDServiceId);
        } else if (null != signEngine) {
            eidAdapter = new EIDService(signEngine, eIDServiceId);
        } else if (null != engine) {
            eidAdapter = new EidCardEngine(appContext, engine, eIDServiceId);
        }

        if (null == eidAdapter) {
            return false;
        }

        PrefStore ps = PrefStore.getInstance(appContext);

        TeIDAbilitiesTagResult tagResult = new TeIDAbilitiesTagResult();
        // false is the login-page option; only the manufacturer adapter in linkService receives
        // needLoginPage.
        long res_eidAbilitiesTag = eidAdapter.getAbilitiesTag(false, tagResult);

        // A failed tag query ends selection. Only an "auth" request records the failure in
        // eidAvailable, lastError and lastResult for getLastResult.
        if (res_eidAbilitiesTag != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            if (usedFor.equals("auth")) {
                eidAvailable = false;
                setLastError(eidAdapter.getLastError());
                lastResult = res_eidAbilitiesTag;
            }
            return false;
        }

        abilitiesTag = tagResult.tag;

        if (usedFor.equals("auth")) {

            // The persisted SP_HIT_* values describe the chosen service; hitPriority is parsed
            // with Integer.parseInt, so "5" is stored as 5.
            if (SdkUtils.isEidAvailable(abilitiesTag.getIndex())) {
                // 若返回有开通、且有效、综合成功
                eidAvailable = true;

                channel = hitChannel;

                ps.putString("SP_HIT_APP_NAME", hitAppName);
                ps.putString("SP_HIT_PKG_NAME", hitPkgName);
                ps.putString("SP_HIT_SERVICE_NAME", hitServiceName);
                ps.putInt("SP_HIT_PRIORITY", Integer.parseInt(hitPriority));
                ps.putString("SP_HIT_CHANNEL", channel);
                ps.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                ps.putLong("SP_HIT_EID_ABILITIES_TAG", abilitiesTag.getIndex());

                // Accepted with eidAvailable false, so the caller can go on to online opening on
                // this service.
                return true;
            } else if (SdkUtils.isNotAvailable(abilitiesTag.getIndex()) && createNow) {
                // 若返回未开通、且要求开通、综合成功

                channel = hitChannel;
                eidAvailable = false;

                ps.putString("SP_HIT_APP_NAME", hitAppName);
                ps.putString("SP_HIT_PKG_NAME", hitPkgName);
                ps.putString("SP_HIT_SERVICE_NAME", hitServiceName);
                ps.putInt("SP_HIT_PRIORITY", Integer.parseInt(hitPriority));
                ps.putString("SP_HIT_CHANNEL", channel);
                ps.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                ps.putLong("SP_HIT_EID_ABILITIES_TAG", abilitiesTag.getIndex());

                return true;
            } else {
                // 若返回未开通或有效、但不要求开通、综合失败
                // 若返回有开通、但无效、综合失败
                return false;
            }

        } else {

            // Any usedFor other than "auth" or "app_req_code" always returns false here.
            if (usedFor.equals("app_req_code") && SdkUtils.isDigitalIdSupported(abilitiesTag.getIndex())) {

                return true;
            }

            return false;
        }
    }

    /**
     * Builds a temporary adapter from the bound binder; eidAdapter is not touched. It reads the
     * ability tag and, for an available eID, the eID info, then appends one TeIDStatus and
     * unlinks. It returns false only when no binder is set; tag or info failures still append a
     * status with null parts.
     */
    private boolean appendStatus(String eIDServiceId, String statusIssuer, String hitPkgName, TeIDType type,
            TeIDStatusList statusList) {
        EIDServiceBase eIDAdapter = null;
        if (null != payEngine) {
            eIDAdapter = new PayEidService(payEngine, eIDServiceId);
        } else if (null != signEngine) {
            eIDAdapter = new EIDService(signEngine, eIDServiceId);
        } else if (null != engine) {
            eIDAdapter = new EidCardEngine(appContext, engine, eIDServiceId);
        }

        if (null == eIDAdapter) {
            unlinkService();
            Logger.log("handleIDStatus - eIDAdapter = null");
            return false;
        }

        TeIDStatus status = new TeIDStatus();
        status.seteIDType(type);
        status.setIssuer(statusIssuer);

        // 设置eIDAbilitiesTag
        TeIDAbilitiesTagResult tagResult = new TeIDAbilitiesTagResult();
        long res_eIDAbilitiesTag = eIDAdapter.getAbilitiesTag(false, tagResult);
        // The full info is fetched only when the tag reports an available eID; otherwise the
        // status carries just the tag.
        if (TeIDResultCode.RC_00.getIndex() == res_eIDAbilitiesTag) {
            status.seteIDAbilitiesTag(tagResult.tag);

            if (SdkUtils.isEidAvailable(tagResult.tag.getIndex())) { // 取eIDInfo

                TeIDInfo eIDInfo = new TeIDInfo();
                long res_eIDInfo = eIDAdapter.getEIDInfo(eIDInfo);
                if (TeIDResultCode.RC_00.getIndex() == res_eIDInfo) {
                    status.seteIDInfo(eIDInfo);

                    // Records which package served this issuer and carrier id, so that
                    // findOneService can bind the same package again later.
                    pkgNameByIssuer.put(SdkUtils.makeKey(statusIssuer, eIDInfo.getIdcarrier()), hitPkgName);

                } else {
                    status.seteIDInfo(null);
                }
            }
        } else {
            // A failed tag query still adds the entry, with a null tag, so every bound service
            // shows up in the list.
            status.seteIDAbilitiesTag(null);
        }

        statusList.statusList.add(status);

        // Unbinds before returning, because the status loop binds the next class or package right
        // after this call.
        unlinkService();
        return true;
    }

    /**
     * Binds the engine service class in pkgName and waits on the latch for engineConnection's
     * callback. It returns true once connected and clears lastError. On a timeout or a failed
     * bindService it stores a message in lastError and returns false, and no binding is left
     * behind in either case.
     */
    private boolean bindEngineService(String pkgName, String className) {
        Logger.log("bindeIDEngineService - pkgName = " + pkgName);
        Logger.log("bindeIDEngineService - className = " + className);

        // Without this reset, an open left over from an earlier bind could satisfy this wait
        // before this connection exists.
        connectWaiter.reset();

        Context localContext = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        // BIND_AUTO_CREATE starts the remote service if it is not running. A false result means
        // the system could not find or bind the component, and no callback will follow.
        boolean serviceResult = localContext.bindService(intent, engineConnection, Context.BIND_AUTO_CREATE);

        if (serviceResult) {
            Logger.log("bindeIDEngineService - block...");

            // A false result is treated as the timeout case; the bindService request is still
            // pending then, so it is withdrawn below.
            boolean blockResult = connectWaiter.blockUntilOpen();
            if (!blockResult) {
                Logger.log("bindeIDEngineService - timeout");
                connectWaiter.releaseEngine();
                // Released here: connected is still false, so unlinkService would skip it.
                localContext.unbindService(engineConnection);
                String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(tmpLastError);
                setLastError(tmpLastError);
                return false;
            } else {
                // The latch is released on every exit, so each later reset starts from a settled
                // state.
                connectWaiter.releaseEngine();
                Logger.log("bindeIDEngineService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");
                setLastError("");
                return true;
            }
        }

        // bindService returned false, so there is no binding to undo; only the latch and the error
        // text are updated.
        connectWaiter.releaseEngine();
        String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
        Logger.log(tmpLastError);
        setLastError(tmpLastError);
        return false;
    }

    /**
     * Same steps as bindEngineService, but it uses signConnection, which fills signEngine.
     */
    private boolean bindSignService(String pkgName, String className) {
        Logger.log("bindeIDService - pkgName = " + pkgName);
        Logger.log("bindeIDService - className = " + className);

        connectWaiter.reset();

        Context localContext = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        boolean serviceResult = localContext.bindService(intent, signConnection, Context.BIND_AUTO_CREATE);

        if (serviceResult) {
            Logger.log("bindeIDService - block...");
            boolean blockResult = connectWaiter.blockUntilOpen();
            if (!blockResult) {
                Logger.log("bindeIDService - TIMEOUT");
                connectWaiter.releaseEngine();
                // As in bindEngineService, connected is still false after a timeout, so the
                // binding has to be withdrawn here directly.
                localContext.unbindService(signConnection);
                String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(tmpLastError);
                setLastError(tmpLastError);
                return false;
            } else {
                connectWaiter.releaseEngine();
                Logger.log("bindeIDService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");
                setLastError("");
                return true;
            }
        }

        connectWaiter.releaseEngine();
        String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
        Logger.log(tmpLastError);
        setLastError(tmpLastError);
        return false;
    }

    /**
     * Same steps as bindEngineService, but it uses payConnection, which fills payEngine. Only
     * packages that contain the particular wallet package reach this method.
     */
    private boolean bindPayService(String pkgName, String className) {
        Logger.log("bindPayService - pkgName = " + pkgName);
        Logger.log("bindPayService - className = " + className);

        connectWaiter.reset();

        Context localContext = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        boolean serviceResult = localContext.bindService(intent, payConnection, Context.BIND_AUTO_CREATE);

        if (serviceResult) {
            Logger.log("bindPayService - block...");

            boolean blockResult = connectWaiter.blockUntilOpen();
            if (!blockResult) {
                Logger.log("bindPayService - TIMEOUT");
                connectWaiter.releaseEngine();
                localContext.unbindService(payConnection);
                String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(tmpLastError);
                setLastError(tmpLastError);
                return false;
            } else {
                connectWaiter.releaseEngine();
                Logger.log("bindPayService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");
                setLastError("");
                return true;
            }
        }

        connectWaiter.releaseEngine();
        String tmpLastError = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
        Logger.log(tmpLastError);
        setLastError(tmpLastError);
        return false;
    }

    private String formatResult(long res) {
        return formatResult(res, "");
    }

    private String formatResult(long res, String error) {
        return formatResult(res, error, "");
    }

    private String formatResult(long res, String error, String step) {
        TeIDResultCode resultCode = TeIDResultCode.getEnum(res);
        String statusStr = resultCode.getMeaning();

        if (TextUtils.isEmpty(error)) {
            lastError = statusStr;
        } else {
            if (TextUtils.isEmpty(step)) {
                lastError = statusStr + "(" + error + ")";
            } else {
                lastError = statusStr + "(" + step + "->" + error + ")";
            }
        }

        return lastError;
    }

    private String fetchCarrierLabel() {
        String carrierLabel = "";

        EidServiceLinker linker = EidServiceLinker.getInstance(appContext);
        TeID_RespParams params = linker.requestBuildCarrierLabel("1020A0B004050607");
        if (!params.isOK) {
            Logger.log("getCarrierLabel - reqBuildCarrierLabel失败");
            return carrierLabel;
        }

        try {
            JSONObject object = new JSONObject(params.more);

            String result = object.getString("result");
            if (!result.equals("00")) {
                String result_detail = object.getString("result_detail");
                Logger.log("getCarrierLabel - reqBuildCarrierLabel失败：" + result_detail);
                return carrierLabel;
            }

            carrierLabel = object.getString("carrier_label");
            Logger.log("getCarrierLabel - 组装完成：carrierLabel = " + carrierLabel);
            return carrierLabel;
        } catch (JSONException e) {
            String errMsg = e.toString();
            Logger.log("getCarrierLabel - json错误：" + errMsg);
            return carrierLabel;
        }
    }

    /**
     * 获取本次准备认证数据时选用的界面环境策略值
     * 
     * @return 返回本次准备认证数据的过程中，所使用的策略值
     */
    public int getGuiEnvPolicy() {
        return guiEnvPolicy;
    }

    /**
     * 清空服务内容
     */
    public void clearServiceMap() {
        // After this, findOneService finds nothing until linkServiceStatusList fills the map
        // again.
        pkgNameByIssuer.clear();
    }

    /**
     * 返回命中的eID是否为可用状态
     * 
     * @return true表示eID可用，false表示不可用
     */
    public boolean isEidAvailable() {
        // Reflects the last "auth" selection; see the field for when it is left unchanged.
        return eidAvailable;
    }

    /**
     * 返回本次选中的eID服务适配器
     * 
     * @return 本次选中的eID服务适配器
     */
    public EIDServiceBase getEidAdapter() {
        // Null when the last link found no accepted service, or when findOneService had no key.
        return eidAdapter;
    }

    /**
     * 返回命中的信道
     * 
     * @return 返回命中的信道
     */
    public String getChannel() {
        // Channel of the last accepted "auth" hit: the SPL entry's channel, or "ese" for the
        // manufacturer adapter.
        return channel;
    }

    /**
     * 返回最近一次获得的eID能力标签
     * 
     * @return 返回最近一次获得的eID能力标签
     */
    public TeIDAbilitiesTag getAbilitiesTag() {
        // Null after linkService if no tag query succeeded. A tag from a rejected manufacturer
        // adapter stays here unless selectAdapter replaces it.
        return abilitiesTag;
    }

    /**
     * 返回最近一次获取eID能力标签的处理结果
     * 
     * @return 返回最近一次获取eID能力标签的处理结果
     */
    public long getLastResult() {
        return lastResult;
    }

    /**
     * Delegates to the NetworkChecker singleton's isReady; isServerAvailable below uses isAlive
     * instead.
     */
    public boolean isServerReachable() {
        NetworkChecker checker = NetworkChecker.getInstance();
        return checker.isReady();
    }

    public boolean isServerAvailable() {
        NetworkChecker checker = NetworkChecker.getInstance();
        return checker.isAlive();
    }

    /**
     * 按SPL查找当前设备上的eID移动服务，依次绑定并选择可用的服务
     * 
     * @param manufacturer
     *            制造商
     * @param eIDServiceId
     *            服务标识ID
     * @param serviceTarget
     *            目标信道
     * @param createNow
     *            用户持有未开通eID时，false—终止；true—在线开通
     * @param usedFor
     *            eID移动服务将要处理的指令类型
     * @param ignoreNonDevice
     *            传给SPL处理的选项
     * @return 是否找到可用服务
     */
    public boolean checkService(String manufacturer, String eIDServiceId, String serviceTarget, boolean createNow, String usedFor, boolean ignoreNonDevice) {
        Logger.log("checkService - manufacturer = " + manufacturer);
        Logger.log("checkService - serviceId = " + eIDServiceId);
        Logger.log("checkService - channelTarget = " + serviceTarget);
        Logger.log("checkService - createNow = " + createNow);
        Logger.log("checkService - usedFor = " + usedFor);

        eidAdapter = null;
        lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();

        SplManager splManager = SplManager.getInstance(appContext);
        // 1.根据serviceTarget,判断出当前设备符合条件的eID移动服务，以List形式返回
        ArrayList<AppEntry> serviceInfos = splManager.handleSpl(manufacturer, serviceTarget, ignoreNonDevice);
        // A null list means SplManager failed, and its error code is parsed as a number; a
        // non-numeric code throws here. Codes other than parse error or not found leave lastError
        // unchanged.
        if (null == serviceInfos) {
            String splCode = splManager.getLastError();
            long splError = Long.parseLong(splCode);
            if (SplStore.RESULT_PARSE_ERROR == splError) {
                setLastError("SPL数据解析出错");
            } else if (SplStore.RESULT_NOT_FOUND == splError) {
                setLastError("无可用的eID");
            }

            Logger.log("checkService - handleSPL failed!");
            return false;
        }

        // 2.对1)得到的结果进行优先级排序
        sortServiceInfos(serviceInfos);

        // 3.对逐个处理服务列表
        boolean isSelected = false;
        for (AppEntry serviceInfo : serviceInfos) {

            // Stops as soon as an entry is accepted, so the chosen service stays bound and no
            // later entry is bound.
            if (isSelected) {
                break;
            }
            // A service that the previous entry bound but did not select is released, so its
            // binder is not taken for this entry's.
            unlinkService();
            // 获取App名称
            String appName = serviceInfo.getAppName();
            // 获取本设备已安装且符合条件的服务包名列表
            String pkgNameList = serviceInfo.getPkgNameList();
            // 判断是否是vivo服务
            boolean isVivo = pkgNameList.contains("com.vivo.wallet");
            // 获取信道
            String channel = serviceInfo.getChannel();
            // 获取优先级
            String priority = serviceInfo.getPriority();
            // 将包名列表分拆成数组
            String[] pkg_list = pkgNameList.split("\\|");

            // 绑定成功后即不再尝试该服务的其余包名
            for (String pkgName : pkg_list) {
                // Packages come from splitting the list on "|". For example, with "a|b", if "a"
                // binds the engine class but selectAdapter rejects it, "b" is never tried, and the
                // loop moves on to the next entry.
                String serviceName;
                boolean serviceResult;

                // When the list contains the wallet package checked by name above, the pay service
                // class is tried as a third choice; other entries try only the engine and sign
                // classes.
                if (isVivo) { // vivo服务还会尝试支付服务
                    serviceName = "cn.telvotec.service.TeIDEngine";
                    serviceResult = bindEngineService(pkgName, serviceName);
                    if (serviceResult) {
                        isSelected = selectAdapter(eIDServiceId, usedFor, createNow, appName, pkgName, serviceName, priority, channel);
                        // Leaves the package loop whatever selectAdapter decided; isSelected then
                        // ends or continues the outer loop.
                        break;
                    }

                    // A failed bind has already undone itself, so the next class is tried without
                    // unlinking first.
                    serviceName = "cn.telvotec.service.IeIDServiceEngine";
                    serviceResult = bindSignService(pkgName, serviceName);
                    if (serviceResult) {
                        isSelected = selectAdapter(eIDServiceId, usedFor, createNow, appName, pkgName, serviceName, priority, channel);
                        break;
                    }

                    serviceName = "cn.telvotec.service.pay.IeIDServiceEngine";
                    serviceResult = bindPayService(pkgName, serviceName);
                    if (serviceResult) {
                        isSelected = selectAdapter(eIDServiceId, usedFor, createNow, appName, pkgName, serviceName, priority, channel);
                        break;
                    }
                } else {
                    serviceName = "cn.telvotec.service.TeIDEngine";
                    serviceResult = bindEngineService(pkgName, serviceName);
                    if (serviceResult) {
                        isSelected = selectAdapter(eIDServiceId, usedFor, createNow, appName, pkgName, serviceName, priority, channel);
                        break;
                    }

                    serviceName = "cn.telvotec.service.IeIDServiceEngine";
                    serviceResult = bindSignService(pkgName, serviceName);
                    if (serviceResult) {
                        isSelected = selectAdapter(eIDServiceId, usedFor, createNow, appName, pkgName, serviceName, priority, channel);
                        break;
                    }
                }
            }
        }

        // A bound service whose ability tag selectAdapter rejected still leaves eidAdapter set, so
        // its tag can be reported, but it is not a service found.
        return isSelected;
    }

    /**
     * 按SPL查找当前设备上的eID移动服务，并将各服务的eID状态加入列表
     * 
     * @param manufacturer
     *            制造商
     * @param eIDServiceId
     *            服务标识ID
     * @param serviceTarget
     *            目标信道
     * @param eIDStateList
     *            用于接收eID状态的列表
     */
    public void checkServiceStatusList(String manufacturer, String eIDServiceId, String serviceTarget, TeIDStatusList eIDStateList) {
        Logger.log("checkService_StatusList - serviceId = " + eIDServiceId);
        Logger.log("checkService_StatusList - channelTarget = " + serviceTarget);

        SplManager splManager = SplManager.getInstance(appContext);
        // 1.根据serviceTarget,判断出当前设备符合条件的eID移动服务，以List形式返回
        ArrayList<AppEntry> serviceInfos = splManager.handleSpl(manufacturer, serviceTarget, false);
        if (null == serviceInfos) {
            setLastError(splManager.getLastError());
            Logger.log("checkService_StatusList - handleSPL failed!");
            return;
        }

        // 2.对1)得到的结果进行优先级排序
        sortServiceInfos(serviceInfos);

        // 3.对逐个处理服务列表
        for (AppEntry serviceInfo : serviceInfos) {

            // 获取App名称
            String statusIssuer = serviceInfo.getAppName();
            // 获取本设备已安装且符合条件的服务包名列表
            String pkgNameList = serviceInfo.getPkgNameList();
            // 判断是否是vivo服务
            boolean isVivo = pkgNameList.contains("com.vivo.wallet");
            // 获取信道
            String channel = serviceInfo.getChannel();
            TeIDType type;
            // Only the channel "ese" maps to TYPE_ESE; any other channel, including "all", is
            // reported as TYPE_SIMEID.
            if (channel.equals("ese")) {
                type = TeIDType.TYPE_ESE;
            } else {
                type = TeIDType.TYPE_SIMEID;
            }
            // 获取优先级
            String priority = serviceInfo.getPriority();
            // 将包名列表分拆成数组
            String[] pkg_list = pkgNameList.split("\\|");

            // Every package is visited: continue moves to the next package instead of leaving the
            // loop. An entry with two installed packages can therefore add two statuses.
            for (String pkgName : pkg_list) {
                String serviceName;
                boolean serviceResult;

                if (isVivo) { // vivo服务还会尝试支付服务
                    serviceName = "cn.telvotec.service.TeIDEngine";
                    serviceResult = bindEngineService(pkgName, serviceName);
                    if (serviceResult) {
                        // appendStatus unlinks on its own before it returns true. The unlink below
                        // only runs when it returned false or the bind failed, and it is harmless
                        // then because connected is false.
                        boolean statusResult = appendStatus(eIDServiceId, statusIssuer, pkgName, type, eIDStateList);
                        if (statusResult) {
                            continue;
                        }
                    }
                    unlinkService();

                    serviceName = "cn.telvotec.service.IeIDServiceEngine";
                    serviceResult = bindSignService(pkgName, serviceName);
                    if (serviceResult) {
                        // The result is not checked, because appendStatus has already unlinked on
                        // either outcome.
                        appendStatus(eIDServiceId, statusIssuer, pkgName, type, eIDStateList);
                        continue;
                    }
                    unlinkService();

                    serviceName = "cn.telvotec.service.pay.IeIDServiceEngine";
                    serviceResult = bindPayService(pkgName, serviceName);
                    if (serviceResult) {
                        appendStatus(eIDServiceId, statusIssuer, pkgName, type, eIDStateList);
                        continue;
                    }
                    unlinkService();

                } else {
                    serviceName = "cn.telvotec.service.TeIDEngine";
                    serviceResult = bindEngineService(pkgName, serviceName);
                    if (serviceResult) {
                        boolean statusResult = appendStatus(eIDServiceId, statusIssuer, pkgName, type, eIDStateList);
                        if (statusResult) {
                            continue;
                        }
                    }
                    unlinkService();

                    serviceName = "cn.telvotec.service.IeIDServiceEngine";
                    serviceResult = bindSignService(pkgName, serviceName);
                    if (serviceResult) {
                        appendStatus(eIDServiceId, statusIssuer, pkgName, type, eIDStateList);
                        continue;
                    }
                    unlinkService();
                }
            }
        }
    }

    /**
     * Looks up a key that the status-list pass recorded and sets eidAdapter for that package. A
     * missing or empty entry sets the adapter to null. The marker value builds the manufacturer
     * adapter without binding; other packages are bound class by class as in checkService, and
     * bindAdapter wraps the first binder that connects.
     */
    public void findOneService(String key) {
        String pkgName = pkgNameByIssuer.get(key);
        Logger.log("findOneService - pkgName = " + pkgName);
        // TextUtils.isEmpty also covers null, which is what get returns for an unknown key.
        if (TextUtils.isEmpty(pkgName)) {
            eidAdapter = null;
            return;
        }

        String serviceName;
        if (pkgName.equals("huawei_wallet")) {
            eidAdapter = new HuaweiEidService(appContext, serviceId);
        } else if (pkgName.equals("com.vivo.wallet")) {
            serviceName = "cn.telvotec.service.TeIDEngine";
            boolean serviceResult = bindEngineService(pkgName, serviceName);
            if (serviceResult) {
                // The adapter uses serviceId from configure, not anything derived from the key.
                bindAdapter(serviceId);
            } else {
                unlinkService();

                serviceName = "cn.telvotec.service.IeIDServiceEngine";
                serviceResult = bindSignService(pkgName, serviceName);
                if (serviceResult) {
                    bindAdapter(serviceId);
                } else {
                    unlinkService();

                    serviceName = "cn.telvotec.service.pay.IeIDServiceEngine";
                    serviceResult = bindPayService(pkgName, serviceName);
                    if (serviceResult) {
                        bindAdapter(serviceId);
                    } else {
                        unlinkService();
                    }
                }
            }
        } else {
            serviceName = "cn.telvotec.service.TeIDEngine";
            boolean serviceResult = bindEngineService(pkgName, serviceName);
            if (serviceResult) {
                bindAdapter(serviceId);
            } else {
                unlinkService();

                serviceName = "cn.telvotec.service.IeIDServiceEngine";
                serviceResult = bindSignService(pkgName, serviceName);
                if (serviceResult) {
                    bindAdapter(serviceId);
                } else {
                    unlinkService();
                }
            }
        }
    }

    /**
     * Uses the same pay, sign, engine order as selectAdapter, but runs no ability check. It leaves
     * the adapter null when no binder is set.
     */
    void bindAdapter(String eIDServiceId) {
        if (null != payEngine) {
            eidAdapter = new PayEidService(payEngine, eIDServiceId);
        } else if (null != signEngine) {
            eidAdapter = new EIDService(signEngine, eIDServiceId);
        } else if (null != engine) {
            eidAdapter = new EidCardEngine(appContext, engine, eIDServiceId);
        } else {
            eidAdapter = null;
        }
    }

    /**
     * 设置后续查找和绑定服务时使用的参数
     * 
     * @param eIDServiceId
     *            服务标识ID
     * @param ignoreNonDevice
     *            传给SPL处理的选项；为true时华为服务在取得能力标签后即返回
     * @param createNow
     *            用户持有未开通eID时，false—终止；true—在线开通
     * @param needLoginPage
     *            华为eID服务获取能力标签时使用的选项
     */
    public void configure(String eIDServiceId, boolean ignoreNonDevice, boolean createNow, boolean needLoginPage) {
        lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();

        serviceId = eIDServiceId;
        this.ignoreNonDevice = ignoreNonDevice;
        this.createNow = createNow;
        this.needLoginPage = needLoginPage;
    }

    /**
     * 查找并连接eID移动服务<br/>
     * 华为或荣耀设备先尝试华为eID服务，再检查其他制造商的服务
     * 
     * @param serviceTarget
     *            目标信道
     * @param usedFor
     *            eID移动服务将要处理的指令类型
     */
    public void linkService(String serviceTarget, String usedFor) {
        Logger.log("linkeIDService - serviceId = \"" + serviceId + "\"");
        Logger.log("linkeIDService - channelTag = \"" + serviceTarget + "\"");
        Logger.log("linkeIDService - usedFor = \"" + usedFor + "\"");
        Logger.log("linkeIDService - ignoreNonDevice = \"" + ignoreNonDevice + "\"");

        eidAdapter = null;
        abilitiesTag = null;

        String manufacturer = SdkUtils.getManufacturer();
        if (SdkUtils.isHuaweiOrHonor(manufacturer)) {
            // Only the "ese" and "all" targets try the manufacturer adapter; other targets go
            // straight to the SPL search.
            if (serviceTarget.equals("ese") || serviceTarget.equals("all")) {
                eidAdapter = new HuaweiEidService(appContext, serviceId);

                PrefStore ps = PrefStore.getInstance(appContext);

                // Uses the same monitor as unlinkService and the info call in prepareAuthData, so
                // these calls on the adapter do not overlap.
                synchronized (this) {
                    TeIDAbilitiesTagResult tagResult = new TeIDAbilitiesTagResult();
                    long res = eidAdapter.getAbilitiesTag(needLoginPage, tagResult);

                    if (res == TeIDServiceResult.TEID_SUCCESS.getIndex()) {
                        abilitiesTag = tagResult.tag;
                        // With ignoreNonDevice, a successful tag query ends the link at once,
                        // whatever the tag says, and the adapter stays set.
                        if (ignoreNonDevice) {
                            setLastError(eidAdapter.getLastError());
                            return;
                        }
                    } else {
                        // A failure is recorded only for "auth", and only there does
                        // ignoreNonDevice stop the search. Otherwise abilitiesTag stays null and
                        // the SPL services are checked.
                        if (usedFor.equals("auth")) {
                            lastResult = res;
                            if (ignoreNonDevice) {
                                setLastError(eidAdapter.getLastError());
                                return;
                            }
                        }
                    }
                }

                Logger.log("linkeIDService - eIDAbilitiesTag = \"" + abilitiesTag + "\"");
                if (abilitiesTag != null) {
                    Logger.log("linkeIDService - get huawei eIDAbilitiesTag success");
                    if (usedFor.equals("auth")) {
                        // The same two acceptance rules as selectAdapter, but the hit is stored
                        // with fixed values and priority -1 instead of an SPL entry.
                        if (SdkUtils.isEidAvailable(abilitiesTag.getIndex())) {
                            // 若返回有开通、且有效、综合成功
                            eidAvailable = true;
                            channel = "ese";

                            ps.putString("SP_HIT_APP_NAME", "huawei");
                            ps.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                            ps.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                            ps.putInt("SP_HIT_PRIORITY", -1);
                            ps.putString("SP_HIT_CHANNEL", channel);
                            ps.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                            ps.putLong("SP_HIT_EID_ABILITIES_TAG", abilitiesTag.getIndex());

                            return;
                        } else if (SdkUtils.isNotAvailable(abilitiesTag.getIndex()) && createNow) {
                            // 若返回未开通、且要求开通
                            channel = "ese";
                            eidAvailable = false;

                            ps.putString("SP_HIT_APP_NAME", "huawei");
                            ps.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                            ps.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                            ps.putInt("SP_HIT_PRIORITY", -1);
                            ps.putString("SP_HIT_CHANNEL", channel);
                            ps.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                            ps.putLong("SP_HIT_EID_ABILITIES_TAG", abilitiesTag.getIndex());

                            return;
                        }

                    } else {
                        // For other uses, only "app_req_code" with digital ID support keeps this
                        // adapter; any other outcome falls through.
                        if (usedFor.equals("app_req_code") && SdkUtils.isDigitalIdSupported(abilitiesTag.getIndex())) {
                            return;
                        }
                    }
                } else {
                    // Failed to get eIDAbilitiesTag from Huawei eID service!
                    Logger.log("linkeIDService - get huawei or honor eIDAbilitiesTag failed, will continue check others' services");
                }
            }
        }

        // checkService nulls eidAdapter first, so a manufacturer adapter that was tried but not
        // accepted is dropped at this point.
        boolean isSelected = checkService(manufacturer, serviceId, serviceTarget, createNow, usedFor, ignoreNonDevice);
        if (isSelected) {
            Logger.log("linkeIDService - 发现eID移动服务");
            if (usedFor.equals("auth")) {
                if (isEidAvailable()) {
                    Logger.log("linkeIDService - 有可用的eID");
                } else {
                    Logger.log("linkeIDService - 无可用的eID");
                }
            }
        } else {
            Logger.log("linkeIDService - 无可用的eID移动服务");
        }
    }

    /**
     * On matching devices, adds one status for the manufacturer adapter first, whatever
     * serviceTarget is, using the manufacturer string as issuer and TYPE_ESE. It then appends the
     * SPL services through checkServiceStatusList.
     */
    public void linkServiceStatusList(String serviceTarget, TeIDStatusList eIDStateList) {
        Logger.log("linkeIDService_StatusList - serviceId = \"" + serviceId + "\"");
        Logger.log("linkeIDService_StatusList - channelTag = \"" + serviceTarget + "\"");

        String manufacturer = SdkUtils.getManufacturer();
        if (SdkUtils.isHuaweiOrHonor(manufacturer)) {
            EIDServiceBase eIDAdapter = new HuaweiEidService(appContext, serviceId);

            TeIDStatus status = new TeIDStatus();
            final String strIssuer = manufacturer;
            status.seteIDType(TeIDType.TYPE_ESE);
            status.setIssuer(strIssuer);

            // 设置eIDAbilitiesTag
            TeIDAbilitiesTagResult tagResult = new TeIDAbilitiesTagResult();
            long res_eIDAbilitiesTag = eIDAdapter.getAbilitiesTag(false, tagResult);
            if (TeIDResultCode.RC_00.getIndex() == res_eIDAbilitiesTag) {
                status.seteIDAbilitiesTag(tagResult.tag);

                if (SdkUtils.isEidAvailable(tagResult.tag.getIndex())) { // 取eIDInfo
                    TeIDInfo eIDInfo = new TeIDInfo();
                    long res_eIDInfo = eIDAdapter.getEIDInfo(eIDInfo);
                    if (TeIDResultCode.RC_00.getIndex() == res_eIDInfo) {
                        status.seteIDInfo(eIDInfo);

                        // The marker value tells findOneService to build this adapter directly
                        // instead of binding a package.
                        pkgNameByIssuer.put(SdkUtils.makeKey(strIssuer, eIDInfo.getIdcarrier()), "huawei_wallet");

                    } else {
                        status.seteIDInfo(null);
                    }
                }
            } else {
                // The status is still added, with a null tag, as appendStatus does.
                Logger.log("geteIDAbilitiesTag失败 = " + eIDAdapter.getLastError());
                status.seteIDAbilitiesTag(null);
            }

            eIDStateList.statusList.add(status);
        }

        checkServiceStatusList(manufacturer, serviceId, serviceTarget, eIDStateList);
    }

    /**
     * 解绑当前已连接的eID移动服务
     */
    public void unlinkService() {
        synchronized (this) {
            Logger.log("unlinkeIDService BEGIN connected = " + connected);
            // When connected is false, for example after a disconnect callback or a timed-out
            // bind, nothing is unbound and the binder fields are left alone.
            if (connected) {
                Context localContext = appContext.getApplicationContext();

                if (null != engine) {
                    Logger.log("unlinkeIDService unbindService - engineConnection");
                    localContext.unbindService(engineConnection);
                    engine = null;
                } else if (null != signEngine) {
                    Logger.log("unlinkeIDService unbindService - serviceConnection");
                    localContext.unbindService(signConnection);
                    signEngine = null;
                } else if (null != payEngine) {
                    Logger.log("unlinkeIDService unbindService - payServiceConnection");
                    localContext.unbindService(payConnection);
                    payEngine = null;
                }

                connected = false;
                Logger.log("unlinkeIDService unbindService END");
            } else {
                Logger.log("unlinkeIDService END connected is false");
            }
        }
    }

    /**
     * 根据当前eID信息构造认证数据，并按策略确定界面环境
     * 
     * @param serviceTarget
     *            所使用的信道，用于错误信息
     * @param chatType
     *            指令类型
     * @param policy
     *            界面环境选择策略（AUTO、TEE或REE）
     * @param command
     *            用于接收构造的指令数据
     * @return 处理结果
     */
    public long prepareAuthData(String serviceTarget, int chatType, GuiEnvTypeSelectPolicy policy, StringResult command) {
        TeIDInfo eIDInfo = new TeIDInfo();
        // 获取身份识别码、用户协议版本、uiEnvMode等信息（由eID移动服务提供）
        long res_eIDInfo;
        synchronized (this) {
            res_eIDInfo = eidAdapter.getEIDInfo(eIDInfo);
        }

        if (TeIDResultCode.RC_00.getIndex() != res_eIDInfo) {
            // For example, target "ese", adapter error "busy" and code 5 give "ese->busy(5)".
            String tmpLastError = serviceTarget + "->" + eidAdapter.getLastError() + "(" + res_eIDInfo + ")";
            setLastError(tmpLastError);
            return TeIDResultCode.RC_02.getIndex();
        }

        byte[] data;
        String carrierLabel;
        String idcarrier = eIDInfo.getIdcarrier();
        Logger.log("idcarrier = \"" + idcarrier + "\"");
        if (TextUtils.isEmpty(idcarrier)) { // 参数错误
            String tmpLastError = serviceTarget + "->idcarrier为空";
            setLastError(tmpLastError);
            return TeIDResultCode.RC_02.getIndex();
        }

        String eIDAgreeVersion = eIDInfo.getAgreeVersion();
        Logger.log("agreeVersion = \"" + eIDAgreeVersion + "\"");
        // A non-empty agree version other than "00" means a 122-byte carrier label is expected. An
        // empty or "00" version means an 8-byte carrier ID. A null version fails both equals
        // checks and so takes the label branch.
        if (!"".equals(eIDAgreeVersion) && !"00".equals(eIDAgreeVersion)) {
            // A hex string is decoded directly; anything else is treated as Base64. For example,
            // 244 hex characters give 122 bytes, and 16 hex characters give 8 bytes.
            if (ByteUtils.isHexString(idcarrier)) {
                carrierLabel = idcarrier;
                data = ByteUtils.hexToBytes(carrierLabel);
            } else {
                data = ByteUtils.decodeBase64(idcarrier);
                // A null result from decodeBase64 means the text could not be decoded.
                if (null == data) {
                    String tmpLastError = serviceTarget + "->对carrierLabel进行base64解码失败";
                    setLastError(tmpLastError);
                    return TeIDResultCode.RC_02.getIndex();
                }
            }
            Logger.log("carrierLabel length = " + data.length);
            // The length must be exact; 121 or 123 bytes are both rejected.
            if (data.length != 122) {
                String tmpLastError = serviceTarget + "->carrierLabel长度无效";
                setLastError(tmpLastError);
                return TeIDResultCode.RC_02.getIndex();
            }
        } else {
            if (ByteUtils.isHexString(idcarrier)) {
                carrierLabel = idcarrier;
                data = ByteUtils.hexToBytes(carrierLabel);
            } else {
                data = ByteUtils.decodeBase64(idcarrier);
                if (null == data) {
                    String tmpLastError = serviceTarget + "->对carrierID进行base64解码失败";
                    setLastError(tmpLastError);
                    return TeIDResultCode.RC_02.getIndex();
                }
            }
            Logger.log("carrierID length = " + data.length);
            if (data.length != 8) {
                String tmpLastError = serviceTarget + "->carrierID长度无效";
                setLastError(tmpLastError);
                return TeIDResultCode.RC_02.getIndex();
            }
        }

        String guiEnvTypeChecked = eIDInfo.getGuiEnvType();
        Logger.log("guiEnvTypeChecked = \"" + guiEnvTypeChecked + "\"");
        if (TextUtils.isEmpty(guiEnvTypeChecked)) {
            String tmpLastError = serviceTarget + "->TeIDInfo#guiEnvType为空";
            setLastError(tmpLastError);
            return TeIDResultCode.RC_02.getIndex();
        }

        // With AUTO, "01" selects TEE and "02" or "03" select REE. Any other type leaves
        // guiEnvPolicy unchanged and still succeeds. With any other policy, TEE wins when the
        // policy is TEE or the device reports "01", so an REE policy on an "01" device ends up as
        // TEE.
        GuiEnvTypeSelectPolicy target = GuiEnvTypeSelectPolicy.TYPE_AUTO;
        if (target == policy) {
            if ("01".equals(guiEnvTypeChecked)) {
                // 设备有TEE，走TEE，应用也要走"TEE"
                guiEnvPolicy = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_TEE.getValue(), 10);
            } else if ("02".equals(guiEnvTypeChecked) || "03".equals(guiEnvTypeChecked)) {
                // 设备无TEE，走REE，应用也要走"REE"
                guiEnvPolicy = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_REE.getValue(), 10);
            }
        } else {
            target = GuiEnvTypeSelectPolicy.TYPE_TEE;
            if (target == policy || "01".equals(guiEnvTypeChecked)) {
                guiEnvPolicy = Integer.parseInt(target.getValue(), 10);
            } else {
                // REE is used when the policy is REE or the type is "02"; an REE policy with "03"
                // also gets REE.
                target = GuiEnvTypeSelectPolicy.TYPE_REE;
                if (target == policy || "02".equals(guiEnvTypeChecked)) {
                    guiEnvPolicy = Integer.parseInt(target.getValue(), 10);
                } else {
                    // Reached only with a policy that is neither AUTO, TEE nor REE, and a type
                    // other than "01" or "02".
                    String tmpLastError = serviceTarget + "->" + policy + "策略不支持";
                    setLastError(tmpLastError);
                    return TeIDResultCode.RC_02.getIndex();
                }
            }
        }

        SignCmdBuilder builder = new SignCmdBuilder();
        // The chat types are added before the carrier bytes: first the default type, then the
        // caller's chatType.
        String cmdData = builder.addDefaultChatType().addChatType(chatType).addBytes(data).build();
        command.data = cmdData;
        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 构造带手机号码的短信指令数据
     * 
     * @param phone
     *            手机号码
     * @return 构造的指令数据
     */
    public String buildSmsPacket(String phone) {
        Logger.log("prepareSmsPacket - mobileNo = \"" + phone + "\"");

        SignCmdBuilder builder = new SignCmdBuilder();
        String cmdData = builder.addDefaultChatType().addChatType(2).addMobileNo(phone).build();

        return cmdData;
    }

    /**
     * 构造指令类型为1的指令数据
     * 
     * @return 构造的指令数据
     */
    public String buildPacket() {
        SignCmdBuilder builder = new SignCmdBuilder();
        String cmdData = builder.addDefaultChatType().addChatType(1).build();
        return cmdData;
    }

    /**
     * 返回最近一次记录的错误说明
     * 
     * @return 最近一次记录的错误说明
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * 设置错误说明
     * 
     * @param lastError
     *            错误说明
     */
    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
