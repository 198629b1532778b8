package com.solvetec.eid.manager;

import android.content.SharedPreferences;

import com.solvetec.eid.bean.CardResult;
import com.solvetec.eid.bean.Result;
import com.solvetec.eid.constant.ResultStateCode;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.utils.FCharUtils;

import java.util.ArrayList;

/**
 * State and card exchange shared by TmKeyManager: the helpers, the current simHelper, and the
 * APDU round trip over it.
 */
abstract class TmKeyBase {
    static boolean testMode = false;
    static String selectResponse = "";
    static boolean isSms = false;
    static boolean cenOppoSupported = false;
    static String keyPrefix = "";
    static String[] keyParts = {""};
    static String keyCode = "";

    boolean canOpenUicc = true;
    boolean canOpenOma = true;
    boolean isAdn = false;
    boolean hasCard = false;
    boolean phoneTagValid = false;
    int cardConnState = 0;   // 0 未连接，1 UICC，2 OMA，3/4/5 ADN/SMS
    int deviceCount = 0;
    String aid;
    String phoneTag = "tag";
    String serverVer = "";
    SharedPreferences sharedPreferences;
    Result result;
    CardResult cardResult;
    CardResult atrResult;
    Exception exception;
    StringBuilder revBuffer = new StringBuilder();

    SimChannel simHelper;
    SimChannel uiccHelper;
    SimChannel sesHelper;
    SimChannel sesDefaultHelper;
    SimChannel sesSystemHelper;
    SimChannel smsHelper;

    // 通过当前通道发送指令，成功时 message 为含状态字的应答
    Result sendApdu(String apdu) throws Exception {
        if (simHelper == null) {
            return new Result(false, "0001", ResultStateCode.getResult("0001"));
        }
        byte[] resp = simHelper.transmit(FCharUtils.hexString2ByteArray(apdu));
        if (resp == null || resp.length < 2) {
            reportError("0004");
            return new Result(false, "0004", ResultStateCode.getResult("0004"));
        }
        return new Result(true, "0000", FCharUtils.bytesToHexStr(resp));
    }

    // 卡片功能指令：code 0 时 data 为应答，keepSw 时含状态字
    CardResult sendApdu(String apdu, boolean keepSw) throws Exception {
        Result res = sendApdu(apdu);
        CardResult card = new CardResult();
        if (!res.isFlag()) {
            card.setCode(29);
            card.setMessage(res.getMessage());
            return card;
        }
        String data = res.getMessage();
        card.setData(keepSw ? data : data.substring(0, data.length() - 4));
        return card;
    }

    /**
     * Selects the eID applet: with sendSelect the SELECT goes over the channel, otherwise the
     * answer kept from opening the channel is used. 0 when it answers 9000, with selectResponse set.
     */
    int selectFile(boolean sendSelect) {
        if (simHelper == null) {
            return 1;
        }
        String resp;
        byte[] opened = sendSelect ? null : simHelper.getSelectResponse();
        if (opened != null) {
            resp = FCharUtils.bytesToHexStr(opened);
        } else {
            try {
                Result res = sendApdu("00A40400" + FCharUtils.int2HexStr(aid.length() / 2) + aid);
                if (!res.isFlag()) {
                    return 1;
                }
                resp = res.getMessage();
            } catch (Exception e) {
                reportError("0004");
                return 1;
            }
        }
        if (!resp.endsWith("9000")) {
            reportError("0004");
            return 2;
        }
        selectResponse = resp;
        return 0;
    }

    // 当前通道上是否有 eID 应用
    boolean checkSimCard() {
        return selectFile(false) == 0;
    }

    // 每条指令开始前清空应答缓存
    void prepareChannel() {
        revBuffer.setLength(0);
    }

    // 1 = UICC 日志，2 = OMA 日志
    int getLogType() {
        return (simHelper != null && simHelper == uiccHelper) ? 1 : 2;
    }

    void reportError(String stateCode) {
        TmKeyManager.recordLog(null, stateCode + ":" + ResultStateCode.getResult(stateCode));
    }

    // 以 GET RESPONSE 取回剩余数据（不含状态字），失败时为空串
    String getResponseData(String len) throws Exception {
        Result res = sendApdu("00C00000" + len);
        String data = res.getMessage();
        if (!res.isFlag() || !data.endsWith("9000")) {
            return "";
        }
        return data.substring(0, data.length() - 4);
    }

    /**
     * Splits data (hex) into APDUs B0 3A P1 P2 Lc data of at most 240 bytes each: P1 is the
     * function type in the high nibble and the key format in the low one, P2 the packet number,
     * with 0x80 on the last. null when data is not hex or needs more than 127 packets.
     */
    ArrayList<String> buildPackets(String data, String type, String format) {
        if (data == null || data.isEmpty() || data.length() % 2 != 0 || !data.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        int count = (data.length() + 479) / 480;
        if (count > 0x7F) {
            return null;
        }
        String p1 = FCharUtils.int2HexStr(Integer.parseInt(type) << 4 | Integer.parseInt(format));
        ArrayList<String> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String part = data.substring(i * 480, Math.min(data.length(), (i + 1) * 480));
            int p2 = i | (i == count - 1 ? 0x80 : 0);
            packets.add("B03A" + p1 + FCharUtils.int2HexStr(p2) + FCharUtils.int2HexStr(part.length() / 2) + part);
        }
        return packets;
    }
}
