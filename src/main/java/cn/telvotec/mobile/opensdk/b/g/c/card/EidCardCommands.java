/*
 * Drives an eID smart card with command APDUs on top of CardSession. Methods check their
 * arguments, build commands with Apdu and send them through the reader's sendApdu. A status word
 * other than 0x9000 becomes an error by OR-ing it with 0xE0100000. Payloads too big for one
 * command (binary writes and reads, hash input, certificates, symmetric data) go out as chained
 * commands whose P1/P2 bits mark first, middle and last blocks. PIN commands hash the PIN and
 * encrypt a card challenge from getRandom, using SHA-1 and 3DES or HashDigest and CbcBlockCipher
 * according to the card type in appInfo. File methods select their own file first.
 */
package cn.telvotec.mobile.opensdk.b.g.c.card;

import cn.telvotec.mobile.opensdk.card.command.CardSession;
import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.stdeid.common.XorUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.CbcBlockCipher;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.CipherUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.RetailMac;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.TripleDesUtil;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PrivateKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntValue;
import cn.telvotec.mobile.opensdk.defines.PinRetryRange;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * No method here changes the instance fields after construction. State between calls lives on the
 * card, such as the current file selection and the loaded session keys, and in the index values
 * that callers pass back in.
 */
public class EidCardCommands extends CardSession {

    /**
     * Fixes the card's limits in fields inherited from CardSession. The methods below read
     * maxApduLength for every Apdu, maxDataLength to size chunks, lcSize for the Lc width and
     * pinLengthRange in getPinRange.
     */
    public EidCardCommands(CardReader reader) {
        super(reader);

        // PIN lengths run from 4 to 12 characters; getPinRange reports these two numbers
        // unchanged.
        this.pinLengthRange.min = 4L;
        this.pinLengthRange.max = 12L;
        this.maxOffset = 0x7FFF;
        this.maxFileId = 0xFFFF;
        this.minDirNameLength = 5;
        this.maxDirNameLength = 10;
        this.maxKeyIndex = 5;
        this.maxKeyRecord = 0;
        // A one-byte Lc is used for ordinary commands; lcOf switches to a three-byte extended Lc
        // only when the body exceeds 255 bytes.
        this.lcSize = 1;
        this.maxApduLength = 0x1000;
        // 0xF0 is 240 bytes per chunk in updateBinary and readRecord, so 600 bytes go out as 240,
        // 240 and 120.
        this.maxDataLength = 0xF0;
    }

    /**
     * Sends ISO 7816 SELECT (CLA 00, INS A4, P2 00) with P1 = dataFromType. Selector 0x00 selects
     * by a two-byte file id and 0x04 by directory name bytes; any other selector returns
     * 0xE0100005L without contacting the card. The card keeps the selection, and updateBinary and
     * readRecord then send offsets without any file id.
     */
    private long select(byte dataFromType, int fileId, ArrayList<Byte> dirName) {

        if (null == this.reader) {
            return 0xE0130019L;
        }
        //length of the file id or of the directory name
        byte lcValue = 0;
        ArrayList<Byte> parm3 = new ArrayList<>();
        ArrayList<Byte> data = new ArrayList<>();
        switch (dataFromType) {
            case 0x00: {
                //select by file id
                lcValue = 0x02;
                // The id becomes a two-byte body with length byte 02; for example, 0x4000 gives
                // the body 40 00.
                parm3 = ByteUtils.intToList(fileId, 2);
                break;
            }
            case 0x04: {
                //select by directory name
                lcValue = (byte) dirName.size();
                parm3 = new ArrayList<Byte>(dirName);
                break;
            }
            default: {
                //invalid,just return fail
                return 0xE0100005L;
            }
        }
        // Here data carries only the Lc byte and parm3 the command body; build takes the Lc list
        // before the body, the same order the other build calls in this class use.
        data.add(lcValue);
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        oApdu.build((byte) 0x00, (byte) 0xA4,
                dataFromType, (byte) 0x00, data, parm3);

        ApduBuffer recvBuf = new ApduBuffer();
        ApduBuffer scw = new ApduBuffer();

        long ret = this.reader.sendApdu(oApdu.getBytes(), recvBuf, scw);
        if (ret != 0L) {
            return ret;
        }
        // For example, status 0x6A82 comes back as 0xE0106A82, so callers can recover the card's
        // status word from the low 16 bits.
        int statusWord = ByteUtils.bytesToInt(scw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        }
        return 0L;
    }

    /**
     * Sends one block of a card-side hash (CLA 80, INS C4) with P1 = source bits | block position
     * and P2 = the hash algorithm code. The source bits come from computeHash: 0x80 file and data,
     * 0x40 file only, 0x00 data only. The block positions are 0 first, 1 single, 2 middle and 3
     * last. The body is built from the TLVs C0 02 file id and C1 length data.
     */
    private long sendHashBlock(byte cmdBlock, byte hashBlock,
                               byte hashAlgo, int ulFileID, byte[] arrData, ApduBuffer objHashData) {
        int cla = 0x80;
        int cmd = 0xC4;
        byte parm1 = (byte) (cmdBlock | hashBlock);
        byte parm2 = hashAlgo;
        byte lc = 0;
        ArrayList<Byte> pData = new ArrayList<>();

        // With file plus data, only single and last blocks carry the file-id TLV. First and middle
        // blocks send just the data TLV, and P1 loses the 0x80 source bit. For example, 64 bytes
        // sent as a single block give Lc 2 + 4 + 64 = 70.
        if (cmdBlock == (byte) 0x80) {
            if ((hashBlock == (byte) 0x03) || (hashBlock == (byte) 0x01)) {
                lc = (byte) (2 + 4 + arrData.length);
                pData.add((byte) 0xC0);
                pData.add((byte) 0x02);
                pData.addAll(ByteUtils.intToList((int) ulFileID, 0x2));
                pData.add((byte) 0xC1);
                // The C1 length is a single byte, so one block must stay under 256 bytes;
                // computeHash sends at most 64.
                pData.add((byte) (arrData.length));
                pData.addAll(ByteUtils.toByteList(arrData));
            } else {
                lc = (byte) (2 + arrData.length);
                pData.add((byte) 0xC1);
                pData.add((byte) (arrData.length));
                pData.addAll(ByteUtils.toByteList(arrData));
                parm1 = hashBlock;
            }
        } else if (cmdBlock == (byte) 0x00) {
            lc = (byte) (2 + arrData.length);
            pData.add((byte) 0xC1);
            pData.add((byte) (arrData.length));
            pData.addAll(ByteUtils.toByteList(arrData));
        } else if (cmdBlock == (byte) 0x40) {
            // File-only hashing sends just the C0 02 file-id TLV, so Lc is 4 and arrData is not
            // read.
            lc = 4;
            pData.add((byte) 0xC0);
            pData.add((byte) 0x02);
            pData.addAll(ByteUtils.intToList((int) ulFileID, 0x2));
        }


        byte[] inLc = new byte[1];
        inLc[0] = lc;
        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        // Single and last blocks get a trailing Le of 00 so the card returns the digest; first and
        // middle blocks are sent without Le.
        if ((hashBlock == (byte) 0x03) || (hashBlock == (byte) 0x01)) {
            oApdu.build((byte) 0x80, (byte) 0xC4, parm1, parm2, inLc, pData, (byte) 0x00);
        } else {
            oApdu.build((byte) cla, (byte) cmd, parm1, parm2, inLc, pData);
        }
        long ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (ret != 0L) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        } else {
            byte[] retData = respData.data;
            if ((retData != null) && (retData.length > 0)) {
                // The response is copied into objHashData. A caller-supplied array is reused and
                // must be at least as long as the response, or System.arraycopy throws
                // IndexOutOfBoundsException. An empty response leaves objHashData untouched.
                if (objHashData.data == null) {
                    objHashData.data = new byte[retData.length];
                }
                System.arraycopy(respData.data, 0, objHashData.data, 0, respData.data.length);
            }
        }
        return 0L;
    }

    /**
     * Reads a session key back from the card with the raw command 80 D8 P1 P2. P1 is the card's
     * algorithm id. P2 holds the zero-based key index in its low three bits, plus 0x80 when the
     * key is to come out encrypted under the public key file ulPublicKeyID. On success, the
     * response bytes after a fixed header offset become the contents of arrListSessionKey.
     */
    private long exportSessionKey(boolean bIsEncrypt, int ulSessionKeyIndex, int ulPublicKeyID,
                                  AsymmetricAlg asyAlg, SymmetricAlg symAlg, ArrayList<Byte> arrListSessionKey) {
        int symAlgId = 0;
        int keyLength = 0;
        if ((arrListSessionKey == null) || (symAlg == null)) {
            return 0xE0100005L;
        }

        // The output list is cleared first, so it ends up holding only this response, or nothing
        // if the command fails.
        if (arrListSessionKey.size() > 0) {
            arrListSessionKey.clear();
        }

        // Only the low three bits of the index are checked, matching the three bits that fit in
        // P2.
        long ulRet = checkKeyIndex(ulSessionKeyIndex & 0x07);
        if (0 != ulRet) {
            return ulRet;
        }

        if (bIsEncrypt) {
            ulRet = checkFileId(ulPublicKeyID);
            if (0 != ulRet) {
                return ulRet;
            }
        }

        // Card algorithm ids and plain key lengths: DES 4 with 8 bytes, 3DES 5 with 16, AES 6 with
        // 16, SM4 2 with 16. The same ids appear as SESSION_ALG_* in ApduConstants.
        switch (symAlg) {
            case TEID_ALG_DES: {
                symAlgId = 4;
                keyLength = 8;
                break;
            }
            case TEID_ALG_3DES: {
                symAlgId = 5;
                keyLength = 16;
                break;
            }
            case TEID_ALG_AES: {
                symAlgId = 6;
                keyLength = 16;
                break;
            }
            case TEID_ALG_SM4: {
                symAlgId = 2;
                keyLength = 16;
                break;
            }
            default: {
                return (0xE0100007L);
            }
        }

        byte para1 = 0x00;
        if (bIsEncrypt) {
            // Encrypted export is only accepted under RSA1024, and the expected length becomes the
            // 128-byte cryptogram instead of the plain key length.
            if (asyAlg != AsymmetricAlg.TEID_ALG_RSA1024) {
                return (0xE0100007L);
            } else {
                keyLength = 128;
            }

            // Index n is sent as n - 1 in three bits. For example, index 3 gives P2 0x82 when
            // encrypted and 0x02 when plain, and index 0 wraps to 7.
            para1 = (byte) (0x80 | ((ulSessionKeyIndex - 1) & 0x07));
        } else {
            para1 = (byte) (0x00 | ((ulSessionKeyIndex - 1) & 0x07));
        }

        ArrayList<Byte> inBuffer = new ArrayList<>();
        int outOffset = 2;
        inBuffer.add((byte) 0x80);
        inBuffer.add((byte) 0xD8);
        inBuffer.add((byte) symAlgId);
        inBuffer.add((byte) para1);
        // The encrypted form carries a body of Lc 4 and C0 02 with the key file id, and no Le. The
        // plain form sends one byte after the header, keyLength + 2, as the expected length; for
        // example, 18 for a 3DES key.
        if (bIsEncrypt) {
            inBuffer.add((byte) ((4) & 0xff));
            inBuffer.add((byte) 0xC0);
            inBuffer.add((byte) 0x02);
            inBuffer.add((byte) (ulPublicKeyID >> 8 & 0xff));
            inBuffer.add((byte) (ulPublicKeyID & 0xff));
            // With keyLength 128, the integer division 128 / 256 is 0, so the encrypted response
            // is read from offset 3; the plain response is read from offset 2.
            outOffset = 3 + keyLength / 256;
        } else {
            inBuffer.add((byte) (keyLength + 2));
        }

        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        oApdu.setRaw(inBuffer);
        ApduBuffer recvBuf = new ApduBuffer();
        ApduBuffer scw = new ApduBuffer();
        long ret = this.reader.sendApdu(oApdu.getBytes(), recvBuf, scw);
        if (ret != 0L) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(scw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        } else {
            // The copy starts at outOffset, so a plain 3DES response of 18 bytes yields the 16 key
            // bytes.
            byte[] bytes = Arrays.copyOfRange(recvBuf.data, outOffset, recvBuf.data.length);
            for (int i = 0; i < bytes.length; i++) {
                arrListSessionKey.add(bytes[i]);
            }
        }

        return 0L;

    }

    /**
     * Reports the 4 to 12 range fixed in the constructor; it always returns 0 and does not contact
     * the card.
     */
    @Override
    public long getPinRange(PinRetryRange pinRange) {
        pinRange.max = this.pinLengthRange.max;
        pinRange.min = this.pinLengthRange.min;
        return 0L;
    }

    /**
     * Returns the error 0xE0100002L without sending a command, leaving role and objPinInfo
     * untouched.
     */
    @Override
    public long unblockPin(RoleType role, PinResult objPinInfo) {
        // EID 不支持
        return 0xE0100002L;
    }

    /**
     * Sends VERIFY (INS 20) with the PIN packed as hex nibbles. When appInfo.version is valid, P1
     * is 01 and the card receives an encrypted challenge instead of the PIN. Otherwise P1 is 00
     * and the packed PIN is sent as is. A 0x6A86 rejection causes one resend in clear form with P2
     * 0x81, and the final status word fills objPinInfo before it is returned as an error.
     */
    @Override
    public long verifyPin(RoleType role, String arrPin, PinResult objPinInfo) {
        if (null == this.reader) {
            return 0xE0130019L;
        }
        // A null role or PIN returns 0xE0130005L before any length check.
        if ((role == null) || (arrPin == null)) {
            return 0xE0130005L;
        }

        long ulRet = checkPinLength(arrPin.length());
        if (0 != ulRet) {
            return ulRet;
        }

        // The PIN result is reset before any command, so a transport failure or early return
        // leaves it unlocked with zero retries.
        if (null != objPinInfo) {
            objPinInfo.isLock = false;
            objPinInfo.retryNum = 0;
        }

        // Each character is taken as a hex digit and an odd count is padded with F. For example,
        // "12345" becomes "12345F" and the bytes 12 34 5F; every branch below starts from this
        // packed form.
        String pinStr = new String(arrPin);
        if (pinStr.length() % 2 == 1) {
            pinStr += "F";
        }
        byte[] lc = new byte[1];
        byte[] pData = null;
        int cla = 0x00;
        int cmd = 0x20;
        byte parm1 = 0;
        byte parm2 = 0;
        if (this.appInfo.version.isValid()) {
            parm1 = 0x01;
            ArrayList<Byte> randomArr = new ArrayList<>();
            // Card type "00": SHA-1 runs over the packed PIN, and the first 16 of its 20 bytes
            // pass through expandKey to become the TripleDesUtil key. That key encrypts an 8-byte
            // challenge just fetched from the card, so the challenge must be taken right before
            // the VERIFY that answers it.
            if (this.appInfo.cardType.getCode().equals("00")) {
                Sha1Digest md = new Sha1Digest();
                md.initSha1();
                md.update(ByteUtils.hexToBytes(pinStr));
                byte[] tempKey = md.finish();
                byte[] hashData16 = new byte[16];
                System.arraycopy(tempKey, 0, hashData16, 0, hashData16.length);
                //先从卡上获取8个随机数
                ulRet = getRandom(8, randomArr);
                if (ulRet != 0) {
                    return ulRet;
                }
                byte[] rand8 = ByteUtils.listToBytes(randomArr);
                hashData16 = cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.expandKey(hashData16);
                try {
                    pData = TripleDesUtil.encrypt(rand8, hashData16);
                } catch (Exception e) {
                    Logger.log("encryptBytes: " + e.getMessage());
                }
            } else if (this.appInfo.cardType.getCode().equals("01")) {
                HashDigest sm3 = new HashDigest();
                sm3.reset();
                byte[] pinOld = ByteUtils.hexToBytes(pinStr);
                sm3.update(pinOld);
                byte[] hashcode = new byte[32];
                sm3.doFinal(hashcode);
                byte[] key = new byte[16];
                System.arraycopy(hashcode, 0, key, 0, key.length);
                ulRet = getRandom(16, randomArr);
                if (ulRet != 0L) {
                    return ulRet;
                }
                byte[] rand16 = ByteUtils.listToBytes(randomArr);
                CbcBlockCipher cbc = CbcBlockCipher.getInstance();
                cbc.setKey(key);
                pData = cbc.encrypt(rand16);
            }
        } else {
            // Without a valid version, the packed PIN bytes are the whole body; for example, Lc 02
            // and 12 34 for "1234".
            parm1 = 0x00;
            pData = ByteUtils.hexToBytes(pinStr);
        }
        lc[0] = (byte) pData.length;
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        oApdu.build((byte) cla, (byte) cmd, parm1, (byte) parm2, lc, pData);

        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ulRet) {
            return ulRet;
        }
        //handle error

        int swValue = ByteUtils.bytesToInt(sw.data);
        // A 0x6A86 answer is retried once with CLA 00, P1 00, P2 0x81 and the packed PIN in clear.
        // The retry's status word replaces the first one and is judged below; other failures fall
        // straight through.
        if (0x9000 != (swValue)) {
            int swLowerWord = swValue & 0xFFFF;
            switch (swLowerWord) {
                case 0x6A86: {
                    byte P2 = (byte) 0x81;
                    pData = ByteUtils.hexToBytes(pinStr);
                    lc[0] = (byte) pData.length;
                    oApdu.build((byte) 0x00, (byte) cmd, (byte) 0, P2, lc, pData);
                    ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                    if (0L != ulRet) {
                        return ulRet;
                    }
                    swValue = ByteUtils.bytesToInt(sw.data);
                    break;
                }
            }

            // The low 16 bits are read again because the retry may have replaced swValue.
            swLowerWord = swValue & 0xFFFF;
            if (0x9000 != swLowerWord) {
                if (null != objPinInfo) {
                    //record remain count
                    switch (swLowerWord) {
                        // 0x6983 and 0x6984 mark the PIN as locked without setting a retry count.
                        case 0x6983:
                        case 0x6984: {
                            objPinInfo.isLock = true;
                            break;
                        }
                        default: {
                            //记录剩余的PIN码重试次数，再次输入PIN码前，请确认PIN码是否正确，以免卡片被锁死。
                            if ((swValue & 0xFFF0) == 0x63C0) {
                                objPinInfo.retryNum = swValue & 0x000F;
                                if (0 == objPinInfo.retryNum) {
                                    objPinInfo.isLock = true;
                                }
                            }
                            break;
                        }
                    }
                }
                // The error is returned even after objPinInfo is filled, so callers read both.
                return swValue | 0xE0100000L;
            }
        }

        return 0L;
    }

    /**
     * Sends INS 5E with P1 01 after length-checking and packing both PINs as in verifyPin. With a
     * valid appInfo.version, CLA 84 is used: the new PIN, prefixed with its byte length and
     * padded, is encrypted under a key derived from the old PIN, and a MAC over the command header
     * and ciphertext is appended. Otherwise, CLA 80 carries both PINs in clear. Status handling,
     * including the 0x6A86 retry, follows verifyPin.
     */
    @Override
    public long changePin(RoleType role, String pinOld, String pinNew, PinResult objPinInfo) {
        byte[] lc = null;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        if ((role == null) || (pinOld == null) || (pinNew == null)) {
            return 0xE0130005L;
        }

        long ulRet = checkPinLength(pinOld.length());
        if (0 != ulRet) {
            return ulRet;
        }

        ulRet = checkPinLength(pinNew.length());
        if (0 != ulRet) {
            return ulRet;
        }

        if (null != objPinInfo) {
            objPinInfo.isLock = false;
            objPinInfo.retryNum = 0;
        }

        int cla = 0x00;
        int cmd = 0x5E;
        byte parm1 = 0x01;
        byte parm2 = 0;

        String pinOldStr = new String(pinOld);
        String pinNewStr = new String(pinNew);
        // Odd lengths get an F nibble; for example, "123456789" becomes "123456789F", which is
        // five bytes.
        if (pinOldStr.length() % 2 == 1) {
            pinOldStr += "F";
        }
        if (pinNewStr.length() % 2 == 1) {
            pinNewStr += "F";
        }
        byte[] pinOldArr = ByteUtils.hexToBytes(pinOldStr);
        byte[] pinNewArr = ByteUtils.hexToBytes(pinNewStr);
        ArrayList<Byte> pData = new ArrayList<>();
        if (this.appInfo.version.isValid()) {
            Logger.log("2.0");
            cla = 0x84;
            // Card type "00": the key is the first 16 bytes of SHA-1 over the old packed PIN.
            if (this.appInfo.cardType.getCode().equals("00")) {

                Logger.log("3DES");
                Logger.log("对旧密码进行sha1");
                Sha1Digest md = new Sha1Digest();
                md.initSha1();
                md.update(ByteUtils.hexToBytes(pinOldStr));
                byte[] hashData = md.finish();

                byte[] hashData16 = new byte[16];
                System.arraycopy(hashData, 0, hashData16, 0, hashData16.length);

                Logger.log("对新密码加密 ECB");

                //对新密码加密
                byte[] pinNewEncrypted = null;
                try {
                    // The plaintext is a length byte followed by the packed new PIN, where the
                    // length byte is "%02X" of the padded hex length halved. For example, "123456"
                    // gives "03123456", the bytes 03 12 34 56. The result is padded to an 8-byte
                    // block and encrypted with 3DES in ECB mode under the expanded key.
                    byte[] dataBeforePadding = ByteUtils.hexToBytes(String.format("%02X", pinNewStr.length() / 2) + pinNewStr);
                    //数据填充
                    byte[] dataAfterPadding = cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.padToBlock(dataBeforePadding, 8, false);
                    pinNewEncrypted = RetailMac.encrypt(cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.expandKey(hashData16), dataAfterPadding, "DESede", "/ECB/NoPadding");
                    Logger.logBytes("after 3DES, pinNewEncrypted", pinNewEncrypted);
                } catch (Exception e) {
                    Logger.log("encryptBytes: " + e.getMessage());
                }
                lc = new byte[1];
                // Lc counts the ciphertext plus 4 bytes reserved for the MAC; for example, 8
                // ciphertext bytes give Lc 12. This Lc is itself covered by the MAC built below.
                lc[0] = (byte) (pinNewEncrypted.length + 4);
                Logger.log("lc+4 = " + (pinNewEncrypted.length + 4));

                // The MAC input is the command as sent: CLA 84, INS 5E, P1 01, P2 00, Lc and the
                // ciphertext.
                ArrayList<Byte> dataIn = new ArrayList<>();
                dataIn.add((byte) cla);
                dataIn.add((byte) cmd);
                dataIn.add(parm1);
                dataIn.add(parm2);
                dataIn.addAll(ByteUtils.toByteList(lc));
                dataIn.addAll(ByteUtils.toByteList(pinNewEncrypted));

                //计算mac
                Logger.log("计算mac");
                ArrayList<Byte> iniValue = new ArrayList<>();
                // An 8-byte card challenge serves as the MAC's initial value, so it has to be
                // fetched just before this command is sent.
                ulRet = getRandom(8, iniValue);
                if (ulRet != 0) {
                    return ulRet;
                }
                Logger.logBytes("取8字节随机数（作初始化向量）", ByteUtils.listToBytes(iniValue));
                Logger.logBytes("命令报文数据", ByteUtils.listToBytes(dataIn));
                //数据填充
                byte[] dataBeforePadding = ByteUtils.listToBytes(dataIn);
                // The data is padded with padToBlock's other mode (true) to 8 bytes.
                // RetailMac.computeMac then runs over it with the challenge and the unexpanded
                // 16-byte key, and its output follows the ciphertext in the body.
                byte[] dataAfterPadding = cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.padToBlock(dataBeforePadding, 8, true);

                ArrayList<Byte> retMac = new ArrayList<>();
                RetailMac.computeMac(ByteUtils.listToBytes(iniValue), dataAfterPadding, hashData16, retMac);
                Logger.logBytes("mac", ByteUtils.listToBytes(retMac));

                pData.addAll(ByteUtils.toByteList(pinNewEncrypted));
                pData.addAll(retMac);
            } else if (this.appInfo.cardType.getCode().equals("01")) {
                Logger.log("SM4");
                HashDigest sm3 = new HashDigest();
                sm3.reset();
                byte[] pinOldData = ByteUtils.hexToBytes(pinOldStr);
                sm3.update(pinOldData);
                byte[] hashcode = new byte[32];
                sm3.doFinal(hashcode);
                byte[] key = new byte[16];
                System.arraycopy(hashcode, 0, key, 0, key.length);

                CbcBlockCipher cbc = CbcBlockCipher.getInstance();
                cbc.setKey(key);

                //对新密码加密,ECB模式
                //数据填充
                pinNewArr = cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.padToBlock(ByteUtils.hexToBytes(String.format("%02X", pinNewStr.length() / 2) + pinNewStr), 16, false);

                byte[] pinNewEncrypted = cbc.encrypt(pinNewArr);
                Logger.logBytes("SM4 ECB -> new PIN after ENCRYPTED", pinNewEncrypted);

                lc = new byte[1];
                // For example, one 16-byte ciphertext block gives Lc 20.
                lc[0] = (byte) (pinNewEncrypted.length + 4);
                Logger.log("lc = " + (pinNewEncrypted.length + 4));
                ArrayList<Byte> dataIn = new ArrayList<>();
                dataIn.add((byte) cla);
                dataIn.add((byte) cmd);
                dataIn.add(parm1);
                dataIn.add(parm2);
                dataIn.addAll(ByteUtils.toByteList(lc));
                dataIn.addAll(ByteUtils.toByteList(pinNewEncrypted));

                //计算mac
                ArrayList<Byte> iniValue = new ArrayList<>();
                // A 16-byte card challenge is the CBC initial vector of the MAC.
                ulRet = getRandom(16, iniValue);
                if (ulRet != 0) {
                    return ulRet;
                }
                byte[] manualInitializingVector = ByteUtils.listToBytes(iniValue);
                cbc.setKey(key);
                byte[] retMac = ByteUtils.listToBytes(dataIn);
                Logger.logBytes("SM4->MAC dataIn", retMac);
                byte[] dataAfterPadding = cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils.padToBlock(retMac, 16, true);
                Logger.logBytes("SM4->MAC iv", manualInitializingVector);
                Logger.logBytes("SM4->MAC dataIn after PADDING", dataAfterPadding);

                //CBC 加密
                byte[] macOut = cbc.encryptCbc(manualInitializingVector, dataAfterPadding);
                Logger.logBytes("SM4->MAC macOut", macOut);
                //取最后16个字节
                byte[] last16 = new byte[16];
                System.arraycopy(macOut, 16, last16, 0, last16.length);
                Logger.logBytes("SM4->MAC macOut last 16", last16);
                //分成4组
                byte[] last16_1 = new byte[4];
                System.arraycopy(last16, 0, last16_1, 0, last16_1.length);
                byte[] last16_2 = new byte[4];
                System.arraycopy(last16, 4, last16_2, 0, last16_2.length);
                //异或
                byte[] macOut12 = XorUtils.xor(last16_1, last16_2);
                Logger.logBytes("macOut12", macOut12);

                byte[] last16_3 = new byte[4];
                System.arraycopy(last16, 8, last16_3, 0, last16_3.length);
                //异或
                byte[] macOut123 = XorUtils.xor(macOut12, last16_3);
                Logger.logBytes("macOut123", macOut123);

                byte[] last16_4 = new byte[4];
                System.arraycopy(last16, 12, last16_4, 0, last16_4.length);
                byte[] macOut1234 = XorUtils.xor(macOut123, last16_4);
                Logger.logBytes("macOut1234", macOut1234);

                pData.addAll(ByteUtils.toByteList(pinNewEncrypted));
                pData.addAll(ByteUtils.toByteList(macOut1234));

            }
        } else {
            // The clear form is old PIN, separator FF, new PIN. For example, "1234" and "567890"
            // give 12 34 FF 56 78 90 and Lc 6.
            cla = 0x80;
            lc = new byte[1];
            lc[0] = (byte) (pinOldArr.length + 1 + pinNewArr.length);
            pData.addAll(ByteUtils.toByteList(pinOldArr));
            pData.add((byte) 0xFF);
            pData.addAll(ByteUtils.toByteList(pinNewArr));

        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        oApdu.build((byte) cla, (byte) cmd, parm1, (byte) (parm2 & 0xff), lc, pData);
        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();

        //send cmd
        ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ulRet) {
            return ulRet;
        }
        //handle error
        int swValue = ByteUtils.bytesToInt(sw.data);
        // On 0x6A86, the same body and Lc are resent once with CLA 80 and P2 0x81, keeping P1 01.
        if (0x9000 != (swValue)) {
            int swLowerWord = swValue & 0xFFFF;
            switch (swLowerWord) {
                case 0x6A86: {
                    byte P2 = (byte) 0x81;
                    oApdu.build((byte) 0x80, (byte) cmd, parm1, P2, lc, pData);
                    ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                    if (0L != ulRet) {
                        return ulRet;
                    }
                    swValue = ByteUtils.bytesToInt(sw.data);
                    break;
                }
            }
            //重新解析swValue
            swLowerWord = swValue & 0xFFFF;
            if (0x9000 != swLowerWord) {
                // The lock and retry-count rules are the same as in verifyPin.
                if (null != objPinInfo) {
                    switch (swLowerWord) {
                        case 0x6983:
                        case 0x6984: {
                            objPinInfo.isLock = true;
                            break;
                        }
                        default: {
                            //记录剩余的PIN码重试次数，再次输入PIN码前，请确认PIN码是否正确，以免卡片被锁死。
                            if ((swValue & 0xFFF0) == 0x63C0) {
                                objPinInfo.retryNum = swValue & 0x000F;
                                if (0 == objPinInfo.retryNum) {
                                    objPinInfo.isLock = true;
                                }
                            }
                            break;
                        }
                    }
                }
                return swValue | 0xE0100000L;
            }
        }

        return 0L;
    }

    /**
     * Forces the application to be selected by name again, whatever is currently selected.
     */
    @Override
    public long closeSession() {
        return selectApplication(true);
    }

    /**
     * Writes arrData into file fileId from offset with UPDATE BINARY (INS D6), after selecting the
     * file. The offset goes in P1 (high byte) and P2 (low byte) and advances after each chunk of
     * at most maxDataLength bytes. The first failing status word ends the call, after the earlier
     * chunks have already been sent.
     */
    @Override
    public long updateBinary(int fileId, int offset, ArrayList<Byte> arrData, boolean bIsSM) {
        long ulRet = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }

        // The end offset, not just the start, is passed to checkOffset, so the whole write must
        // fit the inherited bound.
        ulRet = checkOffset(offset + arrData.size());
        if (0 != ulRet) {
            return ulRet;
        }

        ulRet = selectFile(fileId);
        if (0 != ulRet) {
            return ulRet;
        }
        int length = arrData.size();
        int recvLen = offset;
        int cla = 0x00;
        int ins = 0xD6;

        // For example, offset 0x0100 and 500 bytes send 240 bytes at 0x0100, 240 at 0x01F0 and 20
        // at 0x02E0. An empty arrData skips the loop and returns 0 after the select.
        while (length > 0) {
            Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
            byte[] lc = new byte[1];
            byte[] pData = null;
            Arrays.fill(lc, (byte) 0x00);
            byte parm1 = 0;
            byte parm2 = 0;
            parm1 = (byte) ((recvLen & 0xFF00) >> 8);
            parm2 = (byte) (recvLen & 0x00FF);

            int cmd_len;
            if (this.maxDataLength < length) {
                cmd_len = this.maxDataLength;
            } else {
                cmd_len = length;
            }
            lc[0] = (byte) (cmd_len & 0xff);
            pData = new byte[cmd_len];
            Arrays.fill(pData, (byte) 0x00);

            byte xData[] = ByteUtils.listToBytes(arrData);
            // recvLen - offset is the number of bytes already sent, which is also the source index
            // in arrData.
            System.arraycopy(xData, recvLen - offset, pData, 0, cmd_len);

            oApdu.build((byte) cla,
                    (byte) ins,
                    parm1,
                    parm2, lc, pData);
            ApduBuffer respData = new ApduBuffer();
            ApduBuffer sw = new ApduBuffer();

            ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
            if (0L != ulRet) {
                return ulRet;
            }
            //handle error
            int swValue = ByteUtils.bytesToInt(sw.data);
            if (0x9000 != (swValue)) {
                return swValue | 0xE0100000L;
            }

            recvLen += (cmd_len & 0xff);
            length -= (cmd_len & 0xff);
        }

        return 0L;

    }

    /**
     * Reads len bytes of file fileId from offset with READ BINARY (INS B0), selecting the file
     * first and appending what the card returns to arrData. Each command asks for at most
     * maxDataLength bytes, with the position in P1/P2. A len of 0 hands the whole job to the
     * inherited readBinary. arrData is appended to, not cleared, and only the start offset is
     * checked.
     */
    @Override
    public long readRecord(int fileId, int offset, int len, ArrayList<Byte> arrData) {
        long ulRet = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }

        ulRet = checkOffset(offset);
        if (0 != ulRet) {
            return ulRet;
        }

        ulRet = selectFile(fileId);
        if (0 != ulRet) {
            return ulRet;
        }

        if (0 == len) {
            return readBinary(fileId, offset, 0, arrData);
        }

        int recvLen = offset;
        int cla = 0x00;
        int ins = 0xB0;

        while (len > 0) {
            byte[] lc = new byte[1];
            byte parm1 = 0;
            byte parm2 = 0;

            parm1 = (byte) ((recvLen & 0xFF00) >> 8);
            parm2 = (byte) (recvLen & 0x00FF);

            byte cmd_len;
            // cmd_len is a byte, so 240 is stored as -16; the & 0xff below restores 240 for the
            // position and the remaining count.
            if (this.maxDataLength < len) {
                cmd_len = (byte) this.maxDataLength;
            } else {
                cmd_len = (byte) len;
            }
            // The count is the Le of a command with no body: 00 B0 P1 P2 Le.
            lc[0] = cmd_len;

            Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);

            oApdu.build((byte) cla,
                    (byte) ins,
                    (byte) parm1,
                    (byte) parm2, lc);
            ApduBuffer respData = new ApduBuffer();
            ApduBuffer sw = new ApduBuffer();

            ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
            if (0L != ulRet) {
                return ulRet;
            }
            //handle error
            int swValue = ByteUtils.bytesToInt(sw.data);
            if (0x9000 != (swValue)) {
                return swValue | 0xE0100000L;
            }
            //the position only advances when the card returned data
            if (null != respData.data) {
                // If the card returns fewer bytes than asked, arrData gets only those, but the
                // position still moves by the full requested count.
                byte dataBuf[] = respData.data;
                for (int i = 0; i < dataBuf.length; i++) {
                    arrData.add(dataBuf[i]);
                }

                recvLen += (cmd_len & 0xff);
                len -= (cmd_len & 0xff);
            }
        }

        return 0L;
    }

    @Override
    public long selectFile(int fileId) {

        // Selects by two-byte id with selector 0x00.
        return select((byte) 0, fileId, new ArrayList<Byte>());
    }

    @Override
    public long selectDirectory(int dirId) {

        // Directories are selected with the same id selector as files, 0x00.
        return select((byte) 0, dirId, new ArrayList<Byte>());
    }

    @Override
    public long selectDirectoryByName(ArrayList<Byte> arrDirName) {

        // Uses selector 0x04 with the name bytes as body; the id argument is not read on this
        // path.
        return select((byte) 0x04, 0, arrDirName);
    }

    /**
     * Asks the card to generate a key pair into the given private and public key files. The four
     * header bytes depend on the algorithm: 80 42 with P1 00, 01 or 02 for RSA 1024, 1280 or 2048,
     * and 80 40 00 00 for SM2. The body is C0 02 with the public file id, then C2 02 with the
     * private file id, under Lc 8. No key material is read from the response.
     */
    @Override
    public long generateKeyPair(AsymmetricAlg alg, long ulPrivateKeyFileID, long ulPublicKeyFileID) {
        long ulRet = 0;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        ulRet = checkFileId(ulPrivateKeyFileID);
        if (0 != ulRet) {
            return ulRet;
        }

        ulRet = checkFileId(ulPublicKeyFileID);
        if (0 != ulRet) {
            return ulRet;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        byte[] pModulus = new byte[4];
        Arrays.fill(pModulus, (byte) 0x00);

        switch (alg) {
            case TEID_ALG_RSA1024: {
                pModulus[0] = (byte) 0x80;
                pModulus[1] = (byte) 0x42;
                pModulus[2] = (byte) 0x00;
                pModulus[3] = (byte) 0x00;
                break;
            }
            case TEID_ALG_RSA1280: {
                pModulus[0] = (byte) 0x80;
                pModulus[1] = (byte) 0x42;
                pModulus[2] = (byte) 0x01;
                pModulus[3] = (byte) 0x00;
                break;
            }
            case TEID_ALG_RSA2048: {
                pModulus[0] = (byte) 0x80;
                pModulus[1] = (byte) 0x42;
                pModulus[2] = (byte) 0x02;
                pModulus[3] = (byte) 0x00;
                break;
            }
            case TEID_ALG_SM2: {
                pModulus[0] = (byte) 0x80;
                pModulus[1] = (byte) 0x40;
                pModulus[2] = (byte) 0x00;
                pModulus[3] = (byte) 0x00;
                break;
            }
            default: {
                // RFU
                return 0xE0100007L;
            }
        }

        ArrayList<Byte> pData = new ArrayList<>();
        pData.add((byte) (0xC0 & 0xff));
        pData.add((byte) (0x02));
        // File ids arrive as long; only their low 16 bits go into each two-byte id.
        pData.add((byte) ((ulPublicKeyFileID & 0xFF00) >> 8));
        pData.add((byte) (ulPublicKeyFileID & 0x00FF));
        pData.add((byte) (0xC2 & 0xff));
        pData.add((byte) (0x02));
        pData.add((byte) ((ulPrivateKeyFileID & 0xFF00) >> 8));
        pData.add((byte) (ulPrivateKeyFileID & 0x00FF));
        ArrayList<Byte> lc = ByteUtils.intToList(8, this.lcSize);

        oApdu.build(pModulus, lc, pData);
        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();

        ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ulRet) {
            return ulRet;
        }
        //handle error
        int swValue = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != (swValue)) {
            return swValue | 0xE0100000L;
        }


        return 0L;

    }

    /**
     * Hashes data, a file, or both on the card and writes the card's response into objHashData.
     * The source bits follow the inputs: file id and data give 0x80, file id only 0x40, data only
     * 0x00. A zero file id with no data returns 0xE0100005L. Data of up to 64 bytes goes in one
     * block, and longer data in 64-byte blocks.
     */
    @Override
    public long computeHash(HashAlg hashAlg, int ulFileID, ArrayList<Byte> arrData, ApduBuffer objHashData) {
        if (objHashData == null) {
            return 0xE0100005L;
        }
        int maxCmdLen = 64;
        byte[] xData = null;
        int data_len = 0;
        byte cmd_para1 = 0;
        byte hash_para1 = 1;
        byte hash_para2 = 0;

        // A null arrData counts as no data.
        if (null != arrData) {
            xData = ByteUtils.listToBytes(arrData);
            data_len = arrData.size();
        }

        if (ulFileID != 0 && data_len > 0) {
            cmd_para1 = (byte) 0x80;
        } else if (ulFileID != 0 && data_len == 0) {
            cmd_para1 = (byte) 0x40;
        } else if (ulFileID == 0 && data_len > 0) {
            cmd_para1 = (byte) 0x00;
        } else {
            return 0xE0100005L;
        }

        // Card hash codes, sent as P2: SHA-1 is 1, SHA-256 is 2, SM3 is 3.
        switch (hashAlg) {
            case TEID_ALG_SHA1: {
                hash_para2 = 1;
                break;
            }
            case TEID_ALG_SHA256: {
                hash_para2 = 2;
                break;
            }
            case TEID_ALG_SM3: {
                hash_para2 = 3;
                break;
            }
            default: {
                //RFU
                return 0xE0100007L;
            }
        }

        if (((byte) 0x80 == cmd_para1) || (cmd_para1 == 0x00)) {
            if (arrData.size() == 0) {
                return 0xE0100005L;
            } else if (arrData.size() <= maxCmdLen) {
                // Sends one block with position code 1 (single).
                return sendHashBlock(cmd_para1, hash_para1, hash_para2, ulFileID, ByteUtils.listToBytes(arrData), objHashData);
            } else {
                //分包
                byte hash_block_para1 = 0;
                int offsetTemp = 0;
                int lengthTemp = arrData.size();

                // Blocks are coded 0 for first, 2 for middle and 3 for last; for example, 150
                // bytes go as 64 (0), 64 (2) and 22 (3). Only the last block asks for a response
                // with Le, and sendHashBlock copies any non-empty response into objHashData.
                while (lengthTemp > 0) {
                    if (maxCmdLen < lengthTemp) {
                        //未结束
                        hash_block_para1 = 2;
                        offsetTemp = maxCmdLen;
                    } else {
                        //结束
                        hash_block_para1 = 3;
                        offsetTemp = lengthTemp;
                    }
                    // The first-block test runs after the last-block test, so a block that is both
                    // would get code 0. Data of 64 bytes or fewer never reaches this loop.
                    if (lengthTemp == arrData.size()) {
                        //开始
                        hash_block_para1 = 0;
                    }

                    byte[] tempData = new byte[offsetTemp];
                    Arrays.fill(tempData, (byte) 0x00);
                    // arrData.size() - lengthTemp is the count already sent, and so the source
                    // index.
                    System.arraycopy(xData, arrData.size() - lengthTemp, tempData, 0, offsetTemp);
                    long ret = sendHashBlock(cmd_para1, hash_block_para1, hash_para2, ulFileID, tempData, objHashData);
                    if (ret != 0L) {
                        return ret;
                    }

                    lengthTemp -= offsetTemp;
                }
            }

        } else {
            // File-only hashing is one command.
            return sendHashBlock(cmd_para1, hash_para1, hash_para2, ulFileID, xData, objHashData);
        }

        return 0L;
    }

    /**
     * Reads the first 64 bytes of file 0x4000 (16384) and unpacks fixed offsets: 0-1 version, 2-3
     * card type, 4-5 chip type, 6-7 issuer code, 8-15 card id, 16 hash items, 17-18 total space,
     * 19-20 free space, 21-22 maximum PIN retries, 23 maximum container count, 24-25 file system,
     * 26 user asymmetric algorithm. A read error is returned before unpacking.
     */
    @Override
    public long readCardInfo(CardInfo abilityInfo) {
        byte[] xData = null;
        byte[] xDataTemp = null;
        ArrayList<Byte> arrData = new ArrayList<>();
        int fileId = 16384;
        long ret = readRecord(fileId, 0, 64, arrData);
        xData = ByteUtils.listToBytes(arrData);
        if (0 != ret) {
            return ret;
        }
        xDataTemp = new byte[1];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 16, xDataTemp, 0, 1);
        // Casting a byte to short sign-extends, so 0x80 becomes -128; offsets 23 and 26 behave the
        // same way.
        abilityInfo.hashItems = (short) xDataTemp[0];
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 19, xDataTemp, 0, 2);
        abilityInfo.freeSpace = ByteUtils.bytesToShort(ByteUtils.listToBytes(ByteUtils.toByteList(xDataTemp, 2)));
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 21, xDataTemp, 0, 2);
        abilityInfo.maxPinRetry = ByteUtils.bytesToShort(ByteUtils.listToBytes(ByteUtils.toByteList(xDataTemp, 2)));
        xDataTemp = new byte[1];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 23, xDataTemp, 0, 1);
        abilityInfo.maxContainerCount = (short) xDataTemp[0];

        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 17, xDataTemp, 0, 2);
        abilityInfo.totalSpace = ByteUtils.bytesToShort(ByteUtils.listToBytes(ByteUtils.toByteList(xDataTemp, 2)));
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 0, xDataTemp, 0, 2);
        abilityInfo.version = ByteUtils.bytesToInt(xDataTemp);
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 2, xDataTemp, 0, 2);
        abilityInfo.cardType = ByteUtils.bytesToInt(xDataTemp);
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 4, xDataTemp, 0, 2);
        abilityInfo.chipType = ByteUtils.bytesToInt(xDataTemp);
        xDataTemp = new byte[2];
        Arrays.fill(xDataTemp, (byte) 0x00);
        System.arraycopy(xData, 24, xDataTemp, 0, 2);
        abilityInfo.fileSystem = ByteUtils.bytesToShort(xDataTemp);
        abilityInfo.userAsymAlg = (short) xData[26];
        // issuerCode and cardId must already be arrays of at least 2 and 8 bytes; they are filled
        // in place.
        System.arraycopy(xData, 6, abilityInfo.issuerCode, 0, 2);
        System.arraycopy(xData, 8, abilityInfo.cardId, 0, 8);

        return 0L;
    }

    /**
     * Delegates to selectApplication with the same force flag; no other command is sent here.
     */
    @Override
    public long setLocked(boolean bIsForce) {
        return selectApplication(bIsForce);
    }

    /**
     * Makes sure the card application is current. Unless forced, a successful select of file
     * 0x4000 shows that it already is, and nothing else is sent. Otherwise, the application is
     * selected by the APP_AID name, with one retry. The result is 0 unless the retry also fails,
     * in which case its error is returned.
     */
    @Override
    public long selectApplication(boolean bIsForce) {
        boolean selectRet = false;
        long ulTemp = 0;
        //check whether file 0x4000 can be selected
        if (bIsForce || (0L != selectFile(0x4000))) {
            selectRet = true;
        }

        if (true == selectRet) {
            //select the application by name
            byte[] dirName = ByteUtils.hexToBytes(APP_AID);
            selectRet = true;
            ulTemp = selectDirectoryByName(ByteUtils.toByteList(dirName));
            if (0L != ulTemp) {
                selectRet = false;
            }

            //retry once
            if (false == selectRet) {
                ulTemp = selectDirectoryByName(ByteUtils.toByteList(dirName));
                if (0L != ulTemp) {
                    return ulTemp;
                }
            }
        }

        return 0L;
    }

    /**
     * Has the card build a certificate in two phases with INS C8 under CLA 80. Phase 0 sends the
     * key and file ids; phase 1 streams arrCert in chunks of up to 248 bytes. The sent P1 is the
     * phase bit (00 or 80) OR the CA algorithm (RSA2048 0, SM2 1). The sent P2 is the hash code
     * (SM3 0, SHA-1 1) OR the chunk position. The first failing command ends the call.
     */
    @Override
    public long writeCertificate(int ulTempPrivateKeyFileID, int ulTempPublicKeyFileID, int ulCaPublicKeyFileID, AsymmetricAlg caAlg, int ulPrivateKeyFileID, int ulPublicKeyFileID, int ulCertFileID, HashAlg hashAlg, ArrayList<Byte> arrCert) {
        int ins = 0;
        int offset = 0;
        ArrayList<Byte> pData = null;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        ins = 0xC8;
        int length = 0;
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        for (int i = 0; i < 2; i++) {
            byte p1 = 0;
            byte p2 = 0;
            byte p3 = 0;
            // p1 starts as the phase bit and is folded into p2, which goes out as P1. Inside phase
            // 1, p1 is reused for the chunk position, which goes into P2.
            if (0 == i) {
                p1 = 0;
            } else {
                p1 = (byte) 0x80;
            }
            switch (caAlg) {
                case TEID_ALG_RSA2048: {
                    p2 = (byte) ((byte) p1 | (byte) 0x00);
                    break;
                }
                case TEID_ALG_SM2: {
                    p2 = (byte) ((byte) p1 | (byte) 0x01);
                    break;
                }
                default: {
                    //RFU
                    return 0xE0100007L;
                }
            }
            switch (hashAlg) {
                case TEID_ALG_SM3: {
                    p3 = (byte) 0x00;
                    break;
                }
                case TEID_ALG_SHA1: {
                    p3 = (byte) 0x01;
                    break;
                }
                default: {
                    //RFU
                    return 0xE0100007L;
                }
            }
            pData = new ArrayList<>();

            // The phase 0 body is CC 02 CA public key, CD 02 temporary public key, CE 02 temporary
            // private key, then CF 06 with the certificate, public key and private key file ids.
            // That is 4 + 4 + 4 + 8 = 20 bytes, matching Lc 20.
            if (0 == i) {
                pData.add((byte) (0xCC));
                pData.add((byte) 0x02);
                pData.addAll(ByteUtils.intToList(ulCaPublicKeyFileID, 2));

                pData.add((byte) (0xCD));
                pData.add((byte) 0x02);
                pData.addAll(ByteUtils.intToList(ulTempPublicKeyFileID, 2));

                pData.add((byte) (0xCE));
                pData.add((byte) 0x02);
                pData.addAll(ByteUtils.intToList(ulTempPrivateKeyFileID, 2));

                pData.add((byte) (0xCF));
                pData.add((byte) 0x06);
                pData.addAll(ByteUtils.intToList(ulCertFileID, 2));
                pData.addAll(ByteUtils.intToList(ulPublicKeyFileID, 2));
                pData.addAll(ByteUtils.intToList(ulPrivateKeyFileID, 2));

                ArrayList<Byte> lc = ByteUtils.intToList(20, this.lcSize);
                oApdu.build(((byte) 0x80), (byte) ins, p2, p3, lc, pData);
                ApduBuffer respData = new ApduBuffer();
                ApduBuffer sw = new ApduBuffer();
                long ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                if (0L != ret) {
                    return ret;
                }
                //handle error
                int swValue = ByteUtils.bytesToInt(sw.data);
                if (0x9000 != (swValue)) {
                    return swValue | 0xE0100000L;
                }
            } else {
                length = arrCert.size();

                while (length > 0) {

                    ArrayList<Byte> lc = null;
                    pData = new ArrayList<>();
                    // Chunk positions are 00 first, 40 middle, 80 last; for example, 600 bytes go
                    // as 248 (00), 248 (40) and 104 (80). A certificate of 248 bytes or fewer goes
                    // as one chunk coded 00, and an empty arrCert sends nothing in phase 1.
                    if (248 < length) {
                        //未结束
                        p1 = (byte) 0x40;
                        offset = 248;
                    } else {
                        //结束
                        p1 = (byte) 0x80;
                        offset = length;
                    }
                    if (length == arrCert.size()) {
                        //开始
                        p1 = (byte) 0x00;
                    }

                    // The first chunk is prefixed with C1 82 and the two-byte total length, so its
                    // Lc is at most 4 + 248 = 252 and still fits in one byte.
                    if (0x00 == p1) {
                        lc = ByteUtils.intToList(4 + offset, lcSize);
                        pData.add((byte) (0xC1));
                        pData.add((byte) (0x82));
                        pData.add((byte) (((arrCert.size() & 0xff00) >> 8)));
                        pData.add((byte) (((arrCert.size() & 0xff))));

                        for (int k = (arrCert.size() - length); k < arrCert.size() - length + offset; k++) {
                            pData.add(arrCert.get(k));
                        }
                    } else {
                        for (int k = (arrCert.size() - length); k < arrCert.size() - length + offset; k++) {
                            pData.add(arrCert.get(k));
                        }
                        lc = ByteUtils.intToList(offset, lcSize);
                    }
                    oApdu.build((byte) 0x80, (byte) ins, p2, (byte) (p3 | p1), lc, pData);
                    ApduBuffer respData = new ApduBuffer();
                    ApduBuffer sw = new ApduBuffer();
                    long ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                    if (0L != ret) {
                        return ret;
                    }
                    //handle error
                    int swValue = ByteUtils.bytesToInt(sw.data);
                    if (0x9000 != (swValue)) {
                        return swValue | 0xE0100000L;
                    }

                    length -= offset;
                }
            }

        }


        return 0L;

    }

    /**
     * Sends GET RESPONSE (00 C0 00 00 Le) asking for uchLen bytes. The data goes to objRecv and
     * the status word to objState unchecked, so the caller judges the status.
     */
    @Override
    public long transmitCommand(byte uchLen, ApduBuffer objRecv, ApduBuffer objState) {
        long ret = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        byte[] transmitAPDU = new byte[5];
        transmitAPDU[0] = 0x00;
        transmitAPDU[1] = (byte) 0xC0;
        transmitAPDU[2] = 0x00;
        transmitAPDU[3] = 0x00;
        transmitAPDU[4] = uchLen;

        oApdu.setRaw(transmitAPDU);
        ret = this.reader.sendApdu(oApdu.getBytes(), objRecv, objState);
        if (0L != ret) {
            return ret;
        }

        return 0L;
    }

    /**
     * CipherUtils.encryptIv fills password from key and iniValue. computeCbcMac then runs over
     * inData with iniValue, password as the key and the constant 8, writing into out_mac. The
     * method returns false only when encryptIv fails; importPublicKey and importPrivateKey append
     * out_mac to their command and map false to 0xE0109302L.
     */
    public boolean computeMac(ArrayList<Byte> iniValue, int iniVaLen, ArrayList<Byte> inData, int inDataLen, ArrayList<Byte> key, int keyLen, ArrayList<Byte> out_mac) {
        ArrayList<Byte> password = new ArrayList<>();
        if (!CipherUtils.encryptIv(key, iniValue, password)) {
            return false;
        }
        CipherUtils.computeCbcMac(iniValue, inData, inDataLen, password, 8, out_mac);
        ByteUtils.bytesToHex(ByteUtils.listToBytes(out_mac), out_mac.size());

        return true;
    }

    /**
     * Sends GET CHALLENGE (00 84 00 00 Le) and appends the returned bytes to objRandom without
     * clearing it, so callers pass an empty list. The requested length is cast to a byte, and this
     * class asks for 8 or 16.
     */
    @Override
    public long getRandom(int ulRandLength, ArrayList<Byte> objRandom) {
        long ret = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        byte[] transmitAPDU = new byte[5];

        transmitAPDU[0] = 0x00;
        transmitAPDU[1] = (byte) 0x84;
        transmitAPDU[2] = 0x00;
        transmitAPDU[3] = 0x00;
        transmitAPDU[4] = (byte) ulRandLength;

        oApdu.setRaw(transmitAPDU);
        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        }
        byte[] retData = respData.data;
        for (int i = 0; i < retData.length; i++) {
            objRandom.add(retData[i]);
        }
        return 0;
    }


    /**
     * Sends a verification command for the public key in file ulKeyID. RSA uses 80 46 40 with P2
     * 00, 01 or 02 for 1024, 1280 or 2048 bits; SM2 uses 80 4C 00 00. The input must be exactly
     * 128, 160, 256 or 96 (SM2) bytes, or 0xE0100006L is returned. The body is C0 02 key id, then
     * C1 with a BER length and the input; the response is appended to outdata.
     */
    @Override
    public long verifySignature(AsymmetricAlg aAlg, int ulKeyID, ArrayList<Byte> indata, ArrayList<Byte> outdata) {
        long ret = 0;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        ArrayList<Byte> parm_123 = null;

        ret = checkFileId(ulKeyID);
        if (0 != ret) {
            return ret;
        }

        ArrayList<Byte> pData = new ArrayList<>();
        boolean appendLe = true;

        byte[] parm_p1234 = new byte[4];

        Arrays.fill(parm_p1234, (byte) 0x00);
        switch (aAlg) {
            case TEID_ALG_RSA1024: {
                appendLe = true;
                // For RSA1024 the body is 4 + 3 + 128 = 135 bytes.
                if (0x80 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x46;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x00;

                pData.add((byte) (0xC0));
                pData.add((byte) (0x02));
                pData.add((byte) (((ulKeyID & 0xFF00) >> 8)));
                pData.add((byte) (ulKeyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x81);
                pData.add((byte) 0x80);
                break;
            }
            case TEID_ALG_RSA1280: {
                appendLe = true;
                if (0xa0 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x46;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x01;

                pData.add((byte) (0xC0));
                pData.add((byte) (0x02));
                pData.add((byte) (((ulKeyID & 0xFF00) >> 8)));
                pData.add((byte) (ulKeyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x81);
                pData.add((byte) 0xA0);
                break;
            }
            case TEID_ALG_RSA2048: {
                appendLe = true;
                if (0x100 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x46;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x02;

                pData.add((byte) (0xC0));
                pData.add((byte) (0x02));
                pData.add((byte) (((ulKeyID & 0xFF00) >> 8)));
                pData.add((byte) (ulKeyID & 0x00FF));
                pData.add((byte) (0xC1));
                // 0x82 announces a two-byte length, here 01 00, which is 256.
                pData.add((byte) 0x82);
                pData.add((byte) 0x01);
                pData.add((byte) 0x00);
                break;
            }
            case TEID_ALG_SM2: {
                // SM2 is sent without Le; its body is 4 + 4 + 96 = 104 bytes.
                appendLe = false;
                if (0x60 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x4C;
                parm_p1234[2] = (byte) 0x00;
                parm_p1234[3] = (byte) 0x00;

                pData.add((byte) (0xC0));
                pData.add((byte) (0x02));
                pData.add((byte) (((ulKeyID & 0xFF00) >> 8)));
                pData.add((byte) (ulKeyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x82);
                pData.add((byte) 0x00);
                pData.add((byte) 0x60);
                break;
            }
            default: {
                return 0xE0100007L;
            }
        }


        // The input follows the TLV headers, and lcOf must run after this because it may append to
        // pData. For RSA2048 the body is 4 + 4 + 256 = 264 bytes, which is over 255, so lcOf
        // switches to an extended Lc.
        pData.addAll(indata);
        if (appendLe) {
            parm_123 = lcOf(pData.size(), pData);
            oApdu.build(parm_p1234, parm_123, pData, (byte) 0x00);
        } else {
            parm_123 = ByteUtils.intToList(pData.size(), this.lcSize);
            oApdu.build(parm_p1234, parm_123, pData);
        }

        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        } else {
            byte[] retData = respData.data;
            if (null != retData) {
                for (int i = 0; i < retData.length; i++) {
                    outdata.add(retData[i]);
                }
            }


        }

        return 0L;
    }

    /**
     * Signs with the private key in file keyID, with the same layout as verifySignature but with
     * tag C2 for the key file and INS 48 (RSA) or 4E (SM2). SM2 takes exactly 32 input bytes and,
     * unlike verification, asks for the response with Le.
     */
    @Override
    public long signData(AsymmetricAlg aAlg, int keyID, ArrayList<Byte> indata, ArrayList<Byte> outdata) {
        long ret = 0;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        ArrayList<Byte> parm_123 = null;

        ret = checkFileId(keyID);
        if (0 != ret) {
            return ret;
        }

        ArrayList<Byte> pData = new ArrayList<>();
        boolean appendLe = true;

        byte[] parm_p1234 = new byte[4];

        Arrays.fill(parm_p1234, (byte) 0x00);
        switch (aAlg) {
            case TEID_ALG_RSA1024: {
                appendLe = true;
                if (0x80 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x48;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x00;

                pData.add((byte) (0xC2));
                pData.add((byte) (0x02));
                pData.add((byte) (((keyID & 0xFF00) >> 8)));
                pData.add((byte) (keyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x81);
                pData.add((byte) 0x80);
                break;
            }
            case TEID_ALG_RSA1280: {
                appendLe = true;
                if (0xa0 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x48;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x01;

                pData.add((byte) (0xC2));
                pData.add((byte) (0x02));
                pData.add((byte) (((keyID & 0xFF00) >> 8)));
                pData.add((byte) (keyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x81);
                pData.add((byte) 0xA0);
                break;
            }
            case TEID_ALG_RSA2048: {
                appendLe = true;
                if (0x100 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x48;
                parm_p1234[2] = (byte) 0x40;
                parm_p1234[3] = (byte) 0x02;

                pData.add((byte) (0xC2));
                pData.add((byte) (0x02));
                pData.add((byte) (((keyID & 0xFF00) >> 8)));
                pData.add((byte) (keyID & 0x00FF));
                pData.add((byte) (0xC1));
                pData.add((byte) 0x82);
                pData.add((byte) 0x01);
                pData.add((byte) 0x00);
                break;
            }
            case TEID_ALG_SM2: {
                appendLe = true;

                // The SM2 body is 4 + 4 + 32 = 40 bytes.
                if (0x20 != indata.size()) {
                    return 0xE0100006L;
                }
                parm_p1234[0] = (byte) 0x80;
                parm_p1234[1] = (byte) 0x4E;
                parm_p1234[2] = (byte) 0x00;
                parm_p1234[3] = (byte) 0x00;


                pData.add((byte) (0xC2));
                pData.add((byte) (0x02));
                pData.add((byte) (((keyID & 0xFF00) >> 8)));
                pData.add((byte) (keyID & 0x00FF));

                pData.add((byte) (0xC1));
                pData.add((byte) 0x82);
                pData.add((byte) 0x00);
                pData.add((byte) 0x20);
                break;
            }
            default: {
                return 0xE0100007L;
            }
        }


        // RSA2048 needs 264 bytes and so an extended Lc from lcOf.
        pData.addAll(indata);
        if (appendLe) {
            parm_123 = lcOf(pData.size(), pData);
            oApdu.build(parm_p1234, parm_123, pData, (byte) 0x00);
        } else {
            parm_123 = ByteUtils.intToList(pData.size(), this.lcSize);
            oApdu.build(parm_p1234, parm_123, pData);
        }

        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        } else {
            byte[] retData = respData.data;
            if (null != retData) {
                for (int i = 0; i < retData.length; i++) {
                    outdata.add(retData[i]);
                }
            }


        }

        return 0L;
    }

    /**
     * Loads a public key into file ulPublicKeyFileID. RSA2048 is written as plain file content
     * with updateBinary. RSA1024 and RSA1280 go through two key-write commands, 80 or 84 C6: first
     * the modulus, then the exponent. A non-null sessKey switches to CLA 84 and appends a MAC from
     * computeMac over each command, using a fresh 8-byte challenge.
     */
    @Override
    public long importPublicKey(int ulPublicKeyFileID, PublicKeyInfo publicKey, boolean bIsCipher, ArrayList<Byte> sessKey) {
        long ulRet = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);

        ArrayList<Byte> pData = new ArrayList<>();

        // The RSA2048 file layout is 01 00, the 256 modulus bytes and the 4 exponent bytes, 262 in
        // all, which updateBinary sends as 240 + 22. exportPublicKey's direct read starts at
        // offset 2 to skip the first two bytes. bIsCipher and sessKey are not read on this path.
        if (publicKey.alg == AsymmetricAlg.TEID_ALG_RSA2048) {
            pData.add((byte) 0x01);
            pData.add((byte) 0x00);
            for (int i = 0; i < 256; i++) {
                pData.add(publicKey.modulus[i]);
            }
            for (int i = 0; i < 4; i++) {
                pData.add(publicKey.exponent[i]);
            }

            //write to file
            ulRet = this.updateBinary(ulPublicKeyFileID, 0, pData, false);
            if (0 != ulRet) {
                return ulRet;
            }
            return 0L;
        }
        for (int i = 0; i < 2; i++) {
            boolean encrypt = false;
            if (null != sessKey) {
                encrypt = true;
            } else {
                encrypt = false;
            }
            int keyType;
            int keyLengthBytes;
            int keyLength;
            if (0 == i) {
                //write the modulus
                switch (publicKey.alg) {
                    case TEID_ALG_RSA1024: {
                        keyType = 0x8180;
                        keyLengthBytes = 2;
                        keyLength = 128;
                        break;
                    }
                    case TEID_ALG_RSA1280: {
                        keyType = 0x81A0;
                        keyLengthBytes = 2;
                        keyLength = 160;
                        break;
                    }
                    default: {
                        //RFU
                        return 0xE0100007L;
                    }
                }
            } else {
                //write the exponent
                keyLength = 4;
                keyType = 0x04;
                keyLengthBytes = 1;
            }
            int cla = encrypt ? 0x84 : 0x80;
            int keyIndex = 1;
            int keyLengthTempSingle;
            for (int keyLengthTemp = keyLength; keyLengthTemp > 0; keyLengthTemp -= keyLengthTempSingle) {
                byte keyFlag1;
                // Only the modulus pass of a cipher import sets 0x80 and the zero-based key index
                // in bits 2 to 5. For example, keyIndex 3 gives 0x80 | 0x08 = 0x88, and RSA1280
                // then adds 0x01 for 0x89.
                if (bIsCipher && 0 == i) {
                    keyFlag1 = (byte) (0x80 | (((publicKey.keyIndex - 1) << 2) & 0x3C));
                } else {
                    keyFlag1 = 0;
                }
                switch (publicKey.alg) {
                    case TEID_ALG_RSA1024: {
                        keyFlag1 |= (byte) 0x00;
                        break;
                    }
                    case TEID_ALG_RSA1280: {
                        keyFlag1 |= (byte) 0x01;
                        break;
                    }
                    default: {
                        //RFU
                        return 0xE0100007L;
                    }
                }

                // For the 128- and 160-byte moduli and the 4-byte exponent, the else branch
                // applies: block bits 00 and one command carrying the whole value. The inner loop
                // therefore runs once per pass.
                if (keyLength >= 256) {
                    keyLengthTempSingle = (keyLengthTemp > this.maxDataLength) ? this.maxDataLength : keyLengthTemp;
                    if (keyLengthTemp == keyLength) {
                        //开始
                        keyFlag1 |= 0x20;
                    } else if (keyLengthTemp + keyLengthTempSingle == keyLength) {
                        keyFlag1 |= 0x60;
                    } else {
                        keyFlag1 |= 0x40;
                    }
                } else {
                    keyFlag1 |= 0x00;
                    keyLengthTempSingle = keyLength;
                }

                // Lc counts the type length, the tag, the value and the 4-byte file-id TLV. For
                // example, the RSA1024 modulus gives 2 + 1 + 128 + 4 = 135 and the exponent 1 + 1
                // + 4 + 4 = 10. Encryption adds 4 for the MAC, giving 139 and 14.
                int dataLength = keyLengthBytes + 1 + keyLengthTempSingle + 4;
                ArrayList<Byte> pData1 = new ArrayList<>();
                pData1.add((byte) (0xC0 & 0xff));
                pData1.add((byte) 0x02);
                pData1.addAll(ByteUtils.intToList(ulPublicKeyFileID, 0x2));

                if (0 == i) {
                    pData1.add((byte) 0xC3);
                } else {
                    pData1.add((byte) 0xC9);
                }

                pData1.addAll(ByteUtils.intToList(keyType, keyLengthBytes));
                if (0 == i) {
                    for (int k = 0; k < keyLength; k++) {
                        pData1.add(publicKey.modulus[k]);
                    }
                } else if (1 == i) {
                    for (int k = 0; k < 4; k++) {
                        pData1.add(publicKey.exponent[k]);
                    }
                }

                if (true == encrypt) {
                    dataLength += 4;
                }

                ArrayList<Byte> randArr = new ArrayList<>();
                ArrayList<Byte> dataIn = new ArrayList<>();
                dataIn.add((byte) cla);
                dataIn.add((byte) 0xC6);
                dataIn.add(keyFlag1);
                // P2 is always 1.
                dataIn.add((byte) keyIndex);
                dataIn.addAll(ByteUtils.intToList(dataLength, this.lcSize));
                dataIn.addAll(pData1);
                if (true == encrypt) {

                    ulRet = getRandom(8, randArr);
                    if (ulRet != 0L) {
                        return ulRet;
                    }

                    ArrayList<Byte> macTemp = new ArrayList<Byte>();
                    // The MAC covers the header, Lc and body already built, and the +4 added to Lc
                    // reserves room for it.
                    if (!this.computeMac(randArr, randArr.size(), dataIn, dataIn.size(), sessKey, sessKey.size(), macTemp)) {
                        return 0xE0109302L;
                    } else {
                        dataIn.addAll(macTemp);
                    }
                }
                oApdu.setRaw(dataIn);
                ApduBuffer respData = new ApduBuffer();
                ApduBuffer sw = new ApduBuffer();
                ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                if (0L != ulRet) {
                    return ulRet;
                }

                //handle error
                int swValue = ByteUtils.bytesToInt(sw.data);
                if (0x9000 != (swValue)) {
                    return swValue | 0xE0100000L;
                }
            }

        }


        return 0L;
    }

    /**
     * Loads an RSA private key in CRT form into file ulPrivateKeyFileID, one 80 or 84 C6 command
     * per component: p, q, dp, dq and qInv, tagged C4 to C8 in that order. Each component holds
     * half the modulus size: 64 bytes for RSA1024, 80 for RSA1280, 128 for RSA2048. A failed
     * component ends the call after the earlier components have already been sent.
     */
    @Override
    public long importPrivateKey(int ulPrivateKeyFileID, PrivateKeyInfo privateKey, boolean bIsCipher, ArrayList<Byte> sessKey) {
        long ulRet = 0L;
        byte cmdId[] = {(byte) 0xC4, (byte) 0xC5, (byte) 0xC6, (byte) 0xC7, (byte) 0xC8};
        if (null == this.reader) {
            return 0xE0130019L;
        }

        byte[][] pPrivateKey = {privateKey.p, privateKey.q, privateKey.dp, privateKey.dq, privateKey.qInv};

        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        for (int i = 0; i < 5; i++) {
            ArrayList<Byte> randArr = new ArrayList<>();
            byte parm1 = 0;
            byte parm2 = 0;
            int keyType = 0;
            byte[] keyData = null;
            int keyLength = 0;
            int keyLengthBytes = 1;
            boolean encrypt = false;
            // sessKey must not be null; an empty list selects the plain CLA 80 form, and a
            // non-empty one adds a MAC as in importPublicKey.
            if (sessKey.size() != 0) {
                encrypt = true;
            } else {
                encrypt = false;
            }

            if (bIsCipher) {
                // Uses the same key-index encoding as importPublicKey, applied to every component.
                parm1 |= (byte) (0x80 | (((privateKey.keyIndex - 1) << 2) & 0x3C));
            } else {
                parm1 |= (byte) 0x00;
            }

            // Type field and low P1 bits per size: RSA1024 uses 0x40 and 0, RSA1280 uses 0x50 and
            // 1, RSA2048 uses the two-byte 0x8180 and 3.
            switch (privateKey.alg) {
                case TEID_ALG_RSA1024: {
                    keyType = 0x40;
                    keyLength = 128 / 2;
                    keyLengthBytes = 1;
                    parm1 |= (byte) 0x00;
                    break;
                }
                case TEID_ALG_RSA1280: {
                    keyType = 0x50;
                    keyLength = 160 / 2;
                    keyLengthBytes = 1;
                    parm1 |= (byte) (0x01 & 0x03);
                    break;
                }
                case TEID_ALG_RSA2048: {
                    keyType = 0x8180;
                    keyLength = 256 / 2;
                    keyLengthBytes = 2;
                    parm1 |= (byte) (0x03 & 0x03);
                    break;
                }
                default: {
                    //RFU
                    return 0xE0100007L;
                }
            }
            keyData = pPrivateKey[i];
            parm2 = 0x01;

            ArrayList<Byte> pData1 = new ArrayList<>();
            pData1.add((byte) (0xC0 & 0xff));
            pData1.add((byte) 0x02);
            pData1.addAll(ByteUtils.intToList(ulPrivateKeyFileID, 0x2));
            pData1.add(cmdId[i]);

            pData1.addAll(ByteUtils.intToList(keyType, keyLengthBytes));
            for (int k = 0; k < keyLength; k++) {
                pData1.add(keyData[k]);
            }

            // For example, RSA2048 gives 2 + 1 + 128 + 4 = 135 and RSA1024 gives 1 + 1 + 64 + 4 =
            // 70, plus 4 when a MAC follows.
            int dataLength = keyLengthBytes + 1 + keyLength + 4;
            if (true == encrypt) {
                dataLength += 4;
            }

            ArrayList<Byte> dataIn = new ArrayList<>();
            dataIn.add(((encrypt) ? (byte) 0x84 : (byte) 0x80));
            dataIn.add((byte) 0xC6);
            dataIn.add((byte) parm1);
            dataIn.add((byte) parm2);
            dataIn.addAll(ByteUtils.intToList(dataLength, this.lcSize));
            dataIn.addAll(pData1);

            if (true == encrypt) {
                ulRet = getRandom(8, randArr);
                if (ulRet != 0L) {
                    return ulRet;
                }

                ArrayList<Byte> macTemp = new ArrayList<Byte>();
                if (!this.computeMac(randArr, randArr.size(), dataIn, dataIn.size(), sessKey, sessKey.size(), macTemp)) {
                    return 0xE0109302L;
                } else {
                    dataIn.addAll(macTemp);
                }
            }

            oApdu.setRaw(dataIn);
            ApduBuffer respData = new ApduBuffer();
            ApduBuffer sw = new ApduBuffer();
            ulRet = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
            if (0L != ulRet) {
                return ulRet;
            }

            //handle error
            int swValue = ByteUtils.bytesToInt(sw.data);
            if (0x9000 != (swValue)) {
                return swValue | 0xE0100000L;
            }
        }

        return 0L;
    }

    /**
     * Returns a public key in one of two ways. When deferredFlag is null or none of the three
     * export types, the key is read straight from file ulPublicKeyFileID with readRecord. For the
     * random-hash, signed and plain types, two raw 80 C9 commands are sent. The first returns
     * signature or hash data into signedData, and the second returns the public key into
     * publicKey.
     */
    @Override
    public long exportPublicKey(AsymmetricAlg aAlg, int ulPublicKeyFileID, PublicKeyInfo publicKey,
                                int ulPrivateKeyFileID, AsymmetricAlg privateFileAlg, ExportPublicKeyType deferredFlag, HashAlg hashalg, ArrayList<Byte> signedData) {
        long ret = 0L;

        if (null == this.reader) {
            return 0xE0130019L;
        }
        ArrayList<Byte> arrTemp = new ArrayList<>();
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        boolean bRandomHashSig = false;
        if ((null == deferredFlag) || ((deferredFlag != ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH)
                && (deferredFlag != ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_SIGNED)
                && (deferredFlag != ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_PLAIN))) {
            //rfu
            bRandomHashSig = false;
        } else {
            bRandomHashSig = true;
        }

        ret = checkFileId(ulPublicKeyFileID);
        if (0 != ret) {
            return ret;
        }

        if (bRandomHashSig == false) {
            int lengthBytes = 0;

            switch (aAlg) {
                case TEID_ALG_RSA1024: {
                    lengthBytes = 128 + 4;
                    break;
                }
                case TEID_ALG_RSA1280: {
                    lengthBytes = 160 + 4;
                    break;
                }
                case TEID_ALG_RSA2048: {
                    lengthBytes = 256 + 4;
                    break;
                }
                case TEID_ALG_SM2: {
                    lengthBytes = 64;
                    break;
                }
                default: {
                    return 0xE0100007L;
                }
            }

            // Skips the two leading bytes of the file, where importPublicKey writes 01 00 before
            // an RSA2048 modulus. RSA lengths are the modulus plus 4 exponent bytes; SM2 reads 64
            // point bytes.
            ret = readRecord(ulPublicKeyFileID, 2, lengthBytes, arrTemp);
            if (0 != ret) {
                return ret;
            }
            publicKey.alg = aAlg;
            switch (aAlg) {
                case TEID_ALG_RSA1024:
                case TEID_ALG_RSA1280:
                case TEID_ALG_RSA2048: {
                    // For example, with RSA1024, bytes 0-127 are the modulus and bytes 128-131 the
                    // exponent.
                    for (int k = 0; k < (lengthBytes - 4); k++) {
                        publicKey.modulus[k] = arrTemp.get(k);
                    }

                    for (int k = lengthBytes - 4; k < lengthBytes; k++) {
                        publicKey.exponent[k - (lengthBytes - 4)] = arrTemp.get(k);
                    }
                    break;
                }
                case TEID_ALG_SM2: {
                    for (int k = 0; k < lengthBytes; k++) {
                        publicKey.point[k] = arrTemp.get(k);
                    }
                    break;
                }
                default: {
                    return 0xE0100007L;
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                byte pubKeyAttr = 0;
                // The step bit in P2 is 00 for the signature step and 80 for the public key step.
                if (0 == i) {
                    pubKeyAttr = 0x00;
                } else {
                    pubKeyAttr = (byte) 0x80;
                }

                byte hashAlgPara2 = 0;
                byte pubKeyAttr2 = 0;
                byte sessionKeyPara = 0;
                byte exportPara1 = 0;
                int hashLength = 0, pubKeyLength = 0, signLength = 0, randomLength = 8;
                int signDataOffset = 0, dataLength = 0;
                switch (hashalg) {
                    case TEID_ALG_SM3: {
                        hashAlgPara2 = (byte) (pubKeyAttr | 0x00);
                        hashLength = 32;
                        break;
                    }
                    case TEID_ALG_SHA1: {
                        hashAlgPara2 = (byte) (pubKeyAttr | 0x01);
                        hashLength = 20;
                        break;
                    }
                    default: {
                        //RFU
                        return 0xE0100007L;
                    }
                }

                switch (aAlg) {
                    case TEID_ALG_RSA1024: {
                        pubKeyAttr2 = (byte) 0x00;
                        pubKeyLength = 128;
                        break;
                    }
                    case TEID_ALG_RSA1280: {
                        pubKeyAttr2 = (byte) 0x00;
                        pubKeyLength = 160;
                        break;
                    }
                    case TEID_ALG_RSA2048: {
                        pubKeyAttr2 = (byte) 0x00;
                        pubKeyLength = 256;
                        break;
                    }
                    case TEID_ALG_SM2: {
                        pubKeyAttr2 = (byte) 0x80;
                        pubKeyLength = 64;
                        break;
                    }
                    default: {
                        //rfu
                        return 0xE0100007L;
                    }
                }

                // P1 combines the key-type bit (80 for SM2 public keys), the signer algorithm
                // (RSA1024 0, RSA1280 1, SM2 2) and the export type (random hash 00, signed 20,
                // plain 40). A privateFileAlg of RSA2048 returns 0xE0100007L.
                switch (privateFileAlg) {
                    case TEID_ALG_RSA1024: {
                        sessionKeyPara = (byte) (pubKeyAttr2 | 0x00);
                        signLength = 128;
                        signDataOffset = 3;
                        break;
                    }
                    case TEID_ALG_RSA1280: {
                        sessionKeyPara = (byte) (pubKeyAttr2 | 0x01);
                        signLength = 160;
                        signDataOffset = 3;
                        break;
                    }
                    case TEID_ALG_SM2: {
                        sessionKeyPara = (byte) (pubKeyAttr2 | 0x02);
                        signLength = 64;
                        signDataOffset = 2;
                        break;
                    }
                    default: {
                        return 0xE0100007L;
                    }
                }

                // signDataOffset is the number of leading response bytes dropped before
                // signedData: 3 for RSA signers, and 2 for SM2 and for random hash.
                if (deferredFlag == ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH) {
                    signDataOffset = 2;
                }

                switch (deferredFlag) {
                    case TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH: {
                        exportPara1 = (byte) (sessionKeyPara | 0x00);
                        if (0 != i) {
                            // dataLength is the Le of the public key step: the modulus plus 1 + 4
                            // + 4, for example 137 for RSA1024. This matches the 3 header bytes,
                            // the modulus, 2 more bytes and the 4 exponent bytes read below.
                            dataLength = pubKeyLength + 1 + 4 + 4;
                        } else {
                            dataLength = signDataOffset + signLength;
                        }
                        break;
                    }
                    case TEID_EXPORT_PUBLIC_KEY_SIGNED: {
                        exportPara1 = (byte) (sessionKeyPara | 0x20);
                        if (0 != i) {
                            dataLength = pubKeyLength + 1 + 4 + 4;
                        } else {
                            dataLength = signDataOffset + signLength;
                        }
                        break;
                    }
                    case TEID_EXPORT_PUBLIC_KEY_PLAIN: {
                        exportPara1 = (byte) (sessionKeyPara | 0x40);
                        if (0 == i) {
                            dataLength = signDataOffset + hashLength;
                        } else {
                            dataLength = pubKeyLength + 1 + 4 + 4;
                        }
                        break;
                    }
                    default: {
                        //rfu
                        return 0xE0100005L;
                    }
                }
                ArrayList<Byte> pData1 = new ArrayList<>();
                pData1.add((byte) 0x80);
                pData1.add((byte) 0xC9);
                pData1.add(exportPara1);
                pData1.add(hashAlgPara2);
                // The signature step body is Lc 8, C0 02 public key file and C2 02 private key
                // file, followed by Le 00. The key step sends no body, only its Le.
                if (0 == i) {
                    pData1.addAll(ByteUtils.intToList(randomLength, lcSize));
                    pData1.add((byte) (0xC0 & 0xff));
                    pData1.add((byte) 0x02);
                    pData1.addAll(ByteUtils.intToList(ulPublicKeyFileID, 0x2));

                    pData1.add((byte) (0xC2 & 0xff));
                    pData1.add((byte) 0x02);
                    if (deferredFlag == ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH) {
                        // In random-hash mode, the private key id is replaced by the fixed 0xA0F2.
                        ulPrivateKeyFileID = 0xA0F2;
                    }
                    pData1.addAll(ByteUtils.intToList(ulPrivateKeyFileID, 0x2));
                    pData1.add((byte) 0x00);
                } else {
                    pData1.addAll(ByteUtils.intToList(dataLength, lcSize));
                }


                oApdu.setRaw(pData1);
                ApduBuffer respData = new ApduBuffer();
                ApduBuffer sw = new ApduBuffer();
                ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                if (0L != ret) {
                    return ret;
                }

                int swValue = ByteUtils.bytesToInt(sw.data);
                if (0x9000 != (swValue)) {
                    return swValue | 0xE0100000L;
                }
                publicKey.alg = aAlg;
                if (0 == i) {
                    byte[] tempData = null;
                    tempData = respData.data;
                    // signedData is appended to, not cleared.
                    for (int k = signDataOffset; k < tempData.length; k++) {
                        signedData.add(tempData[k]);
                    }
                } else {
                    // The modulus sits at response offsets 3 to pubKeyLength + 2, and the exponent
                    // at pubKeyLength + 5 to pubKeyLength + 8.
                    for (int k = 3; k < pubKeyLength + 3; k++) {
                        publicKey.modulus[k - 3] = respData.data[k];
                    }
                    for (int k = (pubKeyLength + 3 + 2); k < pubKeyLength + 3 + 2 + 4; k++) {
                        publicKey.exponent[k - (pubKeyLength + 3 + 2)] = respData.data[k];
                    }
                }
            }
        }

        return 0L;
    }

    /**
     * Sends EXTERNAL AUTHENTICATE (00 82 00 00) with AuthData as the body; P2 is always 00.
     */
    @Override
    public long externalAuthenticate(ArrayList<Byte> AuthData, int ulKeyIndex) {
        long ret = 0L;
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        ArrayList<Byte> lc = ByteUtils.intToList(AuthData.size(), lcSize);
        oApdu.build((byte) 0x00, (byte) 0x82, (byte) 0, (byte) (0), lc, AuthData);

        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            return statusWord | 0xE0100000L;
        }

        return 0L;
    }

    /**
     * Loads a session key into the card with 80 4A, where P1 is the algorithm id and P2 the flag
     * byte. A non-zero ulPrivateKeyFileID means SessionKey is a cryptogram for that private key
     * file; zero means it is the plain key. On success, ulSessionKeyIndex receives the card's
     * index plus one. exportSessionKey and symmetricCrypt turn this one-based form back by
     * subtracting 1.
     */
    @Override
    public long loadSessionKey(ArrayList<Byte> SessionKey, SymmetricAlg sessionAlg, int ulPrivateKeyFileID,
                               EndianType type, IntValue ulSessionKeyIndex, AsymmetricAlg privateFileAlg) {
        if (null == this.reader) {
            return 0xE0130019L;
        }
        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        ArrayList<Byte> pData = new ArrayList<>();
        int lcValue = 0;
        byte algId = 0;
        byte p1 = 0, p2 = 0;
        int algLen = 0;
        // A zero file id selects the plain load and skips the file-id check.
        boolean bIsEncrypt = ulPrivateKeyFileID == 0 ? false : true;
        long ret = 0L;
        if (bIsEncrypt) {
            ret = checkFileId(ulPrivateKeyFileID);
            if (0 != ret) {
                return ret;
            }
        }

        // Ids and plain key lengths: SM4 2 with 16, DES 4 with 8, 3DES 5 with 16, AES 6 with 24,
        // and 0xFF with no key.
        switch (sessionAlg) {
            case TEID_ALG_SM4: {
                algId = 0x02;
                algLen = 16;
                break;
            }
            case TEID_ALG_DES: {
                algId = 0x04;
                algLen = 8;
                break;
            }
            case TEID_ALG_3DES: {
                algId = 0x05;
                algLen = 16;
                break;
            }
            case TEID_ALG_AES: {
                algId = 0x06;
                algLen = 24;
                break;
            }
            case TEID_ALG_0XFF: {
                algId = (byte) 0xFF;
                algLen = 0;
                break;
            }
            default: {
                return 0xE0100007L;
            }

        }

        // Flag bits: 80 marks an encrypted key, then 00 RSA1024, 60 RSA2048 or 20 SM2 names the
        // private key type, and 10 marks big-endian. The low bits are 01 for a concrete algorithm,
        // or the caller's index in three bits for 0xFF. For example, plain 3DES big-endian gives
        // 0x11, and SM2-wrapped SM4 little-endian gives 0xA1.
        p1 |= (bIsEncrypt ? 0x80 : 0x00);
        if (bIsEncrypt) {
            switch (privateFileAlg) {
                case TEID_ALG_RSA1024: {
                    p1 |= 0x00;
                    break;
                }
                case TEID_ALG_RSA2048: {
                    p1 |= 0x60;
                    break;
                }
                case TEID_ALG_SM2: {
                    p1 |= 0x20;
                    break;
                }
                default: {
                    return 0xE0100007L;
                }
            }
        }

        if (null == type) {
            return 0xE0100005L;
        }
        switch (type) {
            case TEID_ENDIAN_LITTLE: {
                p2 |= 0x00;
                break;
            }
            case TEID_ENDIAN_BIG: {
                p2 |= 0x10;
                break;
            }
            default: {
                return 0xE0100005L;
            }
        }

        if (sessionAlg != SymmetricAlg.TEID_ALG_0XFF) {
            p2 |= 0x01;
        } else {
            // For 0xFF, ulSessionKeyIndex is read as input, so it must be non-null and set.
            p2 |= (ulSessionKeyIndex.value & 0x07);
        }

        if (bIsEncrypt) {
            switch (privateFileAlg) {
                case TEID_ALG_RSA1024: {
                    // The body is C2 02 id, C1 81 80 and a 128-byte cryptogram, 4 + 3 + 128 = 135
                    // bytes. (byte) 0x87 is -121 as an int, so lcOf takes its one-byte branch.
                    lcValue = (byte) 0x87;
                    pData.add((byte) 0xC2);
                    pData.add((byte) 0x02);
                    pData.add((byte) ((ulPrivateKeyFileID & 0xFF00) >> 8));
                    pData.add((byte) ((ulPrivateKeyFileID & 0x00FF)));
                    pData.add((byte) (0xC1));
                    pData.add((byte) 0x81);
                    pData.add((byte) 0x80);
                    pData.addAll(SessionKey);
                    break;
                }
                case TEID_ALG_RSA2048: {
                    // 4 + 4 + 256 = 264 = 0x108, which lcOf turns into an extended Lc.
                    lcValue = 0x108;
                    pData.add((byte) 0xC2);
                    pData.add((byte) 0x02);
                    pData.add((byte) ((ulPrivateKeyFileID & 0xFF00) >> 8));
                    pData.add((byte) ((ulPrivateKeyFileID & 0x00FF)));
                    pData.add((byte) (0xC1));
                    pData.add((byte) 0x82);
                    pData.add((byte) 0x01);
                    pData.add((byte) 0x00);
                    pData.addAll(SessionKey);
                    break;
                }
                case TEID_ALG_SM2: {
                    // Lc is algLen + 104, which matches the 8 TLV header bytes only when
                    // SessionKey holds algLen + 96 bytes; for SM4 that is 120 with a 112-byte
                    // cryptogram.
                    lcValue = (byte) (algLen + 104);
                    pData.add((byte) 0xC2);
                    pData.add((byte) 0x02);
                    pData.add((byte) ((ulPrivateKeyFileID & 0xFF00) >> 8));
                    pData.add((byte) ((ulPrivateKeyFileID & 0x00FF)));
                    pData.add((byte) (0xC1));
                    pData.add((byte) 0x82);
                    pData.add((byte) ((SessionKey.size() & 0xFF00) >> 8));
                    pData.add((byte) ((SessionKey.size() & 0x00FF)));
                    pData.addAll(SessionKey);
                    break;
                }
                default: {
                    return 0xE0100007L;
                }
            }
        } else {
            // A plain key must be exactly algLen bytes. For 0xFF that means an empty list; no body
            // is added and Lc stays 0.
            if (algLen != SessionKey.size()) {
                return 0xE0100006L;
            }
            if (sessionAlg != SymmetricAlg.TEID_ALG_0XFF) {
                pData.add((byte) 0xC1);
                pData.add((byte) algLen);
                lcValue = (byte) (algLen + 2);
                pData.addAll(SessionKey);
            }
        }
        // Sent with Le 00; lcOf receives lcValue rather than pData's size.
        oApdu.build(((byte) 0x80), (byte) 0x4A, (byte) algId, (byte) ((p1 | p2) & 0xff), lcOf(lcValue, pData), pData, (byte) 0x00);

        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            // For 0xFF, a failure leads to one resend with Lc 00 and no body or Le, and that
            // resend's status word decides the result.
            if (sessionAlg.equals(SymmetricAlg.TEID_ALG_0XFF)) {
                byte[] lc = new byte[1];
                lc[0] = 0;
                oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
                oApdu.build(((byte) 0x80), (byte) 0x4A, (byte) algId, (byte) ((p1 | p2) & 0xff), lc);
                ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                if (0L != ret) {
                    return ret;
                }
                statusWord = ByteUtils.bytesToInt(sw.data);
            }
            if (0x9000 != statusWord) {
                return statusWord | 0xE0100000L;
            }
        }

        // The index is reset to 0 and stays 0 for 0xFF. Otherwise the response bytes are read as
        // an integer and raised by one: a card index of 2 gives 3, and no response data gives 1.
        // Unparsable data returns 0xE010001FL.
        ulSessionKeyIndex.value = 0;
        if (sessionAlg != SymmetricAlg.TEID_ALG_0XFF) {
            if (null != respData.data) {
                try {
                    ulSessionKeyIndex.value = ByteUtils.bytesToInt(respData.data);
                } catch (IllegalArgumentException e) {
                    return 0xE010001FL;
                }
            }
            ulSessionKeyIndex.value = ulSessionKeyIndex.value + 1;
        }
        return 0L;
    }

    @Override
    public long exportSessionKey(int ulSessionKeyIndex, SymmetricAlg alg, ArrayList<Byte> arrListSessionKey) {
        // This is the plain export only: the encrypted flag is false, so the public key id and the
        // asymmetric algorithm are never read.
        return exportSessionKey(false, ulSessionKeyIndex, 0, null, alg, arrListSessionKey);
    }

    /**
     * Encrypts or decrypts In with session key i through symmetricCryptWithKey, splitting it into
     * algorithm blocks of 16 bytes (SM4, AES) or 8 bytes (DES, 3DES). The blocks go as chained
     * commands coded 0 single, 1 first, 2 middle, 3 last, and the IV goes only with the single or
     * first block. Output is appended to Out in order; Out is not cleared, and a failure ends the
     * call with earlier output kept.
     */
    @Override
    public long symmetricCrypt(boolean isEncrypt, SymmetricAlg sessionAlg, int i, SymmetricAlgMode mode, ArrayList<Byte> Iv, ArrayList<Byte> In, ArrayList<Byte> Out) {
        ArrayList<Byte> IvXData = null;
        ArrayList<Byte> OutXData = new ArrayList<>();
        int algBlockSize = 0;
        switch (sessionAlg) {
            case TEID_ALG_SM4:
            case TEID_ALG_AES: {
                algBlockSize = 16;
                break;
            }
            case TEID_ALG_DES:
            case TEID_ALG_3DES: {
                algBlockSize = 8;
                break;
            }
            default: {
                return 0xE0100007L;
            }
        }

        switch (mode) {
            case TEID_ALG_MODE_CBC:
            case TEID_ALG_MODE_ECB: {
                break;
            }
            default: {
                return 0xE0100005L;
            }
        }

        // An empty IV list is treated as no IV for chained data.
        if ((null != Iv) && (Iv.size() > 0)) {
            IvXData = Iv;
        }

        //handle session key index
        i = i - 1;
        int length = In.size();
        // Data of up to one block is a single command; for example, 8 bytes of SM4 data go with
        // chain code 0.
        if (length <= algBlockSize) {
            return symmetricCryptWithKey(isEncrypt, i, mode, 0x00, In, Out, Iv);
        } else {
            //handle first package
            ArrayList<Byte> dataBuff = new ArrayList<>();
            for (int k = 0; k < algBlockSize; k++) {
                dataBuff.add(In.get(k));
            }
            long ret = symmetricCryptWithKey(isEncrypt, i, mode, 0x01, dataBuff, OutXData, IvXData);
            if (ret != 0L) {
                return ret;
            }
            Out.addAll(OutXData);
            OutXData.clear();

            length -= algBlockSize;
            int offset = 1;
            //handle following packages
            while (length > algBlockSize) {
                dataBuff.clear();
                for (int k = offset * algBlockSize; k < (offset * algBlockSize + algBlockSize); k++) {
                    dataBuff.add(In.get(k));
                }
                ret = symmetricCryptWithKey(isEncrypt, i, mode, 0x02, dataBuff, OutXData, null);
                if (ret != 0L) {
                    return ret;
                }
                Out.addAll(OutXData);
                OutXData.clear();
                length -= algBlockSize;
                offset++;
            }

            //handle tailing packet
            dataBuff.clear();
            // The last piece may be shorter than a block; it is sent as is, without padding.
            for (int k = offset * algBlockSize; k < (offset * algBlockSize + length); k++) {
                dataBuff.add(In.get(k));
            }
            ret = symmetricCryptWithKey(isEncrypt, i, mode, 0x03, dataBuff, OutXData, null);
            if (ret != 0L) {
                return ret;
            }
            Out.addAll(OutXData);
            OutXData.clear();
            return 0L;

        }
    }

    /**
     * Sends one 80 FA command for symmetricCrypt with P1 = chain code and P2 = flags. For single
     * and first blocks, P2 is 40, plus 80 when decrypting and 01 for CBC. Their body starts 00 00
     * with the two-byte key index, followed by the IV and the data. Middle and last blocks carry
     * only data, and the response data is appended to Out.
     */
    @Override
    public long symmetricCryptWithKey(boolean isenc, int keyid, SymmetricAlgMode mode, int chainmode, ArrayList<Byte> indata, ArrayList<Byte> Out, ArrayList<Byte> list) {
        long ret = 0;
        if (null == this.reader) {
            return 0xE0130019L;
        }

        Apdu oApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        byte parm1 = 0;

        parm1 |= ((isenc) ? (byte) 0x00 : (byte) 0x80);

        switch (chainmode) {
            case 0x00:
            case 0x01: {
                parm1 |= (byte) (0x40);
                break;
            }
            case 0x02:
            case 0x03: {
                // This assignment replaces the whole flag byte, so middle and last blocks are sent
                // with P2 00.
                parm1 = (byte) (0x00);
                break;
            }
            default: {
                return 0xE0100005L;
            }
        }

        switch (mode) {
            case TEID_ALG_MODE_CBC: {
                if ((chainmode == 0x00) || (chainmode == 0x01)) {
                    parm1 |= 0x01;
                }
                break;
            }
            case TEID_ALG_MODE_ECB: {
                parm1 |= 0x00;
                // ECB drops the IV, so none is placed in the body.
                list = null;
                break;
            }

            default: {
                return 0xE0100005L;
            }
        }

        ArrayList<Byte> dataVec = new ArrayList<>();
        switch (chainmode) {
            case 0x00:
            case 0x01: {
                // For example, CBC decrypt with key index 2, a 16-byte IV and 16 data bytes gives
                // P2 0xC1 and a 36-byte body: 00 00 00 02, the IV, then the data.
                dataVec.add((byte) (0x00));
                dataVec.add((byte) (0x00));
                dataVec.add((byte) ((keyid & 0xFF00) >> 8));
                dataVec.add((byte) (keyid & 0x00FF));
                if (null != list) {
                    dataVec.addAll(list);
                }
                dataVec.addAll(indata);
                break;
            }
            case 0x02:
            case 0x03: {
                dataVec.addAll(indata);
                break;
            }

            default: {
                return 0xE0100005L;
            }
        }

        oApdu.build((byte) 0x80, (byte) 0xFA, (byte) chainmode, (byte) parm1, ByteUtils.intToList(dataVec.size(), this.lcSize), dataVec, (byte) 0x00);
        ApduBuffer respData = new ApduBuffer();
        ApduBuffer sw = new ApduBuffer();
        ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
        if (0L != ret) {
            return ret;
        }

        int statusWord = ByteUtils.bytesToInt(sw.data);
        if (0x9000 != statusWord) {
            //retry without Le unless the card answered 0x6985
            if (statusWord != 0x6985) {
                // The retry's status word replaces the first one and alone decides success.
                oApdu.build((byte) 0x80, (byte) 0xFA, (byte) chainmode, (byte) parm1, ByteUtils.intToList(dataVec.size(), this.lcSize), dataVec);
                ret = this.reader.sendApdu(oApdu.getBytes(), respData, sw);
                if (0L != ret) {
                    return ret;
                }
                statusWord = ByteUtils.bytesToInt(sw.data);
            }

            if (0x9000 != statusWord) {
                return statusWord | 0xE0100000L;
            }
        }

        // respData.data is read without a null check, so a successful answer is expected to carry
        // data.
        byte[] retArr = respData.data;
        for (int i = 0; i < retArr.length; i++) {
            Out.add(retArr[i]);
        }
        return 0;
    }

    /**
     * Lc for a case-4 command. Over 255 data bytes (RSA2048) it is extended (00 and two length
     * bytes), and the data then ends with 00, the first byte of the extended Le that build ends.
     */
    private ArrayList<Byte> lcOf(int lcValue, ArrayList<Byte> pData) {
        if (lcValue <= 0xFF) {
            return ByteUtils.intToList(lcValue, lcSize);
        }
        // pData is changed in place, so lcOf must be called once, after the body is complete. For
        // example, a 264-byte body gets a three-byte Lc and grows to 265 bytes ending in 00.
        pData.add((byte) 0x00);
        return ByteUtils.intToList(lcValue, 3);
    }

    @Override
    public long symmetricDecrypt(int ulFileID, SymmetricAlgMode mode, ArrayList<Byte> Iv, SymmetricAlg sessionAlg, ArrayList<Byte> DataIn, ArrayList<Byte> DataOut) {
        // ulFileID is passed on as the one-based session key index.
        return symmetricCrypt(false, sessionAlg, ulFileID, mode, Iv, DataIn, DataOut);
    }

    @Override
    public long symmetricEncrypt(int ulFileID, SymmetricAlgMode mode, ArrayList<Byte> Iv, SymmetricAlg sessionAlg, ArrayList<Byte> DataIn, ArrayList<Byte> DataOut) {
        return symmetricCrypt(true, sessionAlg, ulFileID, mode, Iv, DataIn, DataOut);
    }

    /**
     * Named values for fields that the methods above build from literals. For example,
     * SESSION_ALG_SM4 2 and SESSION_KEY_RSA2048 0x60 appear in loadSessionKey, HASH_FROM_FILE 0x40
     * and HASH_BLOCK_LAST 3 in computeHash, and CRYPT_CHAIN_START 0x40 and CRYPT_LAST 3 in
     * symmetricCryptWithKey.
     */
    public static class ApduConstants {
        public static final int KEY_PLAIN = 0x00;
        public static final int KEY_CIPHER = 0x80;
        /**
         * The block-position bits 20, 40 and 60, as importPublicKey tests them for values of 256
         * bytes or more.
         */
        public static final int BLOCK_SINGLE = 0x00;
        public static final int BLOCK_FIRST = 0x20;
        public static final int BLOCK_MIDDLE = 0x40;
        public static final int BLOCK_LAST = 0x60;
        public static final int PRIVATE_KEY_RSA1024 = 0x00;
        public static final int PRIVATE_KEY_SM2 = 0x01;
        public static final int PRIVATE_KEY_RSA2048 = 0x03;
        public static final int PUBLIC_KEY_RSA1024 = 0x00;
        public static final int PUBLIC_KEY_SM2 = 0x01;
        public static final int KEY_PAIR_RSA1024 = 0;
        public static final int KEY_PAIR_SM2 = 1;
        public static final int KEY_PAIR_RSA2048 = 2;
        public static final int KEY_PAIR_PLAIN = 0x00;
        public static final int KEY_PAIR_CIPHER = 0x01;
        public static final int VERIFY_RSA1024 = 0;
        public static final int VERIFY_SM2 = 1;
        public static final int VERIFY_RSA2048 = 2;
        public static final int VERIFY_P1_NONE = 0x00;
        public static final int VERIFY_P1_DEFAULT = 0x40;
        public static final int SIGN_P1_NONE = 0x00;
        public static final int SIGN_P1_DEFAULT = 0x20;
        public static final int SIGN_P2_DEFAULT = 0x00;
        public static final int SIGN_RSA1024 = 0x00;
        public static final int SIGN_SM2 = 1;
        public static final int SIGN_RSA2048 = 2;
        public static final int SIGN_PLAIN = 0x00;
        public static final int SIGN_CIPHER = 1;
        public static final int SESSION_ALG_NONE = 0x00;
        public static final int SESSION_ALG_SM4 = 2;
        public static final int SESSION_ALG_DES = 4;
        public static final int SESSION_ALG_3DES = 5;
        public static final int SESSION_ALG_AES = 6;
        public static final int SESSION_ALG_ANY = 0xFF;
        public static final int SESSION_KEY_ENCRYPTED = 0x80;
        public static final int SESSION_KEY_PLAIN = 0x00;
        public static final int SESSION_KEY_RSA1024 = 0x00;
        public static final int SESSION_KEY_RSA2048 = 0x60;
        public static final int SESSION_KEY_ECC = 0x20;
        public static final int SESSION_KEY_LITTLE_ENDIAN = 0x00;
        public static final int SESSION_KEY_BIG_ENDIAN = 0x10;
        public static final int LOAD_ALG_SM4 = 2;
        public static final int LOAD_ALG_DES = 4;
        public static final int LOAD_ALG_3DES = 5;
        public static final int LOAD_ALG_AES = 6;
        public static final int LOAD_ALG_ANY = 0xff;
        public static final int LOAD_KEY_ENCRYPTED = 0x80;
        public static final int LOAD_KEY_PLAIN = 0x00;
        public static final int LOAD_KEY_RSA1024 = 0x00;
        public static final int LOAD_KEY_RSA2048 = 0x60;
        public static final int LOAD_KEY_ECC = 0x20;
        /**
         * exportPublicKey's step bit in P2 (80 for the key, 00 for the signature) and its export
         * type bits in P1.
         */
        public static final int EXPORT_STEP_PUBLIC_KEY = 0x80;
        public static final int EXPORT_STEP_SIGNATURE = 0x00;
        public static final int EXPORT_RANDOM_HASH = 0x00;
        public static final int EXPORT_SIGNED = 0x20;
        public static final int EXPORT_PLAIN = 0x40;
        public static final int EXPORT_SIGNER_RSA1024 = 0x00;
        public static final int EXPORT_SIGNER_SM2 = 0x01;
        public static final int EXPORT_SIGNER_ECC = 0x02;
        public static final int EXPORT_HASH_SM3 = 0x00;
        public static final int EXPORT_HASH_SHA1 = 0x01;
        public static final int EXPORT_KEY_RSA = 0x00;
        public static final int EXPORT_KEY_ECC = 0x80;
        /**
         * symmetricCryptWithKey's flag bits (40 for start, 80 for decrypt) and the chain codes it
         * sends as P1.
         */
        public static final int CRYPT_CHAIN_NEXT = 0x00;
        public static final int CRYPT_CHAIN_START = 0x40;
        public static final int CRYPT_DECRYPT = 0x80;
        public static final int CRYPT_SINGLE = 0x00;
        public static final int CRYPT_FIRST = 0x01;
        public static final int CRYPT_MIDDLE = 0x02;
        public static final int CRYPT_LAST = 0x03;
        public static final int HASH_SHA1 = 0x01;
        public static final int HASH_SHA256 = 0x02;
        public static final int HASH_SM3 = 0x03;
        public static final int HASH_BLOCK_FIRST = 0x00;
        public static final int HASH_BLOCK_SINGLE = 0x01;
        public static final int HASH_BLOCK_MIDDLE = 0x02;
        public static final int HASH_BLOCK_LAST = 0x03;
        public static final int KEY_WRITE_PLAIN = 0x00;
        public static final int KEY_WRITE_CIPHER = 0x80;
        public static final int KEY_WRITE_SINGLE = 0x00;
        public static final int KEY_WRITE_FIRST = 0x20;
        public static final int KEY_WRITE_MIDDLE = 0x40;
        public static final int KEY_WRITE_RSA = 0x00;
        public static final int KEY_WRITE_SM2 = 0x01;
        /**
         * writeCertificate's phase bit (00 for keys, 80 for certificate), CA algorithm and hash
         * code.
         */
        public static final int CSR_STEP_KEYS = 0x00;
        public static final int CSR_STEP_CERT = 0x80;
        public static final int CSR_CA_RSA = 0x00;
        public static final int CSR_CA_ECC = 0x01;
        /**
         * The hash source bits that computeHash chooses and sendHashBlock ORs into P1.
         */
        public static final int HASH_FROM_DATA = 0x00;
        public static final int HASH_FROM_FILE = 0x40;
        public static final int HASH_FROM_FILE_AND_DATA = 0x80;
        public static final int CSR_HASH_SM3 = 0x00;
        public static final int CSR_HASH_SHA1 = 0x01;
    }
}
