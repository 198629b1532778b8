/*
 * Talks to the eID applet through the logical-channel calls of TelephonyManager. isSupport
 * requires carrier privileges. open stores the channel number and select response from
 * iccOpenLogicalChannel, transmit splits each APDU into header fields plus hex data, and close
 * frees the channel.
 */
package com.solvetec.eid.simchannel.imp;

import android.content.Context;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.manager.TmKeyManager;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.FCharUtils;

/**
 * UICC: a logical channel through TelephonyManager, which needs carrier privileges.
 */
public class UICCHelper extends SimChannel {
    private final TelephonyManager telephonyManager;
    /**
     * INVALID_CHANNEL means nothing is open: open sets a real number and close puts the marker
     * back, so a second close does nothing.
     */
    private int channel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;
    private byte[] selectResponse;

    public UICCHelper(Context context, CardConnCallback callback) {
        super(context, callback);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean isSupport() {
        if (telephonyManager == null || !telephonyManager.hasCarrierPrivileges()) {
            TmKeyManager.setUiccLog(null, "无运营商权限，不支持UICC");
            return false;
        }
        return true;
    }

    @Override
    public boolean open() {
        IccOpenLogicalChannelResponse response = telephonyManager.iccOpenLogicalChannel(aid, 0x00);
        // Any of three outcomes counts as failure: no response, a status other than
        // STATUS_NO_ERROR, or an invalid channel number. The log then carries the status, or null
        // when there was no response.
        if (response == null || response.getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR
                || response.getChannel() == IccOpenLogicalChannelResponse.INVALID_CHANNEL) {
            TmKeyManager.setUiccLog(null, "打开逻辑通道失败:" + (response == null ? "null" : response.getStatus()));
            return false;
        }
        channel = response.getChannel();
        selectResponse = response.getSelectResponse();
        return true;
    }

    @Override
    public byte[] getSelectResponse() {
        return selectResponse;
    }

    // APDU 拆成 CLA INS P1 P2 P3 与数据；只有头部的指令 P3 为 -1
    @Override
    public byte[] transmit(byte[] apdu) {
        // Masking keeps bytes unsigned, so a length byte of 0x80 gives 128, not -128. Example: 00
        // A4 04 00 02 3F 00 gives p3 = 2 and data = hex of 3F 00, while a five-byte APDU ending in
        // 08 gives p3 = 8 with empty data.
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : -1;
        String data = "";
        if (apdu.length > 5) {
            data = FCharUtils.bytesToHexStr(java.util.Arrays.copyOfRange(apdu, 5, 5 + p3));
        }
        String resp = telephonyManager.iccTransmitApduLogicalChannel(channel, apdu[0] & 0xFF, apdu[1] & 0xFF,
                apdu[2] & 0xFF, apdu[3] & 0xFF, p3, data);
        return FCharUtils.hexString2ByteArray(resp);
    }

    @Override
    public void close() {
        if (channel != IccOpenLogicalChannelResponse.INVALID_CHANNEL) {
            telephonyManager.iccCloseLogicalChannel(channel);
            channel = IccOpenLogicalChannelResponse.INVALID_CHANNEL;
        }
    }
}
