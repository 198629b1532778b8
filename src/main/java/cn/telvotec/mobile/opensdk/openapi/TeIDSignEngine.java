/*
 * Runs the eID signing flow for an Android app: probing which eID carriers are reachable, reading
 * carrier info, running sign commands and building the signed result packets. One lazily created
 * instance per process owns an embedded-secure-element service link (router), a SIM eID router
 * (simeidRouter) and mutable session fields. eID_GetInfo must succeed first. It picks a channel
 * and records it in chatType (1 NFC, 2 SMS, 3 OMA, 4 ESE, 5 UICC, 255 none), and eID_PerformSign
 * and eID_ParseSignRequiringData then branch on that value. Every public call reports a
 * TeIDResultCode index and rewrites lastError, which eID_GetLastError exposes.
 */
package cn.telvotec.mobile.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.eid.service.EIdAdapter;
import cn.telvotec.mobile.opensdk.eid.engine.EidDataHolder;
import cn.telvotec.mobile.opensdk.command.SignCmdBuilder;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.core.simeid.channel.FftChannel;
import cn.telvotec.mobile.opensdk.defines.CardInfo2;
import cn.telvotec.mobile.opensdk.engine.EidServiceLinker;
import cn.telvotec.mobile.opensdk.engine.SdkUtils;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import cn.telvotec.mobile.opensdk.spl.SplScheduler;
import cn.telvotec.service.defines.TeIDServiceResult;

import java.util.ArrayList;
import java.util.List;

import org.simeid.sdk.defines.SIMeIDChannelSelectPolicy;

/**
 * SDK主类 
 * 
 * 功 能：提供eID相关读取操作及签名相关操作服务。
 *
 */

public class TeIDSignEngine {
	private static final String TAG = TeIDSignEngine.class.getName();
	/**
	 * Tag handed to Logger.setEnabled when logging is switched on or off.
	 */
	private static final String LOG_TAG = "eID-Sign-Engine";
	/**
	 * Application context captured by the Context constructor. It is used to build service ids and
	 * to check NFC support, and it stays null if only the private no-arg constructor runs.
	 */
	private Context context = null;

	/***********************************************************************************
	 * 变 量 定 义
	 *********************************************************************************/

	// SDK主类单例
	private static volatile TeIDSignEngine oneInstance = null;

	// 当前使用的eID读写策略
	private TeIDChannelSelectPolicy eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;

	// 当前使用的通道类型
	private int chatType = 255;

	// 短信认证时需要的手机号码
	private String strMobileNo = "";

	// 当前使用的服务ID，该字段只在AUTO或ESE通道时有效
	private String serviceId = "";

	// 不存在时，是否立即创建
	private boolean createNow = false;

	// 会话关联ID
	private String strRelationId = "";

	// 内部使用的eID适配器
	private EIdAdapter eIDAdapter = null;

	// 内部使用的eID能力
	private long eIDAbilitiesTagIndex = 0;

	// 最后的错误信息
	private String lastError = "";

    // ESE
    private EidServiceLinker router = null;

    // OMA
    private SimEidRouter simeidRouter = null;

	// SPL
	private SplScheduler splHandler = null;

	/***********************************************************************************
	 * 构 造 函 数
	 *********************************************************************************/

	private TeIDSignEngine() {
		// Resets every session field to its "nothing selected" state. chatType 255 is the sentinel
		// that the sign methods and eID_GetUsedChannel reject until eID_GetInfo succeeds.
		eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
		chatType = 255;
		strMobileNo = "";
		serviceId = "";
		createNow = false;
		eIDAdapter = null;
		strRelationId = "";
		lastError = "";
		// The version is logged once per process, because the singleton runs this constructor only
		// once.
		Logger.log("eID SDK VERSION：" + eID_GetVersion());
	}

	/**
	 * Chains to the no-arg constructor first, so the defaults are in place before the routers are
	 * attached.
	 */
	private TeIDSignEngine(Context aContext) {
		this();
		// Keeping the application context rather than the caller's context lets the process-wide
		// singleton outlive the activity that created it. A null aContext throws
		// NullPointerException here.
		context = aContext.getApplicationContext();
		splHandler = new SplScheduler(context);
		// SplScheduler updates start as soon as the singleton is built, before any eID call is
		// made.
		splHandler.startUpdates();
        
        // Both routers are fetched once and shared by every later call. Each method links or opens
        // them as needed and unlinks or releases them before returning.
        router = EidServiceLinker.getInstance(context);
        simeidRouter = SimEidRouter.getInstance(context);
	}

	/***********************************************************************************
	 * 系 统 功 能 - 静 态 方 法
	 *********************************************************************************/

	/**
	 * 打开何关闭SDK日志功能。 <br>
	 * 
	 * @param aIsEnable
	 *            指定是否打开SDK日志功能。 <br>
	 *            true：运行eID SDK时，输出日志。 <br>
	 *            false：运行eID SDK时，不输出日志。 <br>
	 *            <font color="red">出于安全考虑，请在正式版本中禁止打开日志功能。 </font><br>
	 */
	public static void eID_EnableLog(boolean aIsEnable) {
		// One switch drives both the SDK Logger and the FftChannel transport log, so the two
		// always match.
		Logger.setEnabled(aIsEnable, LOG_TAG);
		FftChannel.setLogEnabled(aIsEnable);
	}

	/**
	 * 获取TeIDSignEngine的单实例。 <br>
	 * 
	 * @param aContext
	 *            手机程序的Context。 <br>
	 * @return TeIDSignEngine的单实例。
	 */
	public static TeIDSignEngine eID_GetInstance(Context aContext) {
		// Double-checked locking on the volatile field. Callers after the first skip the lock, and
		// only the first caller's context is used. Later aContext arguments are ignored.
		if (oneInstance == null) {
			synchronized (TeIDSignEngine.class) {
				if (oneInstance == null) {
					oneInstance = new TeIDSignEngine(aContext);
				}
			}
		}
		// Every caller gets the same instance, so session fields such as chatType, serviceId and
		// lastError are shared across all users.
		return oneInstance;
	}

	/**
	 * 获取当前eID SDK的版本号。
	 * 
	 * @return 当前eID SDK的版本号。
	 */
	public static String eID_GetVersion() {
		// Fixed literal, also written to the log by the constructor.
		return "v3.1.15.5-alpha-2021-0223carrierLabel-1";
	}

	/***********************************************************************************
	 * Private - 系 统 功 能 - 内 部 方 法
	 *********************************************************************************/

	private void setLastError(String aDescription) {
		// Stores the text unchanged. The sign methods pass "" here to clear the error after
		// success.
		lastError = aDescription;
	}

	/**
	 * Shortcut with no description. The last overload then stores only the code's meaning.
	 */
	private String buildLastError(long aErrorCode) {
		return buildLastError(aErrorCode, "");
	}

	private String buildLastError(long aErrorCode, String aDescription) {
		return buildLastError(aErrorCode, aDescription, "");
	}

	/**
	 * Formats lastError and also returns it. With meaning M, description D and channel C it yields
	 * "M", "M(D)" or "M(C->D)". The channel is dropped whenever D is empty, so the call (RC_01,
	 * "", "ESE") still gives just "M".
	 */
	private String buildLastError(long aErrorCode, String aDescription, String aChannelName) {
		// The code is looked up in TeIDResultCode even when it came from the SIM router, as in
		// eID_GetInfo's OMA and UICC open failures.
		String strResultCode = TeIDResultCode.getEnum(aErrorCode).getMeaning();
		if (TextUtils.isEmpty(aDescription)) {
			lastError = strResultCode;
		} else if (TextUtils.isEmpty(aChannelName)) {
			lastError = strResultCode + "(" + aDescription + ")";
		} else {
			lastError = strResultCode + "(" + aChannelName + "->" + aDescription + ")";
		}
		return lastError;
	}

	/**
	 * 检测指定的eID通道是否可用。 <br>
	 * 当通道不可用时，具体原因可通过{@link TeIDSignEngine#eID_GetLastError()}获取。 <br>
	 * 
	 * @param selectPolicyList
	 *            需要检测的eID通道列表。 <br>
	 * @param eIDChannelList
	 *            用于填充当前可用的eID通道。 <br>
	 * @return true：至少有一个指定的通道可用时； <br>
	 *         false：其它情况。
	 */
	private boolean channelAvailable(TeIDChannelSelectPolicyList selectPolicyList, TeIDChannelList eIDChannelList) {
		// Stays false on every early exit. It turns true only when at least one requested channel
		// lands in eIDChannelList.
		boolean bResult = false;

		// A null or empty policy list is rejected before the output list is touched, so the
		// caller's earlier content survives.
		if ((null == selectPolicyList) || (null == selectPolicyList.getPolicies()) || (selectPolicyList.getPolicies().isEmpty())) {
			buildLastError(TeIDResultCode.RC_01.getIndex(), "参数policyList无效");
			return bResult;
		}

		if (null == eIDChannelList) {
			buildLastError(TeIDResultCode.RC_01.getIndex(), "参数channelList无效");
			return bResult;
		}

		// The caller's list is always emptied or created, so results from earlier probes never mix
		// with this one.
		if (null != eIDChannelList.channels) {
			eIDChannelList.channels.clear();
		} else {
			eIDChannelList.channels = new ArrayList<TeIDChannel>();
		}

		// The SIM eID is probed only once, before the loop, and only when OMA or UICC was
		// requested. teChannelList then holds whatever channels that open reported.
		boolean bNeedCheckSIMeID = false;
		TeIDChannelList teChannelList = new TeIDChannelList();
		List<TeIDChannelSelectPolicy> policies = selectPolicyList.getPolicies();
		if (policies.contains(TeIDChannelSelectPolicy.CH_OMA)
				|| policies.contains(TeIDChannelSelectPolicy.CH_UICC)) {
			bNeedCheckSIMeID = true;
			// A null policy is passed to openChannel. If the open fails, the flag goes back to
			// false and teChannelList is never read.
			if (TeIDResultCode.RC_00.getIndex() != simeidRouter.openChannel(null, teChannelList)) {
				bNeedCheckSIMeID = false;
			}
			// The SIM channel is closed right after probing, so this method leaves no channel open
			// on that router.
			simeidRouter.closeChannel();
		}

		for (TeIDChannelSelectPolicy handlingPolicy : policies) {
			if (TeIDChannelSelectPolicy.CH_ESE == handlingPolicy) {
				// 检测ESE中的eID是否可用
				serviceId = SdkUtils.makeServiceId(context, serviceId);
				router.setServiceConfig(serviceId, false);
				router.linkService("ese", "auth");
				// Replaces the shared eIDAdapter with the adapter from this link. A later
				// eID_PerformSign on ESE links again anyway.
				eIDAdapter = router.getSeChannel();
				// ESE is listed only when the abilities reported by the linked service pass
				// isEidAvailable.
				if (SdkUtils.isEidAvailable(router.getAbilities()) && policies.contains(handlingPolicy)) {
					if (!eIDChannelList.channels.contains(TeIDChannel.CH_ESE)) {
						eIDChannelList.channels.add(TeIDChannel.CH_ESE);
					}
				}
				// Each ESE probe unlinks at once, so the link never outlasts its own check.
				router.unlinkService();
			}

			// Runs on the first loop pass whatever that pass's policy is, then the flag clears. It
			// adds OMA and UICC only when the SIM router reported them and the caller also asked
			// for them.
			if (bNeedCheckSIMeID) {
				for(TeIDChannel teChannelSelectPolicy : teChannelList.channels){
					if( teChannelSelectPolicy==TeIDChannel.CH_OMA && policies.contains(TeIDChannelSelectPolicy.CH_OMA)){
						if (!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
							eIDChannelList.channels.add(TeIDChannel.CH_OMA);
						}
					}
					if( teChannelSelectPolicy==TeIDChannel.CH_UICC && policies.contains(TeIDChannelSelectPolicy.CH_UICC)){
						if (!eIDChannelList.channels.contains(TeIDChannel.CH_UICC)) {
							eIDChannelList.channels.add(TeIDChannel.CH_UICC);
						}
					}
				}
				
				// Clearing the flag stops the SIM results from being copied again on later passes.
				bNeedCheckSIMeID = false;
			}

			// NFC is judged only by device support. No card is touched.
			if (TeIDChannelSelectPolicy.CH_NFC == handlingPolicy) {
				// 检测设备是否支持NFC功能
				if (SdkUtils.isNfcSupported(context) && policies.contains(handlingPolicy)) {
					if (!eIDChannelList.channels.contains(TeIDChannel.CH_NFC)) {
						eIDChannelList.channels.add(TeIDChannel.CH_NFC);
					}
				}
			}
		}
		// Extra unlink after the loop, run even when no ESE policy was processed.
		router.unlinkService();
		// Channels found means true with lastError cleared. None found means false with RC_0A in
		// lastError.
		if (eIDChannelList.channels.isEmpty()) {
			buildLastError(TeIDResultCode.RC_0A.getIndex());
		} else {
			bResult = true;
			setLastError("");
		}

		return bResult;
	}

	/***********************************************************************************
	 * 签 名 相 关 功 能 - 公 共 方 法
	 *********************************************************************************/

	/**
	 * 获取当前eID的信息。<br>
	 * 
	 * @param aParams
	 *            eID相关接口的调用参数。<br>
	 * @param eIDReqPacket
	 *            eID的请求载体信息。<br>
	 * @return TeIDResultCode TE_RC_00=TE_RC_SUCCESS: 获取成功；其它：获取失败。
	 */
	public long eID_GetInfo(final ReqParams aParams, StringResult eIDReqPacket) {
		// RC_02 is the default failure code. Each branch below replaces it before returning.
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if (null == aParams) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数params为空");
			return rc;
		}
		// The policy is kept in the shared field, so later logging and error texts use it.
		// chatType, not this field, decides what eID_PerformSign does.
		eIDChannelSelectPolicy =aParams.geteIDChannelSelectPolicy();
		Logger.log("eID_GetInfo - eIDChannelSelectPolicy = " + eIDChannelSelectPolicy);
		if (null == eIDChannelSelectPolicy || TeIDChannelSelectPolicy.CH_NONE == eIDChannelSelectPolicy) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数params的eID通道选择策略无效");
			return rc;
		}
		// createNow decides whether ESE and AUTO may call createEid when the secure element is
		// open but holds no eID yet.
		createNow = aParams.isCreateNow();
		Logger.log("checkReqParams - createNow = " + createNow);
		// The raw serviceId is stored here and normalized by makeServiceId further down.
		// eID_PerformSign reuses the normalized value on ESE.
		serviceId = aParams.getServiceId();
		Logger.log("checkReqParams - serviceId = " + serviceId);
		// The mobile number is read and checked only for SMS. Other policies leave strMobileNo as
		// it was.
		if (TeIDChannelSelectPolicy.CH_SMS == eIDChannelSelectPolicy) {
			strMobileNo = aParams.getMobileNo();
			Logger.log("checkReqParams - mobileNo = " + strMobileNo);
			if (!SignCmdBuilder.isValidMobileNo(strMobileNo)) {
				rc = TeIDResultCode.RC_01.getIndex();
				buildLastError(rc, "参数params的手机号无效");
				return rc;
			}
		}
		// Validation order matters: parameter and policy errors are reported before eIDReqPacket
		// is checked.
		if (eIDReqPacket == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数eIDReqPacket为空");
			return rc;
		}
		// 检查不同通道eID信息的有效性
		if (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy || TeIDChannelSelectPolicy.CH_AUTO == eIDChannelSelectPolicy) {
			// ESE and AUTO both need a non-blank serviceId, because the ESE service is configured
			// with it before any probe.
			if (!ByteUtils.isNotBlank(serviceId)) {
				rc = TeIDResultCode.RC_01.getIndex();
				buildLastError(rc, "参数params的serviceId无效");
				return rc;
			} else {
				serviceId = SdkUtils.makeServiceId(context, serviceId);
				// Links the ESE service under purpose "auth". Adapter and abilities are cached in
				// fields for the branches below and for eID_GetInfo's create path.
				router.setServiceConfig(serviceId, createNow);
				router.linkService("ese", "auth");
				eIDAdapter = router.getSeChannel();
				eIDAbilitiesTagIndex = router.getAbilities();
			}
		}

		// Pure ESE fails fast with RC_07 when no usable adapter came back. AUTO carries on so it
		// can fall back to the SIM channels.
		if ((TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy) && !SdkUtils.isEidAdapter(eIDAdapter)) {
			rc = TeIDResultCode.RC_07.getIndex();
			router.unlinkService();
			buildLastError(rc, "无可用的eID", eIDChannelSelectPolicy.toString());
			return rc;
		}

		// 获取载体信息
		if (TeIDChannelSelectPolicy.CH_AUTO == eIDChannelSelectPolicy) {
			// AUTO order is ESE first, then OMA, then UICC, and the first channel that yields a
			// packet wins.
			boolean bSeAvailable = false;

			// AUTO -- ESE
			if (ByteUtils.isNotBlank(serviceId)) {
				if (SdkUtils.isEidAdapter(eIDAdapter)) {
					// ESE 卡已开通并写入eID应用
					if (SdkUtils.isEidAvailable(eIDAbilitiesTagIndex)) {
						// ESE already holds an eID, so the carrier packet is requested straight
						// away.
						rc = router.prepareIdcarrierPacket(eIDReqPacket);
						if (rc == TeIDResultCode.RC_00.getIndex()) {
							bSeAvailable = true;
						}
					}
					// Runs only when the first attempt failed, createNow is true and the abilities
					// mark the eID as not available. createEid is then tried and, on success, the
					// packet is requested again.
					if (!bSeAvailable && createNow && SdkUtils.isNotAvailable(eIDAbilitiesTagIndex)) {
						// ESE 卡未写入eID应用但已开通
						synchronized (this) {
							// Adapter calls are serialized on this instance. The same lock wraps
							// transmit, getEidAppReqCode and getEidInfo in the other methods.
							rc = eIDAdapter.createEid();
						}
						boolean bOpenOK = (TeIDServiceResult.TEID_SUCCESS.getIndex() == rc);

						if (bOpenOK) {// 开通成功
							rc = router.prepareIdcarrierPacket(eIDReqPacket);
							if (rc == TeIDResultCode.RC_00.getIndex()) {
								bSeAvailable = true;
							}
						}
					}

				}

				// The ESE link is dropped before falling back or returning, whatever the outcome.
				router.unlinkService();
			}

			// ESE success records chatType 4 and returns at once. The empty-packet check at the
			// end is not reached on this path.
			if (bSeAvailable) {
				chatType = 4;
				setLastError("");
				rc = TeIDResultCode.RC_00.getIndex();
				return rc;
			}

			// AUTO -- OMA / UICC
			TeIDChannelList seChannelList = new TeIDChannelList();
			// The SIM router picks between OMA and UICC itself. seChannelList reports which ones
			// it opened.
			rc = simeidRouter.openChannel(SIMeIDChannelSelectPolicy.CH_AUTO, seChannelList);
			if (SIMeIDResultCode.RC_00.getIndex() == rc) {
				// OMA is preferred. UICC is tried only when OMA is absent from the list, not after
				// an OMA packet failure.
				if (seChannelList.channels.contains(TeIDChannel.CH_OMA)) {
					rc = router.prepareOmaPacket(eIDReqPacket, "OMA");
					if (rc == TeIDResultCode.RC_00.getIndex()) {
						Logger.log("releaseChannel begin");
						// The SIM channel is released before returning, so the channel is reopened
						// later for signing.
						SdkUtils.releaseChannel(simeidRouter);
						Logger.log("releaseChannel end");
						chatType = 3;
						setLastError("");
						rc = TeIDResultCode.RC_00.getIndex();
						return rc;
					}
				} else if (seChannelList.channels.contains(TeIDChannel.CH_UICC)) {
					rc = router.prepareOmaPacket(eIDReqPacket, "UICC");
					if (rc == TeIDResultCode.RC_00.getIndex()) {
						Logger.log("releaseChannel begin");
						SdkUtils.releaseChannel(simeidRouter);
						Logger.log("releaseChannel end");
						chatType = 5;
						setLastError("");
						rc = TeIDResultCode.RC_00.getIndex();
						return rc;
					}
				}
			}

			// AUTO -- THE END
			StringBuilder sbLastError = new StringBuilder();

			// AUTO ends here when no channel produced a packet. The channel is released even if
			// the open failed.
			Logger.log("releaseChannel begin");
			SdkUtils.releaseChannel(simeidRouter);
			Logger.log("releaseChannel end");

			// Any earlier specific rc is replaced by RC_02, and the reason is a fixed "AUTO not
			// supported" text.
			rc = TeIDResultCode.RC_02.getIndex();
			sbLastError.append("当前设备暂不支持AUTO策略");
			String strErrorInfo = sbLastError.toString();
			buildLastError(rc, strErrorInfo);
			return rc;
		} else if (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy) {
			// Three ESE cases follow: eID available, user cancelled, or not available while
			// createNow is set. Anything else falls through to the generic error below.
			if (SdkUtils.isEidAdapter(eIDAdapter)) {
				if (SdkUtils.isEidAvailable(eIDAbilitiesTagIndex)) {
					rc = router.prepareIdcarrierPacket(eIDReqPacket);
					if (rc != TeIDResultCode.RC_00.getIndex()) {
						router.unlinkService();
						String errorMsg = router.getLastError();
						Logger.log(errorMsg);
						buildLastError(TeIDResultCode.RC_02.getIndex(), errorMsg, eIDChannelSelectPolicy.toString());
						return rc;
					} else {
						chatType =4;
						setLastError("");
						rc = TeIDResultCode.RC_00.getIndex();
						return rc;
					}
				} else if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == eIDAbilitiesTagIndex) {
					// A cancel reported as the abilities value maps to RC_04. The message is taken
					// from the router after the unlink.
					router.unlinkService();
					String errorMsg = router.getLastError();
					Logger.log(errorMsg);
					rc = TeIDResultCode.RC_04.getIndex();
					buildLastError(rc, errorMsg, eIDChannelSelectPolicy.toString());
					return rc;
				} else if (SdkUtils.isNotAvailable(eIDAbilitiesTagIndex) && createNow) {
					// Same create-then-prepare sequence as the AUTO path. Here, though, a failed
					// create returns its own error instead of falling back.
					boolean bOpenOK = false;
					synchronized (this) {
						rc = eIDAdapter.createEid();
					}
					bOpenOK = (TeIDServiceResult.TEID_SUCCESS.getIndex() == rc);

					if (bOpenOK) {
						rc=router.prepareIdcarrierPacket(eIDReqPacket);
						if (rc != TeIDResultCode.RC_00.getIndex()) {
							router.unlinkService();
							String errorMsg = eIDAdapter.getErrorMessage();
							Logger.log(errorMsg);
							buildLastError(TeIDResultCode.RC_02.getIndex(), errorMsg, eIDChannelSelectPolicy.toString());
							return rc;
						} else {
							chatType = 4;
							setLastError("");
							rc = TeIDResultCode.RC_00.getIndex();
							return rc;
						}
					} else {

						// A failed create unlinks first. Cancel maps to RC_04 and any other
						// failure to RC_08 with the adapter's message.
						router.unlinkService();
						if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == rc) {
							String errorMsg = router.getLastError();
							Logger.log(errorMsg);
							rc = TeIDResultCode.RC_04.getIndex();
							buildLastError(rc, errorMsg, eIDChannelSelectPolicy.toString());
							return rc;
						} else {
							String errorMsg = eIDAdapter.getErrorMessage();
							Logger.log(errorMsg);
							rc = TeIDResultCode.RC_08.getIndex();
							buildLastError(rc, errorMsg, "ESE");
							return rc;
						}
					}
				}
			}

			// Reached when the adapter check passes but no case above matched. The adapter's
			// message, if non-empty, is appended in full-width parentheses.
			router.unlinkService();
			StringBuilder sbLastError = new StringBuilder();
			String strErrorMessage = "";
			if (null != eIDAdapter) {
				// getErrorMessage is called twice. An empty result means no parentheses are added
				// at all.
				strErrorMessage = eIDAdapter.getErrorMessage().equals("") ? "" : "（" + eIDAdapter.getErrorMessage() + "）";
			}

			sbLastError.append("当前设备暂不支持ESE eID");
			sbLastError.append(strErrorMessage);

			String strErrorInfo = sbLastError.toString();
			Logger.log(strErrorInfo);
			rc = TeIDResultCode.RC_02.getIndex();
			buildLastError(rc, strErrorInfo, "ESE");
			return rc;
		} else if (TeIDChannelSelectPolicy.CH_OMA == eIDChannelSelectPolicy) {
			// Times only the channel open, and the elapsed milliseconds go to the log.
			long lBegin = System.currentTimeMillis();
			
			TeIDChannelList teChannelList = new TeIDChannelList();
			// Opens OMA specifically. A failure returns the SIM router's own code, not a
			// TeIDResultCode, after releasing the channel.
			long lOpenRc = simeidRouter.openChannel(SIMeIDChannelSelectPolicy.CH_OMA, teChannelList);
			if (SIMeIDResultCode.RC_00.getIndex() != lOpenRc) {
				Logger.log("releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("releaseChannel end");
				// The text comes from simeidRouter.getLastError, prefixed with the code's meaning
				// and the "OMA" channel name.
				buildLastError(lOpenRc, simeidRouter.getLastError(), "OMA");
				return lOpenRc;
			}

			long lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_GetInfo[OMA] - openChannel = " + 
					(lEnd - lBegin) + " ms ");

			// prepareOmaPacket on router fills eIDReqPacket while the SIM channel is still open.
			// The release below happens whether or not it succeeded.
			rc = router.prepareOmaPacket(eIDReqPacket, "OMA");
			
			Logger.log("releaseChannel begin");
			SdkUtils.releaseChannel(simeidRouter);
			Logger.log("releaseChannel end");
			// A failed prepare returns its rc without rewriting lastError. Success sets chatType 3
			// and drops to the final empty-packet check.
			if (rc != TeIDResultCode.RC_00.getIndex()) {
				return rc;
			} else {

				chatType = 3;
				setLastError("");
			}
		} else if (TeIDChannelSelectPolicy.CH_UICC == eIDChannelSelectPolicy) {
			long lBegin = System.currentTimeMillis();
			
			TeIDChannelList teChannelList = new TeIDChannelList();
			long lOpenRc = simeidRouter.openChannel(SIMeIDChannelSelectPolicy.CH_UICC, teChannelList);
			if (SIMeIDResultCode.RC_00.getIndex() != lOpenRc) {
				Logger.log("releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("releaseChannel end");
				buildLastError(lOpenRc, simeidRouter.getLastError(), "UICC");
				return lOpenRc;
			}

			long lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_GetInfo[UICC] - openChannel = " + 
					(lEnd - lBegin) + " ms ");

			rc = router.prepareOmaPacket(eIDReqPacket, "UICC");
			
			Logger.log("releaseChannel begin");
			SdkUtils.releaseChannel(simeidRouter);
			Logger.log("releaseChannel end");
			if (rc != TeIDResultCode.RC_00.getIndex()) {
				return rc;
			} else {

				chatType = 5;
				setLastError("");
			}
		} else if (TeIDChannelSelectPolicy.CH_NFC == eIDChannelSelectPolicy) {
			// NFC only builds an init packet locally. No card or service is contacted here, and
			// signing later goes through eID_ParseSignRequiringData.
			eIDReqPacket.data = router.prepareInitPacket();
			chatType = 1;
			setLastError("");
		} else if (TeIDChannelSelectPolicy.CH_SMS == eIDChannelSelectPolicy) {
			Logger.log("strMobileNo = \"" + strMobileNo + "\"");
			// SMS builds the request packet from the number checked earlier with isValidMobileNo.
			eIDReqPacket.data =  router.prepareSmsPacket(strMobileNo);
			chatType = 2;
			setLastError("");
		}

		// Final guard for OMA, UICC, NFC and SMS: an empty eIDReqPacket.data turns success into
		// RC_02. A chatType left over from an earlier successful call is not reset by failures
		// above.
		if (255 == chatType || TextUtils.isEmpty(eIDReqPacket.data)) {
			rc = TeIDResultCode.RC_02.getIndex();
			String strErrorInfo = "获取eID载体信息为空";
			Logger.log(strErrorInfo);
			buildLastError(rc, strErrorInfo);
		} else {
			rc = TeIDResultCode.RC_00.getIndex();
		}
		
		return rc;
	}

	/**
	 * 调用eID应用，执行当前的签名指令。<br>
	 * 
	 * @param strSignCmd
	 *            eID签名指令包。<br>
	 * @param eIDSignPacket
	 *            eID签名结果包。<br>
	 * @return TeIDResultCode TE_RC_00=TE_RC_SUCCESS: 获取成功；其它：获取失败。
	 */
	public long eID_PerformSign(String strSignCmd, StringResult eIDSignPacket) {
		// The whole sign command is written to the log when logging is enabled.
		Logger.log("eID_PerformSign - signCmd = \"" + strSignCmd + "\"");
		Logger.log("eID_PerformSign - chatType = \"" + chatType + "\"");

		// Default failure code. Only the end of the method, after the switch, returns RC_00.
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if (255 == chatType) {
			// 255 means eID_GetInfo has not yet succeeded in this process, so RC_05 is returned
			// with no description.
			rc = TeIDResultCode.RC_05.getIndex();
			buildLastError(rc);
			return rc;
		}
		// NFC sessions must go through eID_ParseSignRequiringData and the TeIDSignResult overload
		// instead, so this overload refuses them with RC_07.
		if (1 == chatType) {
			rc = TeIDResultCode.RC_07.getIndex();
			buildLastError(rc, "请确认前置调用eID_GetInfo传入的策略不是NFC");
			return rc;
		}
		// The command and the output holder are checked only after the channel state, so a missing
		// eID_GetInfo is reported first.
		if (!ByteUtils.isNotBlank(strSignCmd)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signCmd无效");
			return rc;
		}
		if (eIDSignPacket == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数eIDSignPacket为空");
			return rc;
		}

		// 解析SignCmd数据包
		boolean bOK = true;
		// The builder parses according to chatType, and the same instance later supplies the
		// relation id and the APDU or sign command.
		SignCmdBuilder sigCmdBuilder = new SignCmdBuilder();
		bOK = sigCmdBuilder.parseSignCmd(chatType, strSignCmd);
		if (!bOK) {
			rc = TeIDResultCode.RC_06.getIndex();
			buildLastError(rc, sigCmdBuilder.getMessage());
			return rc;
		}
		// The relation id from the command is stored in the shared field and echoed into every
		// result packet built below.
		strRelationId = sigCmdBuilder.getRelationId();
		Logger.log("eID_PerformSign - strRelationId = \"" + strRelationId + "\"");

		bOK = true;
		// Only 2 to 5 reach this switch, since 1 and 255 were rejected above. A case that
		// completes leaves through the common success return after the switch.
		switch (chatType) {
		// SMS has no local signing step. The result packet just echoes chat type 2 and the
		// relation id.
		case 2: {
			// SMS
			eIDSignPacket.data = new SignCmdBuilder().
					addDefaultChatType().
					addChatType(2).
					addRelationId(strRelationId).
					build();
			
			Logger.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
			break;
		}
		// OMA reopens the SIM channel, sends the APDU, and releases the channel on every exit
		// path.
		case 3: {
			// SIMeID-OMA
			String apdu = sigCmdBuilder.getSignCmd();
			Logger.log("eID_PerformSign - apdu = \"" + apdu + "\"");
			
			long lBegin = System.currentTimeMillis();
			
			StringResult tempResult = new StringResult();
			// On failure isLocalChannelAvailable writes its reason into tempResult.data, which
			// becomes the lastError description.
			bOK = SdkUtils.isLocalChannelAvailable(SIMeIDChannelSelectPolicy.CH_OMA, simeidRouter, tempResult);
			if (!bOK) {
				rc = TeIDResultCode.RC_03.getIndex();
				String strErrorInfo = tempResult.data;
				buildLastError(rc, strErrorInfo, "OMA");
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				return rc;
			}
			
			long lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_PerformSign[OMA] - openChannel = " +  (lEnd - lBegin) + " ms ");

			lBegin = System.currentTimeMillis();
			// The APDU text is hex, so "00A4" becomes the two bytes 0x00 0xA4 before transmission.
			byte[] payload = ByteUtils.hexToBytes(apdu);
			
			StringResult apduResult = new StringResult();
			// A transmit failure maps to RC_03 and carries the SIM router's last error.
			long transmitRc = simeidRouter.sendApduAndGetResponse(payload, apduResult);
			
			if (SIMeIDResultCode.RC_00.getIndex() != transmitRc) {
				rc = TeIDResultCode.RC_03.getIndex();
				
				String strErrorInfo = "执行签名指令失败：" + simeidRouter.getLastError();
				buildLastError(rc, strErrorInfo, "OMA");
				
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				
				return rc;
			}	
			
			lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_PerformSign[OMA] - sendApduAndGetResponse = " + 
					(lEnd - lBegin) + " ms ");
			    
			String signPacket = apduResult.data;
			Logger.log("eID_PerformSign - signPacket = " + signPacket);
			
			// A successful transmit with a null or empty response is still treated as a failed
			// sign (RC_03).
			if ((null == signPacket) || (0 == signPacket.length())) {
				bOK = false;
			}
			
			if (!bOK) {
				rc = TeIDResultCode.RC_03.getIndex();
				String strErrorInfo = "执行签名指令失败：卡片响应为空。";
				buildLastError(rc, strErrorInfo, "OMA");
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				return rc;
			}
			
			Logger.log("eID_PerformSign - signPacket = \"" + signPacket + "\"");
			
			// The channel is released before the packet is built, so the build step holds no card
			// resource.
			Logger.log("eID_PerformSign - releaseChannel begin");
			SdkUtils.releaseChannel(simeidRouter);
			Logger.log("eID_PerformSign - releaseChannel end");

			// 按照签名结果包格式要求，组装数据
			eIDSignPacket.data = new SignCmdBuilder().
					addDefaultChatType().
					addChatType(3).
					addRelationId(strRelationId).
					addSignPacket(signPacket).
					build();

			
			Logger.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
			break;
		}
		// ESE links the service again with the serviceId kept by eID_GetInfo and createNow false,
		// so no eID is created during signing.
		case 4: {
			// eSE
			String signCmd = sigCmdBuilder.getSignCmd();
			Logger.log("eID_PerformSign - signCmd = \"" + signCmd + "\"");

			router.setServiceConfig(serviceId, false);
			router.linkService("ese", "auth");
			eIDAdapter = router.getSeChannel();
			eIDAbilitiesTagIndex = router.getAbilities();

			// A missing adapter or an unavailable eID both report RC_0A. The abilities meaning and
			// raw value are added when TeIDAbilitiesTag knows the value.
			if (!SdkUtils.isEidAdapter(eIDAdapter)) {
				// 未从ESE卡读取到可用的eID
				router.unlinkService();
				Logger.log("eID_PerformSign" + "失败：" + "无可用的eID");
				rc = TeIDResultCode.RC_0A.getIndex();
				String strErrorInfo = "无可用的eID";
				buildLastError(rc, strErrorInfo, "ESE");
				return rc;
			} else {
				if (!SdkUtils.isEidAvailable(eIDAbilitiesTagIndex)) {
					// 未开通
					router.unlinkService();

					String strErrorInfo = "";
					// getEnum can return null for an unknown abilities value. The description then
					// stays empty and lastError holds only RC_0A's meaning.
					if (null != (TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex))) {
						String strAbilitiesTagMessage = TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex).getMeaning();
						strErrorInfo = strAbilitiesTagMessage + "(" + eIDAbilitiesTagIndex + ")";
					}
					Logger.log("eID_PerformSign" + "失败：" + strErrorInfo);

					rc = TeIDResultCode.RC_0A.getIndex(); // eID app is not found.
					buildLastError(rc, strErrorInfo, "ESE");
					return rc;
				}
			}

			rc = 0;
			String signResultData = "";
			EidDataHolder apduResult = new EidDataHolder();
			// Transmission is serialized on this instance, matching the other adapter calls.
			synchronized (this) {
				rc = eIDAdapter.transmit(signCmd, apduResult);
			}
			
			// The link is dropped before the result is inspected, so the error paths below only
			// read the adapter's stored message.
			router.unlinkService();
			
			if (TeIDResultCode.RC_00.getIndex() != rc) {
				// A user cancel maps to RC_04. Every other non-zero result maps to RC_03.
				if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == rc) {
					// 用户取消
					String errorMsg = eIDAdapter.getErrorMessage();
					rc = TeIDResultCode.RC_04.getIndex();
					Logger.log(errorMsg);
					buildLastError(rc, errorMsg, "ESE");
				} else {
					rc = TeIDResultCode.RC_03.getIndex();
					buildLastError(rc, eIDAdapter.getErrorMessage(), "ESE");
				}
				return rc;
			} else {
				// apduResult.value holds the sign response that is wrapped into the chat-type-4
				// packet.
				signResultData = apduResult.value;

				Logger.log("eID_PerformSign - signResultData = \"" + signResultData + "\"");
				
				// 按照签名结果包格式要求，组装数据
				eIDSignPacket.data = new SignCmdBuilder().
						addDefaultChatType().
						addChatType(4).
						addRelationId(strRelationId).
						addSignPacket(signResultData).
						build();
				
				Logger.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
				// This break sits inside the else and the if side returns, so case 4 never falls
				// into case 5.
				break;
			}
		}
		// UICC repeats the OMA sequence with CH_UICC and "UICC" in its error texts.
		case 5: {
			// SIMeID-UICC
			String apdu = sigCmdBuilder.getSignCmd();
			Logger.log("eID_PerformSign - apdu = \"" + apdu + "\"");
			
			long lBegin = System.currentTimeMillis();
			
			StringResult tempResult = new StringResult();
			// As in the OMA case, the reason for an unavailable channel comes back in
			// tempResult.data.
			bOK = SdkUtils.isLocalChannelAvailable(SIMeIDChannelSelectPolicy.CH_UICC, simeidRouter, tempResult);
			if (!bOK) {
				rc = TeIDResultCode.RC_03.getIndex();
				String strErrorInfo = tempResult.data;
				buildLastError(rc, strErrorInfo, "UICC");
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				return rc;
			}
			
			long lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_PerformSign[UICC] - openChannel = " +  (lEnd - lBegin) + " ms ");

			lBegin = System.currentTimeMillis();
			byte[] payload = ByteUtils.hexToBytes(apdu);
			
			StringResult apduResult = new StringResult();
			long transmitRc = simeidRouter.sendApduAndGetResponse(payload, apduResult);
			
			if (SIMeIDResultCode.RC_00.getIndex() != transmitRc) {
				rc = TeIDResultCode.RC_03.getIndex();
				
				String strErrorInfo = "执行签名指令失败：" + simeidRouter.getLastError();
				buildLastError(rc, strErrorInfo, "UICC");
				
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				
				return rc;
			}	
			
			lEnd = System.currentTimeMillis();
			Logger.log("[ELAPSE MILLIS] eID_PerformSign[UICC] - sendApduAndGetResponse = " + 
					(lEnd - lBegin) + " ms ");
			    
			String signPacket = apduResult.data;
			Logger.log("eID_PerformSign - signPacket = " + signPacket);
			
			if ((null == signPacket) || (0 == signPacket.length())) {
				bOK = false;
			}
			
			if (!bOK) {
				rc = TeIDResultCode.RC_03.getIndex();
				String strErrorInfo = "执行签名指令失败：卡片响应为空。";
				buildLastError(rc, strErrorInfo, "UICC");
				Logger.log("eID_PerformSign - releaseChannel begin");
				SdkUtils.releaseChannel(simeidRouter);
				Logger.log("eID_PerformSign - releaseChannel end");
				return rc;
			}
			
			Logger.log("eID_PerformSign - signPacket = \"" + signPacket + "\"");
			
			Logger.log("eID_PerformSign - releaseChannel begin");
			SdkUtils.releaseChannel(simeidRouter);
			Logger.log("eID_PerformSign - releaseChannel end");

			// 按照签名结果包格式要求，组装数据
			eIDSignPacket.data = new SignCmdBuilder().
					addDefaultChatType().
					addChatType(3).
					addRelationId(strRelationId).
					addSignPacket(signPacket).
					build();

			
			Logger.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
			break;
		}
		// Values outside 2 to 5 leave eIDSignPacket.data untouched and still reach the success
		// return.
		default:
			break;
		}

		// Every case that breaks out of the switch succeeds with lastError cleared.
		rc = TeIDResultCode.RC_00.getIndex();
		setLastError("");
		return rc;
	}

	/**
	 * 解析签名指令，获取关联ID及待签名数据。仅NFC使用。 <br>
	 * 
	 * @param signCmd
	 *            eID签名指令包。 <br>
	 * @param signRequiringData
	 *            解析出待签名数据包。 <br>
	 * @return TeIDResultCode TE_RC_00=TE_RC_SUCCESS: 解析成功；其它：解析失败。
	 */
	public long eID_ParseSignRequiringData(String signCmd, SignRequiringData signRequiringData) {
		// The NFC sign flow is in three steps: eID_GetInfo with NFC, this parse, then
		// eID_PerformSign with a TeIDSignResult built by the caller.
		Logger.log("eID_ParseSignRequiringData - signCmd = \"" + signCmd + "\"");
		Logger.log("eID_ParseSignRequiringData - chatType = \"" + chatType + "\"");
		
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if (1 != chatType) {
			// Works only while chatType is 1, so it needs a prior successful NFC eID_GetInfo. The
			// error carries just RC_07's meaning.
			rc = TeIDResultCode.RC_07.getIndex();
			buildLastError(rc);
			return rc;
		}
		if (!ByteUtils.isNotBlank(signCmd)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signCmd无效");
			return rc;
		}
		if (signRequiringData == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signRequiringData为空");
			return rc;
		}

		boolean bOK = true;
		SignCmdBuilder sigCmdBuilder = new SignCmdBuilder();
		// Parsed with chatType 1, so the NFC layout is expected. A parse error is reported as
		// RC_06 with the builder's message.
		bOK = sigCmdBuilder.parseSignCmd(chatType, signCmd);
		if (!bOK) {
			rc = TeIDResultCode.RC_06.getIndex();
			buildLastError(rc, sigCmdBuilder.getMessage());
			return rc;
		}
		
		// 关联会话ID
		String strRelationIdFromSignCmd = sigCmdBuilder.getRelationId();
		Logger.log("eID_ParseSignRequiringData - strRelationIdFromSignCmd = \"" + strRelationIdFromSignCmd + "\"");
		// The relation id is returned to the caller but not stored in strRelationId. The caller
		// must send it back through TeIDSignResult.
		signRequiringData.setRelationId(strRelationIdFromSignCmd);
		
		// 待签名的数据
		String strDataToSignFromSignCmd = sigCmdBuilder.getDataToSign();
		Logger.log("eID_ParseSignRequiringData - strDataToSignFromSignCmd = \"" + strDataToSignFromSignCmd + "\"");
		// The data to sign is handed out as parsed. Signing happens outside this class.
		signRequiringData.setDataToSign(strDataToSignFromSignCmd);
		
		rc = TeIDResultCode.RC_00.getIndex();
		setLastError("");
		return rc;
	}

	/**
	 * 对签名结果进行组包。仅NFC使用。 <br>
	 * 
	 * @param signResult
	 *            eID签名结果，待组为签名结果包。<br>
	 * @param eIDSignPacket
	 *            eID的签名结果。<br>
	 * @return TeIDResultCode TE_RC_00=TE_RC_SUCCESS: 获取成功；其它：组包失败。
	 */
	public long eID_PerformSign(final TeIDSignResult signResult, StringResult eIDSignPacket) {
		// Does not check chatType. It only validates the TeIDSignResult fields and builds a
		// chat-type-1 packet.
		long rc = TeIDResultCode.RC_02.getIndex();

		if (signResult == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult为空");
			return rc;
		}
		if (eIDSignPacket == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数eIDSignPacket为空");
			return rc;
		}

		String relationId = signResult.getRelationId();
		Logger.log("eID_PerformSign - relationId = \"" + relationId + "\"");
		// Each required field is checked in order and the first blank one is named in lastError
		// with RC_01.
		if (!ByteUtils.isNotBlank(relationId)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的关联ID无效");
			return rc;
		}
		String eIDSign = signResult.geteIDSign();
		Logger.log("eID_PerformSign - eIDSign = \"" + eIDSign + "\"");
		if (!ByteUtils.isNotBlank(eIDSign)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDSign无效");
			return rc;
		}
		String eIDSignAlg = signResult.geteIDSignAlg();
		Logger.log("eID_PerformSign - eIDSignAlg = \"" + eIDSignAlg + "\"");
		if (!ByteUtils.isNotBlank(eIDSignAlg)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDSignAlg无效");
			return rc;
		}
		// Only the two listed TeIDSignAlg values pass. Any other non-blank name is rejected as
		// unsupported.
		if (!(eIDSignAlg.equals(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA.getValue())
				|| eIDSignAlg.equals(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2.getValue()))) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDSignAlg不支持");
			return rc;
		}
		String certSN = signResult.geteIDCertSN();
		Logger.log("eID_PerformSign - certSN = \"" + certSN + "\"");
		if (!ByteUtils.isNotBlank(certSN)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDCertSN无效");
			return rc;
		}
		String certIssuer = signResult.geteIDCertIssuer();
		// The normalized issuer serves only for validation. The packet below is built from the raw
		// certIssuer string.
		String normalizedIssuer = ByteUtils.normalizeIssuer(certIssuer);
		Logger.log("eID_PerformSign - certIssuer = \"" + certIssuer + "\"");
		// The issuer must be non-empty both before and after normalization. An issuer that
		// normalizes to "" is rejected.
		if (TextUtils.isEmpty(certIssuer) || TextUtils.isEmpty(normalizedIssuer)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDCertIssuer无效");
			return rc;
		}
		String certIssuerSN = signResult.geteIDCertIssuerSN();
		Logger.log("eID_PerformSign - certIssuerSN = \"" + certIssuerSN + "\"");
		if (!ByteUtils.isNotBlank(certIssuerSN)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数signResult的eIDCertIssuerSN无效");
			return rc;
		}
		
		// 按照签名结果包格式要求，组装数据
		eIDSignPacket.data = new SignCmdBuilder().
				addDefaultChatType().
				addChatType(1).
				addRelationId(relationId).
				addCertificateFields(eIDSignAlg, certSN, certIssuer, certIssuerSN, eIDSign).
				build();
		
		Logger.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
		
		rc = TeIDResultCode.RC_00.getIndex();
		setLastError("");
		return rc;
	}

	/**
	 * 获取 eID SDK最后的错误描述。 <br>
	 * 
	 * @return eID SDK最后的错误描述。
	 */
	public String eID_GetLastError() {
		// Reflects only the most recent call. Success paths clear it with "" and failures
		// overwrite it.
		return lastError;
	}
	
	/**
	 * Maps the chatType recorded by the last successful eID_GetInfo back to a TeIDChannel.
	 */
	public TeIDChannel eID_GetUsedChannel() {
		// Before any successful eID_GetInfo this returns null and sets lastError to RC_0A.
		if (255 == chatType) {
			buildLastError(TeIDResultCode.RC_0A.getIndex(), "请先成功调用eID_GetInfo");
			return null;
		}
		
		TeIDChannel eIDChannel = null;
		// 3 is OMA and 5 is UICC, matching the values eID_GetInfo assigns.
		switch(chatType) {
		case 1: {
			eIDChannel = TeIDChannel.CH_NFC;
			break;
		}
		case 2: {
			eIDChannel = TeIDChannel.CH_SMS;
			break;
		}
		case 3: {
			eIDChannel = TeIDChannel.CH_OMA;
			break;
		}
		case 4: {
			eIDChannel = TeIDChannel.CH_ESE;
			break;
		}
		case 5: {
			eIDChannel = TeIDChannel.CH_UICC;
			break;
		}
		default: {
			break;
		}
		}
		
		setLastError("");
		return eIDChannel;
	}

	/**
	 * 检测eID通道是否可用。主动获取通道信息采用本方法，被动获取通道信息采用{@link TeIDSignEngine#eID_GetInfo}。
	 * <br>
	 *
	 * @param eIDChannelList
	 *            当前可用的eID通道列表。 <br>
	 *
	 * @return true：有通道可用，此时，本方法用具体通道列表信息填充eIDChannelList.channels。 <br>
	 *         false：无通道可用。
	 */
	public boolean eID_ChannelAvailable(TeIDChannelList eIDChannelList) {
		// Active probing covers ESE, OMA, UICC and NFC in that order. SMS and AUTO are never
		// checked here.
		TeIDChannelSelectPolicyList policyList = new TeIDChannelSelectPolicyList();
		policyList.add(TeIDChannelSelectPolicy.CH_ESE).add(TeIDChannelSelectPolicy.CH_OMA)
				.add(TeIDChannelSelectPolicy.CH_UICC).add(TeIDChannelSelectPolicy.CH_NFC);
		// The fixed policy list makes the list-validation errors in channelAvailable unreachable
		// from this entry point.
		return channelAvailable(policyList, eIDChannelList);
	}

	/**
	 * 获取申办数字身份时所需要的请求码。<br>
	 * 
	 * @param aEIDDigId
	 *            申办数字身份时所需要的请求码。<br>
	 * 
	 * @return 接口调用结果，调用成功时，错误码TE_RC_00=TE_RC_SUCCESS；其它为错误码，错误码含义见TE_RC_XX常量。<br>
	 *         出错时，可用{@link TeIDSignEngine#eID_GetLastError()}获取进一步的出错详细原因。 <br>
	 */
	@Deprecated
	public long eID_GeteIDDigId(StringResult aEIDDigId) {
		// Checks for null itself so that the error names the old parameter, then delegates.
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if (aEIDDigId == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			String errorMsg = "参数eIDDigId为空";
			Logger.log("eID_GeteIDDigId" + "失败：" + errorMsg);
			buildLastError(rc, errorMsg);
			return rc;
		}

		// The delegate repeats the null check and does all the work.
		return eID_GeteIDAppReqCode(aEIDDigId);
	}

	/**
	 * 获取申办数字身份时所需要的IDCarrier AppReqCode。<br>
	 * 
	 * @param aEIDAppReqCode
	 *            申办数字身份时所需要的IDCarrier AppReqCode。<br>
	 * 
	 * @return 接口调用结果，调用成功时，错误码TE_RC_00=TE_RC_SUCCESS；其它为错误码，错误码含义见TE_RC_XX常量。<br>
	 *         出错时，可用{@link TeIDSignEngine#eID_GetLastError()}获取进一步的出错详细原因。 <br>
	 */
	public long eID_GeteIDAppReqCode(StringResult aEIDAppReqCode) {
		// RC_02 is the default. Every failure below sets a specific code instead.
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if (aEIDAppReqCode == null) {
			rc = TeIDResultCode.RC_01.getIndex();
			String errorMsg = "参数eIDAppReqCode为空";
			Logger.log("eID_GeteIDAppReqCode" + "失败：" + errorMsg);
			buildLastError(rc, errorMsg);
			return rc;
		}
		// The shared serviceId is normalized again. If no earlier call set it, makeServiceId gets
		// whatever value the field holds.
		serviceId = SdkUtils.makeServiceId(context, serviceId);
		router.setServiceConfig(serviceId, false);
		// Links under purpose "app_req_code" rather than "auth", so the ESE service is opened for
		// request-code retrieval.
		router.linkService("ese", "app_req_code");
		eIDAdapter = router.getSeChannel();
		eIDAbilitiesTagIndex = router.getAbilities();
		
		// No usable adapter reports RC_0E and the link is dropped first.
		if (!SdkUtils.isEidAdapter(eIDAdapter)) {
			// 未从ESE卡读取到可用的eID
			router.unlinkService();
			String errorMsg = "无可用的eID";
			Logger.log("eID_GeteIDAppReqCode" + "失败：" + errorMsg);
			rc = TeIDResultCode.RC_0E.getIndex();
			buildLastError(rc, errorMsg, "ESE");
			return rc;
		} else {
			// This check uses isDigitalIdSupported, not isEidAvailable. Failure also reports
			// RC_0E, with the abilities meaning when it is known.
			if (!SdkUtils.isDigitalIdSupported(eIDAbilitiesTagIndex)) {
				// 未开通
				router.unlinkService();

				String strErrorInfo = "";
				if (null != (TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex))) {
					String strAbilitiesTagMessage = TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex).getMeaning();
					strErrorInfo = strAbilitiesTagMessage + "(" + eIDAbilitiesTagIndex + ")";
				}
				Logger.log("eID_GeteIDAppReqCode" + "失败：" + strErrorInfo);
				rc = TeIDResultCode.RC_0E.getIndex();
				buildLastError(rc, strErrorInfo, "ESE");
				return rc;
			}
		}

		rc = 0;
		EidDataHolder apduResult = new EidDataHolder();
		// Read under the instance lock, like every other adapter call.
		synchronized (this) {
			rc = eIDAdapter.getEidAppReqCode(apduResult);
		}
		router.unlinkService();
		
		// Any non-zero adapter result maps to RC_0D with the adapter's message. On success the
		// code is copied into the caller's holder.
		if (0 != rc) {
			String errorMsg = eIDAdapter.getErrorMessage();
			Logger.log("eID_GeteIDAppReqCode" + "失败：" + errorMsg);
			rc = TeIDResultCode.RC_0D.getIndex();
			buildLastError(rc, errorMsg, "ESE");
			return rc;
		} else {
			aEIDAppReqCode.data = apduResult.value;
			Logger.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + aEIDAppReqCode.data);
		}

		return TeIDResultCode.RC_00.getIndex();
	}

	/**
	 * 获取eID信息。 <br>
	 * 
	 * @param policyList
	 *            待获取的eID信息列表，其中policies列表中的值可以是以下枚举类型的一种或多种： <br>
	 *            1.CH_ESE： 获取eSE中的eID信息。 <br>
	 *            2.CH_OMA： 获取OMA中的eID信息。 <br>
	 *            3.CH_UICC：获取UICC中的eID信息。 <br>
	 * @param aEidInfoList
	 *            具体eID信息。 <br>
	 * @return TE_RC_00= TE_RC_SUCCESS： 获取成功；其它：获取失败。 <br>
	 */
	public long eID_GeteIDInfo(TeIDChannelSelectPolicyList policyList, TeIDInfoList aEidInfoList) {
		// Unlike the other public methods, success here does not depend on chatType or
		// eID_GetInfo.
		long rc = TeIDResultCode.RC_02.getIndex();

		// 检查参数的有效性
		if ((null == policyList) || (null == policyList.getPolicies()) || (policyList.getPolicies().isEmpty())) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数policyList为空");
			return rc;
		}

		// 检查策略的有效性
		List<TeIDChannelSelectPolicy> policies = policyList.getPolicies();
		// Only ESE, OMA and UICC may be requested. One disallowed entry rejects the whole list.
		if (policies.contains(TeIDChannelSelectPolicy.CH_NONE)
				|| policies.contains(TeIDChannelSelectPolicy.CH_AUTO)
				|| policies.contains(TeIDChannelSelectPolicy.CH_NFC)
				|| policies.contains(TeIDChannelSelectPolicy.CH_SMS)) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数policyList指定策略不支持");
			return rc;
		}
		if (null == aEidInfoList) {
			rc = TeIDResultCode.RC_01.getIndex();
			buildLastError(rc, "参数eIDInfoList无效");
			return rc;
		}

		// 清空数据
		if (null != aEidInfoList.infoList) {
			// The output list is reset before reading, so it holds only this call's results.
			aEidInfoList.infoList.clear();
		} else {
			aEidInfoList.infoList = new ArrayList<TeIDInfo>();
		}

		// 获取各通道eID信息
		boolean bNeedCheckSIMeID = false;
		TeIDChannelList teChannelList = new TeIDChannelList();
		
		// The SIM channel is opened once, with the AUTO policy, and stays open until the release
		// after the loop.
		if (policies.contains(TeIDChannelSelectPolicy.CH_OMA)
				|| policies.contains(TeIDChannelSelectPolicy.CH_UICC)) {
			// If the open fails, no SIM eID is read, but ESE entries can still be collected.
			if (SIMeIDResultCode.RC_00.getIndex() == simeidRouter.openChannel(SIMeIDChannelSelectPolicy.CH_AUTO, teChannelList)){
				bNeedCheckSIMeID = true;
			}
		}
		
		// The loop variable shadows the eIDChannelSelectPolicy field, so the field set by
		// eID_GetInfo is not changed here.
		for (TeIDChannelSelectPolicy eIDChannelSelectPolicy : policies) {
			if (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy) {
				// 读取ESE中的eID信息
				serviceId = SdkUtils.makeServiceId(context, serviceId);
				router.setServiceConfig(serviceId, false);
				router.linkService("ese", "auth");
				eIDAdapter = router.getSeChannel();
				eIDAbilitiesTagIndex = router.getAbilities();
				// Only an adapter with an available eID is read, and entries whose getEidInfo
				// returns non-zero are dropped without error.
				if (SdkUtils.isEidAdapter(eIDAdapter) && SdkUtils.isEidAvailable(eIDAbilitiesTagIndex)) {
					synchronized (this) {
						TeIDInfo eidInfo = new TeIDInfo();
						rc = eIDAdapter.getEidInfo(eidInfo);
						if (0 == rc) {
							aEidInfoList.add(eidInfo);
						}
					}
				}
				router.unlinkService();
			}

			// Runs once on the first pass. It reads the card that the open reported, whether OMA
			// or UICC, even when the caller asked for only the other one.
			if (bNeedCheckSIMeID) {
				if (teChannelList.channels.contains(TeIDChannel.CH_OMA) ||
						teChannelList.channels.contains(TeIDChannel.CH_UICC)) {
					CardInfo2 cardInfo = new CardInfo2();
					// The CardInfo2 fields are copied into a TeIDInfo, with the channel turned
					// into its string name.
					long ret = simeidRouter.readCardInfo(cardInfo);
					if (SIMeIDResultCode.RC_00.getIndex() == ret) {
						aEidInfoList.add(new TeIDInfo(cardInfo.appId,
								cardInfo.carrierId,cardInfo.certSn,cardInfo.channel.toString(),
								cardInfo.issuer,cardInfo.issuerSn,cardInfo.version));
					}
					Logger.log("eID_GeteIDInfo - getChannel ：" + simeidRouter.getLastError());
				}
				// Clearing the flag stops the card from being read again on later passes.
				bNeedCheckSIMeID = false;
			}
		}
		
		Logger.log("releaseChannel BEGIN");
		// Released unconditionally, including when the open at the start failed.
		SdkUtils.releaseChannel(simeidRouter);
		Logger.log("releaseChannel END");

		// No entries from any channel gives RC_0F. Otherwise partial results count as success.
		if (aEidInfoList.infoList.isEmpty()) {
			rc = TeIDResultCode.RC_0F.getIndex();
			String errorMsg = "无可用的eID";
			buildLastError(rc, errorMsg);
			return rc;
		}

		// Per-channel read failures inside the loop do not affect this code. Only an empty result
		// list fails.
		rc = TeIDResultCode.RC_00.getIndex();
		setLastError("");
		return rc;
	}
}
