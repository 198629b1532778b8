/*
 * Opens an Open Mobile API logical channel to the eID applet on a secure element and carries APDUs
 * over it. initSimHelper raises the class-wide initSeCount and starts an SEService. When the
 * service connects, its callback runs open() and reports the result through
 * callback.onOmaStateChanged. After a successful open, getSelectResponse and transmit use the
 * stored channel, and close releases channel, session and service in that order.
 */
package com.solvetec.eid.simchannel.imp;

import android.content.Context;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.manager.TmKeyManager;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.FCharUtils;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * OMA below API 28: org.simalliance.openmobileapi. Each helper started counts in initSeCount, so a
 * failure is passed on only when every started helper has failed.
 */
public class SESDefaultHelper extends SimChannel {
    private static int initSeCount = 0;
    private SEService seService;
    private Session session;
    private Channel channel;

    public SESDefaultHelper(Context context, CardConnCallback callback) {
        super(context, callback);
    }

    // synchronized with open(): the service may connect before its constructor has returned
    @Override
    public synchronized void initSimHelper() {
        // The class lock is needed here, not only the instance lock this method holds, because
        // initSeCount is static and shared by every SESDefaultHelper and SESHelper, so increments
        // from different instances must not interleave.
        synchronized (SESDefaultHelper.class) {
            initSeCount++;
        }
        seService = new SEService(context, new SEService.CallBack() {
            @Override
            public void serviceConnected(SEService service) {
                boolean opened = open();
                // The second argument is true only when this object is a SESHelper, so the
                // receiver can tell the two helpers apart.
                callback.onOmaStateChanged(opened, SESDefaultHelper.this instanceof SESHelper,
                        opened ? "OMA" : TmKeyManager.getDebugLog());
            }
        });
    }

    public void deleteInitSeCount() {
        synchronized (SESDefaultHelper.class) {
            // The count never goes below zero; calls made once it has reached 0 are ignored.
            if (initSeCount > 0) {
                initSeCount--;
            }
        }
    }

    public int getInitSeCount() {
        return initSeCount;
    }

    @Override
    public synchronized boolean open() {
        try {
            // One catch wraps the whole loop, so an exception from any reader ends the search
            // instead of moving on to the next reader.
            for (Reader reader : seService.getReaders()) {
                if (!reader.isSecureElementPresent()) {
                    continue;
                }
                session = reader.openSession();
                channel = session.openLogicalChannel(FCharUtils.hexString2ByteArray(aid));
                // The first reader that yields a non-null channel wins, and the channel and
                // session fields keep that reader's objects for transmit and close.
                if (channel != null) {
                    return true;
                }
            }
            TmKeyManager.setOmaLog(null, "没有可用的eID应用");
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
        // This needs a successful open() and no close() since; otherwise channel is null and the
        // call throws NullPointerException.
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
