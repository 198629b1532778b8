/*
 * Turns the asynchronous channel-open results of the OMA helpers and the ADN/SMS helpers into
 * state on the shared TmKeyManager: cardConnState, simHelper, hasCard, omaOpened, channelMap and
 * the OMA helper references. The value of cardConnState decides which result counts. With ADN/SMS
 * connected (3, 4 or 5), a late OMA success only closes the OMA helpers. With OMA connected (2),
 * ADN results are ignored, and with UICC connected (1), OMA is only recorded as an extra channel.
 * Results reach the caller through manager.channelListener, as type 2 for an OMA success or 0 for
 * a reported failure.
 */
package com.solvetec.eid.manager;

import android.os.Build;

import com.solvetec.eid.callback.CardConnCallback;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.simchannel.imp.SESDefaultHelper;
import com.solvetec.eid.simchannel.imp.SMSHelper;
import com.solvetec.eid.utils.TMKeyLog;

/**
 * Keeps no state of its own; every callback reads and writes package-private fields of the manager
 * it was built with, so it must stay in TmKeyManager's package.
 */
class TmKeyCardCallback implements CardConnCallback {
    private static final String TAG = "SolvetecEID_TmKeyManager";
    final TmKeyManager manager;

    TmKeyCardCallback(TmKeyManager manager) {
        this.manager = manager;
    }

    /**
     * Below P, SESDefaultHelper and SESHelper are both created with this callback and isSESHelper
     * selects between them; from P on only SESSystemHelper is created. Each OMA success picks its
     * helper the same way: sesSystemHelper when sdkVersion is at least P, else sesHelper when
     * isSESHelper is true, else sesDefaultHelper. For example, sdkVersion 27 with isSESHelper
     * false selects sesDefaultHelper.
     */
    @Override
    public void onOmaStateChanged(boolean isSuccess, boolean isSESHelper, String msg) {
        TMKeyLog.d(TAG, "mCardConCallBack>>>OmaDefaultOpenState>>>当前线程ID：" + Thread.currentThread().getId());
        TMKeyLog.d(TAG, "mCardConCallBack>>>OmaDefaultOpenState>>>isSuccess:" + isSuccess + ">>>msg:" + msg + ">>>cardConnState:" + manager.cardConnState);
        // A failure in this state also falls through to the return, so an ADN/SMS connection is
        // never replaced or reported over by OMA.
        if (manager.cardConnState == 3 || manager.cardConnState == 4 || manager.cardConnState == 5) {  // ADN / SMS 模式已连接成功
            if (isSuccess) {  // 此时 OMA 才打开成功，直接关闭OMA
                if (manager.sesDefaultHelper != null) {
                    try {
                        manager.sesDefaultHelper.close();
                    } catch (Exception e) {
                        TMKeyLog.d(TAG, "mCardConCallBack>>>OmaDefaultOpenState>>>sesDefaultHelper.close>>>Exception:" + e.getMessage());
                    } finally {
                        // The reference is dropped in finally, so a helper whose close throws is
                        // still released.
                        manager.sesDefaultHelper = null;
                    }
                }
                if (manager.sesHelper != null) {
                    try {
                        manager.sesHelper.close();
                    } catch (Exception e) {
                        TMKeyLog.d(TAG, "mCardConCallBack>>>OmaDefaultOpenState>>>sesHelper.close>>>Exception:" + e.getMessage());
                    } finally {
                        manager.sesHelper = null;
                    }
                }
                if (manager.sesSystemHelper != null) {
                    try {
                        manager.sesSystemHelper.close();
                    } catch (Exception e) {
                        TMKeyLog.d(TAG, "mCardConCallBack>>>OmaDefaultOpenState>>>sesSystemHelper.close>>>Exception:" + e.getMessage());
                    } finally {
                        manager.sesSystemHelper = null;
                    }
                }
            }
            return;
        }
        if (isSuccess) {
            // UICC stays the active simHelper and cardConnState stays 1; the OMA helper only
            // becomes reachable through channelMap when transApdu is called with CHANNEL_OMA.
            if (manager.cardConnState == 1) {   // UICC 已连接成功，只记录OMA通道
                manager.addChannelType(ChannelType.CHANNEL_OMA);
                if (manager.sdkVersion >= Build.VERSION_CODES.P) {
                    manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesSystemHelper);
                } else if (isSESHelper) {
                    manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesHelper);
                } else {
                    manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesDefaultHelper);
                }
                TMKeyLog.d(TAG, "OMA sesDefaultHelper模式打开通道成功,UICC 连接成功，记录OMA通道状态,msg:" + msg);
                manager.markEnd("OMA_OPEN_SUCCESS>>>initSESDefaultHelper");
                manager.channelListener.onChannelOpened(true, 2, "OMA");
            } else {
                TMKeyLog.d(TAG, "OMA sesDefaultHelper模式打开通道成功,msg:" + msg);
                manager.markEnd("OMA_OPEN_SUCCESS>>>initSESDefaultHelper");
                manager.isAdn = false;
                // From here OMA is the active channel, and both onAdnStateChanged and
                // openSmsChannel stop on state 2.
                manager.cardConnState = 2;   // OMA 连接成功
                TMKeyLog.d(TAG, "OmaDefaultOpenState>>>sysVersion:" + manager.sdkVersion);
                if (manager.sdkVersion >= Build.VERSION_CODES.P) {
                    manager.simHelper = manager.sesSystemHelper;
                } else if (isSESHelper) {
                    manager.simHelper = manager.sesHelper;
                } else {
                    manager.simHelper = manager.sesDefaultHelper;
                }
                manager.markEnd("OMA_OPEN_SUCCESS>>>hasCard:" + manager.hasCard);
                // In test mode hasCard guards against a second success, such as the other pre-P
                // helper also opening; only the first one registers and notifies.
                if (TmKeyBase.testMode) {
                    if (manager.hasCard) {
                        return;
                    }
                    manager.hasCard = true;
                    TmKeyManager.omaLog = "";
                    manager.addChannelType(ChannelType.CHANNEL_OMA);
                    if (manager.sdkVersion < Build.VERSION_CODES.P) {
                        if (isSESHelper) {
                            manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesHelper);
                        } else {
                            manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesDefaultHelper);
                        }
                    } else {
                        manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesSystemHelper);
                    }
                    manager.channelListener.onChannelOpened(true, 2, "OMA");
                } else {
                    // Outside test mode omaOpened guards against repeated successes instead; init
                    // clears it, so each init allows one OMA notification.
                    if (manager.omaOpened) {
                        return;
                    }
                    // When the card is already known, selectFile(false) runs before the channel is
                    // recorded; its return value does not change what follows.
                    if (manager.hasCard) {
                        // 找到可用的卡片
                        manager.selectFile(false);
                        manager.omaOpened = true;
                        TmKeyManager.omaLog = "";
                        manager.addChannelType(ChannelType.CHANNEL_OMA);
                        if (manager.sdkVersion < Build.VERSION_CODES.P) {
                            if (isSESHelper) {
                                manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesHelper);
                            } else {
                                manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesDefaultHelper);
                            }
                        } else {
                            manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesSystemHelper);
                        }
                        manager.channelListener.onChannelOpened(true, 2, "OMA");
                    } else {
                        // When no card is found, the OMA helper is closed and dropped, the state goes
                        // back to 0 so an ADN/SMS channel can still connect, and the listener is not
                        // told.
                        manager.hasCard = manager.checkSimCard();
                        // The checkSimCard answer is kept in hasCard, so the UICC check in
                        // initUiccHelper and later callbacks can skip it.
                        if (manager.hasCard) {
                            manager.omaOpened = true;
                            TmKeyManager.omaLog = "";
                            manager.addChannelType(ChannelType.CHANNEL_OMA);
                            if (manager.sdkVersion < Build.VERSION_CODES.P) {
                                if (isSESHelper) {
                                    manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesHelper);
                                } else {
                                    manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesDefaultHelper);
                                }
                            } else {
                                manager.channelMap.put(ChannelType.CHANNEL_OMA, manager.sesSystemHelper);
                            }
                            manager.channelListener.onChannelOpened(true, 2, "OMA");
                        } else if (manager.simHelper != null) {
                            TMKeyLog.d(TAG, "OMA_OPEN_SUCCESS>>>simHelper.close>>>" + manager.simHelper);
                            try {
                                manager.simHelper.close();
                            } catch (Exception e) {
                                TMKeyLog.d(TAG, "OMA_OPEN_SUCCESS>>>simHelper.close>>>Exception:" + e.getMessage());
                            }
                            manager.simHelper = null;
                            manager.cardConnState = 0;
                        }
                    }
                }
            }
        } else {
            TMKeyLog.e(TAG, "OMA sesDefaultHelper模式打开通道失败>>>msg:" + msg);
            // A failure after UICC or OMA has already connected changes nothing and is not
            // reported.
            if (manager.cardConnState == 1 || manager.cardConnState == 2) {
                return;   //如果之前UICC或OMA模式已连接成功，不再进行其他的处理
            }
            // Below P, each failure first lowers the SESDefaultHelper count, and a non-zero count
            // after that returns without reporting; only a count of 0 reaches the failure notice.
            if (manager.sdkVersion < Build.VERSION_CODES.P && manager.sesDefaultHelper != null) {
                ((SESDefaultHelper) manager.sesDefaultHelper).deleteInitSeCount();
                int count = ((SESDefaultHelper) manager.sesDefaultHelper).getInitSeCount();
                TMKeyLog.d(TAG, "getInitSeCount:" + count);
                if (count != 0) {
                    return;
                }
            } else if (!((manager.sdkVersion >= Build.VERSION_CODES.P && manager.sesSystemHelper != null) || (manager.sdkVersion < Build.VERSION_CODES.P && manager.sesHelper != null))) {
                return;
            }
            // Clearing the flag lets the next init run initSimHelper again.
            manager.isInitSimHelper = false;
            manager.channelListener.onChannelOpened(false, 0, "OMA模式打开通道失败");
        }
    }

    /**
     * State 2 wins over ADN/SMS: a result arriving after OMA connected leaves everything as it is.
     * A success always sets hasCard, but it only takes over simHelper and the state when isAdn is
     * set, which findNextChannel does before opening an SMSHelper.
     */
    @Override
    public void onAdnStateChanged(boolean isSuccess, String msg) {
        if (manager.cardConnState == 2) {   // OMA模式已打开成功，忽略ADN模式的结果
            TMKeyLog.d(TAG, "ADN_OPEN_SUCCESS>>>cardConnState == CardConnState.CARDCONN_SUCCESS_OMA");
            return;
        }
        //卡片是否连接成功
        if (isSuccess) {
            manager.hasCard = true;
            TMKeyLog.d(TAG, "ADN_OPEN_SUCCESS>>>msg:" + msg);
            manager.markEnd("ADN_OPEN_SUCCESS>>>initSmsHelper");
            TMKeyLog.d(TAG, "isADN:" + manager.isAdn);
            if (manager.isAdn) {   // SMS模式以下流程使用
                TMKeyLog.d(TAG, "isSMS:" + TmKeyBase.isSms);
                manager.simHelper = manager.smsHelper;
                // The state follows the flags in order: 3 when cenOppoSupported, else 4 when
                // isSms, else 5.
                if (TmKeyBase.cenOppoSupported) {
                    manager.cardConnState = 3; //ADN模式连接成功
                } else if (TmKeyBase.isSms) {
                    manager.cardConnState = 4; //SMS连接成功
                } else {
                    manager.cardConnState = 5;
                    // In state 5 the stored PHONETAGKEY value, defaulting to "tag", is written
                    // back with a blocking commit and handed to the helper, which must be an
                    // SMSHelper for the cast.
                    manager.phoneTag = manager.sharedPreferences.getString("PHONETAGKEY", "tag");
                    manager.sharedPreferences.edit().putString("PHONETAGKEY", manager.phoneTag).commit();
                    if (manager.smsHelper != null) {
                        ((SMSHelper) manager.smsHelper).setPhoneTagStr(manager.phoneTag);
                    }
                }
            }
        } else {
            // A failure only logs and times the attempt; cardConnState, hasCard and the listener
            // are left untouched.
            TMKeyLog.e(TAG, "CARD_CONNECT_FAIL>>>msg:" + msg);
            manager.markEnd("CARD_CONNECT_FAIL>>>initSmsHelper");
            TMKeyLog.d(TAG, "isADN:" + manager.isAdn);
        }
    }
}
