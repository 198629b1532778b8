package com.solvetec.eid.callback;

// How the OMA and ADN/SMS helpers report their asynchronous open result.
public interface CardConnCallback {

    void onOmaStateChanged(boolean isSuccess, boolean isSESHelper, String msg);

    void onAdnStateChanged(boolean isSuccess, String msg);
}
