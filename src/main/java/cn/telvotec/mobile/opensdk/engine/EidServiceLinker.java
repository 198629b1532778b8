/*
 * Finds and binds an eID service for the SDK, then builds command packets and carrier-label
 * requests around it. linkService first tries a built-in eSE provider on Huawei or Honor devices.
 * If that gives no hit, it falls back to checkService, which walks sorted app entries and binds
 * each listed package's service classes in turn, blocking on a shared latch until the bind
 * callback stores a stub. selectChannel wraps that stub in an EIdAdapter, reads its abilities and,
 * on a hit, records the chosen app in preferences. The selected adapter, channel name and
 * abilities stay in singleton fields for later calls such as prepareIdcarrierPacket, and lastError
 * holds the outcome of the latest step.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.eid.service.AbilityHolder;
import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.http.NetworkChecker;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.defines.CardInfo2;
import cn.telvotec.mobile.opensdk.eid.service.EidEngineAdapter;
import cn.telvotec.mobile.opensdk.eid.service.EidServiceImpl;
import cn.telvotec.mobile.opensdk.eid.service.HuaweiEidProvider;
import cn.telvotec.mobile.opensdk.eid.service.PayServiceEidProvider;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import cn.telvotec.mobile.opensdk.spl.AppEntry;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance per process, so every caller sees the same stubs, adapter, channel and error
 * text, and a new link overwrites what an earlier one left.
 */
public class EidServiceLinker {
    private static final String TAG = "cn.telvotec.mobile.opensdk.b.e.f";

    /**
     * volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a non-null reference to a partly constructed object.
     */
    private static volatile EidServiceLinker instance = null;

    /**
     * Each stub field is written only by its own connection callback. selectChannel prefers
     * payService, then service, then engine, while unlinkService checks them in the reverse order.
     */
    private IeIDSignEngine payService = null;
    private cn.telvotec.service.IeIDSignEngine service = null;
    private IeIDEngine engine = null;

    /**
     * Adapter chosen by linkService or selectChannel. prepareIdcarrierPacket dereferences it, so a
     * link must have set it first.
     */
    private EIdAdapter seChannel = null;

    private Context context = null;
    /**
     * serviceId and createNow come from setServiceConfig and are read by linkService; until then
     * they are "" and false.
     */
    private String serviceId = "";
    private boolean createNow = false;

    /**
     * One latch serves all three connections, so only one bind can be waited on at a time; each
     * bind method resets it first.
     */
    private EngineLatch connectionWaiter = null;
    /**
     * Holds openEngine's result from the last connect callback and is cleared on disconnect or by
     * unlinkService, which unbinds only while it is true.
     */
    private boolean connected = false;
    /**
     * Set only when an auth selection hits: true when the eID is available, false when it is
     * chosen only because createNow is set.
     */
    private boolean eidAvailable = false;
    private String lastError;
    /**
     * Stays "" unless an auth selection hits; then it takes the entry's channel, or "ese" for the
     * built-in provider.
     */
    private String channel = "";
    /**
     * Abilities value from the last successful checkEidAvailable, tested through the SdkUtils
     * predicates; linkService resets it to 0.
     */
    private long abilities;

    private ServiceConnection payConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Logger.log("payServiceConnection - onServiceConnected");

            payService = IeIDSignEngine.Stub.asInterface(binder);
            // The bind method waiting in blockUntilOpen depends on this openEngine call to stop
            // waiting before it times out; connected takes its result.
            connected = connectionWaiter.openEngine();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.log("payServiceConnection - onServiceDisconnected");
            connected = false;
            // A disconnect clears connected and releases the latch but leaves payService set, so a
            // later selectChannel can still wrap this stub.
            connectionWaiter.releaseEngine();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Logger.log("serviceConnection - onServiceConnected");

            // Same handshake as payConnection, but the stub goes into service.
            service = cn.telvotec.service.IeIDSignEngine.Stub.asInterface(binder);
            connected = connectionWaiter.openEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.log("serviceConnection - onServiceDisconnected");
            connected = false;
            connectionWaiter.releaseEngine();
        }
    };

    private ServiceConnection engineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Logger.log("engineConnection - onServiceConnected");

            // Same handshake as payConnection, but the stub goes into engine.
            engine = IeIDEngine.Stub.asInterface(binder);
            connected = connectionWaiter.openEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.log("engineConnection - onServiceDisconnected");
            connected = false;
            connectionWaiter.releaseEngine();
        }
    };

    private EidServiceLinker(Context context) {
        // Keeping the application context rather than the caller's lets the long-lived singleton
        // avoid pinning an Activity.
        this.context = context.getApplicationContext();
        this.connectionWaiter = new EngineLatch();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static EidServiceLinker getInstance(Context context) {
        if (instance == null) {
            synchronized (EidServiceLinker.class) {
                if (instance == null) {
                    instance = new EidServiceLinker(context);
                }
            }
        }

        return instance;
    }


    /**
     * Returns true on an auth hit (eID available, or not available with createNow set) or on
     * app_req_code with digital ID support. It returns false when no stub is set, the availability
     * check fails, or the abilities fit neither case. The createNow and channel parameters shadow
     * the fields of the same name.
     */
    private boolean selectChannel(String serviceId, String usedFor, boolean createNow, String appName, String pkgName, String serviceName, String priority, String channel) {
        if (payService != null) {
            seChannel = new PayServiceEidProvider(payService, serviceId);
        } else if (service != null) {
            seChannel = new EidServiceImpl(service, serviceId);
        } else if (engine != null) {
            seChannel = new EidEngineAdapter(engine, serviceId);
        }

        // Reached as null only when no stub is set and no earlier adapter is left in seChannel.
        if (seChannel == null) {
            return false;
        }

        PrefStore preference = PrefStore.getInstance(context);
        // Cleared before the check, so a rejected selection leaves the channel name empty.
        this.channel = "";
        AbilityHolder abilityHolder = new AbilityHolder();
        // abilities is updated only when the check succeeds; on failure it keeps its earlier
        // value.
        if (seChannel.checkEidAvailable(abilityHolder) == TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            abilities = abilityHolder.abilitiesTag.getIndex();

            if (usedFor.equals("auth")) {
                if (SdkUtils.isEidAvailable(abilities)) {
                    this.channel = channel;
                    eidAvailable = true;
                    preference.putString("SP_HIT_APP_NAME", appName);
                    preference.putString("SP_HIT_PKG_NAME", pkgName);
                    preference.putString("SP_HIT_SERVICE_NAME", serviceName);
                    // parseInt throws NumberFormatException for a non-numeric priority, and
                    // nothing here catches it, so the exception leaves checkService.
                    preference.putInt("SP_HIT_PRIORITY", Integer.parseInt(priority));
                    preference.putString("SP_HIT_CHANNEL", channel);
                    preference.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                    preference.putLong("SP_HIT_EID_ABILITIES_TAG", abilities);

                    return true;
                } else if (SdkUtils.isNotAvailable(abilities) && (createNow)) {
                    this.channel = channel;
                    eidAvailable = false;
                    preference.putString("SP_HIT_APP_NAME", appName);
                    preference.putString("SP_HIT_PKG_NAME", pkgName);
                    preference.putString("SP_HIT_SERVICE_NAME", serviceName);
                    preference.putInt("SP_HIT_PRIORITY", Integer.parseInt(priority));
                    preference.putString("SP_HIT_CHANNEL", channel);
                    preference.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                    preference.putLong("SP_HIT_EID_ABILITIES_TAG", abilities);

                    return true;
                }
            } else if (usedFor.equals("app_req_code") && SdkUtils.isDigitalIdSupported(abilities)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the latch, binds with BIND_AUTO_CREATE and blocks until engineConnection opens it. It
     * returns true on connect with lastError cleared, and false with lastError set on timeout or
     * when bindService refuses.
     */
    private boolean bindEngineService(String pkgName, String className) {
        Logger.log("bindeIDEngineService - pkgName = " + pkgName);
        Logger.log("bindeIDEngineService - className = " + className);

        // The reset has to come before bindService, so that latch state left by an earlier bind
        // cannot satisfy this wait.
        connectionWaiter.reset();

        Context appContext = context.getApplicationContext();

        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        if (appContext.bindService(intent, engineConnection, Context.BIND_AUTO_CREATE)) {
            Logger.log("bindeIDEngineService - block...");

            // On timeout the latch is released and the pending binding is dropped, so a late
            // callback is not kept bound.
            if (!connectionWaiter.blockUntilOpen()) {
                Logger.log("bindeIDEngineService - timeout");
                connectionWaiter.releaseEngine();
                appContext.unbindService(engineConnection);
                String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(err);
                setLastError(err);
                return false;
            }
            // The latch is released, but the stub stays set and connected stays true until
            // unlinkService runs.
            connectionWaiter.releaseEngine();

            Logger.log("bindeIDEngineService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");

            setLastError("");
            return true;
        } else {
            // bindService returned false, so there is no binding to undo; only the latch is
            // released.
            connectionWaiter.releaseEngine();

            String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
            Logger.log(err);
            setLastError(err);
            return false;
        }
    }

    /**
     * Same steps as bindEngineService, but through serviceConnection, so a connect stores the stub
     * in service.
     */
    private boolean bindIdService(String pkgName, String className) {
        Logger.log("bindeIDService - pkgName = " + pkgName);
        Logger.log("bindeIDService - className = " + className);

        connectionWaiter.reset();

        Context appContext = context.getApplicationContext();

        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        if (appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.log("bindeIDService - block...");

            if (!connectionWaiter.blockUntilOpen()) {
                Logger.log("bindeIDService - TIMEOUT");
                connectionWaiter.releaseEngine();
                appContext.unbindService(serviceConnection);
                String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(err);
                setLastError(err);
                return false;
            }
            connectionWaiter.releaseEngine();

            Logger.log("bindeIDService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");

            setLastError("");
            return true;
        } else {
            connectionWaiter.releaseEngine();

            String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
            Logger.log(err);
            setLastError(err);
            return false;
        }
    }

    /**
     * Same steps as bindEngineService, but through payConnection, so a connect stores the stub in
     * payService.
     */
    private boolean bindPayService(String pkgName, String className) {
        Logger.log("bindPayService - pkgName = " + pkgName);
        Logger.log("bindPayService - className = " + className);

        connectionWaiter.reset();

        Context appContext = context.getApplicationContext();

        Intent intent = new Intent();
        intent.setClassName(pkgName, className);

        if (appContext.bindService(intent, payConnection, Context.BIND_AUTO_CREATE)) {
            Logger.log("bindPayService - block...");

            if (!connectionWaiter.blockUntilOpen()) {
                Logger.log("bindPayService - TIMEOUT");
                connectionWaiter.releaseEngine();
                appContext.unbindService(payConnection);
                String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
                Logger.log(err);
                setLastError(err);
                return false;
            }
            connectionWaiter.releaseEngine();

            Logger.log("bindPayService - 绑定eID移动服务（所在包名=" + pkgName + "）成功");

            setLastError("");
            return true;
        } else {
            connectionWaiter.releaseEngine();

            String err = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
            Logger.log(err);
            setLastError(err);
            return false;
        }
    }

    /**
     * Each shorter overload passes "" for the missing parts, so only the result code's meaning is
     * stored.
     */
    private String describeResult(long errCode)
    {
        return describeResult(errCode, "");
    }

    private String describeResult(long errCode, String errDetail)
    {
        return describeResult(errCode, errDetail, "");
    }

    /**
     * Builds and stores lastError from the code's meaning. No detail gives "M", detail only gives
     * "M(D)", and detail with channel gives "M(C->D)"; for example detail "timeout" and channel
     * "ESE" give "M(ESE->timeout)". A channel name without detail is ignored.
     */
    private String describeResult(long errCode, String errDetail, String errChannelName)
    {
        String errMeaning = TeIDResultCode.getEnum(errCode).getMeaning();

        if (TextUtils.isEmpty(errDetail)) {
            lastError = errMeaning;
        } else {
            if (TextUtils.isEmpty(errChannelName)) {
                lastError = errMeaning + "(" + errDetail + ")";
            } else {
                lastError = errMeaning  + "(" + errChannelName + "->" + errDetail + ")";
            }
        }

        return lastError;
    }


    public boolean isEidAvailable() {
        return eidAvailable;
    }

    public EIdAdapter getSeChannel() {
        return seChannel;
    }

    public String getChannelName() {
        return channel;
    }

    public long getAbilities() {
        return abilities;
    }

    /**
     * Both network checks delegate to the NetworkChecker singleton and keep no state here.
     */
    public boolean isHttpReady() {
        return NetworkChecker.getInstance().isReady();
    }

    public boolean isHttpAlive() {
        return NetworkChecker.getInstance().isAlive();
    }

    /**
     * Returns true only when some entry's bound service passes selectChannel. A true result leaves
     * that service bound and its adapter in seChannel; a false result leaves lastError from the
     * last bind attempt.
     */
    public boolean checkService(String manufacturer, String serviceId, String channelTarget, boolean createNow, String usedFor) {
        Logger.log("checkService - manufacturer = " + manufacturer);
        Logger.log("checkService - serviceId = " + serviceId);
        Logger.log("checkService - channelTarget = " + channelTarget);
        Logger.log("checkService - createNow = " + createNow);
        Logger.log("checkService - usedFor = " + usedFor);

        // The returned manager is not kept; the call only makes sure it exists with this context
        // before its static sort is used.
        EidServiceManager.getInstance(context);
        SplManager splManager = SplManager.getInstance(context);

        // A null list means the entries could not be produced, and the check fails without binding
        // anything.
        ArrayList<AppEntry> allServiceInfos = splManager.handleSpl(manufacturer, channelTarget, false);
        if (allServiceInfos == null) {
            Logger.log("checkService - handleSPL failed!");
            return false;
        }

        // Entries are tried in the sorted order, so the first one that passes selectChannel wins.
        EidServiceManager.sortServiceInfos(allServiceInfos);
        boolean attempt = false;
        for (AppEntry entry : allServiceInfos) {
            // The flag is tested before unlinkService, so a selected service is kept bound instead
            // of being released for the next entry.
            if (attempt) {
                break;
            }
            // A service that the previous entry bound but did not select is released, so its
            // stub is not wrapped for this entry's.
            unlinkService();

            String appName = entry.getAppName();
            String eligiblePkgList = entry.getPkgNameList();

            // This is a substring test on the whole package list, so one vivo package marks every
            // package of the entry for the extra pay-service attempt.
            boolean isVivo = false;
            if (eligiblePkgList.contains("com.vivo.wallet")) {
                isVivo = true;
            }

            String channel = entry.getChannel();
            String priority = entry.getPriority();

            // split takes a regex, so the pipe is escaped. "a|b" gives "a" and "b", while an
            // unescaped "|" would split between every character.
            for (String pkgName : eligiblePkgList.split("\\|")) {
                if (isVivo) {
                    String clsName = "cn.telvotec.service.TeIDEngine";
                    // The first class that binds decides the entry: selectChannel runs and the
                    // inner loop ends even if selection fails, so the entry's other classes and
                    // packages are not tried.
                    if (bindEngineService(pkgName, clsName)) {
                        attempt = selectChannel(serviceId, usedFor, createNow, appName, pkgName, clsName, priority, channel);
                        break;
                    } else {
                        // A failed bind is followed by unlinkService, so any stub still marked
                        // connected is released before the next class is tried.
                        unlinkService();
                    }

                    clsName = "cn.telvotec.service.IeIDServiceEngine";
                    if (bindIdService(pkgName, clsName)) {
                        attempt = selectChannel(serviceId, usedFor, createNow, appName, pkgName, clsName, priority, channel);
                        break;
                    } else {
                        unlinkService();
                    }

                    // Only entries flagged as vivo try the pay-service class, and only after both
                    // other classes fail to bind.
                    clsName = "cn.telvotec.service.pay.IeIDServiceEngine";
                    if (bindPayService(pkgName, clsName)) {
                        attempt = selectChannel(serviceId, usedFor, createNow, appName, pkgName, clsName, priority, channel);
                        break;
                    } else {
                        unlinkService();
                    }
                } else {
                    String clsName = "cn.telvotec.service.TeIDEngine";
                    if (bindEngineService(pkgName, clsName)) {
                        attempt = selectChannel(serviceId, usedFor, createNow, appName, pkgName, clsName, priority, channel);
                        break;
                    } else {
                        unlinkService();
                    }

                    clsName = "cn.telvotec.service.IeIDServiceEngine";
                    if (bindIdService(pkgName, clsName)) {
                        attempt = selectChannel(serviceId, usedFor, createNow, appName, pkgName, clsName, priority, channel);
                        break;
                    } else {
                        unlinkService();
                    }
                }
            }
        }

        // seChannel can still hold a rejected adapter or, after the eSE fall-through in
        // linkService, the eSE provider; only a selected channel counts.
        return attempt;
    }

    /**
     * Call before linkService: the service id and createNow flag stored here are read only there.
     */
    public void setServiceConfig(String serviceId, boolean createNow) {
        this.serviceId = serviceId;
        this.createNow = createNow;
    }

    /**
     * Links a service without returning a result. Callers read isEidAvailable, getSeChannel,
     * getChannelName, getAbilities and getLastError afterwards. On Huawei or Honor, with target
     * "ese" or "all", the built-in provider is tried first and a hit returns at once; otherwise
     * the app services are searched through checkService.
     */
    public void linkService(final String channelTarget, String usedFor) {
        Logger.log("linkeIDService - serviceId = \"" + serviceId + "\"");
        Logger.log("linkeIDService - channelTag = \"" + channelTarget + "\"");
        Logger.log("linkeIDService - usedFor = \"" + usedFor + "\"");

        String manufacturer = SdkUtils.getManufacturer();
        // Cleared so that an adapter, or the abilities it reported, from an earlier link is never reused.
        seChannel = null;
        abilities = 0;
        if (SdkUtils.isHuaweiOrHonor(manufacturer)) {
            // 优先尝试SDK内置的eSE通道
            if (channelTarget.equals("ese") || channelTarget.equals("all")) {
                seChannel = new HuaweiEidProvider(context, serviceId);
                PrefStore preference = PrefStore.getInstance(context);
                // Locks this instance, which unlinkService and prepareIdcarrierPacket also lock,
                // while the built-in adapter is queried.
                synchronized (this) {
                    AbilityHolder abilityHolder = new AbilityHolder();
                    if (seChannel.checkEidAvailable(abilityHolder) == TeIDServiceResult.TEID_SUCCESS.getIndex()) {
                        abilities = abilityHolder.abilitiesTag.getIndex();

                        if (usedFor.equals("auth")) {
                            if (SdkUtils.isEidAvailable(abilities)) {
                                channel = "ese";
                                eidAvailable = true;
                                preference.putString("SP_HIT_APP_NAME", "huawei");
                                preference.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                                preference.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                                // No app entry is involved for the built-in provider, so -1 is
                                // stored in place of an entry priority and fixed names fill the
                                // other keys.
                                preference.putInt("SP_HIT_PRIORITY", -1);
                                preference.putString("SP_HIT_CHANNEL", channel);
                                preference.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                                preference.putLong("SP_HIT_EID_ABILITIES_TAG", abilities);
                                return;
                            } else if (SdkUtils.isNotAvailable(abilities) && (createNow)) {
                                channel = "ese";
                                eidAvailable = false;
                                preference.putString("SP_HIT_APP_NAME", "huawei");
                                preference.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                                preference.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                                preference.putInt("SP_HIT_PRIORITY", -1);
                                preference.putString("SP_HIT_CHANNEL", channel);
                                preference.putBoolean("SP_HIT_EID_STATE", eidAvailable);
                                preference.putLong("SP_HIT_EID_ABILITIES_TAG", abilities);
                                return;
                            }
                        } else if (usedFor.equals("app_req_code") && SdkUtils.isDigitalIdSupported(abilities)) {
                            return;
                        }
                    }
                }
            }
        }

        // Reached on other manufacturers, on targets other than "ese" or "all", or when the
        // built-in provider gave no hit.
        boolean isCheck = checkService(manufacturer, serviceId, channelTarget, createNow, usedFor);
        if (isCheck) {
            Logger.log("linkeIDService - 发现eID移动服务");

            // Only auth sets lastError here; for other uses, the "" set by the successful bind
            // remains. On failure lastError keeps whatever the last bind attempt stored.
            if (usedFor.equals("auth")) {
                if (isEidAvailable()) {
                    Logger.log("linkeIDService - 可以用来进行eID认证。");
                    setLastError("");
                } else {
                    Logger.log("linkeIDService - 无法用来进行eID认证。");
                    setLastError("无可用的eID");
                }
            }
        } else {
            Logger.log("linkeIDService - 无可用的eID移动服务");
        }
    }

    /**
     * Holds the instance lock and unbinds only the first non-null stub in the order engine,
     * service, payService, so one call releases one binding. When connected is false it does
     * nothing and leaves the stub fields as they are.
     */
    public void unlinkService() {
        synchronized (this) {
            Logger.log("unlinkeIDService BEGIN connected = " + connected);

            if (connected) {
                Context appContext = context.getApplicationContext();

                if (engine != null) {
                    Logger.log("unlinkeIDService unbindService - engineConnection");
                    appContext.unbindService(engineConnection);
                    engine = null;
                } else if (service != null) {
                    Logger.log("unlinkeIDService unbindService - serviceConnection");
                    appContext.unbindService(serviceConnection);
                    service = null;
                } else if (payService != null) {
                    Logger.log("unlinkeIDService unbindService - payServiceConnection");
                    appContext.unbindService(payConnection);
                    payService = null;
                }

                connected = false;
                Logger.log("unlinkeIDService unbindService END");
            } else {
                Logger.log("unlinkeIDService end connected is false");
            }
        }
    }

    /**
     * Sends the carrier id as {"carrier_id": ...} to the build endpoint. It returns success with
     * the response text, or failure with the network, JSON or HTTP error text.
     */
    public TeID_RespParams requestBuildCarrierLabel(String carrierID) {
        String reqURL = "https://api.service.example/carrier_label/build";

        Logger.log("reqBuildCarrierLabel - reqURL = " + reqURL);
        Logger.log("reqBuildCarrierLabel - carrierID = " + carrierID);

        TeID_RespParams result = new TeID_RespParams();

        // Checking the network first avoids waiting out the 60-second timeouts when no network is
        // up.
        if (!SdkUtils.isNetworkAvailable(context)) {
            String err = "网络不可用";
            result.build(false, err);

            Logger.log("reqBuildCarrierLabel - result = " + err);
            return result;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("carrier_id", carrierID);
        } catch (JSONException e) {
            String err = e.toString();
            result.build(false, err);

            Logger.log("reqBuildCarrierLabel - result = " + err);
            return result;
        }

        String reqParams = json.toString();

        Logger.log("reqBuildCarrierLabel - reqParams = " + reqParams);

        // respRet.more is passed on unchanged in both branches, so callers read either the body or
        // the error from result's text.
        TeID_RespParams respRet = NetworkChecker.getInstance().connectTimeout(60000).readTimeout(60000).post(reqURL, reqParams);
        if (!respRet.isOK) {
            result.build(false, respRet.more);

            Logger.log("reqBuildCarrierLabel - result = " + respRet.more);
        } else {
            result.build(true, respRet.more);
        }

        return result;
    }

    /**
     * Same flow as requestBuildCarrierLabel, but the body is {"carrier_label": ...} and it goes to
     * the decrypt endpoint.
     */
    public TeID_RespParams requestDecryptCarrierLabel(String carrierLabel) {
        String reqURL = "https://api.service.example/carrier_label/decrypt";

        Logger.log("reqDecryptCarrierLabel - reqURL = " + reqURL);
        Logger.log("reqDecryptCarrierLabel - carrierLabel = " + carrierLabel);

        TeID_RespParams result = new TeID_RespParams();

        if (!SdkUtils.isNetworkAvailable(context)) {
            String err = "网络不可用";
            result.build(false, err);

            Logger.log("reqDecryptCarrierLabel - result = " + err);
            return result;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("carrier_label", carrierLabel);
        } catch (JSONException e) {
            String err = e.toString();
            result.build(false, err);

            Logger.log("reqDecryptCarrierLabel - result = " + err);
            return result;
        }

        String reqParams = json.toString();

        Logger.log("reqDecryptCarrierLabel - reqParams = " + reqParams);

        TeID_RespParams respRet = NetworkChecker.getInstance().connectTimeout(60000).readTimeout(60000).post(reqURL, reqParams);
        if (!respRet.isOK) {
            result.build(false, respRet.more);

            Logger.log("reqDecryptCarrierLabel - result = " + respRet.more);
        } else {
            result.build(true, respRet.more);
        }

        return result;
    }

    /**
     * Reads the idcarrier from the SIM router, not from seChannel, and fills result.data only on
     * success. It returns RC_00, or RC_02 with lastError set; usedChannel appears only in the log
     * and the error text.
     */
    public long prepareOmaPacket(StringResult result, String usedChannel) {
        SimEidRouter simRouter = SimEidRouter.getInstance(context);

        long beginMillis = System.currentTimeMillis();
        CardInfo2 cardInfo = new CardInfo2();
        long ret = simRouter.readCardInfo(cardInfo);
        // Any read code other than RC_00 counts as failure, and the router's own error text
        // becomes the detail.
        if (SIMeIDResultCode.RC_00.getIndex() != ret) {
            String last_error = simRouter.getLastError();

            Logger.log("读取eID载体自定义标识失败：" + last_error);

            // For example, usedChannel "SIM" with detail "no card" stores "M(SIM->no card)", where
            // M is the meaning of RC_02.
            describeResult(TeIDResultCode.RC_02.getIndex(), last_error, usedChannel);
            return TeIDResultCode.RC_02.getIndex();
        }
        long endMillis = System.currentTimeMillis();
        Logger.log("[ELAPSE MILLIS] prepareOmaPacket[" + usedChannel + "] - getSIMeIDInfo = " + (endMillis - beginMillis) + " ms ");

        String idcarrierBase64 = cardInfo.idcarrier;
        Logger.log("prepareOmaPacket - idcarrier base64 = \"" + idcarrierBase64 + "\"");

        byte[] idcarrierBytes = ByteUtils.decodeBase64(idcarrierBase64);
        // Packet order: the default chat type, chat type 3, then the decoded idcarrier bytes.
        result.data = new SignCmdBuilder().addDefaultChatType().addChatType(3).addBytes(idcarrierBytes).build();

        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Reads the idcarrier from the selected adapter, so seChannel must be set by a link first. It
     * fills result.data only on success and returns RC_00 or RC_02, reporting errors under the
     * channel name "ESE".
     */
    public long prepareIdcarrierPacket(StringResult result) {
        // 读取eID相关信息
        TeIDInfo teidInfo = new TeIDInfo();
        long ret;
        synchronized(this) {
            ret = seChannel.getEidInfo(teidInfo);
        }
        if (TeIDResultCode.RC_00.getIndex() != ret) {
            // The adapter's message gets the return code in brackets: message "busy" with code 5
            // gives "busy(5)", stored as "M(ESE->busy(5))".
            String last_error = (seChannel.getErrorMessage() + "(" + ret + ")");
            describeResult(TeIDResultCode.RC_02.getIndex(), last_error, "ESE");
            return TeIDResultCode.RC_02.getIndex();
        }

        String idcarrierBase64 = teidInfo.getIdcarrier();
        Logger.log("idcarrier base64 = \"" + idcarrierBase64 + "\"");

        byte[] idcarrierBytes;
        // Hex is tried first, so any string of only hex digits, such as "0A1B" giving bytes 0x0A
        // and 0x1B, is read as hex rather than base64.
        if (ByteUtils.isHexString(idcarrierBase64)) {
            idcarrierBytes = ByteUtils.hexToBytes(idcarrierBase64);
        } else {
            idcarrierBytes = ByteUtils.decodeBase64(idcarrierBase64);

            // A null from the base64 decoder is treated as a decoding failure and returned as
            // RC_02.
            if (idcarrierBytes == null) {
                describeResult(TeIDResultCode.RC_02.getIndex(), "对idcarrier进行base64解码失败", "ESE");
                return TeIDResultCode.RC_02.getIndex();
            }
        }

        // Same layout as the packet in prepareOmaPacket, but with chat type 4.
        result.data = new SignCmdBuilder().addDefaultChatType().addChatType(4).addBytes(idcarrierBytes).build();

        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Builds the default chat type, chat type 2 and the mobile number. The number is logged and
     * passed on without checks, and no error state is touched.
     */
    public String prepareSmsPacket(String mobileNo) {
        Logger.log("prepareSmsPacket - mobileNo = \"" + mobileNo + "\"");

        String smsPacket = new SignCmdBuilder().addDefaultChatType().addChatType(2).addMobileNo(mobileNo).build();
        return smsPacket;
    }

    public String prepareInitPacket() {
        // Just the default chat type and chat type 1, with no payload.
        String initPacket = new SignCmdBuilder().addDefaultChatType().addChatType(1).build();
        return initPacket;
    }

    /**
     * Null until some step sets it; "" means the last step that reports errors succeeded.
     */
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
