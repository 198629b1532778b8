package com.solvetec.eid.simchannel;

import android.content.Context;

import com.solvetec.eid.callback.CardConnCallback;

/**
 * One way to the eID applet on the SIM card (UICC, OMA or ADN/SMS). A helper that a phone does
 * not offer keeps the defaults: not supported, nothing to open.
 */
public abstract class SimChannel {

    // SIM卡eID应用的AID
    public static final String AID_NXY = "F0454944534D0001";
    protected static String aid = AID_NXY;

    protected final Context context;
    protected final CardConnCallback callback;

    protected SimChannel(Context context, CardConnCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static void setAID(String aid) {
        SimChannel.aid = aid;
    }

    public boolean isSupport() {
        return false;
    }

    public boolean open() {
        return false;
    }

    // 异步打开通道，结果经 CardConnCallback 返回
    public void initSimHelper() {
    }

    // 打开通道时 select 应用的应答（含状态字），未打开时为 null
    public byte[] getSelectResponse() {
        return null;
    }

    // 发送一条 APDU，返回含状态字的应答
    public byte[] transmit(byte[] apdu) throws Exception {
        throw new IllegalStateException("channel not open");
    }

    public void close() throws Exception {
    }
}
