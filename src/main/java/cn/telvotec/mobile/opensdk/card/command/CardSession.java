/*
 * Drives an eID smart-card application by sending APDUs through a CardReader. It selects the
 * application and parses the select response into a CardStatusInfo, reads binary data, and feeds
 * data to the card's hash command in chunks. Concrete subclasses supply the PIN, key, file,
 * signing and transport operations, and they set the protected limit fields that the check methods
 * compare against. Each helper that sends a command builds an Apdu and calls reader.sendApdu. It
 * returns a transport error unchanged, turns any status word other than 0x9000 into 0xE0100000 OR
 * that status word, and returns 0 on success.
 */
package cn.telvotec.mobile.opensdk.card.command;

import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PrivateKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardTypeCode;
import cn.telvotec.mobile.opensdk.defines.ChipCode;
import cn.telvotec.mobile.opensdk.defines.VersionInfo;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.CardStatusInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntValue;
import cn.telvotec.mobile.opensdk.defines.PinRetryRange;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the reader and the per-card limits shared by all subclasses; the limit fields start at 0
 * and are only read in this class, so the range checks reject almost everything until a subclass
 * fills them in.
 */
public abstract class CardSession {

    public final static int PARAM_NONE = 0;
    public final static int PARAM_MASK_64 = 0x40;
    public final static int PARAM_MASK_128 = 0x80;

    public final static int SPEC_NONE = 0;
    public final static int SPEC_FIRST = 1;
    public final static int SPEC_SECOND = 2;
    public final static int SPEC_THIRD = 3;

    /**
     * SPEC_ONE to SPEC_THREE have the same int values as SPEC_FIRST to SPEC_THIRD, so values from
     * either set compare equal.
     */
    public final static int SPEC_ONE = 1;
    public final static int SPEC_TWO = 2;
    public final static int SPEC_THREE = 3;
    /**
     * DEFAULT_FLAG is the CLA and P2 of SELECT and the CLA of READ BINARY; FLAG_FOUR is SELECT's
     * P1 and the one-byte data length of the hash-file command.
     */
    protected final static byte DEFAULT_FLAG = (byte) 0x00;
    protected final static byte FLAG_FOUR = (byte) 0x04;
    /**
     * The 16 hex characters form an 8-byte AID; selectApp sends these bytes and parseAppInfo
     * compares exactly 16 hex characters of the response against this string, so both depend on
     * this length.
     */
    public static final String APP_AID = "A000000003454944";

    //密码长度范围
    protected PinRetryRange pinLengthRange = new PinRetryRange();

    //最大偏移量
    protected long maxOffset = 0;
    //最大系统文件
    protected long maxFileId = 0;
    //文件名最小长度
    protected long minDirNameLength = 0;
    //文件名最大长度
    protected long maxDirNameLength = 0;
    //最大密钥引索值
    protected long maxKeyIndex = 0;
    //最大密钥记录数
    protected long maxKeyRecord = 0;
    //Lc的字节数
    protected int lcSize = 0;
    //APDU的最大长度
    protected long maxApduLength = 0;
    //单条指令的最大数据长度
    protected int maxDataLength = 0;
    //卡读卡器
    protected CardReader reader = null;
    //记录应用的详细信息
    protected CardStatusInfo appInfo = null;

    //构造函数
    public CardSession(CardReader reader) {
        // The reader is not null-checked here; only readBinary tests for null, while selectApp and
        // the hash helpers call it directly.
        this.reader = reader;
    }

    //获取当前的cardReader
    public CardReader getCardReader() {
        return this.reader;
    }

    //设置当前的应用信息
    public void setAppInfo(CardStatusInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * 选择eID应用，并解析返回的应用信息
     *
     * @param info 存储应用信息的对象
     * @return 状态码
     */
    public long selectApp(CardStatusInfo info) {
        // Commands are sized against maxApduLength, which is 0 until a subclass sets it.
        Apdu selectApdu = new Apdu(this.maxApduLength);
        byte[] aid = ByteUtils.hexToBytes(APP_AID);
        ArrayList<Byte> lc = new ArrayList<Byte>();
        lc.add((byte) aid.length);
        // Builds an ISO 7816-4 SELECT (INS A4) with P1 04, which selects by name; the single Lc
        // byte holds the AID length, 8, and the data is the AID bytes.
        selectApdu.build(DEFAULT_FLAG, (byte) 0xA4, FLAG_FOUR, DEFAULT_FLAG, lc, ByteUtils.toByteList(aid));
        ApduBuffer hAPDUBuffer = new ApduBuffer();
        ApduBuffer hAPDUResult = new ApduBuffer();
        // sendApdu puts the response body into hAPDUBuffer and the two-byte status word into
        // hAPDUResult, so the two are checked separately below.
        long rv = this.reader.sendApdu(selectApdu.getBytes(), hAPDUBuffer, hAPDUResult);
        if (0L != rv) {
            return rv;
        }

        int resultInt = ByteUtils.bytesToInt(hAPDUResult.data);
        // A card status such as 0x6A82 comes back as 0xE0106A82, so callers can still read the
        // card's status word from the low 16 bits.
        if (resultInt != 0x9000) {
            return (0xE0100000L | resultInt);
        }
        // On success the status code returned to the caller is whatever parseAppInfo returns.
        return parseAppInfo(hAPDUBuffer.data, info);
    }

    /**
     * 解析选择应用返回的数据；格式不符时清空应用信息
     *
     * @param recv 卡片返回的数据
     * @param info 存储应用信息的对象
     * @return 状态码
     */
    public long parseAppInfo(byte[] recv, CardStatusInfo info) {
        // Parsing works on the hex text of the response, so every index counts hex characters, two
        // per byte. Every path returns 0; a response that does not fit the expected layout is
        // signalled only by info.clear().
        if (recv == null || recv.length == 0) {
            info.clear();
            return 0L;
        }

        String hex = ByteUtils.bytesToHex(recv);
        // The tag is found by a text search for "6F", so the match can fall anywhere in the hex
        // string rather than only at a byte boundary.
        int fciIndex = hex.indexOf("6F");
        if (-1 == fciIndex) {
            info.clear();
            return 0L;
        }

        String afterFci = hex.substring(fciIndex + 2);
        int aidTagIndex = afterFci.indexOf("84");
        if (-1 == aidTagIndex) {
            info.clear();
            return 0L;
        }

        // Adding 4 skips the two tag characters and the two length characters; the next 16
        // characters are compared with APP_AID.
        int aidStart = aidTagIndex + 4;
        int aidEnd = aidStart + 16;
        if (!afterFci.substring(aidStart, aidEnd).equals(APP_AID)) {
            info.clear();
            return 0L;
        }

        String afterAid = afterFci.substring(aidEnd);
        // From here on, each tag is searched only in the text after the previous value, so the
        // tags must appear in this order: 73, 92, 90, 91, 94, 95, 96.
        int propIndex = afterAid.indexOf("73");
        if (-1 == propIndex) {
            info.clear();
            return 0L;
        }

        String props = afterAid.substring(propIndex);
        int stateIndex = props.indexOf("92");
        if (-1 == stateIndex) {
            info.clear();
            return 0L;
        }

        // The state value is 4 hex characters (2 bytes). It is stored in info.version before its
        // validity check, and then info.clear() runs if the check fails.
        int stateStart = stateIndex + 4;
        VersionInfo state = new VersionInfo(props.substring(stateStart, stateStart + 4));
        info.version = state;
        if (state.isValid()) {
            // Tag 90 is searched from the start of the 73 section, not from after the 92 value;
            // its value is one byte (2 hex characters) and becomes the card type.
            int attributeIndex = props.indexOf("90");
            if (-1 == attributeIndex) {
                info.clear();
                return 0L;
            }
            int attributeStart = attributeIndex + 4;
            int attributeEnd = attributeStart + 2;
            info.cardType = new CardTypeCode(props.substring(attributeStart, attributeEnd));

            String afterAttribute = props.substring(attributeEnd);
            int tag91Index = afterAttribute.indexOf("91");
            if (-1 == tag91Index) {
                info.clear();
                return 0L;
            }
            int tag91Start = tag91Index + 4;
            // options keeps 4 hex characters, but the next search starts 8 characters past the
            // start of that value, so 4 further characters are skipped before looking for tag 94.
            info.options = afterAttribute.substring(tag91Start, tag91Start + 4);

            String after91 = afterAttribute.substring(tag91Start + 8);
            int tag94Index = after91.indexOf("94");
            if (-1 == tag94Index) {
                info.clear();
                return 0L;
            }
            int tag94Start = tag94Index + 4;
            int tag94End = tag94Start + 2;
            // features, and below it capabilities and the chip code, each take one byte (2 hex
            // characters) following their tag and length.
            info.features = after91.substring(tag94Start, tag94End);

            String after94 = after91.substring(tag94End);
            int tag95Index = after94.indexOf("95");
            if (-1 == tag95Index) {
                info.clear();
                return 0L;
            }
            int tag95Start = tag95Index + 4;
            int tag95End = tag95Start + 2;
            info.capabilities = after94.substring(tag95Start, tag95End);

            String after95 = after94.substring(tag95End);
            int featureIndex = after95.indexOf("96");
            if (-1 == featureIndex) {
                info.clear();
                return 0L;
            }
            int featureStart = featureIndex + 4;
            info.chipCode = new ChipCode(after95.substring(featureStart, featureStart + 2));
        } else {
            info.clear();
        }
        return 0L;
    }

    /**
     * 获取口令长度范围
     *
     * @param cardPinLengthRange 口令长度范围的对象
     * @return 状态码
     */
    public abstract long getPinRange(PinRetryRange cardPinLengthRange);

    /**
     * 验证应用口令
     *
     * @param verifyPinNum       口令类型
     * @param cardCurrentUsrCode 需要验证的口令数值
     * @param verifyPinResult    存有卡返回结果的对象
     * @return 状态码
     */
    public abstract long verifyPin(RoleType verifyPinNum, String cardCurrentUsrCode, PinResult verifyPinResult);

    /**
     * 修改应用口令
     *
     * @param changePinNum       口令类型
     * @param cardCurrentUsrCode 旧口令的字符串
     * @param cardNewPin         新口令的字符串
     * @param changePinResult    存有卡返回结果的对象
     * @return 状态码
     */
    public abstract long changePin(RoleType changePinNum,
                                   String cardCurrentUsrCode,
                                   String cardNewPin,
                                   PinResult changePinResult);

    /**
     * 解锁应用口令
     *
     * @param unlockPinType    解锁口令的类型
     * @param unblockPinResult 存有卡返回结果的对象
     * @return 状态码
     */
    public abstract long unblockPin(RoleType unlockPinType, PinResult unblockPinResult);


    /**
     * 加锁或解锁卡片
     *
     * @param lock 是否上锁
     * @return 状态码
     */
    public abstract long setLocked(boolean lock);

    /**
     * 选择eID应用
     *
     * @param force 为false时，仅在卡片信息文件不能选择时才选择应用
     * @return 状态码
     */
    public abstract long selectApplication(boolean force);

    /**
     * 关闭session
     */
    public abstract long closeSession();

    /**
     * 读取卡数据
     *
     * @param ulFileID  卡文件号
     * @param offset    偏移量
     * @param dataLen   读取数据的最大长度
     * @param resultBuf 接收数据的arraylist
     * @return 状态码
     */

    public abstract long readRecord(int ulFileID, int offset, int dataLen,
                                      ArrayList<Byte> resultBuf);

    /**
     * 选择文件
     *
     * @param fileid 欲选定的文件的id
     * @return 状态码
     */
    public abstract long selectFile(int fileid);

    /**
     * 选择目录
     *
     * @param dirid 选定的目录id
     * @return 状态码
     */
    public abstract long selectDirectory(int dirid);

    /**
     * 按名称选择目录
     *
     * @param dirName 目录名
     * @return 状态码
     */
    public abstract long selectDirectoryByName(ArrayList<Byte> dirName);

    /**
     * 协商会话密钥
     *
     * @param SessionKey        会话密钥
     * @param SessionAlg        会话密钥算法
     * @param PrivateFileID     私钥文件id
     * @param RsaParamType      字节序
     * @param SessionKeyIndex   会话密钥引索值
     * @param PrivateAlg        私钥算法
     * @return 默认实现始终返回0
     */
    public long loadSessionKey(ArrayList<Byte> SessionKey,
                               SymmetricAlg SessionAlg,
                               int PrivateFileID,
                               EndianType RsaParamType,
                               IntValue SessionKeyIndex,
                               AsymmetricAlg PrivateAlg) {
        // No command is sent and no output argument is touched, so a caller sees success while
        // SessionKey and SessionKeyIndex stay unchanged unless a subclass overrides this; the
        // other default crypto methods below behave the same way.
        return 0L;
    }

    /**
     * 对称加解密算法
     *
     * @param IfEnc         是否加密
     * @param alg           对称密钥算法
     * @param fileId        文件号
     * @param ChainFlag     对称算法模式
     * @param cardIv        初始化向量
     * @param cardInputData 输入数据
     * @param cardOutData   输出数据
     * @return 默认实现始终返回0
     */
    public long symmetricCrypt(boolean IfEnc,
                               SymmetricAlg alg,
                               int fileId,
                               SymmetricAlgMode ChainFlag,
                               ArrayList<Byte> cardIv,
                               ArrayList<Byte> cardInputData,
                               ArrayList<Byte> cardOutData) {
        return 0L;
    }

    /**
     * 跟据密钥索引 对称加解密
     *
     * @param isenc           是否加密
     * @param SessionKeyIndex 密钥索引
     * @param pad             对称算法模式
     * @param chainmode       链式
     * @param indata          输入数据
     * @param outdata         输出数据
     * @param pIv             Iv向量
     * @return 默认实现始终返回0
     */
    public long symmetricCryptWithKey(boolean isenc,
                                      int SessionKeyIndex,
                                      SymmetricAlgMode pad,
                                      int chainmode,
                                      ArrayList<Byte> indata,
                                      ArrayList<Byte> outdata,
                                      ArrayList<Byte> pIv) {
        return 0L;
    }

    /**
     * 对称解密
     *
     * @param fileId   文件号
     * @param mode     对称算法模式
     * @param iv       初始化向量
     * @param alg      对称算法
     * @param dataIn   输入数据
     * @param dataOut  输出数据
     * @return 默认实现始终返回0
     */
    public long symmetricDecrypt(int fileId,
                                 SymmetricAlgMode mode,
                                 ArrayList<Byte> iv,
                                 SymmetricAlg alg,
                                 ArrayList<Byte> dataIn,
                                 ArrayList<Byte> dataOut) {
        return 0L;
    }
    
    /**
     * 对称加密
     *
     * @param fileId   文件号
     * @param mode     对称算法模式
     * @param iv       初始化向量
     * @param alg      对称算法
     * @param dataIn   输入数据
     * @param dataOut  输出数据
     * @return 默认实现始终返回0
     */
    public long symmetricEncrypt(int fileId,
                                 SymmetricAlgMode mode,
                                 ArrayList<Byte> iv,
                                 SymmetricAlg alg,
                                 ArrayList<Byte> dataIn,
                                 ArrayList<Byte> dataOut) {
        return 0L;
    }


    /**
     * 写入证书
     *
     * @return 状态码
     */
    public abstract long writeCertificate(int tempPrivateKeyFileId,
                                          int tempPublicKeyFileId,
                                          int caPublicKeyFileId,
                                          AsymmetricAlg caAlg,
                                          int privateKeyFileId,
                                          int publicKeyFileId,
                                          int certFileId,
                                          HashAlg hashAlg,
                                          ArrayList<Byte> cert);

    //传输命令
    public abstract long transmitCommand(byte bytOption, ApduBuffer hCApduCommand, ApduBuffer hCApduResult);

    //发送文件哈希命令
    private long sendHashFileId(HashAlg nHashAlgId, int ulFileID) {
        // Maps the hash algorithm to the card's P2 code (SM3 to 3, SHA1 to 1, SHA256 to 2); any
        // other algorithm returns 0xE0100007 before anything is sent.
        int mHashAlg = 0;
        final byte CLA = (byte) 0x80;
        final byte P1 = (byte) 0x40;
        byte[] data0x04 = {FLAG_FOUR};
        ApduBuffer hAPDUBuffer;
        ArrayList<Byte> arrSrcID;
        long rv;

        //检查参数合法性
        switch (nHashAlgId) {
            case TEID_ALG_SM3:
                mHashAlg = 3;
                break;
            case TEID_ALG_SHA1:
                mHashAlg = 1;
                break;
            case TEID_ALG_SHA256:
                mHashAlg = 2;
                break;
            default:
                return 0xE0100007L;
        }

        // The data field is tag C0, length 02, then the file id as the 2 bytes that
        // ByteUtils.intToList produces, which makes four bytes in total and matches the length
        // byte FLAG_FOUR.
        arrSrcID = new ArrayList<Byte>();
        arrSrcID.add((byte) 0xC0);
        arrSrcID.add((byte) 0x02);
        arrSrcID.addAll(ByteUtils.intToList(ulFileID, 2));
        hAPDUBuffer = new ApduBuffer();
        //发送HashData命令Hash初始化
        ApduBuffer hAPDUResult = new ApduBuffer();
        Apdu hFIDApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        // CLA 80, INS C4, P1 40, P2 algorithm code; this starts a hash over a file held on the
        // card rather than over bytes sent with the command.
        hFIDApdu.build(CLA, (byte) 0xC4, P1, (byte) mHashAlg, data0x04, arrSrcID);
        rv = this.reader.sendApdu(hFIDApdu.getBytes(), hAPDUBuffer, hAPDUResult);
        if (0L != rv) {
            return rv;
        }

        int resultInt = ByteUtils.bytesToInt(hAPDUResult.data);
        if (resultInt != 0x9000) {
            return (0xE0100000L | resultInt);
        } else {
            return 0L;
        }

    }

    /**
     * Sends one chunk of hash input without asking for a result; it uses the same algorithm
     * mapping and error codes as sendHashFileId.
     */
    private long sendHashData(HashAlg nHashAlgId, byte[] derHashData) {
        final byte CLA = (byte) 0x80;
        final byte P1 = (byte) 0x02;
        byte[] dataLength = new byte[1];
        ApduBuffer hAPDUBuffer;
        ApduBuffer hAPDUResult;
        ArrayList<Byte> arrHashBlock;
        long rv;
        int mHashAlg = 0;

        //检查参数合法性
        switch (nHashAlgId) {
            case TEID_ALG_SM3:
                mHashAlg = 3;
                break;
            case TEID_ALG_SHA1:
                mHashAlg = 1;
                break;
            case TEID_ALG_SHA256:
                mHashAlg = 2;
                break;
            default:
                return 0xE0100007L;
        }

        // The command length is the chunk plus 2 bytes for the C1 tag and its length byte; a
        // 64-byte chunk gives 66 (0x42). The byte casts here rely on callers keeping chunks small,
        // and hashData caps them at 64.
        byte bytHashDataLength = (byte) (derHashData.length + 2);

        arrHashBlock = new ArrayList<Byte>();
        arrHashBlock.add((byte) 0xC1);
        arrHashBlock.add((byte) derHashData.length);
        arrHashBlock.addAll(ByteUtils.toByteList(derHashData));
        dataLength[0] = bytHashDataLength;
        hAPDUBuffer = new ApduBuffer();
        hAPDUResult = new ApduBuffer();
        Apdu hDataApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        // P1 02 and no Le byte, so the card returns only a status word here and no digest.
        hDataApdu.build(CLA, (byte) 0xC4, P1, (byte) mHashAlg, dataLength, arrHashBlock);
        rv = this.reader.sendApdu(hDataApdu.getBytes(), hAPDUBuffer, hAPDUResult);
        if (0L != rv) {
            return rv;
        }

        int resultInt = ByteUtils.bytesToInt(hAPDUResult.data);
        if (resultInt != 0x9000) {
            return (0xE0100000L | resultInt);
        } else {
            return 0L;
        }

    }



    public abstract long signData(AsymmetricAlg nSignAlg,
                                  int keyFileId,
                                  ArrayList<Byte> bytbData,
                                  ArrayList<Byte> bytbSignature);

    /**
     * 读取卡信息
     *
     * @param cardInfo 存储卡信息的对象
     * @return 状态码
     */
    public abstract long readCardInfo(CardInfo cardInfo);

    /**
     * 产生随机数
     *
     * @param randomLength  随机数长度
     * @param bytbRandomNum 存储随机数的数组
     * @return 状态码
     */
    public abstract long getRandom(int randomLength, ArrayList<Byte> bytbRandomNum);

    /**
     * 验证签名
     *
     * @param nKeyAlg             密钥算法标志
     * @param keyFileId           密钥文件号
     * @param bytbSignature       签名数据
     * @param bytbResult          运算结果
     * @return 状态码
     */
    public abstract long verifySignature(AsymmetricAlg nKeyAlg,
                                         int keyFileId,
                                         ArrayList<Byte> bytbSignature,
                                         ArrayList<Byte> bytbResult);

    /**
     * 计算哈希
     *
     * @param nHashAlgId  哈希算法标志
     * @param fileId      文件号
     * @param bytbData    输入数据
     * @param hashResult  结果
     * @return 状态码
     */
    public abstract long computeHash( HashAlg nHashAlgId,
                                      int fileId,
                                      ArrayList<Byte> bytbData,
                                      ApduBuffer hashResult);

    /**
     * 计算文件哈希
     *
     * @param nHashAlgId   哈希算法标志
     * @param fileId       文件Id
     * @return 状态码
     */
    public long hashFile(HashAlg nHashAlgId, int fileId) {
        // Only the algorithm is checked before the command is sent; the file id is passed to the
        // card without a range check.
        return sendHashFileId(nHashAlgId, fileId);
    }


    /**
     * 发送哈希数据：原文不超过64个字节时直接发送，否则按64字节分段发送
     *
     * @param nHashAlgId 哈希算法标志
     * @param bytInputData 原文
     * @return 状态码
     */
    public long hashData(HashAlg nHashAlgId, byte[] bytInputData) {
        // Input is sent in chunks of at most 64 bytes, each through sendHashData, so the digest
        // stays on the card; hashDataWithResult is the path that reads it back.
        final int maxHashDataSize = 64;
        long rv;

        // Null or empty input returns 0xE0100005 before any command reaches the card.
        if ((null == bytInputData) || (0 == bytInputData.length)) {
            return 0xE0100005L;
        }

        if (bytInputData.length <= maxHashDataSize) {
            rv = sendHashData(nHashAlgId, bytInputData);
            if (0L != rv) {
                return rv;
            }
        } else {
            int fragmentLen = 0;

            // 剩余未发送的长度
            int nMsgLength = bytInputData.length;

            // nMsgLength counts the bytes not yet sent, so each chunk starts at length minus
            // nMsgLength. For 150 bytes the chunks are 64, 64 and 22 bytes, starting at offsets 0,
            // 64 and 128.
            while ((nMsgLength) > 0) {
                // 本次分段的长度
                if ((nMsgLength) > (maxHashDataSize)) {
                    fragmentLen = maxHashDataSize;
                } else {
                    fragmentLen = nMsgLength;
                }

                // 文件原文分段
                byte[] derHashData = new byte[fragmentLen];
                Arrays.fill(derHashData, (byte) 0);
                System.arraycopy(bytInputData, (bytInputData.length - nMsgLength), derHashData, 0, fragmentLen);

                // 发送原文数据的hash
                rv = sendHashData(nHashAlgId, derHashData);
                // The loop stops at the first failing chunk; chunks already sent are not undone
                // here.
                if (0L != rv) {
                    return rv;
                }

                // 循环到下一个块
                nMsgLength = nMsgLength - fragmentLen;
            }
        }

        return 0L;
    }

    /**
     * 发送最后一段哈希数据并读取结果
     *
     * @param nHashAlgId  哈希算法标志
     * @param bytInputData 原始数据
     * @param bytOutData 输出结果
     * @return 状态码
     */
    private long readHashData(HashAlg nHashAlgId, byte[] bytInputData, ApduBuffer bytOutData) {
        // Same command layout as sendHashData except P1 03 and a trailing Le of 0x00, which asks
        // the card to return response data with this final chunk.
        final byte CLA = (byte) 0x80;
        final byte P1 = (byte) 0x03;
        byte[] dataLength = new byte[1];
        ApduBuffer hAPDUBuffer;
        ApduBuffer hAPDUResult;
        ArrayList<Byte> arrHashBlock;
        long rv;
        int mHashAlg = 0;

        //检查参数合法性
        switch (nHashAlgId) {
            case TEID_ALG_SM3:
                mHashAlg = 3;
                break;
            case TEID_ALG_SHA1:
                mHashAlg = 1;
                break;
            case TEID_ALG_SHA256:
                mHashAlg = 2;
                break;
            default:
                return 0xE0100007L;
        }

        byte bytHashDataLength = (byte) (bytInputData.length + 2);

        arrHashBlock = new ArrayList<Byte>();
        arrHashBlock.add((byte) 0xC1);
        arrHashBlock.add((byte) bytInputData.length);
        arrHashBlock.addAll(ByteUtils.toByteList(bytInputData));
        dataLength[0] = bytHashDataLength;
        hAPDUBuffer = new ApduBuffer();
        hAPDUResult = new ApduBuffer();
        Apdu hDataApdu = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        hDataApdu.build(CLA, (byte) 0xC4, P1, (byte) mHashAlg, dataLength, arrHashBlock, (byte) 0x00);
        rv = this.reader.sendApdu(hDataApdu.getBytes(), hAPDUBuffer, hAPDUResult);
        if (0L != rv) {
            return rv;
        }

        int resultInt = ByteUtils.bytesToInt(hAPDUResult.data);
        if (resultInt != 0x9000) {
            return (0xE0100000L | resultInt);
        } else {
            // The output is written only when the card returned data; otherwise bytOutData is left
            // as it was and 0 is still returned.
            if (null != hAPDUBuffer.data && hAPDUBuffer.data.length > 0) {
                //拷贝返回的结果
                if (null == bytOutData.data) {
                    bytOutData.data = new byte[hAPDUBuffer.data.length];
                }

                // The digest is copied over the start of the caller's existing array, so if that
                // array is longer than the digest its trailing bytes keep their earlier contents.
                System.arraycopy(hAPDUBuffer.data, 0, bytOutData.data, 0, hAPDUBuffer.data.length);
            }

            return 0L;
        }
    }

    /**
     * 计算数据哈希并获取结果：原文超过64个字节时分段发送，最后一段读取结果
     *
     * @param nHashAlgId   哈希算法标志
     * @param bytInputData 原文
     * @param bytOutData   hash值
     * @return 状态码
     */
    public long hashDataWithResult(HashAlg nHashAlgId, byte[] bytInputData, ApduBuffer bytOutData) {
        // The caller must pass a non-null, non-empty output array; otherwise, or when the input is
        // null or empty, 0xE0100005 is returned before anything is sent.
        final int maxHashDataSize = 64;
        long rv;

        if ((null == bytInputData) || (0 == bytInputData.length) || (null == bytOutData) || (null == bytOutData.data) || (0 == bytOutData.data.length)) {
            return 0xE0100005L;
        }

        if (bytInputData.length <= maxHashDataSize) {
            rv = readHashData(nHashAlgId, bytInputData, bytOutData);
            if (0L != rv) {
                return rv;
            }
        } else {
            int fragmentLen = 0;

            // 剩余未发送的长度
            int nMsgLength = bytInputData.length;

            // Every chunk except the last goes through sendHashData, and the last goes through
            // readHashData to fetch the digest. For 150 bytes that is 64 and 64 sent, then 22
            // read. For exactly 128 bytes it is 64 sent, then 64 read, because 64 is not greater
            // than the limit.
            while ((nMsgLength) > 0) {
                // 判断是否为最后一段
                if ((nMsgLength) > (maxHashDataSize)) {
                    fragmentLen = maxHashDataSize;

                    // 文件原文分段
                    byte[] derHashData = new byte[fragmentLen];
                    Arrays.fill(derHashData, (byte) 0);
                    System.arraycopy(bytInputData, (bytInputData.length - nMsgLength), derHashData, 0, fragmentLen);

                    // 发送原文数据的hash
                    rv = sendHashData(nHashAlgId, derHashData);
                    if (0L != rv) {
                        return rv;
                    }
                } else {
                    fragmentLen = nMsgLength;

                    // 文件原文分段
                    byte[] derHashData = new byte[fragmentLen];
                    Arrays.fill(derHashData, (byte) 0);
                    System.arraycopy(bytInputData, (bytInputData.length - nMsgLength), derHashData, 0, fragmentLen);

                    // 读取最后一次结果
                    rv = readHashData(nHashAlgId, derHashData, bytOutData);
                    if (0L != rv) {
                        return rv;
                    }
                }

                // 循环到下一个块
                nMsgLength = nMsgLength - fragmentLen;
            }
        }

        return 0L;
    }

    // 其他函数
    /**
     * 读卡数据
     *
     * @param ulFileID      卡文件号
     * @param ulOffset      偏移量
     * @param ulDataLength  读取数据的最大长度
     * @param bytResultData 接收数据的arraylist
     * @return 状态码
     */
    protected long readBinary(int ulFileID, int ulOffset, int ulDataLength, ArrayList<Byte> bytResultData) {
        // Returns 0xE0130019 when no reader is set; the offset and file id must then pass
        // checkOffset and checkFileId before any command is built.
        long rv;
        // 检查所有参数
        if (this.reader == null) {
            return 0xE0130019L;
        }

        //参数检查
        //偏移量
        rv = checkOffset(ulOffset);
        if (0L != rv) {
            return rv;
        }

        //文件
        rv = checkFileId(ulFileID);
        if (0L != rv) {
            return rv;
        }

        // 组装读二进制 APDU
        byte P1 = (byte) ((ulOffset & 0xFF00) >> 8);
        byte P2 = (byte) (ulOffset & 0xFF);

        byte[] dataLength = new byte[1];
        // The requested length; 0, an Le of 0x00 in a short APDU, asks for up to 256 bytes.
        dataLength[0] = (byte) ulDataLength;

        ApduBuffer hAPDU = new ApduBuffer();
        ApduBuffer hAPDUResult = new ApduBuffer();
        Apdu rev = new Apdu(this.maxApduLength, Apdu.CardType.EID_SMART_CARD);
        // READ BINARY (CLA 00, INS B0) carries no data field, only the one-byte expected length.
        rev.build(DEFAULT_FLAG, (byte) 0xB0, P1, P2, dataLength);

        //使用卡SDK发送接口读取卡数据
        rv = this.reader.sendApdu(rev.getBytes(), hAPDU, hAPDUResult);
        if (0L != rv) {
            return rv;
        }

        int resultInt = ByteUtils.bytesToInt(hAPDUResult.data);
        if (resultInt != 0x9000) {
            // 返回错误
            return (0xE0100000L | resultInt);
        } else {
            // 拷贝返回的数据
            if (null != hAPDU.data) {
                // The returned bytes are appended, so anything already in bytResultData is kept in
                // front of them.
                for (int i = 0; i < hAPDU.data.length; i++) {
                    bytResultData.add(hAPDU.data[i]);
                }
            }

            return 0L;
        }
    }

    /**
     * 外部认证
     *
     * @param authData 认证数据
     * @param keyIndex 密钥索引
     * @return 状态码
     */
    public abstract long externalAuthenticate(ArrayList<Byte> authData, int keyIndex);

    public abstract long importPublicKey(int fileId, PublicKeyInfo keyInfo, boolean flag, ArrayList<Byte> data);

    public abstract long importPrivateKey(int fileId, PrivateKeyInfo keyInfo, boolean flag, ArrayList<Byte> data);

    public abstract long exportPublicKey(AsymmetricAlg alg, int fileId, PublicKeyInfo keyInfo, int keyFileId,
                                         AsymmetricAlg keyAlg, ExportPublicKeyType exportType, HashAlg hashAlg,
                                         ArrayList<Byte> outData);

    public abstract long exportSessionKey(int keyIndex, SymmetricAlg alg, ArrayList<Byte> key);

    public abstract long updateBinary(int fileId, int offset, ArrayList<Byte> data, boolean flag);

    public abstract long generateKeyPair(AsymmetricAlg alg, long privateFileId, long publicFileId);

    protected long checkRole(RoleType roleid) {
        // Only the manager and user roles pass; any other role returns 0xE010000C.
        switch (roleid) {
            case TEID_ROLE_MANAGER:
            case TEID_ROLE_USER:
                return 0L;
            default:
                return 0xE010000CL;
        }
    }

    protected long checkPinLength(long pinLength) {
        // Both bounds are inclusive; with a range of 6 to 8, lengths 6, 7 and 8 pass, and 5 or 9
        // return 0xE010001D.
        if ((pinLength < pinLengthRange.min) || (pinLength > pinLengthRange.max)) {
            return 0xE010001DL;
        }
        return 0L;
    }

    protected long checkOffset(long ulOffset) {
        // Only the upper bound is checked and it is inclusive; while maxOffset keeps its initial
        // 0, any offset above 0 returns 0xE010001E.
        if (ulOffset > maxOffset) {
            return 0xE010001EL;
        }
        return 0L;
    }

    protected long checkFileId(long ulFileID) {
        // Inclusive upper bound only; while maxFileId is still 0, every positive file id returns
        // 0xE010000D.
        if (ulFileID > maxFileId) {
            return 0xE010000DL;
        }
        return 0L;
    }

    protected long checkDirNameLength(long DirNameLength) {
        // Both directory-name bounds are inclusive; lengths outside them return 0xE010000E.
        if ((DirNameLength < minDirNameLength) || (DirNameLength > maxDirNameLength)) {
            return 0xE010000EL;
        }
        return 0L;
    }

    protected long checkKeyIndex(long ulSessionKeyIndex) {
        // Inclusive upper bound only; a key index above maxKeyIndex returns 0xE010001F.
        if (ulSessionKeyIndex > maxKeyIndex) {
            return 0xE010001FL;
        }
        return 0L;
    }

    protected long checkSymmetricMode(SymmetricAlgMode pad) {
        // Only CBC and ECB are accepted; every other mode returns 0xE010000B.
        switch (pad) {
            case TEID_ALG_MODE_CBC:
            case TEID_ALG_MODE_ECB:
                return 0L;
            default:
                return 0xE010000BL;
        }
    }
}
