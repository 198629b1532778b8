/*
 * A process-wide singleton over TmKeyManager's singleton: openChannel starts init with a list and
 * a listener, waits for a callback or the timeout when needed, and returns that list or null.
 * sendApdu, getOpenChannelResponse and closeChannel pass straight through. errorInfo is shared
 * state written by openChannel, its listener and checkUICCState, so getErrorInfo describes
 * whichever wrote last.
 */
package com.solvetec.eid.manager;

import android.content.Context;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.ChannelStateListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.UICCState;
import com.solvetec.eid.simchannel.imp.UICCHelper;
import com.solvetec.eid.utils.TMKeyLog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The channel API FftChannel calls, over TmKeyManager. openChannel waits for the channels to open,
 * which for OMA happens asynchronously.
 */
public class VCardApi_FFT {
    private static final String SDK_VERSION = "1.0.0";
    // OMA 打开成功但未找到卡片时不会回调，因此最多等待这么久
    private static final long OPEN_TIMEOUT_SECONDS = 5;
    /**
     * Keeps the first Context passed in; later getInstance calls with another Context still get
     * this instance.
     */
    private static VCardApi_FFT instance;
    private final Context context;
    private String errorInfo = "";

    private VCardApi_FFT(Context context) {
        this.context = context;
    }

    public static synchronized VCardApi_FFT getInstance(Context context) {
        if (instance == null) {
            instance = new VCardApi_FFT(context);
        }
        return instance;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void setSDKLogState(boolean flag) {
        TMKeyLog.setEnabled(flag);
    }

    /**
     * Opens the channels to the applet; returns the types opened, or null when none (getErrorInfo
     * says why).
     */
    public ArrayList<ChannelType> openChannel(String aid) {
        final ArrayList<ChannelType> channels = new ArrayList<>();
        // A count of one, so the first callback, success or failure, ends the wait.
        final CountDownLatch opened = new CountDownLatch(1);
        errorInfo = "";
        TmKeyManager manager = TmKeyManager.getInstance();
        manager.init(context, aid, channels, new ChannelStateListener() {
            @Override
            public void onChannelOpened(boolean isSuccess, int type, String msg) {
                if (!isSuccess) {
                    // Only a failure keeps its message; a success leaves errorInfo as it was.
                    errorInfo = msg;
                }
                opened.countDown();
            }
        });
        // The wait runs only when init left the list empty and isInitSimHelper is set; otherwise
        // the outcome is settled at once.
        if (channels.isEmpty() && manager.isInitSimHelper) {
            try {
                // await's result is ignored: after the timeout the list is checked the same way as
                // after a callback.
                opened.await(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and carries on with whatever the list
                // holds.
                Thread.currentThread().interrupt();
            }
        }
        if (channels.isEmpty()) {
            String log = TmKeyManager.getDebugLog();
            // Example: a callback message X with debug log Y gives X(Y); no failure message and an
            // empty log give just 没有可用的SIM通道.
            errorInfo = errorInfo.isEmpty() ? "没有可用的SIM通道" : errorInfo;
            errorInfo = log.isEmpty() ? errorInfo : errorInfo + "(" + log + ")";
            // null, not an empty list, marks failure.
            return null;
        }
        return channels;
    }

    public byte[] getOpenChannelResponse(ChannelType channelType) {
        return TmKeyManager.getInstance().getOpenChannelResponse(channelType);
    }

    public Result sendApdu(ChannelType channelType, byte[] apdu) {
        return TmKeyManager.getInstance().transApdu(channelType, apdu);
    }

    public UICCState checkUICCState() {
        // A fresh UICCHelper with no callback is built just to ask isSupport.
        UICCState state = new UICCHelper(context, null).isSupport() ? UICCState.UICC_SUPPORT : UICCState.UICC_NOT_SUPPORT;
        // errorInfo becomes the debug log even when UICC is supported, replacing any earlier
        // message.
        errorInfo = TmKeyManager.getDebugLog();
        return state;
    }

    public void closeChannel() {
        TmKeyManager.getInstance().closeChannels();
    }

    // closeChannel 已释放全部通道资源
    public void releaseChannel() {
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
