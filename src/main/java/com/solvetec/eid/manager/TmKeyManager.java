/*
 * Drives the card from setup to commands. init stores the caller's listener and type list and,
 * unless a setup is still marked done, tries UICC synchronously and then starts OMA, whose outcome
 * arrives later through TmKeyCardCallback. initSmsChannels is the separate ADN/SMS path and needs
 * a Context to create SharedPreferences. Commands go through transApdu, which picks the helper by
 * ChannelType and follows 61XX replies, or through the ATR and fingerprint methods, which run on a
 * new thread and wait on waitCondition for up to 300 seconds. closeChannels undoes all of this and
 * drops the singleton.
 */
package com.solvetec.eid.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.solvetec.eid.bean.CardResult;
import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.callback.ChannelStateListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.FConstant;
import com.solvetec.eid.constant.InsideDataStateCode;
import com.solvetec.eid.constant.ResultStateCode;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.simchannel.imp.SESDefaultHelper;
import com.solvetec.eid.simchannel.imp.SESHelper;
import com.solvetec.eid.simchannel.imp.SESSystemHelper;
import com.solvetec.eid.simchannel.imp.SMSCenOppoHelper;
import com.solvetec.eid.simchannel.imp.SMSHelper;
import com.solvetec.eid.simchannel.imp.SMSIccEFHelper;
import com.solvetec.eid.simchannel.imp.SMSSIDHelper;
import com.solvetec.eid.simchannel.imp.UICCHelper;
import com.solvetec.eid.utils.AppExecutors;
import com.solvetec.eid.utils.FCharUtils;
import com.solvetec.eid.utils.MyRunnable;
import com.solvetec.eid.utils.SystemUtil;
import com.solvetec.eid.utils.TMKeyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Singleton that opens SIM channels (UICC first, then OMA, or ADN/SMS through initSmsChannels),
 * keeps one helper per ChannelType in channelMap and exchanges APDUs with the card. The exchange
 * methods are synchronized, so one caller at a time sets the command and the shared fields, and the
 * apduBusy flag keeps one exchange at a time. A worker thread writes the inherited result,
 * cardResult and exception fields, and the caller reads them after waitCondition opens.
 */
public class TmKeyManager extends TmKeyBase {

    private static final String TAG = "SolvetecEID_TmKeyManager";
    /**
     * Last answer of isOmaSupported; false until it runs.
     */
    private boolean omaSupported = false;
    boolean isInitSimHelper = false;   // 是否 已经 初始化 simHelper 一些信息，后面再次 调用init 再次初始化需要跳过
    boolean omaOpened = false;   // OMA模式是否打开成功
    private static TmKeyManager tmKeyManager;
    private Context context;
    /**
     * Package-visible so TmKeyCardCallback can clear it on a successful OMA open; getDebugLog
     * reads it together with uiccLog.
     */
    static String omaLog = "";
    private static String uiccLog = "";
    /**
     * One condition shared by transApduPart, getAtr and the fingerprint methods: each closes it
     * before starting its worker, the worker opens it in finally, and the caller blocks on it.
     */
    private ConditionVariable waitCondition = new ConditionVariable();
    /**
     * Set by markStart and read by markEnd, which zeroes both, so a markEnd without a markStart
     * logs a total equal to the current time.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean apduBusy = false;   // 指令交互占用标记，防止形成并发操作导致数据串扰
    /**
     * Zero until initSimHelper runs, so before that every check against P treats the device as
     * below P.
     */
    int sdkVersion = 0;  // 系统 SDK 版本
    ChannelStateListener channelListener = null;
    /**
     * The list object passed to init; addChannelType appends to it, so the caller sees each type
     * as it opens.
     */
    private ArrayList<ChannelType> channelTypes;
    /**
     * One helper per ChannelType; ADN/SMS channels are also stored under CHANNEL_OMA, so that key
     * holds whichever of those paths connected.
     */
    HashMap<ChannelType, SimChannel> channelMap;
    /**
     * Filled by initSmsChannels in the order SMSCenOppoHelper, SMSIccEFHelper, SMSSIDHelper,
     * SMSHelper and walked by index.
     */
    private ArrayList<SimChannel> smsHelpers = new ArrayList<>();
    /**
     * Position in smsHelpers, shared by openSmsChannel and findNextChannel; both advance it, and
     * once it reaches smsHelpers.size() every helper has been tried.
     */
    private int currentChannelIndex = 0;
    /**
     * Hex text the worker in transApduPart sends; it is written before the exchange starts because
     * the worker reads it from this field.
     */
    private String lastApdu = "";
    /**
     * Counts data commands rewritten in transApduPart; at 2 the result is replaced and the count
     * is reset.
     */
    private int sendDataCount = 0;
    /**
     * The single callback object handed to every helper this manager creates.
     */
    private CardConnCallback mCardConCallBack = new TmKeyCardCallback(this);

    private TmKeyManager() {
    }

    /**
     * Creates the instance on the first call and again after closeChannels has cleared it; each
     * new instance also rebuilds keyCode from the inherited keyPrefix, keyParts[0] and "99".
     */
    public static TmKeyManager getInstance() {
        TMKeyLog.d(TAG, "getInstace");
        if (tmKeyManager == null) {
            TMKeyLog.e(TAG, "tmKeyManager is null");
            tmKeyManager = new TmKeyManager();
            tmKeyManager.isInitSimHelper = false;
            keyCode = keyPrefix + keyParts[0] + "99";
        }
        return tmKeyManager;
    }

    /**
     * Sets isInitSimHelper before trying anything, so a repeat init during setup does not start a
     * second one. The flag stays true when UICC opened or OMA was started, and onOmaStateChanged
     * clears it when it reports an OMA failure. It is cleared here only when neither path can be
     * tried.
     */
    private void initSimHelper() {
        TMKeyLog.d(TAG, "initOMA");
        this.isInitSimHelper = true;  // 初始化SIM通道后，无论是否成功，该标志立马置 true ，表示初始化过程
        String model = SystemUtil.getMODEL();
        TMKeyLog.d(TAG, "model:" + model);
        sdkVersion = Build.VERSION.SDK_INT;
        TMKeyLog.d(TAG, "initSimHelper>>>sysVersion:" + sdkVersion);
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        TMKeyLog.d(TAG, "initSimHelper>>>targetSDKVersion:" + targetSdkVersion);
        // Only an SDK 28 device running an app that targets 28 or higher turns UICC off; on SDK
        // 29, canOpenUicc keeps its inherited value.
        if (sdkVersion == Build.VERSION_CODES.P && targetSdkVersion >= Build.VERSION_CODES.P) {
            canOpenUicc = false;
        }
        TMKeyLog.d(TAG, "initSimHelper>>>isCanOpenUICC:" + canOpenUicc + ">>>isCanOpenOMA:" + canOpenOma);
        boolean uiccOpenRes = false;
        if (canOpenUicc) {
            uiccOpenRes = initUiccHelper();
        }
        TMKeyLog.d(TAG, "initSimHelper>>>uiccOpenRes:" + uiccOpenRes);
        // OMA is tried only after UICC did not yield a card, and only when the platform or service
        // classes are present.
        if (!uiccOpenRes) {   // UICC Open Failed
            if (canOpenOma && isOmaSupported()) {
                initSesDefaultHelper();
            } else {
                this.isInitSimHelper = false;  // UICC 和 OMA 都不能打开，应该重置为 false ，后续init再打开试试
            }
        }
    }

    /**
     * From P on, one SESSystemHelper is started; below P, SESDefaultHelper and SESHelper are both
     * started with the same callback. Either way the outcome arrives later through
     * onOmaStateChanged, not as a return value.
     */
    private void initSesDefaultHelper() {
        TMKeyLog.d(TAG, "initSESDefaultHelper");
        markStart("initSESDefaultHelper");
        if (sdkVersion >= Build.VERSION_CODES.P) {
            sesSystemHelper = new SESSystemHelper(context, mCardConCallBack);
            sesSystemHelper.initSimHelper();
        } else {
            sesDefaultHelper = new SESDefaultHelper(context, mCardConCallBack);
            sesDefaultHelper.initSimHelper();
            sesHelper = new SESHelper(context, mCardConCallBack);
            sesHelper.initSimHelper();
        }
    }

    /**
     * Returns true only when the UICC helper reports support, opens, and a card is present; that
     * success is reported to the listener right away as type 1. Needs context, channelMap and
     * channelListener from init.
     */
    private boolean initUiccHelper() {
        TMKeyLog.d(TAG, "initUICCHelper");
        markStart("initUICCHelper");
        uiccHelper = new UICCHelper(context, mCardConCallBack);  // 初始化 UICC 模式下使用的对象
        boolean canSupport = uiccHelper.isSupport();  // 判断 是否为 UICC 模式
        boolean canUse = false;
        if (canSupport) {
            canUse = uiccHelper.open();
            TMKeyLog.d(TAG, "isUICC:" + canUse);
            if (canUse) {
                isAdn = false;
                cardConnState = 1;   // UICC 连接成功
                simHelper = uiccHelper;
                // A card already known skips checkSimCard.
                if (hasCard || checkSimCard()) {
                    addChannelType(ChannelType.CHANNEL_UICC);
                    // channelMap and channelListener are created by init, which is the only way
                    // into initSimHelper. Calling this before init would hit null.
                    channelMap.put(ChannelType.CHANNEL_UICC, uiccHelper);
                    uiccLog = "";
                    channelListener.onChannelOpened(true, 1, "UICC");
                } else {
                    // Opened without a card: the helper is closed and the state goes back to 0, so
                    // initSimHelper moves on to OMA.
                    canUse = false;
                    cardConnState = 0;
                    if (simHelper != null) {
                        TMKeyLog.d(TAG, "initUICCHelper>>>simHelper.close>>>" + simHelper);
                        try {
                            simHelper.close();
                        } catch (Exception e) {
                            TMKeyLog.d(TAG, "initUICCHelper>>>simHelper.close>>>Exception:" + e.getMessage());
                        }
                    }
                    simHelper = null;
                }
            }
        } else {   // 不能支持 UICC 模式
            // Dropping the unsupported helper leaves closeChannels nothing to close for UICC.
            uiccHelper = null;
        }
        markEnd("UICC connect end");
        return canUse;
    }

    private long now() {
        return new Date().getTime();
    }

    private void markStart(String msg) {
        startTime = now();
        TMKeyLog.e(TAG, msg + ">>>startTime:" + startTime);
    }

    /**
     * Package-visible so TmKeyCardCallback can time its results against the same startTime.
     */
    final void markEnd(String msg) {
        endTime = now();
        TMKeyLog.e(TAG, msg + ">>>endTime:" + endTime + ">>>totalTime:" + (endTime - startTime));
        startTime = 0;
        endTime = 0;
    }

    /**
     * 向设备发送 APDU 然后 接受返回
     *
     * @param apdu 发送的 APDU 指令
     * @return Result
     */
    private Result transApduPart(final byte[] apdu) {
        TMKeyLog.d(TAG, "transApduPart>>>apdu:" + FCharUtils.showResult16Str(apdu));
        // The upper-case hex form is what gets compared and sent, not the bytes.
        String cApdu = FCharUtils.showResult16Str(apdu).toUpperCase();
        // Outside test mode, a command containing 00CF0000 is rewritten. The hex from index 8 on
        // is read as a length, and a positive length sends 00C00000 followed by
        // FCharUtils.int2HexStr of that length instead, counting the send. For example, 00CF000010
        // gives length 16. A length of 0, or text that is not hex, sends the command unchanged.
        if (!testMode && cApdu.contains("00CF0000")) {
            try {
                int dataLen = Integer.parseInt(cApdu.substring(8), 16);
                if (dataLen > 0) {
                    lastApdu = "00C00000" + FCharUtils.int2HexStr(dataLen);
                    sendDataCount++;
                } else {
                    lastApdu = cApdu;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                lastApdu = cApdu;
            }
        } else {
            lastApdu = cApdu;
        }
        // Busy-waits in 200 ms steps until any other exchange clears the flag.
        while (apduBusy) {   // 等待指令交互完成
            SystemClock.sleep(200);
        }
        apduBusy = true;
        try {
            // Both shared fields are reset first, so nothing from an earlier exchange is read back
            // if the worker fails or times out.
            result = new Result();
            exception = null;
            MyRunnable myRunnable = new MyRunnable() {
                @Override
                public void run() {
                    try {
                        result = sendApdu(lastApdu);
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        TMKeyLog.e(TAG, "==startTmie--->endTime==" + new Date().getTime());
                        waitCondition.open();
                    }
                }
            };
            // Closing resets the condition, so an open left over from an earlier exchange does not
            // end the block below at once. It comes before the worker starts, so the worker's own
            // open is never erased.
            waitCondition.close();
            AppExecutors.getAppExecutors().postScheduledExecutorThread(myRunnable);

            TMKeyLog.e(TAG, "==startTmie==" + new Date().getTime());
            // Waits at most 300000 ms. On timeout the method continues with the empty Result
            // created above, unless the worker has written one by then.
            boolean notTimeOut = waitCondition.block(300 * 1000);
            TMKeyLog.d(TAG, "transApdu>>>notTimeOut:" + notTimeOut);
            apduBusy = false;
            // A worker exception is wrapped and thrown into the catch below, which turns it into a
            // failed Result with code 0004.
            if (exception != null) {
                throw new Exception(exception);
            }
            // The reply is replaced only after a completed exchange that is the second rewritten
            // data command: flag true, message 9502, count back to 0. The first rewritten command
            // returns the card's own reply.
            if (notTimeOut && (!testMode && sendDataCount == 2)) {
                TMKeyLog.d(TAG, "transApdu>>>sendDataResult:" + result.toString());
                result.setFlag(true);
                result.setMessage("9502");
                sendDataCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            recordLog(Thread.currentThread().getStackTrace(), "指令交互异常-->" + e.toString());
            // Cleared again for exceptions raised before the flag was reset above; without this,
            // every later exchange would wait forever in the loop above.
            apduBusy = false;
            return new Result(false, "0004", ResultStateCode.getResult("0004"));
        }
        return result;
    }

    /**
     * With a trace, the message is prefixed with the class and method of element 2, so the trace
     * needs at least three elements; with null, the message is stored as is.
     */
    public static void setOmaLog(StackTraceElement[] stackTraceElements, String msg) {
        if (stackTraceElements == null) {
            omaLog = msg;
        } else {
            omaLog = stackTraceElements[2].getClassName() + ":" + stackTraceElements[2].getMethodName() + ":" + msg;
        }
    }

    /**
     * Same rule as setOmaLog, applied to the UICC log.
     */
    public static void setUiccLog(StackTraceElement[] stackTraceElements, String msg) {
        if (stackTraceElements == null) {
            uiccLog = msg;
        } else {
            uiccLog = stackTraceElements[2].getClassName() + ":" + stackTraceElements[2].getMethodName() + ":" + msg;
        }
    }

    /**
     * getLogType 1 writes the UICC log, 2 writes the OMA log, and any other value drops the
     * message; calling getInstance may create a manager if none exists.
     */
    public static void recordLog(StackTraceElement[] stackTraceElements, String msg) {
        if (getInstance().getLogType() == 1) {
            setUiccLog(stackTraceElements, msg);
        } else if (getInstance().getLogType() == 2) {
            setOmaLog(stackTraceElements, msg);
        }
    }

    /**
     * Returns both logs on two lines when both are set, only the one that is set otherwise, and an
     * empty string when neither is.
     */
    public static String getDebugLog() {
        if (!TextUtils.isEmpty(uiccLog) && !TextUtils.isEmpty(omaLog)) {
            return "UICC日志：" + uiccLog + "\n" + "OMA日志：" + omaLog;
        } else if (!TextUtils.isEmpty(uiccLog)) {
            return "UICC日志：" + uiccLog;
        } else if (!TextUtils.isEmpty(omaLog)) {
            return "OMA日志：" + omaLog;
        }
        return "";
    }

    /**
     * No-op while channelTypes is null, that is before init or after closeChannels, and a type
     * already listed is not added twice.
     */
    void addChannelType(ChannelType channelType) {
        if (channelTypes != null && !channelTypes.contains(channelType)) {
            channelTypes.add(channelType);
        }
    }

    /**
     * 初始化通道环境，尚未初始化 SIM 通道时先尝试 UICC，再尝试 OMA
     *
     * @param context  上下文
     * @param aid      应用 AID
     * @param channels 记录已打开通道类型的列表
     * @param listener 通道打开结果回调
     */
    public void init(Context context, String aid, ArrayList<ChannelType> channels, ChannelStateListener listener) {
        TMKeyLog.d(TAG, "init");
        // Every call replaces the context, listener and type list, clears omaOpened and starts a
        // new empty channelMap, even when the SIM setup below is skipped.
        this.context = context;
        TmKeyBase.selectResponse = "";
        channelTypes = channels;
        channelMap = new HashMap<>();
        channelListener = listener;
        omaOpened = false;
        this.aid = aid;
        // Outside test mode the aid argument is replaced by SimChannel.AID_NXY, so the given aid
        // only applies in test mode.
        if (!testMode) {
            this.aid = SimChannel.AID_NXY;
        }
        SimChannel.setAID(this.aid);
        omaLog = "";
        uiccLog = "";
        atrResult = new CardResult();
        TMKeyLog.d(TAG, "isInitSimHelper:" + isInitSimHelper);
        // Helpers are built only when no setup is marked, so a second init after a successful one
        // keeps the open helpers and does not reopen them.
        if (!isInitSimHelper) {
            initSimHelper();
        }
    }

    /**
     * 判断手机是否支持 OMA 相关类，运行前需先执行 init()
     *
     * @return 是否支持
     */
    public boolean isOmaSupported() {
        try {
            // From P on, only the platform android.se.omapi classes are checked. Below P, the
            // org.simalliance.openmobileapi.service package must be installed and two of its
            // classes must load. A missing package or class gives false.
            if (sdkVersion >= Build.VERSION_CODES.P) {
                Class.forName("android.se.omapi.SEService");
                Class.forName("android.se.omapi.SEService$OnConnectedListener");
                TMKeyLog.d(TAG, "SEService$OnConnectedListener is exist");
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0);
                String versionName = packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                // This condition only decides whether the version is logged.
                if (versionName != null || versionCode != null) {
                    TMKeyLog.d(TAG, "versionName=" + versionName + ">>>versionCode = " + versionCode);
                }
                Class.forName("org.simalliance.openmobileapi.SEService$CallBack");
                Class.forName("org.simalliance.openmobileapi.service.ISmartcardServiceCallback$Stub");
                TMKeyLog.d(TAG, "SEService$CallBack is exist");
            }
            omaSupported = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            omaSupported = false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            omaSupported = false;
        }
        return omaSupported;
    }

    // 使用ADN模式时 ，必需先执行本方法
    public boolean initSmsChannels(final Context context) {
        this.context = context;
        // SharedPreferences is created once and is needed later by findNextChannel; a null context
        // leaves it unset.
        if (sharedPreferences == null && context != null) {    // 还未实例化
            sharedPreferences = context.getSharedPreferences("fft_sdk_sp_name", Context.MODE_PRIVATE);
        }
        // The list is rebuilt and the index reset on every call, so a repeat call tries the
        // helpers again from the first one.
        smsHelpers.clear();
        smsHelpers.add(new SMSCenOppoHelper(this.context, mCardConCallBack));
        smsHelpers.add(new SMSIccEFHelper(this.context, mCardConCallBack));
        smsHelpers.add(new SMSSIDHelper(this.context, mCardConCallBack));
        smsHelpers.add(new SMSHelper(this.context, mCardConCallBack));
        currentChannelIndex = 0;
        return openSmsChannel();
    }

    /**
     * 依次尝试 ADN / SMS 通道，找到可用且 select 成功的通道后记录下来
     */
    public boolean openSmsChannel() {
        TMKeyLog.d(TAG, "initSmsHelper>>>currentChannelIndex:" + currentChannelIndex + ">>>initADNChannelList.size:" + smsHelpers.size());
        markStart("initSmsHelper");
        while (currentChannelIndex < smsHelpers.size()) {   // 循环尝试可以用的模式
            // Returns true as soon as OMA has connected, since OMA wins over ADN/SMS.
            if (cardConnState == 2) {   // OMA 已连接成功
                TMKeyLog.d(TAG, "initSmsHelper>>>cardConnState == CardConnState.CARDCONN_SUCCESS_OMA");
                return true;
            }
            // When findNextChannel returns true, it leaves the index on the opened helper; when it
            // returns false, it leaves the index at the end of the list, which ends this loop.
            boolean findChannelRes = findNextChannel();
            TMKeyLog.d(TAG, "dealSMSPer>>>findChannelRes:" + findChannelRes);
            if (findChannelRes) {
                boolean checkChannelADNRes = checkSmsChannel();
                TMKeyLog.d(TAG, "dealSMSPer>>>checkChannelADNRes:" + checkChannelADNRes);
                // A channel whose select returns 0 is kept and stored under CHANNEL_OMA, so
                // transApdu reaches it with that type. channelMap must already exist from init.
                if (checkChannelADNRes) {
                    hasCard = true;
                    TMKeyLog.d(TAG, "dealSMSPer>>>cardConnState:" + cardConnState);
                    addChannelType(ChannelType.CHANNEL_OMA);
                    channelMap.put(ChannelType.CHANNEL_OMA, simHelper);
                    return true;
                } else {
                    // A failed select moves past this helper, so the next call to findNextChannel
                    // starts with the one after it.
                    currentChannelIndex++;
                }
            }
        }
        if (currentChannelIndex >= smsHelpers.size()) {   // 各个模式都无法正常打开，则上报错误
            TMKeyLog.d(TAG, "currentChannelIndex is last openDevice failed");
            reportError("0001");
            return false;
        }
        return false;
    }

    /**
     * 发送select指令，验证是否可用
     *
     * @return 是否可用
     */
    public boolean checkSmsChannel() {
        TMKeyLog.d(TAG, "checkChannel>>>cardConnState:" + cardConnState);
        return selectFile(true) == 0;
    }

    /**
     * 查找下一个可以打开的 ADN / SMS 通道
     */
    public boolean findNextChannel() {
        TMKeyLog.d(TAG, "findNextChannel>>>currentChannelIndex:" + currentChannelIndex);
        // Helpers whose isSupport is false are skipped, and an unsupported SMSCenOppoHelper also
        // clears cenOppoSupported. Only an SMSHelper instance is opened; other supported helpers
        // are skipped too.
        while (currentChannelIndex < smsHelpers.size()) {
            TMKeyLog.d(TAG, "findNextChannel>>>while>>>currentChannelIndex:" + currentChannelIndex);
            smsHelper = smsHelpers.get(currentChannelIndex);
            TMKeyLog.d(TAG, "smsHelper:" + smsHelper.getClass().getName());
            if (!smsHelper.isSupport()) {
                TMKeyLog.d(TAG, "findNextChannel>>>isSupport:false");
                if (smsHelper instanceof SMSCenOppoHelper) {
                    cenOppoSupported = false;
                }
                currentChannelIndex++;
            } else {
                TMKeyLog.d(TAG, "findNextChannel>>>isSupport:true");
                if (smsHelper instanceof SMSHelper) {
                    TMKeyLog.d(TAG, "findNextChannel>>>CardSmsVersion:" + serverVer);
                    // These flags are set before open so they are in place whenever
                    // onAdnStateChanged reads isAdn. The phone tag is reset to "tag" in memory
                    // and, with a blocking commit, in SharedPreferences.
                    isAdn = true;
                    isSms = true;
                    phoneTagValid = false;
                    phoneTag = "tag";
                    sharedPreferences.edit().putString("PHONETAGKEY", "tag").commit();  //默认tag初始化
                    boolean openDevice = smsHelper.open();
                    if (openDevice) {
                        TMKeyLog.d(TAG, "openDevice success >>> smsHelper:" + smsHelper.getClass().getName());
                        // If OMA connected while this helper was opening, true is returned without
                        // making the helper the active simHelper.
                        if (cardConnState == 2) {   // OMA 已连接成功
                            TMKeyLog.d(TAG, "findNextChannel>>>cardConnState == CardConnState.CARDCONN_SUCCESS_OMA");
                            return true;
                        }
                        hasCard = true;
                        simHelper = smsHelper;
                        return true;
                    } else {
                        TMKeyLog.d(TAG, "findNextChannel>>>openDevice:false");
                        currentChannelIndex++;
                    }
                } else {
                    TMKeyLog.d(TAG, "findNextChannel>>> current helper is not SMSHelper");
                    currentChannelIndex++;
                }
            }
        }
        if (currentChannelIndex >= smsHelpers.size()) {   // 各个模式都无法正常打开，则上报错误
            TMKeyLog.d(TAG, "currentChannelIndex is last openDevice failed");
            reportError("0001");
            return false;
        }
        return false;
    }

    /**
     * 重置打开设备计数
     */
    public void resetDeviceCount() {
        deviceCount = 0;
    }

    // 在使用完本SDK后，调用此方法关闭各个通道
    public void closeChannels() {
        TMKeyLog.d(TAG, "closeChannel");
        // Resetting these flags makes the next init run the full SIM setup again.
        isInitSimHelper = false;
        hasCard = false;
        cardConnState = 0;
        // Each helper is closed in its own try, so one failing close does not stop the others.
        if (sesDefaultHelper != null) {
            try {
                sesDefaultHelper.close();
            } catch (Exception e) {
                TMKeyLog.d(TAG, "sesDefaultHelper.close>>>Exception:" + e.getMessage());
            }
        }
        if (sesHelper != null) {
            try {
                sesHelper.close();
            } catch (Exception e) {
                TMKeyLog.d(TAG, "sesHelper.close>>>Exception:" + e.getMessage());
            }
        }
        if (sesSystemHelper != null) {
            try {
                sesSystemHelper.close();
            } catch (Exception e) {
                TMKeyLog.d(TAG, "sesSystemHelper.close>>>Exception:" + e.getMessage());
            }
        }
        if (uiccHelper != null) {
            try {
                uiccHelper.close();
            } catch (Exception e) {
                TMKeyLog.d(TAG, "uiccHelper.close>>>Exception:" + e.getMessage());
            }
        }

        sesDefaultHelper = null;
        sesHelper = null;
        simHelper = null;
        uiccHelper = null;
        channelTypes = null;
        channelMap = null;
        // Clearing the singleton makes the next getInstance build a fresh manager. Code still
        // holding this instance sees null channelTypes and channelMap, so transApdu returns its
        // 0001 result.
        tmKeyManager = null;
    }

    /**
     * @param channelType 通道类型
     * @param apdu        要发送的 APDU 指令
     * @return 指令响应信息
     */
    public synchronized Result transApdu(ChannelType channelType, byte[] apdu) {
        // Starts from a failure with code 0001, which is returned as is while channelTypes or
        // channelMap is null.
        result = new Result();
        result.setFlag(false);
        result.setStateCode("0001");
        result.setMessage(ResultStateCode.getResult("0001"));
        if (channelTypes == null) {
            TMKeyLog.d(TAG, "transApdu>>>channelList is null");
            return result;
        }
        if (channelMap == null) {
            TMKeyLog.d(TAG, "transApdu>>>channelMap is null");
            return result;
        }
        if (!channelMap.containsKey(channelType)) {
            TMKeyLog.d(TAG, "transApdu>>>channelMap not containsKey(channelType)");
            result.setStateCode("0005");
            result.setMessage(ResultStateCode.getResult("0005"));
            return result;
        }
        // The chosen helper is written to the shared simHelper field, which stays set after this
        // call returns.
        simHelper = channelMap.get(channelType);
        TMKeyLog.d(TAG, "transApdu>>>simHelper:" + simHelper.getClass().getSimpleName());
        result = transApduPart(apdu);
        // prepareChannel runs after the first exchange and before any reply text is added to
        // revBuffer.
        prepareChannel();
        // Follows 61XX replies: the data before the status word is kept in revBuffer, and 00C00000
        // plus the low status byte fetches the rest. For example, AABB6104 keeps AABB and sends
        // 00C0000004; if the next reply is 112233449000, it is appended whole, giving
        // AABB112233449000. A failed exchange ends the loop and is returned as is.
        while (result.isFlag()) {
            String revData = result.getMessage();
            TMKeyLog.d(TAG, "transApdu>>>revData:" + revData);
            // A reply too short to hold a status word is returned without touching revBuffer.
            if (TextUtils.isEmpty(revData) || revData.length() < 4) {
                return result;
            }
            String sw = revData.substring(revData.length() - 4);
            if (!sw.startsWith("61")) {
                revBuffer.append(revData);
                TMKeyLog.d(TAG, "transApdu>>>revSb:" + revBuffer.toString());
                result.setMessage(revBuffer.toString());
                return result;
            }
            if (revData.length() > 4) {
                revBuffer.append(revData.substring(0, revData.length() - 4));
            }
            String remainLen = sw.substring(2);   // 61XX 中剩余数据长度
            result = transApduPart(FCharUtils.hexString2ByteArray("00C00000" + remainLen));
        }
        return result;
    }

    /**
     * @param channelType 通道类型
     * @return 打开通道时 select 的响应信息
     */
    public byte[] getOpenChannelResponse(ChannelType channelType) {
        // Returns an empty array when init has not run, after closeChannels, or when the type was
        // never opened.
        if (channelTypes == null) {
            TMKeyLog.d(TAG, "getOpenChannelResponse>>>channelList is null");
            return new byte[0];
        }
        if (channelMap == null) {
            TMKeyLog.d(TAG, "getOpenChannelResponse>>>channelMap is null");
            return new byte[0];
        }
        if (!channelMap.containsKey(channelType)) {
            TMKeyLog.d(TAG, "getOpenChannelResponse>>>channelMap not containsKey(channelType)");
            return new byte[0];
        }
        // Switches the shared simHelper to the requested channel, as transApdu does.
        simHelper = channelMap.get(channelType);
        TMKeyLog.d(TAG, "getOpenChannelResponse>>>simHelper:" + simHelper.getClass().getSimpleName());
        // In test mode, the helper's stored select response is returned when a card is known, and
        // its hex is cached in selectResponse. Otherwise selectFile(false) must return 0, and the
        // inherited selectResponse is returned as bytes.
        if (testMode) {
            if (hasCard && simHelper != null) {
                byte[] data = simHelper.getSelectResponse();
                selectResponse = FCharUtils.bytesToHexStr(data);
                return data;
            }
        } else {
            if (selectFile(false) == 0) {
                return FCharUtils.hexString2ByteArray(selectResponse);
            }
        }
        return new byte[0];
    }

    /**
     * 获取卡片 ATR 数据
     *
     * @return data 为卡片 ATR 数据
     */
    public synchronized CardResult getAtr() {
        TMKeyLog.d(TAG, "getAtr");

        // Test mode always answers with code 35 without touching the card.
        if (testMode) {
            cardResult = new CardResult();
            cardResult.setCode(35);
            cardResult.setMessage(FConstant.getCardErrorMsg(35));
            return cardResult;
        }

        // Waits for apduBusy and then holds it for the whole worker run, as transApduPart does.
        while (apduBusy) {   // 等待指令交互完成
            SystemClock.sleep(200);
        }
        apduBusy = true;
        try {
            cardResult = null;
            exception = null;
            // Uses its own thread rather than the shared executor; prepareChannel and the send
            // both run on it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String params = "B236000011";
                        prepareChannel();
                        cardResult = sendApdu(params, true);
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        TMKeyLog.e(TAG, "==startTmie--->endTime==" + new Date().getTime());
                        waitCondition.open();
                    }
                }
            });
            waitCondition.close();
            thread.start();

            TMKeyLog.e(TAG, "==startTmie==" + new Date().getTime());
            boolean notTimeOut = waitCondition.block(300 * 1000);
            TMKeyLog.d(TAG, "getAtr>>>notTimeOut:" + notTimeOut);
            apduBusy = false;
            // A worker exception, or no result at all, such as after a timeout, is thrown into the
            // catch and ends as code 32.
            if (exception != null || cardResult == null) {
                throw new IOException(exception);
            }

            // Only code 0 with a status other than 0x5a is parsed; any other result falls through
            // to the code 32 ending below.
            if (cardResult.getCode() == 0 && cardResult.getStatus() != 0x5a) {
                String revDataStr = cardResult.getData();   //指令响应数据
                TMKeyLog.d(TAG, "getAtr>>>rsStr:" + revDataStr);
                int len = revDataStr.length();
                // Fewer than 4 characters cannot hold a status word, so this returns code 29.
                if (len < 4) {
                    reportError("0004");
                    cardResult.setCode(29);
                    cardResult.setMessage(FConstant.getCardErrorMsg(29));
                    return cardResult;
                }
                String stateCode = revDataStr.substring(len - 4);//状态码
                TMKeyLog.d(TAG, "getAtr>>>stateCode:" + stateCode);
                // A 9000 status returns the reply without its last four characters as the ATR.
                if (stateCode.equals("9000")) {
                    String atrStr = revDataStr.substring(0, len - 4);
                    cardResult.setCode(0);
                    cardResult.setData(atrStr);
                    return cardResult;
                } else if (stateCode.startsWith("61")) {
                    String remainLen = stateCode.substring(2);//长度
                    String front = revDataStr.substring(0, len - 4);
                    String atrStr = getResponseData(remainLen);
                    if (!"".equals(front)) {
                        atrStr = front + atrStr;
                    }
                    cardResult.setCode(0);
                    cardResult.setData(atrStr);
                    return cardResult;
                } else {
                    cardResult.setCode(29);
                    cardResult.setMessage(stateCode + "--->" + InsideDataStateCode.getInsideErrorMsg(stateCode));
                    cardResult.setData(stateCode);
                    return cardResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception or an unparsed result; the flag is cleared again, and code 32
        // is set on the existing result or on a new one.
        apduBusy = false;
        if (cardResult == null) {
            cardResult = new CardResult();
        }
        cardResult.setCode(32);
        cardResult.setMessage(FConstant.getCardErrorMsg(32));
        return cardResult;
    }

    /**
     * 检测 COS 是否支持指纹识别功能
     *
     * @return 是否支持
     */
    public boolean checkFingerSupport() {
        TMKeyLog.d(TAG, "checkFingerSupport");
        // The ATR is also stored in the inherited atrResult.
        atrResult = getAtr();
        TMKeyLog.d(TAG, "checkFingerSupport>>>resCode:" + atrResult.getCode());
        if (atrResult.getCode() != 0) {
            return false;
        }
        String atrStr = atrResult.getData();
        // An ATR shorter than 26 hex characters, or one without the 464654 marker, means no
        // support.
        if (atrStr == null || atrStr.length() < 26) {  //atr长度至少为26位
            TMKeyLog.d(TAG, "checkFingerSupport>>>检测COS获取ATR长度错误");
            return false;
        }
        if (!atrStr.contains("464654")) {
            TMKeyLog.d(TAG, "checkFingerSupport>>>atrStr.contains Tag");
            return false;
        }
        // Characters 10 and 11 after the marker are read as a hex version. For example,
        // 01020304050D gives 0x0D = 13, which passes, while 0C gives 12 and fails. Text that is
        // too short or not hex is caught and gives false.
        String fingerCustom = atrStr.substring(atrStr.indexOf("464654") + 6);
        int version;
        try {
            version = Integer.parseInt(fingerCustom.substring(10, 12), 16);
            TMKeyLog.d(TAG, "checkFingerSupport>>>version:" + version);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return version >= 13;
    }

    /**
     * 获取 COS 随机数和 Mac 值
     *
     * @return data 为随机数
     */
    public synchronized CardResult getFingerRandom() {
        TMKeyLog.d(TAG, "getFingerRandom");
        if (testMode) {
            cardResult = new CardResult();
            cardResult.setCode(35);
            cardResult.setMessage(FConstant.getCardErrorMsg(35));
            return cardResult;
        }
        while (apduBusy) {   // 等待指令交互完成
            SystemClock.sleep(200);
        }
        // Holds apduBusy while one command runs on a new thread, as getAtr does.
        apduBusy = true;
        try {
            cardResult = null;
            exception = null;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String params = "B03900000C";
                        prepareChannel();
                        cardResult = sendApdu(params, true);
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        TMKeyLog.e(TAG, "==startTmie--->endTime==" + new Date().getTime());
                        waitCondition.open();
                    }
                }
            });
            waitCondition.close();
            thread.start();

            TMKeyLog.e(TAG, "==startTmie==" + new Date().getTime());
            boolean notTimeOut = waitCondition.block(300 * 1000);
            TMKeyLog.d(TAG, "getFingerRandom>>>notTimeOut:" + notTimeOut);
            apduBusy = false;
            // Only a result with no exception, code 0 and a status other than 0x5a is parsed.
            // Other outcomes return code 29, or, when no result came back, reach the ending below.
            if (exception == null && cardResult != null) {
                if (cardResult.getCode() == 0 && cardResult.getStatus() != 0x5a) {
                    String recData = cardResult.getData();
                    TMKeyLog.d(TAG, "getFingerRandom>>>recData:" + recData);
                    if (recData.endsWith("9000")) {
                        if (recData == null || recData.length() < 12) {
                            reportError("0004");
                            cardResult.setCode(32);
                            cardResult.setMessage(FConstant.getCardErrorMsg(32));
                            return cardResult;
                        }
                        // The reply is split into data, 8 hex characters of card MAC and the
                        // 4-character status word, and only the data is returned. For a
                        // 28-character reply, the data is characters 0 to 16 and the MAC is 16 to
                        // 24.
                        int recLen = recData.length();
                        String tmRecData = recData.substring(0, recLen - 12);
                        String tmRecMac = recData.substring(recLen - 12, recLen - 4);    //卡片返回的MAC
                        TMKeyLog.d(TAG, "getFingerRandom>>>tmRecData:" + tmRecData + ">>>tmRecMac:" + tmRecMac);
                        cardResult.setCode(0);
                        cardResult.setData(tmRecData);
                        return cardResult;
                    } else {
                        reportError("0004");
                        cardResult.setCode(29);  // 接收数据错误
                        cardResult.setMessage("接收数据错误");
                        return cardResult;
                    }
                } else {
                    reportError("0004");
                    cardResult.setCode(29);  //指令交互失败
                    cardResult.setMessage("指令交互失败");
                    return cardResult;
                }
            } else {
                throw new IOException(exception);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The exception path ends here with code 29.
        apduBusy = false;
        if (cardResult == null) {
            cardResult = new CardResult();
        }
        cardResult.setCode(29);
        cardResult.setMessage("获取签名原文失败");
        return cardResult;
    }

    /**
     * @param format  公钥类型（0、1、2）
     * @param pubKey  输入公钥
     * @param pubMode 公钥模式
     * @return 设置结果
     */
    public synchronized CardResult setFingerPubKey(int format, byte[] pubKey, byte[] pubMode) {
        TMKeyLog.d(TAG, "setFingerPubKey");
        if (testMode) {
            cardResult = new CardResult();
            cardResult.setCode(35);
            cardResult.setMessage(FConstant.getCardErrorMsg(35));
            return cardResult;
        }
        // format must be 0, 1 or 2 and pubKey must be non-null, or code 32 is returned without
        // contacting the card.
        if (format != 0 && format != 1 && format != 2) {
            cardResult = new CardResult();
            cardResult.setCode(32);
            cardResult.setMessage("公钥类型错误");
            return cardResult;
        }
        if (pubKey == null) {
            cardResult = new CardResult();
            cardResult.setCode(32);
            cardResult.setMessage("公钥数据为空");
            return cardResult;
        }

        // The packet body is the key in hex followed by pubMode in hex passed through
        // FCharUtils.hexStr2LV_1.
        String packetData = FCharUtils.bytesToHexStr(pubKey) + FCharUtils.hexStr2LV_1(FCharUtils.bytesToHexStr(pubMode));

        // buildPackets splits the body into commands, given "1" and the format; a null list
        // returns code 5.
        ArrayList<String> fList = buildPackets(packetData, "1", "" + format);
        if (fList == null) {
            TMKeyLog.e(TAG, "数据分包处理错误");
            cardResult = new CardResult();
            cardResult.setCode(5);
            return cardResult;
        }
        // Unlike getAtr, apduBusy is not held across the whole exchange: after one prepareChannel
        // for all packets, the worker takes and clears the flag for each packet in turn.
        try {
            cardResult = null;
            exception = null;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int sendSize = fList.size();
                        TMKeyLog.d(TAG, "sList.size:" + sendSize);
                        prepareChannel();
                        for (int i = 0; i < sendSize; i++) {
                            while (apduBusy) {   // 等待指令交互完成
                                SystemClock.sleep(200);
                            }
                            apduBusy = true;
                            // Each send replaces cardResult, so after the loop it holds only the
                            // reply to the last packet, and that is the reply checked below.
                            cardResult = sendApdu(fList.get(i), true);
                            apduBusy = false;
                        }
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        TMKeyLog.e(TAG, "==startTmie--->endTime==" + new Date().getTime());
                        waitCondition.open();
                    }
                }
            });
            waitCondition.close();
            thread.start();
            TMKeyLog.e(TAG, "==startTmie==" + new Date().getTime());
            boolean notTimeOut = waitCondition.block(300 * 1000);
            TMKeyLog.d(TAG, "setFingerPubKey>>>notTimeOut:" + notTimeOut);
            // Success needs no exception, code 0, a status other than 0x5a and a reply ending in
            // 9000; data is then set to a fixed success text.
            if (exception == null && cardResult != null) {
                if (cardResult.getCode() == 0 && cardResult.getStatus() != 0x5a) {
                    String recData = cardResult.getData();
                    TMKeyLog.d(TAG, "setFingerPubKey>>>recData:" + recData);
                    if (recData.endsWith("9000")) {
                        cardResult.setCode(0);
                        cardResult.setData("设置指纹认证功能成功");
                        return cardResult;
                    } else {
                        reportError("0004");
                        cardResult.setCode(29);  // 接收数据错误
                        cardResult.setMessage("接收数据错误");
                        return cardResult;
                    }
                } else {
                    reportError("0004");
                    cardResult.setCode(29);  //指令交互失败
                    cardResult.setMessage("指令交互失败");
                    return cardResult;
                }
            } else {
                throw new IOException(exception);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The exception path ends here with code 29; apduBusy is cleared in case the worker
        // stopped between taking and clearing it.
        apduBusy = false;
        if (cardResult == null) {
            cardResult = new CardResult();
        }
        cardResult.setCode(29);
        cardResult.setMessage("设置指纹认证功能失败");
        return cardResult;
    }

    /**
     * @param verifyFormat 公钥类型（0、1、2）
     * @param fingerData   FINGER data
     * @return 认证结果
     */
    public synchronized CardResult verifyFinger(int verifyFormat, byte[] fingerData) {
        TMKeyLog.d(TAG, "verifyFinger");
        if (testMode) {
            cardResult = new CardResult();
            cardResult.setCode(35);
            cardResult.setMessage(FConstant.getCardErrorMsg(35));
            return cardResult;
        }
        // verifyFormat must be 0, 1 or 2 and fingerData must be non-null, or code 32 is returned.
        if (verifyFormat != 0 && verifyFormat != 1 && verifyFormat != 2) {
            cardResult = new CardResult();
            cardResult.setCode(32);
            cardResult.setMessage("公钥类型错误");
            return cardResult;
        }
        if (fingerData == null) {
            cardResult = new CardResult();
            cardResult.setCode(32);
            cardResult.setMessage("验证数据为空");
            return cardResult;
        }

        String packetData = FCharUtils.bytesToHexStr(fingerData);

        // The finger data in hex is split by buildPackets with "2" and the format; a null list
        // returns code 5.
        ArrayList<String> fList = buildPackets(packetData, "2", "" + verifyFormat);
        if (fList == null) {
            TMKeyLog.e(TAG, "数据分包处理错误");
            cardResult = new CardResult();
            cardResult.setCode(5);
            return cardResult;
        }
        try {
            cardResult = null;
            exception = null;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int sendSize = fList.size();
                        TMKeyLog.d(TAG, "sList.size:" + sendSize);
                        prepareChannel();
                        // Packets are sent one by one, taking apduBusy for each packet, and only
                        // the last reply stays in cardResult for the check below.
                        for (int i = 0; i < sendSize; i++) {
                            while (apduBusy) {   // 等待指令交互完成
                                SystemClock.sleep(200);
                            }
                            apduBusy = true;
                            cardResult = sendApdu(fList.get(i), true);
                            apduBusy = false;
                        }
                    } catch (Exception e) {
                        exception = e;
                        e.printStackTrace();
                    } finally {
                        TMKeyLog.e(TAG, "==startTmie--->endTime==" + new Date().getTime());
                        waitCondition.open();
                    }
                }
            });
            waitCondition.close();
            thread.start();
            TMKeyLog.e(TAG, "==startTmie==" + new Date().getTime());
            boolean notTimeOut = waitCondition.block(300 * 1000);
            TMKeyLog.d(TAG, "verifyFinger>>>notTimeOut:" + notTimeOut);
            // Uses the same success rule as setFingerPubKey: no exception, code 0, a status other
            // than 0x5a, and a reply ending in 9000.
            if (exception == null && cardResult != null) {
                if (cardResult.getCode() == 0 && cardResult.getStatus() != 0x5a) {
                    String recData = cardResult.getData();
                    TMKeyLog.d(TAG, "verifyFinger>>>recData:" + recData);
                    if (recData.endsWith("9000")) {
                        cardResult.setCode(0);
                        cardResult.setData("指纹认证成功");
                        return cardResult;
                    } else {
                        reportError("0004");
                        cardResult.setCode(29);  // 接收数据错误
                        cardResult.setMessage("接收数据错误");
                        return cardResult;
                    }
                } else {
                    reportError("0004");
                    cardResult.setCode(29);  //指令交互失败
                    cardResult.setMessage("指令交互失败");
                    return cardResult;
                }
            } else {
                throw new IOException(exception);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Exceptions and a missing result end here with code 29.
        apduBusy = false;
        if (cardResult == null) {
            cardResult = new CardResult();
        }
        cardResult.setCode(29);
        cardResult.setMessage("指纹认证失败");
        return cardResult;
    }

}
