package com.solvetec.eid.callback;

// type: 0 = none, 1 = UICC, 2 = OMA
public interface ChannelStateListener {

    void onChannelOpened(boolean isSuccess, int type, String msg);
}
