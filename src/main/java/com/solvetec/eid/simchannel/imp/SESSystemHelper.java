/*
 * Opens a logical channel to the eID applet through android.se.omapi and carries APDUs over it.
 * initSimHelper starts an SEService whose connection listener runs on a worker thread from
 * AppExecutors. That listener calls open() and reports to callback.onOmaStateChanged.
 * getSelectResponse and transmit use the channel that open() stored, and close releases channel,
 * session and service in that order.
 */
package com.solvetec.eid.simchannel.imp;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.manager.TmKeyManager;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.AppExecutors;
import com.solvetec.eid.utils.FCharUtils;

/**
 * OMA on API 28 and up: android.se.omapi. The service connects asynchronously; the outcome goes
 * to CardConnCallback.onOmaStateChanged.
 */
public class SESSystemHelper extends SimChannel {
    private SEService seService;
    private Session session;
    private Channel channel;

    public SESSystemHelper(Context context, CardConnCallback callback) {
        super(context, callback);
    }

    // synchronized with open(): the service may connect before its constructor has returned
    @Override
    public synchronized void initSimHelper() {
        // The method reference serves as the Executor for the listener, so onConnected runs on the
        // AppExecutors cached pool.
        seService = new SEService(context, AppExecutors.getAppExecutors()::postScheduledExecutorThread,
                new SEService.OnConnectedListener() {
                    @Override
                    public void onConnected() {
                        boolean opened = open();
                        // The second argument is always false here, unlike SESDefaultHelper, which
                        // passes true for its SESHelper subclass.
                        callback.onOmaStateChanged(opened, false, opened ? "OMA" : TmKeyManager.getDebugLog());
                    }
                });
    }

    // 在 SIM 读卡器上打开 eID 应用的逻辑通道
    @Override
    public synchronized boolean open() {
        try {
            for (Reader reader : seService.getReaders()) {
                // Readers whose name does not start with SIM, such as an embedded secure element
                // reader, are skipped, and so are SIM readers with no card present.
                if (!reader.getName().startsWith("SIM") || !reader.isSecureElementPresent()) {
                    continue;
                }
                session = reader.openSession();
                channel = session.openLogicalChannel(FCharUtils.hexString2ByteArray(aid));
                if (channel != null) {
                    return true;
                }
                // The session of a reader that gave no channel is closed before the next reader is
                // tried.
                session.close();
            }
            TmKeyManager.setOmaLog(null, "SIM读卡器上没有可用的eID应用");
        } catch (Exception e) {
            TmKeyManager.setOmaLog(null, "打开OMA通道异常:" + e);
        }
        return false;
    }

    @Override
    public byte[] getSelectResponse() {
        return channel == null ? null : channel.getSelectResponse();
    }

    @Override
    public byte[] transmit(byte[] apdu) throws Exception {
        return channel.transmit(apdu);
    }

    @Override
    public void close() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (seService != null) {
            seService.shutdown();
            seService = null;
        }
    }
}
