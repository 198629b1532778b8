package cn.telvotec.mobile.opensdk.core.simeid;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.simeid.channel.FftChannel;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo2;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import com.solvetec.eid.simchannel.SimChannel;

import org.simeid.sdk.defines.SIMeIDChannelSelectPolicy;

/**
 * The eID applet on the SIM card, reached over OMA or UICC. One router per process: the channel
 * TeIDSignEngine opens is the one EidServiceLinker reads through its own getInstance call.
 * FftChannel does the work.
 */
public abstract class SimEidRouter {

	private static SimEidRouter instance = null;

	/// SIM卡eID应用的AID（8字节），即SimChannel选择的应用
	protected final byte[] AID = ByteUtils.hexToBytes(SimChannel.AID_NXY);

	public static synchronized SimEidRouter getInstance(Context context) {
		if (null == instance) {
			instance = new FftChannel(context);
		}
		return instance;
	}

	public abstract long openChannel(SIMeIDChannelSelectPolicy channelPolicy, TeIDChannelList eIDChannelList);

	public abstract void releaseChannel();

	public abstract long sendApdu(byte[] cmd, ApduBuffer recv, ApduBuffer sw);

	public abstract long sendApduAsHex(byte[] cmd, StringResult recv);

	public abstract long sendApduAndGetResponse(byte[] cmd, StringResult recv);

	public abstract long getCardInfo(CardInfo2 cardInfo);

	public abstract long readCardInfo(CardInfo2 cardInfo);

	public abstract String getLastError();

	// 打开通道并保持打开，供随后的指令使用
	public long queryChannels(SIMeIDChannelSelectPolicy channelPolicy, TeIDChannelList eIDChannelList) {
		return openChannel(channelPolicy, eIDChannelList);
	}

	public void closeChannel() {
		releaseChannel();
	}

	public void release() {
		releaseChannel();
	}
}
