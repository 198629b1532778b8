package com.solvetec.eid.simchannel.imp;

import android.content.Context;

import com.solvetec.eid.callback.CardConnCallback;

/**
 * The second Open Mobile API helper started below API 28; it reports with isSESHelper = true.
 */
public class SESHelper extends SESDefaultHelper {

    public SESHelper(Context context, CardConnCallback callback) {
        super(context, callback);
    }
}
