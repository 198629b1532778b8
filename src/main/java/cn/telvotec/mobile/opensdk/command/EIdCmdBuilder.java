/*
 * Builds an electronic-ID sign command packet and parses one back. Each add method appends fields
 * to a single growing byte list in call order, and build returns the whole list Base64-encoded.
 * The byte list is never cleared, so the order of the add calls is the packet layout, and a second
 * build repeats every earlier field. parseEIdCmd Base64-decodes a command, checks its fixed header
 * and stores the relation ID plus either the text to sign or a hex APDU in fields that the getters
 * read. It also leaves a reason in message when it fails.
 */
package cn.telvotec.mobile.opensdk.command;

import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;

import java.util.ArrayList;

/**
 * 电子身份证的签名指令包构建器
 * 注意：签名指令的参数一旦调用添加函数完毕之后就不能修改了，如果要修改，需要重新new一个即可
 */
public class EIdCmdBuilder {
    /**
     * Packet under construction: every add method appends to its end and build reads all of it.
     * Nothing removes entries, so a fresh builder is needed for each new packet.
     */
    private ArrayList<Byte> bytes;
    /**
     * Outcome of the last parse: the reason text after a failed parseEIdCmd, and empty after a
     * successful one.
     */
    private String message = "";
    /**
     * These three keep whatever an earlier parse or setter stored. A later parse overwrites only
     * the ones it reaches before stopping.
     */
    private String relationId = "";//从电子身份证的签名指令包中得到的RelationID
    private String dataToSign = "";//从电子身份证的签名指令包中得到的待签名原文
    private String eidCmd = "";//从电子身份证的签名指令包中得到的APDU(16进制字符串)

    public EIdCmdBuilder() {
        bytes = new ArrayList<>();
    }

    public String getMessage() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Stores label/text when both are given, the text alone when the label is empty, and an empty
     * string when the text is empty, then returns it. Every caller here passes an empty label and
     * ignores the return value.
     */
    private String formatMessage(String localizedMessage, String label) {
        if (TextUtils.isEmpty(localizedMessage))
            setMessage("");
        else if (TextUtils.isEmpty(label))
            setMessage(localizedMessage);
        else
            setMessage(label + "/" + localizedMessage);
        return getMessage();
    }

    /**
     * Only 1, 3 and 4 pass. parseEIdCmd checks byte 1 of a decoded command with this, so a command
     * whose type byte is 2 is rejected there.
     */
    public static boolean isSupportedChatType(int chatType) {
        if (1 == chatType
                || 3 == chatType
                || 4 == chatType
        )
            return true;
        return false;
    }

    public boolean isSignSupported() {//是否支持制作签名指令
        return false;
    }

    /**
     * Returns true only for a non-blank, 11-character, numeric string that starts with 1. For
     * example, 13800000000 passes, 23800000000 fails the first-digit test and 1380000000 fails the
     * length test. The do-while(false) lets each failed test break straight to the false return.
     */
    public static boolean isValidMobileNo(String mobileNo) {
        boolean bRet = false;
        do {
            if (!ByteUtils.isNotBlank(mobileNo))
                break;
            if (11 != mobileNo.length())
                break;
            if (!ByteUtils.isNumeric(mobileNo))
                break;
            if (!mobileNo.startsWith("1"))
                break;
            bRet = true;
        } while (false);
        return bRet;
    }

    public static void runDemo(String[] os) {
    }

    /**
     * 默认添加数据的类型：MSB、MSB
     */
    public EIdCmdBuilder addDefaultChatType() {
        // Only element 0 of the array from intToBytes is appended, so the chat type occupies
        // exactly one byte in the packet.
        byte[] bytesChatType = ByteUtils.intToBytes(1);//0x01是可签名字符，MSB
        bytes.add(bytesChatType[0]);
        return this;
    }

    //增加数据的类型：MSB、MSB
    public EIdCmdBuilder addChatType(int chatType) {
        // Works the same as addDefaultChatType, but the value comes from the caller; whatever else
        // intToBytes returns beyond element 0 is dropped.
        byte[] bytesChatType = ByteUtils.intToBytes(chatType);//0x01是可签名字符，MSB
        bytes.add(bytesChatType[0]);
        return this;
    }

    public EIdCmdBuilder addBytes(byte[] data) {//增加一个bytes
        // The data goes in with no length prefix, so whoever reads the packet must already know
        // how many bytes it spans.
        ArrayList<Byte> bytesToAdd = ByteUtils.toByteList(data);
        bytes.addAll(bytesToAdd);
        return this;
    }

    public EIdCmdBuilder addMobileNo(String mobileNo) {
        // The number is appended with no length prefix or marker, so its width is fixed only by
        // what the caller passes.
        byte[] bytesMobileNo = ByteUtils.stringToBytes(mobileNo);
        assert bytesMobileNo != null;
        ArrayList<Byte> nbytesMobileNo = new ArrayList<>();
        for (byte bt : bytesMobileNo) {
            nbytesMobileNo.add(bt);
        }
        bytes.addAll(nbytesMobileNo);
        return this;
    }

    /**
     * The ID is appended with no length prefix. parseEIdCmd reads the relation ID as the fixed 32
     * bytes at offsets 2 to 33, so an ID that encodes to a different size shifts every later field
     * for that parser.
     */
    public EIdCmdBuilder addRelationId(String relationId) {
        byte[] bytesRelationId = ByteUtils.stringToBytes(relationId);
        assert bytesRelationId != null;
        ArrayList<Byte> nbytesRelationId = new ArrayList<>();
        for (byte bt : bytesRelationId) {
            nbytesRelationId.add(bt);
        }
        bytes.addAll(nbytesRelationId);
        return this;
    }

    /**
     * Algorithm byte only when eIDSignAlg is non-empty; its absence shifts later fields. Each
     * string gets a 1-byte length, or a lone 0 when empty. The signature is hex-decoded and
     * written as in addSignPacket.
     */
    public EIdCmdBuilder addCertificateFields(String eIDSignAlg, String eIDCertSn, String eIDCertIssuer, String eIDCertIssuerSn, String eIDSign) {
        if (!TextUtils.isEmpty(eIDSignAlg)) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal
            // integer, and nothing has been written to the list by this call at that point.
            int niSignAlg = Integer.parseInt(eIDSignAlg, 10);
            byte[] signAlg = ByteUtils.intToBytes(niSignAlg);
            bytes.add(signAlg[0]);//sign类型(1字节)
        }

        if (!TextUtils.isEmpty(eIDCertSn)) {
            byte[] byteseIDCertSn = ByteUtils.stringToBytes(eIDCertSn);
            assert byteseIDCertSn != null;
            // The cast keeps only the low 8 bits, so a 200-byte string is written as the Java byte
            // -56, and anything over 255 bytes wraps to a wrong length.
            bytes.add((byte) byteseIDCertSn.length);//cert sn len
            ArrayList<Byte> nbyteseIDCertSn = new ArrayList<>();
            for (byte bt : byteseIDCertSn) {
                nbyteseIDCertSn.add(bt);
            }
            bytes.addAll(nbyteseIDCertSn);
        } else {
            bytes.add((byte) 0);
        }

        if (!TextUtils.isEmpty(eIDCertIssuer)) {
            byte[] byteseIDCertIssuer = ByteUtils.stringToBytes(eIDCertIssuer);
            assert byteseIDCertIssuer != null;
            bytes.add((byte) byteseIDCertIssuer.length);//cert issuer len
            for (byte bt : byteseIDCertIssuer) {
                bytes.add(bt);
            }
        } else {
            bytes.add((byte) 0);
        }

        if (!TextUtils.isEmpty(eIDCertIssuerSn)) {
            byte[] byteseIDCertIssuerSn = ByteUtils.stringToBytes(eIDCertIssuerSn);
            assert byteseIDCertIssuerSn!=null;
            bytes.add((byte)byteseIDCertIssuerSn.length);//cert issuer sn len
            for (byte bt : byteseIDCertIssuerSn) {
                bytes.add(bt);
            }
        } else {
            bytes.add((byte)0);
        }

        if (!TextUtils.isEmpty(eIDSign)) {
            byte[] byteseIDSign = ByteUtils.hexToBytes(eIDSign);
            assert byteseIDSign!=null;
            byte[] bytesChatType = ByteUtils.intToBytes(4);//0x04是sign，MSB
            bytes.add(bytesChatType[0]);//sign type
            bytesChatType = ByteUtils.lengthToBytes(byteseIDSign.length);//MSB
            for (byte bt : bytesChatType) {
                bytes.add(bt);
            }
            for (byte bt : byteseIDSign) {
                bytes.add(bt);
            }
        } else {
            bytes.add((byte)0);
        }
        return this;
    }

    /**
     * An empty or null hex string writes a single 0 byte in place of the marker, length and data,
     * so the field still takes up one byte.
     */
    public EIdCmdBuilder addSignPacket(String signCmd) {
        if (!TextUtils.isEmpty(signCmd)) {
            byte[] byteseIDSign = ByteUtils.hexToBytes(signCmd);
            assert byteseIDSign!=null;
            byte[] bytesChatType = ByteUtils.intToBytes(4);//0x04是sign，MSB
            bytes.add(bytesChatType[0]);//sign type
            bytesChatType = ByteUtils.lengthToBytes(byteseIDSign.length);//MSB
            for (byte bt : bytesChatType) {
                bytes.add(bt);
            }
            for (byte bt : byteseIDSign) {
                bytes.add(bt);
            }
        } else {
            bytes.add((byte)0);
        }
        return this;
    }

    /**
     * The byte list is not cleared, so calling build again after more adds returns the old fields
     * followed by the new ones. The hex form is only logged; the Base64 form is the result.
     */
    public String build() {
        byte[] sumBytes = ByteUtils.listToBytes(bytes);
        String strSUM = ByteUtils.bytesToHex(sumBytes);
        Logger.log("add - strSUM = \"" + strSUM + "\"");
        return ByteUtils.encodeBase64(sumBytes);
    }

    /**
     * On success it returns true with relationId set, plus dataToSign when chatType is 1 or eidCmd
     * when it is 3 or 4. The caller's chatType picks the payload branch, while the command's own
     * byte 1 is only checked by isSupportedChatType. For any other caller value, the switch does
     * nothing and the call still succeeds.
     */
    public boolean parseEIdCmd(int chatType, String eIDCmd) {
        Logger.log("parseeIDCmd - chatType = " + chatType);
        Logger.log("parseeIDCmd - eidCmd = " + eIDCmd);

        boolean bGood = false;
        do {
            if (0xFF == chatType) {
                Logger.log("parseeIDCmd - chatType无效");
                this.formatMessage("chatType无效", "");
                break;
            }
            if (TextUtils.isEmpty(eIDCmd)) {
                Logger.log("parseeIDCmd - eIDCmd为空");
                this.formatMessage("eIDCmd为空", "");
                break;
            }

            // A null result from decodeBase64 is taken as undecodable input.
            byte[] cmd = ByteUtils.decodeBase64(eIDCmd);
            if (null == cmd) {
                Logger.log("parseeIDCmd - " + "对eIDCmd进行base64解码失败");
                this.formatMessage("对eIDCmd进行base64解码失败", "");
                break;
            }
            String strCMD = ByteUtils.bytesToHex(cmd);
            Logger.log("parseeIDCmd - strCMD = " + strCMD);
            int cmdLen = cmd.length;
            // 34 bytes is the fixed header: byte 0 is the version, byte 1 the chat type and bytes
            // 2 to 33 the relation ID.
            if (cmdLen < 34) {
                Logger.log("parseeIDCmd - cmdLen = " + cmdLen);
                this.formatMessage("eIDCmd的长度不够", "");
                break;
            }

            int ver = ByteUtils.byteToInt(cmd[0]);
            Logger.log("parseeIDCmd - ver = " + ver);

            if (ver != 1) {
                this.formatMessage("eIDCmd的版本不支持", "");
                break;
            }

            int chatTypeFromeIDCmd = ByteUtils.byteToInt(cmd[1]);
            Logger.log("parseeIDCmd - chatTypeFromeIDCmd = " + chatTypeFromeIDCmd);
            if (!isSupportedChatType(chatTypeFromeIDCmd)) {
                this.formatMessage("eIDCmd的通信类型不支持", "");
                break;
            }

            byte[] bRelationId = new byte[32];
            // The length check above guarantees that offsets 2 to 33 exist for this copy.
            System.arraycopy(cmd, 2, bRelationId, 0, 32);
            relationId = ByteUtils.bytesToString(bRelationId);
            Logger.log("parseeIDCmd - relationId = " + relationId);

            switch (chatType) {
                case 1:// DataToSign
                {
                    // A command of exactly 34 bytes has no byte 34 to hold the length-byte count,
                    // so it fails here. Returning directly skips the later clearing of message.
                    if (cmdLen <= 34) {
                        this.formatMessage("待签原文长度值的字节数无效", "");
                        return false;
                    }
                    // Byte 34 gives how many bytes hold the payload length, and the payload starts
                    // right after them. For example, with cmdLen 40, cmd[34] = 1 and cmd[35]
                    // decoding to 3: signLen 1 passes 1 <= 5, D2SLen 3 passes 3 <= 4, and bytes 36
                    // to 38 become the text.
                    int signLen = ByteUtils.byteToInt(cmd[34]);
                    if (signLen <= 0 || signLen > cmdLen - 35) {
                        this.formatMessage("待签原文长度值的字节数无效", "");
                        return false;
                    }
                    byte[] SignLenBytes = new byte[signLen];
                    System.arraycopy(cmd, 35, SignLenBytes, 0, signLen);
                    int D2SLen = ByteUtils.bytesToLength(SignLenBytes);
                    Logger.log("parseeIDCmd - D2SLen = " + D2SLen);
                    // The upper bound keeps the copy inside the command; any bytes after the
                    // payload are ignored.
                    if (D2SLen <= 0 || D2SLen > cmdLen - 35 - signLen) {
                        this.formatMessage("待签原文长度值无效", "");
                        return false;
                    }
                    byte[] data = new byte[D2SLen];
                    System.arraycopy(cmd, 35 + signLen, data, 0, D2SLen);
                    dataToSign = ByteUtils.bytesToString(data);
                    Logger.log("parseeIDCmd - dataToSign = " + dataToSign);
                }
                break;
                case 3:
                case 4:
                {
                    if (cmdLen <= 34) {
                        this.formatMessage("签名指令包长度值的字节数无效", "");
                        return false;
                    }
                    // Uses the same layout as the text branch: byte 34 counts the length bytes,
                    // and the APDU follows them at offset 35 + signLen.
                    int signLen = ByteUtils.byteToInt(cmd[34]);
                    if (signLen <= 0 || signLen > cmdLen - 35) {
                        this.formatMessage("签名指令包长度值的字节数无效", "");
                        return false;
                    }
                    byte[] SignLenBytes = new byte[signLen];
                    System.arraycopy(cmd, 35, SignLenBytes, 0, signLen);
                    int apduLen = ByteUtils.bytesToLength(SignLenBytes);
                    Logger.log("parseeIDCmd - apduLen = " + apduLen);
                    if (apduLen <= 0 || apduLen > cmdLen - 35 - signLen) {
                        this.formatMessage("签名指令包长度值无效", "");
                        return false;
                    }

                    byte[] data = new byte[apduLen];
                    System.arraycopy(cmd, 35 + signLen, data, 0, apduLen);
                    //APDU
                    eidCmd = ByteUtils.bytesToHex(data);
                    Logger.log("parseeIDCmd - eIDCmd = " + eidCmd);
                }
                break;
            }
            // Clearing message marks success, so a stale failure reason does not survive a good
            // parse.
            setMessage("");
            bGood = true;
        } while (false);
        return bGood;
    }

    public String getRelationId() {
        return relationId;
    }

    /**
     * The setters overwrite parse results directly, and the next successful parse replaces
     * relationId again.
     */
    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getEidCmd() {
        return eidCmd;
    }

    public void setEidCmd(String eidCmd) {
        this.eidCmd = eidCmd;
    }
}
