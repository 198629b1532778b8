/*
 * Builds sign command packets by appending fields in call order to one shared byte list, returned
 * Base64-encoded by build, and parses Base64 commands into a relation ID plus either text to sign
 * or a hex APDU. The byte list is never cleared, so the order of the add calls defines the layout,
 * and repeated builds include every earlier field. parseSignCmd writes its results to the
 * relationId, dataToSign and signCmd fields and its failure reason to message, which the getters
 * expose. It accepts type-2 commands, sends caller type 5 down the APDU branch, and
 * addCertificateFields writes the algorithm byte for any non-null value.
 */
package cn.telvotec.mobile.opensdk.command;

import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;

import java.util.ArrayList;

/**
 * 电子身份证的签名指令包构建和解析工具
 */
public class SignCmdBuilder {
    /**
     * The packet being assembled; each add method appends to it, build reads all of it, and
     * nothing ever removes entries.
     */
    private ArrayList<Byte> bytes;
    /**
     * Empty after a successful parseSignCmd; otherwise it holds the reason for the last failure.
     */
    private String message = "";
    private String relationId = "";//从电子身份证的签名指令包中得到的RelationID
    private String dataToSign = "";//从电子身份证的签名指令包中得到的待签名原文
    /**
     * This field has the same name as parseSignCmd's parameter, which is why that method writes it
     * through this.
     */
    private String signCmd = "";//从电子身份证的签名指令包中得到的APDU(16进制字符串)

    public String getMessage() {
        return this.message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Stores label/text, the text alone when the label is empty, or an empty string when the text
     * is empty, and returns it. Every caller here passes an empty label.
     */
    private String formatMessage(String localizedMessage, String label) {
        if (TextUtils.isEmpty(localizedMessage))
            this.setMessage("");
        else if (TextUtils.isEmpty(label))
            this.setMessage(localizedMessage);
        else
            this.setMessage(new StringBuilder().append(label).append("/").append(localizedMessage).toString());
        return this.getMessage();
    }

    public SignCmdBuilder() {
        this.bytes = new ArrayList<Byte>();
    }

    /**
     * Chat types 1 to 4 pass. parseSignCmd uses this only on byte 1 of the decoded command, not on
     * the chatType its caller passes.
     */
    public static boolean isSupportedChatType(int chatType) {
        if (1 == chatType
            || 2 == chatType
            || 3 == chatType
            || 4 == chatType
            )
            return true;
        return false;
    }

    /**
     * Returns true only for a non-blank, numeric, 11-character string that starts with 1. For
     * example, 13912345678 passes and 03912345678 fails. Each failed test breaks out of the
     * do-while(false) to the false return.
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

    /**
     * 默认添加数据的类型：MSB、MSB
     */
    public SignCmdBuilder addDefaultChatType()
    {
        // Appends one byte, element 0 of the array from intToBytes(1).
        byte[] bytesChatType = ByteUtils.intToBytes(1);//0x01是可签名字符，MSB
        this.bytes.add(bytesChatType[0]);
        return this;
    }

    //增加数据的类型：MSB、MSB
    public SignCmdBuilder addChatType(int chatType) {
        // Appends only element 0 of the intToBytes result for the caller's type, so every chat
        // type takes one byte.
        byte[] bytesChatType = ByteUtils.intToBytes(chatType);//0x01是可签名字符，MSB
        this.bytes.add(bytesChatType[0]);
        return this;
    }

    public SignCmdBuilder addBytes(byte[] data) {//增加一个bytes
        // The data is appended raw, with no length prefix.
        ArrayList<Byte> bytesToAdd = ByteUtils.toByteList(data);
        this.bytes.addAll(bytesToAdd);
        return this;
    }

    public SignCmdBuilder addMobileNo(String mobileNo) {
        // The number goes in with no length prefix, so its width is set only by what the caller
        // passes.
        byte[] bytesMobileNo = ByteUtils.stringToBytes(mobileNo);
        assert bytesMobileNo != null;
        ArrayList<Byte> nbytesMobileNo = new ArrayList<Byte>();
        for (byte bt : bytesMobileNo) {
            nbytesMobileNo.add(bt);
        }
        this.bytes.addAll(nbytesMobileNo);
        return this;
    }

    public SignCmdBuilder addRelationId(String relationId) {
        // The ID is appended with no prefix. parseSignCmd reads exactly 32 bytes at offsets 2 to
        // 33 as the relation ID, so an ID of another encoded size shifts every later field for
        // that parser.
        byte[] bytesRelationId = ByteUtils.stringToBytes(relationId);
        assert bytesRelationId != null;
        ArrayList<Byte> nbytesRelationId = new ArrayList<Byte>();
        for (byte bt : bytesRelationId) {
            nbytesRelationId.add(bt);
        }
        this.bytes.addAll(nbytesRelationId);
        return this;
    }

    /**
     * Writes, in order: an optional algorithm byte, then three strings each as a one-byte length
     * followed by its bytes (or a lone 0 when empty), then the signature as marker 4, the length
     * bytes and the hex-decoded data (or a lone 0 when empty).
     */
    public SignCmdBuilder addCertificateFields(String eIDSignAlg, String eIDCertSn, String eIDCertIssuer, String eIDCertIssuerSn, String eIDSign) {
        // This test checks only for null, unlike the empty tests below. Any non-null value, an
        // empty one included, reaches Integer.parseInt, which throws NumberFormatException for
        // text that is not a decimal integer.
        if (null != eIDSignAlg) {
            int niSignAlg = Integer.parseInt(eIDSignAlg, 10);
            byte[] signAlg = ByteUtils.intToBytes(niSignAlg);
            this.bytes.add(signAlg[0]);
        }

        if (!TextUtils.isEmpty(eIDCertSn)) {
            byte[] byteseIDCertSn = ByteUtils.stringToBytes(eIDCertSn);
            assert byteseIDCertSn != null;
            // The length is cast to a byte, which keeps only the low 8 bits; a 300-byte serial
            // would be written as 44.
            this.bytes.add((byte) byteseIDCertSn.length);
            ArrayList<Byte> nbyteseIDCertSn = new ArrayList<Byte>();
            for (byte bt : byteseIDCertSn) {
                nbyteseIDCertSn.add(bt);
            }
            this.bytes.addAll(nbyteseIDCertSn);
        } else {
            this.bytes.add((byte) 0);
        }

        if (!TextUtils.isEmpty(eIDCertIssuer)) {
            byte[] byteseIDCertIssuer = ByteUtils.stringToBytes(eIDCertIssuer);
            assert byteseIDCertIssuer != null;
            this.bytes.add((byte) byteseIDCertIssuer.length);
            for (byte bt : byteseIDCertIssuer) {
                this.bytes.add(bt);
            }
        } else {
            this.bytes.add((byte) 0);
        }

        if (!TextUtils.isEmpty(eIDCertIssuerSn)) {
            byte[] byteseIDCertIssuerSn = ByteUtils.stringToBytes(eIDCertIssuerSn);
            assert byteseIDCertIssuerSn != null;
            this.bytes.add((byte) byteseIDCertIssuerSn.length);
            for (byte bt : byteseIDCertIssuerSn) {
                this.bytes.add(bt);
            }
        } else {
            this.bytes.add((byte) 0);
        }

        if (!TextUtils.isEmpty(eIDSign)) {
            byte[] byteseIDSign = ByteUtils.hexToBytes(eIDSign);
            assert byteseIDSign != null;
            byte[] bytesChatType = ByteUtils.intToBytes(4);//0x04是sign，MSB
            this.bytes.add(bytesChatType[0]);//sign type
            bytesChatType = ByteUtils.lengthToBytes(byteseIDSign.length);//MSB
            for (byte bt : bytesChatType) {
                this.bytes.add(bt);
            }
            for (byte bt : byteseIDSign) {
                this.bytes.add(bt);
            }
        } else {
            this.bytes.add((byte) 0);
        }
        return this;
    }


    /**
     * Writes marker 4, the bytes from lengthToBytes for the decoded size, then the decoded bytes.
     * A null or empty string writes one 0 byte instead.
     */
    public SignCmdBuilder addSignPacket(String signCmd) {
        if (!TextUtils.isEmpty(signCmd)) {
            byte[] byteseIDSign = ByteUtils.hexToBytes(signCmd);
            assert byteseIDSign != null;
            byte[] bytesChatType = ByteUtils.intToBytes(4);//0x04是sign，MSB
            this.bytes.add(bytesChatType[0]);//sign type
            bytesChatType = ByteUtils.lengthToBytes(byteseIDSign.length);//MSB
            for (byte bt : bytesChatType) {
                this.bytes.add(bt);
            }
            for (byte bt : byteseIDSign) {
                this.bytes.add(bt);
            }
        } else {
            this.bytes.add((byte) 0);
        }
        return this;
    }

    /**
     * Reading the list does not reset it, so each call re-encodes everything added so far. The hex
     * form only goes to the log.
     */
    public String build() {
        byte[] sumBytes = ByteUtils.listToBytes(this.bytes);
        String strSUM = ByteUtils.bytesToHex(sumBytes);
        Logger.log("build - strSUM = \"" + strSUM + "\"");
        return ByteUtils.encodeBase64(sumBytes);
    }

    /**
     * Returns true with relationId set, plus dataToSign when chatType is 1 or signCmd when it is
     * 3, 4 or 5. For caller type 2 or any other value, the switch does nothing and the call still
     * succeeds with only relationId filled. On failure it returns false and message holds the
     * reason.
     */
    public boolean parseSignCmd(int chatType, String signCmd) {
        Logger.log("parseSignCmd - chatType = " + chatType);
        Logger.log("parseSignCmd - signCmd = " + signCmd);

        boolean bGood = false;
        do {
            // 0xFF (255) from the caller is refused before any decoding happens.
            if (0xFF == chatType) {
                Logger.log("parseSignCmd - chatType无效");
                this.formatMessage("chatType无效", "");
                break;
            }
            if (TextUtils.isEmpty(signCmd)) {
                Logger.log("parseSignCmd - signCmd为空");
                this.formatMessage("signCmd为空", "");
                break;
            }

            // A null result from decodeBase64 is treated as input that could not be decoded.
            byte[] cmd = ByteUtils.decodeBase64(signCmd);
            if (null == cmd) {
                Logger.log("parsesignCmd - " + "对signCmd进行base64解码失败");
                this.formatMessage("对signCmd进行base64解码失败", "");
                break;
            }
            String strCMD = ByteUtils.bytesToHex(cmd);
            Logger.log("parseSignCmd - strCMD = " + strCMD);
            int cmdLen = cmd.length;
            // The header needs 34 bytes: one version byte, one chat-type byte and 32 relation-ID
            // bytes.
            if (cmdLen < 34) {
                Logger.log("parseSignCmd - cmdLen = " + cmdLen);
                this.formatMessage("signCmd的长度不够", "");
                break;
            }

            int ver = ByteUtils.byteToInt(cmd[0]);
            Logger.log("parseSignCmd - ver = " + ver);

            // Only version 1 is accepted.
            if (ver != 1) {
                this.formatMessage("signCmd的版本不支持", "");
                break;
            }

            int chatTypeFromSignCmd = ByteUtils.byteToInt(cmd[1]);
            Logger.log("parseSignCmd - chatTypeFromSignCmd = " + chatTypeFromSignCmd);
            if (!isSupportedChatType(chatTypeFromSignCmd)) {
                this.formatMessage("signCmd的通信类型不支持", "");
                break;
            }

            byte[] bRelationId = new byte[32];
            // The copy stays in range because at least 34 bytes were confirmed above.
            System.arraycopy(cmd, 2, bRelationId, 0, 32);
            relationId = ByteUtils.bytesToString(bRelationId);
            Logger.log("parseSignCmd - relationId = " + relationId);

            switch (chatType) {
                case 1://DataToSign
                {
                    // Exactly 34 bytes leaves no byte 34 for the length count. The early return
                    // skips the clearing of message further down, so the reason set here remains.
                    if (cmdLen <= 34) {
                        this.formatMessage("待签原文长度值的字节数无效", "");
                        return false;
                    }
                    // Byte 34 says how many bytes hold the payload length, and those bytes start
                    // at offset 35. For example, with cmdLen 50, cmd[34] = 2 and those two bytes
                    // decoding to 10: signLen passes 2 <= 15, D2SLen passes 10 <= 13, and bytes 37
                    // to 46 are copied.
                    int signLen = ByteUtils.byteToInt(cmd[34]);
                    if (signLen <= 0 || signLen > cmdLen - 35) {
                        this.formatMessage("待签原文长度值的字节数无效", "");
                        return false;
                    }
                    byte[] SignLenBytes = new byte[signLen];
                    System.arraycopy(cmd, 35, SignLenBytes, 0, signLen);
                    int D2SLen = ByteUtils.bytesToLength(SignLenBytes);
                    Logger.log("parseSignCmd - D2SLen = " + D2SLen);
                    // This bound keeps the copy within cmd; any trailing bytes after the payload
                    // are ignored.
                    if (D2SLen <= 0 || D2SLen > cmdLen - 35 - signLen) {
                        this.formatMessage("待签原文长度值无效", "");
                        return false;
                    }
                    byte[] data = new byte[D2SLen];
                    System.arraycopy(cmd, 35 + signLen, data, 0, D2SLen);
                    dataToSign = ByteUtils.bytesToString(data);
                    Logger.log("parseSignCmd - dataToSign = " + dataToSign);
                }
                break;
                case 3:
                case 4:
                case 5:
                {
                    if (cmdLen <= 34) {
                        this.formatMessage("签名指令包长度值的字节数无效", "");
                        return false;
                    }
                    // Uses the same layout as the text branch, but the payload is an APDU stored
                    // as hex.
                    int signLen = ByteUtils.byteToInt(cmd[34]);
                    if (signLen <= 0 || signLen > cmdLen - 35) {
                        this.formatMessage("签名指令包长度值的字节数无效", "");
                        return false;
                    }
                    byte[] SignLenBytes = new byte[signLen];
                    System.arraycopy(cmd, 35, SignLenBytes, 0, signLen);
                    int apduLen = ByteUtils.bytesToLength(SignLenBytes);
                    Logger.log("parseSignCmd - apduLen = " + apduLen);
                    if (apduLen <= 0 || apduLen > cmdLen - 35 - signLen) {
                        this.formatMessage("签名指令包长度值无效", "");
                        return false;
                    }

                    byte[] data = new byte[apduLen];
                    System.arraycopy(cmd, 35 + signLen, data, 0, apduLen);
                    //APDU
                    this.signCmd = ByteUtils.bytesToHex(data);
                    Logger.log("parseSignCmd - signCmd = " + this.signCmd);
                }
                break;
            }
            // Reaching this point means every check passed, so any earlier failure text is
            // cleared.
            this.setMessage("");
            bGood = true;
        } while (false);
        return bGood;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getSignCmd() {
        return this.signCmd;
    }

    public void setSignCmd(String signCmd) {
        this.signCmd = signCmd;
    }

    /**
     * Decodes a fixed Base64 sample and only logs its hex form. It does not call parseSignCmd and
     * returns nothing.
     */
    public static void logSampleSignCmd(String[] args) {
        String strParseCmd = "AQRDQzU1M0U1MTc1NTc0MTgxOEIxRDI0NTc1NjhFRTJGRQIBiAGGFhYAFxcABcca0t7P6CxVzjBn9o75sgvFtgOrq9RgKa/5Ue7Iyc5/inbugo/9SUkdP7RkNcUpQYI70BOEK3GBicL4xEt82xPnzHJGBlvnGkTmDGgfoBRhrJbb/pSVtQs3Kv0UlVp0A26umw6Bw3rvrDKbDyjq5rsO84DJsxcBLAqv5jWA4/gNj1M6uU3WfVKz006YJdXp/I7xiknoGlw24NiGgk7VeE32Va3HGJwkbJ3VF5ssm8TnFxbY+Dk/3D+YbMqfpCeWh5kX0Q8hiaM30rCbx80xIuU4M3qWmqSRtGVS0YMTncRmgeRW3rGuo726yNoe50zQTNd6nxHtH2Sp6+9JMcXgInSLnvjnyvTZ8YRCT9a0ETUJgGzCLu8/P4XgX5I8+sKXeBrQWI1RN3PUTKfm5Rg3D4FzTtzmQr1jCdYAf2bYO11F3HCHuHWbdklUAzMQYHstOZ28/6p8nolOUtBe94BLE8fDjvYqqtYMbeH7dZR2Sm9+40AN0NJAd1IicGKtbwWT";
        byte[] bSignCmd = ByteUtils.decodeBase64(strParseCmd);
        String strSignCmd = ByteUtils.bytesToHex(bSignCmd);
        Logger.log("parseSignCmd - strCMD = " + strSignCmd);
    }

}
