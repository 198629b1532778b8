/*
 * Connects the SDK to an eID applet on the SIM through the VCardApi_FFT channel manager.
 * openChannel picks an OMA or UICC channel by policy, checks the applet's FCI and caches the
 * object identifiers it names, and every later call needs that channel to be open. sendApdu and
 * sendApduAsHex pass one command through transmitApdu and then split or hex-encode the reply.
 * sendApduAndGetResponse adds polling with 00CF fetch commands, handled according to the carrier
 * type read from the card-information file. getCardInfo reads and caches that file, releaseChannel
 * drops both the channel and the cache, and each public call leaves a description in lastError,
 * empty on success.
 */
package cn.telvotec.mobile.opensdk.core.simeid.channel;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo2;
import cn.telvotec.mobile.opensdk.defines.FileId;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.UICCState;
import com.solvetec.eid.manager.VCardApi_FFT;

import java.util.ArrayList;
import java.util.Arrays;

import org.simeid.sdk.defines.SIMeIDChannelSelectPolicy;

/**
 * Holds one channel at a time. channelType serves as the open flag and as the route for every
 * transmit, and the cached cardInfo lasts only from a successful open until the next release.
 */
public class FftChannel extends SimEidRouter {

	/// 目标运营商卡片轮询取数据时，两次取数据之间的间隔时间（毫秒）
	private static final long POLL_DELAY_MS = 1000;

	/// 其他卡片在STK处理中时，再次轮询前的等待时间（毫秒）
	private static final long STK_DELAY_MS = 3000;

	/// 需要按轮询方式取应答的运营商类型
	private static final String CARRIER_TYPE_TARGET = "0007";

	/// 卡片信息文件标识 = 0x4000
	private static final int CARD_INFO_FILE_ID = 0x4000;

	/// 读取卡片信息文件的长度 = 64（字节）
	private static final int FILE_SIZE = 64;

	/// 读取文件的每包最大长度 = 240（字节）
	private static final int MAX_CHUNK_LEN = 240;

	/**
	 * Application-level context, handed to VCardApi_FFT.getInstance in the constructor.
	 */
	private Context appContext;                    // 上下文
	/**
	 * Never reassigned after the constructor, so the null checks in selectChannel and
	 * releaseChannel matter only if getInstance returned null.
	 */
	private VCardApi_FFT fftApi = null;            // 通道管理对象
	/**
	 * Cache shared by parseFci, which fills the four OIDs, and getCardInfo, which fills version,
	 * card id and carrier type. releaseChannel clears it, and getCardInfo copies from it while
	 * isLoaded reports true.
	 */
	private CardInfo2 cardInfo;
	private ChannelType channelType;           // 当前通道类型（OMA/UICC）
	/**
	 * Buffer limit given to every Apdu built here: select, read-binary and the 00CF fetch.
	 */
	private long maxLength = 4096;
	/**
	 * Scratch SW buffer reused by every sendApdu call; callers receive only a clone of it.
	 */
	private byte[] swBytes = new byte[2];
	/**
	 * Set on error paths through initErrorMessage or formatCosError, and reset to empty when
	 * openChannel, sendApdu, sendApduAsHex, sendApduAndGetResponse or getCardInfo succeeds.
	 */
	private String lastError;                                                                //最后一次运行错误描述

	/**
	 * 构造函数
	 */
	public FftChannel(Context context) {

		// Only the application context is kept and handed to the channel manager.
		appContext = context.getApplicationContext();
		fftApi = VCardApi_FFT.getInstance(appContext);

		// 返回FFTSDK的版本号
		String strSDKVersion = VCardApi_FFT.getSDKVersion();
		// The version is only logged and has no effect on channel selection.
		Logger.log( "FFT_SDK_VER = \"" + strSDKVersion + "\"");

		// Starts empty; parseFci and getCardInfo fill it once a channel is open.
		cardInfo = new CardInfo2();


		// 置空当前通道类型
		channelType = null;

		//返回空错误信息
		lastError = "";
	}

	/**
	 * 打开或关闭FFTSDK的日志开关
	 * @param flag true=打开日志输出功能, false=关闭日志输出功能
	 */
	public static void setLogEnabled(boolean flag) {
		Logger.log("setSDKLogState = \""+ (flag ? "已打开" : "已关闭") + "\"");
		// Static, so the library log switch can be set without an FftChannel instance.
		VCardApi_FFT.setSDKLogState(flag);
	}

	/**
	 * 判断通道是否已经打开
	 * @return true = 通道已打开  false = 通道已关闭
	 */
	private boolean isChannelOpen() {
		// channelType doubles as the open flag: selectChannel sets it and releaseChannel nulls it,
		// so sendApdu, sendApduAsHex and getCardInfo refuse with RC_08 while it is null.
		return (channelType != null);
	}

	/**
	 * 选择通道
	 */
	private long selectChannel(SIMeIDChannelSelectPolicy channelPolicy, TeIDChannelList eIDChannelList) {

		// 检查FFT对象
		if (null == fftApi) {
			long ret = SIMeIDResultCode.RC_02.getIndex();
			lastError = "FFT == null";
			return ret;
		}

		// 打开逻辑通道，获取可用通道列表
		String strAid = ByteUtils.bytesToHex(AID);
		Logger.log("openChannel - AID = \"" + strAid + "\"");
		// The manager selects the applet by its hex AID and returns the channel kinds it can use.
		// A null list means no channel could be opened, and the manager's error text becomes
		// lastError.
		ArrayList<ChannelType> supportChannels = fftApi.openChannel(strAid);
		if (null == supportChannels) {
			Logger.log("openChannel - channel list = null");
			long ret = SIMeIDResultCode.RC_02.getIndex();
			lastError = fftApi.getErrorInfo();
			return ret;
		}
		// Both flags can be true when the manager offers OMA and UICC together; a repeated entry
		// just sets the same flag again.
		boolean isOMA = false;
		boolean isUICC = false;
		for (ChannelType type : supportChannels) {
			if (type.equals(ChannelType.CHANNEL_OMA)) {
				Logger.log("openChannel OMA only");
				isOMA = true;
			}
			if (type.equals(ChannelType.CHANNEL_UICC)) {
				Logger.log("openChannel UICC only");
				isUICC = true;
			}
		}
		// A null policy behaves exactly like CH_AUTO: OMA wins when both are offered, and UICC is
		// taken only when it is the sole kind. The chosen channel is added to eIDChannelList only
		// if it is not already there.
		if (null == channelPolicy) {
			Logger.log("openChannel policy = null");
			if (isOMA && isUICC) {
				channelType = ChannelType.CHANNEL_OMA;
				TeIDChannel ch = TeIDChannel.CH_OMA;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			} else if (isOMA) {
				channelType = ChannelType.CHANNEL_OMA;
				TeIDChannel ch = TeIDChannel.CH_OMA;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			} else if (isUICC) {
				channelType = ChannelType.CHANNEL_UICC;
				TeIDChannel ch = TeIDChannel.CH_UICC;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			}
		} else if (channelPolicy == SIMeIDChannelSelectPolicy.CH_AUTO) {
			Logger.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_AUTO");
			if (isOMA && isUICC) {
				Logger.log("openChannel OMA & UICC and OMA selected");
				channelType = ChannelType.CHANNEL_OMA;
				TeIDChannel ch = TeIDChannel.CH_OMA;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			} else if (isOMA) {
				channelType = ChannelType.CHANNEL_OMA;
				TeIDChannel ch = TeIDChannel.CH_OMA;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			} else if (isUICC) {
				channelType = ChannelType.CHANNEL_UICC;
				TeIDChannel ch = TeIDChannel.CH_UICC;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			}
		} else if (channelPolicy == SIMeIDChannelSelectPolicy.CH_OMA) {
			// CH_OMA never falls back to UICC; if OMA is not offered, this branch leaves
			// channelType unchanged.
			if (isOMA) {
				Logger.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_OMA");
				channelType = ChannelType.CHANNEL_OMA;
				TeIDChannel ch = TeIDChannel.CH_OMA;
				if (!eIDChannelList.channels.contains(ch))
					eIDChannelList.channels.add(ch);
			}
		} else if (channelPolicy == SIMeIDChannelSelectPolicy.CH_UICC) {
			Logger.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_UICC");
			// Without a UICC entry, the manager's UICC state decides: UICC_NOT_SUPPORT gives RC_0B
			// and UICC_SUPPORT gives RC_0C. Any other state falls through, and UICC is still
			// selected below.
			if (!isUICC) {
				UICCState state = fftApi.checkUICCState();
				if (UICCState.UICC_NOT_SUPPORT == state) {
					long ret = SIMeIDResultCode.RC_0B.getIndex();
					lastError = fftApi.getErrorInfo();
					return ret;
				} else if (UICCState.UICC_SUPPORT == state) {
					long ret = SIMeIDResultCode.RC_0C.getIndex();
					lastError = fftApi.getErrorInfo();
					return ret;
				}
			}
			channelType = ChannelType.CHANNEL_UICC;
			TeIDChannel ch = TeIDChannel.CH_UICC;
			if (!eIDChannelList.channels.contains(ch))
				eIDChannelList.channels.add(ch);
		}

		Logger.log("openChannel curChannel = " + channelType);
		// RC_07 takes only the result code's meaning as lastError, since no manager error text
		// applies here.
		if (null == channelType) {
			long ret = SIMeIDResultCode.RC_07.getIndex();
			errorMessage(ret);
			return ret;
		}

		// 获取通道应答
		byte[] fciBytes = fftApi.getOpenChannelResponse(channelType);
		// From here on, every failure calls releaseChannel, which nulls channelType again and
		// clears the cached card info before the code is returned.
		if (null == fciBytes) {
			long ret = SIMeIDResultCode.RC_02.getIndex();
			lastError = fftApi.getErrorInfo();
			releaseChannel();
			return ret;
		}
		String fci = ByteUtils.bytesToHex(fciBytes);
		Logger.log("openChannel - fci = \"" + fci + "\"");

		// 提取FCI中的需要信息
		long ret = parseFci(fci);
		// parseFci verifies the AID and stores the OIDs in the cached cardInfo; its error text is
		// already in lastError.
		if (ret != SIMeIDResultCode.RC_00.getIndex()) {
			releaseChannel();
			return ret;
		}
		ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	/**
	 * 从FCI中校验AID，并提取73标签下的92、91、94、95对象标识符
	 */
	private long parseFci(String strFCI) {
		Logger.log("parseFCI - strFCI = \"" + strFCI + "\"");
		String strTmp;
		// 提取6F标签内容
		String strBuf = "6F";
		// The FCI is handled as a hex string, so each tag is found with indexOf and offsets count
		// hex characters, two per byte.
		int nTag = strFCI.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		// Drops everything up to and including the 6F tag, so later searches start inside it.
		strTmp = strFCI.substring(nTag + 2);

		// 提取84标签内容
		strBuf = "84";
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		// 判断AID是否匹配
		int nAItemLen = 8;
		// From a found tag, nTag + 4 skips the tag and its one-byte length, so the AID is the next
		// 16 hex characters. For example, with 84 at index 4 the AID is read from index 8 up to
		// 24.
		String strAID = strTmp.substring(nTag + 4, nTag + 4 + nAItemLen * 2);
		// Compared without regard to letter case against the inherited AID in hex; a mismatch
		// gives RC_06.
		if (!strAID.equalsIgnoreCase(ByteUtils.bytesToHex(AID))) {
			Logger.log("parseFCI - AID [" + strAID + "] NOT matched");
			long ret = SIMeIDResultCode.RC_06.getIndex();
			initErrorMessage( ret, "AID [" + strAID + "] NOT matched");
			return ret;
		}

		// 提取73标签内容
		strBuf = "73";
		// 73 is searched in the text after 6F, not in the text after the AID.
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		// Every OID search below starts at the beginning of this 73 substring, so the order of 92,
		// 91, 94 and 95 inside it does not matter.
		strTmp = strTmp.substring(nTag);

		// 提取92对象标识符
		strBuf = "92";
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		// Each OID is two bytes, or four hex characters, taken after the tag and its length. Only
		// 92 is wrapped in a FileId; the other three stay hex strings.
		int nOIDItemLen = 2;
		String strOID0x92 = strTmp.substring(nTag + 4, nTag + 4 + nOIDItemLen * 2);
		cardInfo.oid92 = new FileId(strOID0x92);

		// 提取91对象标识符
		strBuf = "91";
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		cardInfo.oid91 = strTmp.substring(nTag + 4, nTag + 4 + nOIDItemLen * 2);

		// 提取94对象标识符
		strBuf = "94";
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		cardInfo.oid94 = strTmp.substring(nTag + 4, nTag + 4 + nOIDItemLen * 2);

		// 提取95对象标识符
		strBuf = "95";
		nTag = strTmp.indexOf(strBuf);
		if (-1 == nTag) {
			Logger.log("parseFCI - NOT find \"" + strBuf + "\"");
			long ret = SIMeIDResultCode.RC_05.getIndex();
			initErrorMessage( ret, "NOT find \"" + strBuf + "\"");
			return ret;
		}
		cardInfo.oid95 = strTmp.substring(nTag + 4, nTag + 4 + nOIDItemLen * 2);

		// If an earlier tag is missing, the OIDs found before it remain in the cache until the
		// releaseChannel call in selectChannel clears them.
		long ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	/**
	 * 判断是否为需要轮询取应答的运营商卡片
	 */
	private static boolean isTargetCarrier(String type) {
		// Compares the carrier-type hex that getCardInfo cuts from bytes 19 and 20 of the
		// card-information file.
		return type.equals(CARRIER_TYPE_TARGET);
	}

	/**
	 * 构造取应答数据的APDU（00CF0000 + LC）
	 */
	private Apdu buildFetchApdu(byte lc) {
		// Five raw bytes: 00 CF 00 00 and the length byte. The first fetch in
		// sendApduAndGetResponse passes 0, and a 61XX status replaces it with XX, e.g. 611A leads
		// to 00CF00001A.
		Apdu Apd = new Apdu(maxLength, Apdu.CardType.EID_SMART_CARD);
		ArrayList<Byte> actLe = new ArrayList<Byte>();

		actLe.add((byte) 0x00);
		actLe.add((byte) 0xCF);
		actLe.add((byte) 0x00);
		actLe.add((byte) 0x00);
		actLe.add(lc);

		Apd.setRaw(actLe);
		return Apd;
	}

	/**
	 * 格式化错误返回码（CardOS返回码）信息
	 */
	private String formatCosError(long code) {
		// Hex without leading zeros or prefix, e.g. 0x6A82 gives COS 错误（6a82）. Callers still
		// return their own result code, so this text only explains it.
		lastError = "COS 错误（" + Long.toHexString(code) + "）";
		return lastError;
	}

	private String errorMessage(long code) {
		// An empty msg means lastError becomes just the code's meaning.
		return initErrorMessage(code,"");
	}

	// 按返回码生成错误描述，msg非空时附加在括号中
	private String initErrorMessage(long code,String msg){
		// getEnum maps the numeric code back to its enum. For example, RC_05 with msg NOT find
		// "84" becomes the meaning followed by (NOT find "84").
		String meaning = SIMeIDResultCode.getEnum(code).getMeaning();
		if (msg.equals(""))
			lastError = meaning;
		else
			lastError = meaning + "("+ msg + ")";
		return lastError;
	}

	/**
	 * 字节指令传输（统一管理通道内的指令传输，便于维护）
	 */
	private byte[] transmitApdu(byte[] cmd) {
		// All card traffic goes through here with the current channelType. The manager's Result
		// carries the reply as hex in its message, which is decoded into bytes that still end with
		// the SW.
		Result ret = fftApi.sendApdu(channelType, cmd);
		if (null == ret) {
			// A null Result and a false flag both return null after setting an RC_08 description;
			// sendApdu and sendApduAsHex then replace that text with their own RC_03 one.
			initErrorMessage(SIMeIDResultCode.RC_08.getIndex(), fftApi.getErrorInfo());
			return null;
		}
		if (!ret.isFlag()) {
			initErrorMessage(SIMeIDResultCode.RC_08.getIndex(), ret.getMessage() + "(" + ret.getStateCode() + ")");
			return null;
		}
		return ByteUtils.hexToBytes(ret.getMessage());
	}

	// 打开通道
	@Override
	public long openChannel(SIMeIDChannelSelectPolicy channelPolicy, TeIDChannelList eIDChannelList) {
		/// 参数异常处理

		// 输出参数不能为空
		if (null == eIDChannelList) {
			// eIDChannelList is an output. On every other path its list is emptied or created
			// first, so it holds only the channel this call selects.
			long ret = SIMeIDResultCode.RC_01.getIndex();
			initErrorMessage( ret, "参数eIDChannelList为空");
			return ret;
		} else {
			if (null != eIDChannelList.channels)
				eIDChannelList.channels.clear();
			else 
				eIDChannelList.channels = new ArrayList<TeIDChannel>();
		}

		/// 选择最优通道
		long ret = selectChannel(channelPolicy, eIDChannelList);
		// selectChannel has already set lastError for its own failures.
		if (ret != SIMeIDResultCode.RC_00.getIndex()) {
			return ret;
		}

		// 返回操作结果
		ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	// 关闭通道
	@Override
	public void releaseChannel() {

		// 通道管理对象为空时，无法关闭
		if (null == fftApi) {
			Logger.log("releaseChannel failed since FFT == null");
			return;
		}

		// 关闭逻辑通道
		Logger.log("FFT.closeChannel BEGIN");
		// closeChannel comes before releaseChannel on the manager, and both run even when no
		// channel was open.
		fftApi.closeChannel();
		Logger.log("FFT.closeChannel END");

		// 释放内部通道资源
		Logger.log("FFT.releaseChannel BEGIN");
		fftApi.releaseChannel();
		Logger.log("FFT.releaseChannel END");

		// 置空当前通道类型
		channelType = null;

		// 清空缓存的卡片信息
		if (null != cardInfo)
			cardInfo.clear();
	}

	// 发送APDU，分别返回应答数据与SW
	@Override
	public long sendApdu(byte[] cmd, ApduBuffer recv, ApduBuffer sw) {
		// The channel is checked before the arguments, so a closed channel reports RC_08 even when
		// cmd is null.
		if (!isChannelOpen()) {
			long ret = SIMeIDResultCode.RC_08.getIndex();
			errorMessage( ret);
			return ret;
		}
		if ((null == cmd) || (cmd.length == 0) || (null == recv) || (null == sw)) {
			long ret = SIMeIDResultCode.RC_01.getIndex();
			errorMessage( ret);
			return ret;
		}
		try {
			// 应答数据与应答消息中的SW0、SW1初始化
			recv.data = null;
			// The SW buffer and recv.data are cleared first, so a failure below never leaves a
			// previous call's values behind.
			Arrays.fill(swBytes, (byte) 0);

			Logger.log( "----------------------------");
			String cmdHex = ByteUtils.bytesToHex(cmd);
			Logger.log( "sendApdu - cmd = \"" + cmdHex + "\"");

			// 执行APDU指令
			byte[] resp = transmitApdu(cmd);
			// resp is null when transmitApdu failed. A reply shorter than two bytes cannot hold a
			// SW, e.g. a one-byte reply.
			if (null == resp) {
				long ret = SIMeIDResultCode.RC_03.getIndex();
				initErrorMessage(ret, "resp = null");
				return ret;
			}
			if (2 > resp.length) {
				long ret = SIMeIDResultCode.RC_03.getIndex();
				initErrorMessage(ret, "resp少于2个字节");
				return ret;
			}

			// 提取2字节SW0SW1
			swBytes[0] = resp[resp.length - 2];
			swBytes[1] = resp[resp.length - 1];
			// sw.data is a copy of swBytes, so the next sendApdu call leaves the SW a caller holds.
			sw.data = swBytes.clone();
			String strSW = ByteUtils.bytesToHex(swBytes);
			Logger.log( "sendApdu - sw = \"" + strSW + "\"");

			// 提取SW0、SW1外的数据
			if (2 < resp.length) {
				recv.data = Arrays.copyOf(resp, resp.length - 2);
				Logger.log( "sendApdu - recv = \"" + ByteUtils.bytesToHex(recv.data) + "\"");
			}
			Logger.log( "----------------------------");
		} catch (Exception ex) {
			Logger.log( "sendApdu - 向SIMeID透传异常: " + ex.toString());
			long ret = SIMeIDResultCode.RC_02.getIndex();
			initErrorMessage(ret, ex.toString());
			return ret;
		}
		long ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	// 发送APDU，以16进制字串返回含SW的完整应答
	@Override
	public long sendApduAsHex(byte[] cmd, StringResult recv) {
		// Same checks, in the same order, as sendApdu, but the whole reply, SW included, is
		// returned as one hex string and the SW buffer is not used.
		if (!isChannelOpen()) {
			long ret = SIMeIDResultCode.RC_08.getIndex();
			errorMessage( ret);
			return ret;
		}
		if ((null == cmd) || (cmd.length == 0) || (null == recv)) {
			long ret = SIMeIDResultCode.RC_01.getIndex();
			errorMessage( ret);
			return ret;
		}
		try {
			Logger.log( "----------------------------");
			String cmdHex = ByteUtils.bytesToHex(cmd);
			Logger.log( "sendApdu - cmd = \"" + cmdHex + "\"");

			// 执行APDU指令
			byte[] resp = transmitApdu(cmd);
			if (null == resp) {
				long ret = SIMeIDResultCode.RC_03.getIndex();
				initErrorMessage(ret, "resp = null");
				return ret;
			}
			if (2 > resp.length) {
				long ret = SIMeIDResultCode.RC_03.getIndex();
				initErrorMessage(ret, "resp少于2个字节");
				return ret;
			}
			recv.data = ByteUtils.bytesToHex(resp);
			Logger.log( "sendApdu - resp = \"" + recv.data + "\"");
			Logger.log( "----------------------------");
		} catch (Exception ex) {
			Logger.log( "sendApdu - 向卡片透传异常: " + ex.toString());
			long ret = SIMeIDResultCode.RC_02.getIndex();
			initErrorMessage(ret, ex.toString());
			return ret;
		}
		long ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	/**
	 * 发送APDU，然后以00CF指令轮询取回其应答数据
	 * @param cmd  待发送的APDU指令
	 * @param recv 返回的应答数据（16进制字串）
	 * @return 结果码
	 */
	@Override
	public long sendApduAndGetResponse(byte[] cmd, StringResult recv) {
		long ret = 0;
		SIMeIDResultCode code;

		/// 0. 输入参数检查
		if ((null == cmd) || (cmd.length == 0) || (null == recv)) {
			long ret1 = SIMeIDResultCode.RC_01.getIndex();
			errorMessage( ret1);
			return ret1;
		}

		// 读取卡片信息
		CardInfo2 cardInfo = new CardInfo2();
		ret = getCardInfo( cardInfo);
		code = SIMeIDResultCode.RC_00;
		if (code.getIndex() != ret)
			return ret;
		String cardType = cardInfo.carrierType;
		Logger.log( "sendApduAndGetResponse - carrierType = \"" + cardInfo.carrierType + "\"");

		/// 1. 发送APDU指令
		ApduBuffer Resp = new ApduBuffer();    // 通道应答
		ApduBuffer sw = new ApduBuffer();    // 通道状态信息
		String strSendApdu = ByteUtils.bytesToHex(cmd);
		Logger.log( "sendApduAndGetResponse - cmd = \"" + strSendApdu + "\"");
		ret = sendApdu( cmd, Resp, sw);
		code = SIMeIDResultCode.RC_00;
		if (code.getIndex() != ret)
			return ret;

		// 目标运营商卡片返回9503时直接报错
		long hiWord = ByteUtils.bytesToInt( sw.data);
		Logger.log( "sendApduAndGetResponse - ulRetCode = " + Long.toHexString(hiWord));
		if (isTargetCarrier(cardType) && (hiWord == 0x95030000 >>> 16)) {
			formatCosError(hiWord);
			return SIMeIDResultCode.RC_09.getIndex();
		}

		/// 2. 轮询取回命令结果
		long ulRetCode = 0;
		// Collects the hex data from each 9000 fetch on the target carrier; the other path does
		// not use it.
		StringBuilder strTmp = new StringBuilder();
		strTmp.delete(0, strTmp.length());
		byte LC = 0;
		// There is no retry limit. The loop ends only on a terminal status word, on an interrupt
		// or on a failed sendApdu, whose code is then returned. For the target carrier, 9501
		// retries with the same LC and 9000 appends the data and keeps polling. Only 9502 ends
		// with the accumulated data.
		while (true) {
			// A new fetch command is built on each pass from the current LC.
			Apdu Apd = buildFetchApdu(LC);
			ApduBuffer fetchResp = new ApduBuffer();
			ApduBuffer fetchSw = new ApduBuffer();
			ret = sendApdu( Apd.getBytes(), fetchResp, fetchSw);
			// A failed fetch leaves ret as sendApdu's code, which the check after the loop
			// returns.
			if (ret != SIMeIDResultCode.RC_00.getIndex()) {
				Logger.log( "sendApduAndGetResponse - ret = " + ret);
				break;
			}
			ulRetCode = ByteUtils.bytesToInt( fetchSw.data);
			Logger.log( "sendApduAndGetResponse - ulRetCode = " + Long.toHexString(ulRetCode));
			// The target carrier delivers data over several fetches with 1-second pauses. Other
			// cards wait 3 seconds while busy and return a single 9000 block.
			if (isTargetCarrier(cardType)) {
				if (ulRetCode == 0x95010000 >>> 16) {
					// 9501：STK处理中，稍后再次轮询
					Logger.log( "sendApduAndGetResponse - FOUND 9501!");
					Logger.log( "sendApduAndGetResponse - STK start to dealwith and polling again!");
					// An interrupt stops the polling with RC_02 and keeps the thread's interrupt flag.
					try { Thread.sleep(POLL_DELAY_MS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); ret = SIMeIDResultCode.RC_02.getIndex(); initErrorMessage(ret, ex.toString()); break; }
					continue;
				} else if ((ulRetCode & 0xFF00) == 0x61000000 >>> 16) {
					// 61XX：有数据可取，以XX作为下次取数据的LC
					Logger.log( "sendApduAndGetResponse - FOUND 61XX and ulRetCode = " + Long.toHexString(ulRetCode));
					// The mask keeps SW1 only, so any 61XX matches, and XX becomes the next LC.
					LC = (byte) (ulRetCode & 0xFF);
					Logger.log( "sendApduAndGetResponse - LC updated! and LC = " + LC);

					Logger.log( "sendApduAndGetResponse - STK data comes and polling again!");
					try { Thread.sleep(POLL_DELAY_MS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); ret = SIMeIDResultCode.RC_02.getIndex(); initErrorMessage(ret, ex.toString()); break; }
					continue;
				} else if (ulRetCode == 0x90000000 >>> 16) {
					// 9000：累积本次取回的部分数据，继续轮询
					String strArray = ByteUtils.bytesToHex(fetchResp.data);
					Logger.log( "sendApduAndGetResponse - resp [part data] = \"" + strArray + "\"");
					strTmp.append(strArray);
					try { Thread.sleep(POLL_DELAY_MS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); ret = SIMeIDResultCode.RC_02.getIndex(); initErrorMessage(ret, ex.toString()); break; }
					continue;
				} else if (ulRetCode == 0x95020000 >>> 16) {
					Logger.log( "sendApduAndGetResponse - FOUND 9502!");
					// 9502：轮询结束，返回累积的数据
					Logger.log( "sendApduAndGetResponse - polling completed");
					recv.data = strTmp.toString();
					Logger.log( "sendApduAndGetResponse - resp = \"" + recv.data + "\"");

					// An empty accumulation at 9502, e.g. 9502 arriving before any 9000, gives
					// RC_0A.
					if ((null == recv.data) || (recv.data.equals(""))) {
						formatCosError(ulRetCode);
						ret = SIMeIDResultCode.RC_0A.getIndex();
					} else
						ret = code.getIndex();
					break;
				} else {
					formatCosError(ulRetCode);
					ret = SIMeIDResultCode.RC_04.getIndex();
					break;
				}
			} else {
				// For other carriers, 9501 and 9502 both mean busy, and a 61XX status falls
				// through to the error branch as RC_04.
				if (ulRetCode == 0x95010000 >>> 16 || ulRetCode == 0x95020000 >>> 16) {
					Logger.log( "sendApduAndGetResponse - STK handling and will polling again!");
					try { Thread.sleep(STK_DELAY_MS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); ret = SIMeIDResultCode.RC_02.getIndex(); initErrorMessage(ret, ex.toString()); break; }
					continue;
				} else if (ulRetCode == 0x90000000 >>> 16) {
					byte[] fetchData = fetchResp.data;
					// 9000 with no data is RC_0A. With data, it is the whole answer and nothing is
					// accumulated.
					if ((null == fetchData) || (0 >= fetchData.length)) {
						formatCosError(ulRetCode);
						ret = SIMeIDResultCode.RC_0A.getIndex();
					} else {
						recv.data = ByteUtils.bytesToHex(fetchData);
						Logger.log( "sendApduAndGetResponse - recv = \"" + recv.data + "\"");
						ret = code.getIndex();
					}
					break;
				} else {
					formatCosError(ulRetCode);
					ret = SIMeIDResultCode.RC_04.getIndex();
					break;
				}
			}
		}

		// 检查执行结果
		if (ret != code.getIndex())
			return ret;
		ret = code.getIndex();
		lastError = "";
		return ret;
	}

	// 获取卡片信息
	@Override
	public long getCardInfo(CardInfo2 cardInfo) {
		// Requires an open channel, since both the cache and the file read depend on it.
		if (!isChannelOpen()) {
			long ret = SIMeIDResultCode.RC_08.getIndex();
			initErrorMessage(ret, "通道未打开或已关闭");
			return ret;
		}
		if (null == cardInfo) {
			long ret = SIMeIDResultCode.RC_01.getIndex();
			initErrorMessage( ret, "参数info为空");
			return ret;
		}

		// 优先返回缓存中的卡片信息
		if (this.cardInfo.isLoaded()) {
			// The fields are assigned, so oid92 is the same FileId object as the one in the cache.
			cardInfo.version = this.cardInfo.version;
			cardInfo.cardId = this.cardInfo.cardId;
			cardInfo.carrierType = this.cardInfo.carrierType;
			cardInfo.oid92 = this.cardInfo.oid92;
			cardInfo.oid94 = this.cardInfo.oid94;
			cardInfo.oid95 = this.cardInfo.oid95;
			cardInfo.oid91 = this.cardInfo.oid91;
			lastError = "";
			return SIMeIDResultCode.RC_00.getIndex();
		}
		// 清空当前卡片信息对象
		cardInfo.clear();

		// 初始化APDU变量
		ArrayList<Byte> list = new ArrayList<Byte>();
		ApduBuffer resp = new ApduBuffer();
		ApduBuffer sw = new ApduBuffer();
		// 选择卡片信息文件 00A4000002 4000
		ArrayList<Byte> fileId = ByteUtils.intToList(CARD_INFO_FILE_ID, 2);
		ArrayList<Byte> actLc = new ArrayList<Byte>();
		actLc.add((byte) 0x02);
		Apdu Apd = new Apdu(maxLength, Apdu.CardType.EID_SMART_CARD);
		Apd.build((byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x00, actLc, fileId);
		long ret = sendApdu( Apd.getBytes(), resp, sw);
		if (ret != SIMeIDResultCode.RC_00.getIndex())
			return ret;                    // 判断命令返回的错误代码
		else {
			int nRetCode = ByteUtils.bytesToInt( sw.data);
			if (nRetCode != 0x9000) {
				formatCosError(nRetCode);
				return SIMeIDResultCode.RC_04.getIndex();
			}
		}

		// 读取文件的前64字节内容
		int nLenLeft = FILE_SIZE;   // =64
		int nOffset = 0;
		// Separates a transmit failure, whose code is returned, from a COS stop, which becomes
		// RC_04.
		boolean sendFailed = false;    // 发送失败，中断后续处理
		while (0 < nLenLeft) {
			int nLen = 0;
			// 读文件 00B0 + 偏移量 + 长度
			byte[] actOffset = new byte[2];
			byte[] actLE = new byte[1];
			actOffset[0] = (byte)((nOffset & 0xFF00) >> 8);
			actOffset[1] = (byte)(nOffset & 0xFF);

			// 每次最多读取240字节
			if (MAX_CHUNK_LEN < nLenLeft)
				actLE[0] = (byte) MAX_CHUNK_LEN;
			else
				actLE[0] = (byte) (nLenLeft);
			// 计算本次实际读取长度
			nLen = actLE[0] & 0xFF;
			Apd = new Apdu(maxLength, Apdu.CardType.EID_SMART_CARD);
			Apd.build((byte)0x00, (byte)0xB0, actOffset[0], actOffset[1], actLE);
			ret = sendApdu( Apd.getBytes(), resp, sw);
			if (ret != SIMeIDResultCode.RC_00.getIndex()) {
				sendFailed = true;
				break;
			} else {
				int nRetCode = ByteUtils.bytesToInt( sw.data);
				// A non-9000 status breaks with bytes still left, which the check after the loop
				// reports as RC_04.
				if (nRetCode != 0x9000) {
					formatCosError(nRetCode);
					break;
				}

				if (resp.data != null) {
					for (int i = 0; i < resp.data.length; i++) {
						list.add(resp.data[i]);
					}
					// 按实际读到的长度调整读取长度和偏移量
					nLen = resp.data.length;
					// Advances by the bytes actually returned, not by Le, so a short read resumes
					// at the next offset.
					nOffset += nLen;
					nLenLeft -= nLen;
				} else {
					// 9000 without data stops the read with bytes still left
					formatCosError(nRetCode);
					break;
				}
			}
		}
		// A transmit failure returns sendApdu's code, and lastError holds its description.
		if (sendFailed)
			return ret;
		// 因COS错误中断读取
		if (0 < nLenLeft)
			return SIMeIDResultCode.RC_04.getIndex();

		// 获取卡片信息
		byte[] fileData = ByteUtils.listToBytes(list);
		byte[] actVersion = new byte[2];
		System.arraycopy(fileData, 6, actVersion, 0, 2);
		int nVersion = ByteUtils.bytesToInt( actVersion);
		// Only the cache is written here; the copy into the caller's object comes next.
		this.cardInfo.version = Integer.toString(nVersion,10);
		byte[] actId = new byte[8];
		System.arraycopy(fileData, 8, actId, 0, 8);
		this.cardInfo.cardId = ByteUtils.bytesToString(actId);
		byte[] actCarrierType = new byte[2];
		System.arraycopy(fileData, 19, actCarrierType, 0, 2);
		this.cardInfo.carrierType = ByteUtils.bytesToHex(actCarrierType);

		// 从缓存中复制到输出参数
		cardInfo.version = this.cardInfo.version;
		cardInfo.cardId = this.cardInfo.cardId;
		cardInfo.carrierType = this.cardInfo.carrierType;
		cardInfo.oid92 = this.cardInfo.oid92;
		cardInfo.oid94 = this.cardInfo.oid94;
		cardInfo.oid95 = this.cardInfo.oid95;
		cardInfo.oid91 = this.cardInfo.oid91;

		// 返回操作结果
		ret = SIMeIDResultCode.RC_00.getIndex();
		lastError = "";
		return ret;
	}

	// 读取卡片信息，并补充引擎所需的应用标识、载体标识与所用通道
	@Override
	public long readCardInfo(CardInfo2 cardInfo) {
		// Adds engine fields on top of getCardInfo: appId is the inherited AID in hex, carrierId
		// repeats cardId, and idcarrier is cardId's bytes in Base64.
		long ret = getCardInfo(cardInfo);
		if (ret != SIMeIDResultCode.RC_00.getIndex())
			return ret;
		cardInfo.appId = ByteUtils.bytesToHex(AID);
		cardInfo.carrierId = cardInfo.cardId;
		cardInfo.idcarrier = ByteUtils.encodeBase64(ByteUtils.stringToBytes(cardInfo.cardId));
		// Any channelType other than OMA maps to CH_UICC.
		cardInfo.channel = (ChannelType.CHANNEL_OMA == channelType) ? TeIDChannel.CH_OMA : TeIDChannel.CH_UICC;
		return ret;
	}

	/**
	 * Text from the last failing call, or empty after a successful one.
	 */
	@Override
	public String getLastError() { return lastError; }
}
