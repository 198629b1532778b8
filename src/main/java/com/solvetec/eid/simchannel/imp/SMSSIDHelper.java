package com.solvetec.eid.simchannel.imp;

import android.content.Context;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.simchannel.SimChannel;

/**
 * An ADN/SMS variant that TmKeyManager tries before SMSHelper; only SMSHelper opens a channel, so
 * this one keeps SimChannel's defaults (not supported).
 */
public class SMSSIDHelper extends SimChannel {

    public SMSSIDHelper(Context context, CardConnCallback callback) {
        super(context, callback);
    }
}
