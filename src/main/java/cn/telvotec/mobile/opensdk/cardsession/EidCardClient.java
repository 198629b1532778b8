package cn.telvotec.mobile.opensdk.cardsession;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ContainerInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataInfo;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.CardStatusInfo;
import cn.telvotec.mobile.opensdk.defines.FinancialCardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntValue;
import cn.telvotec.mobile.opensdk.defines.PinRetryRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.VerifyResult;
import cn.telvotec.mobile.opensdk.filestore.CardSession;
import cn.telvotec.mobile.opensdk.filestore.ReaderWrapper;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.security.cert.X509Certificate;

/**
 * @class EidCardClient
 * @brief 会话句柄类接口
 */
public class EidCardClient {

    /**
     * @函数 getVersion
     * @描述 获取版本号
     * @结果 返回格式为**.**.**.****，即主版本号.子版本号.小修订版本号.内部版本号
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * @函数 checkEnvironment
     * @描述 环境检测
     * @结果 0表示成功，其他表示失败
     */
    long checkEnvironment() {
        long lRet = 0;

        // This is the gate for card operations: the session must be open and the card must report
        // a valid state, otherwise ERR_LIFECYCLE_ABNORMAL is returned. transmitApdu, queryState,
        // queryDeviceInfo, queryCardInfo and disconnectReader check only the session. verifyCode,
        // detectCardType, readBankCardNo, resetSession and getFlag skip the state check.
        lRet = getStateError();
        if (0 != lRet) {
            return lRet;
        }

        VerifyResult verifyResult = new VerifyResult();
        lRet = cardHandle.getState(verifyResult);
        if (0 != lRet) {
            return lRet;
        }

        if (!verifyResult.verified) {
            return ERR_LIFECYCLE_ABNORMAL;
        }

        return 0;
    }

    /**
     * @函数 verifyCode
     * @描述 通用接口
     * @结果 0表示成功，其他表示失败
     */
    public long verifyCode(VerifyResult verifyResult) {
        long ret = 0;
        ret = getStateError();
        if (0 != ret) {
            return ret;
        }

        if (null == verifyResult) {
            return ERR_INVALID_PARAM;
        }

        // The verified flag is not checked here, so the card state is reported into verifyResult even
        // when checkEnvironment would refuse.
        return cardHandle.getState(verifyResult);
    }

    /**
     * @函数 detectCardType
     * @描述 金融IC卡卡类型（借记、贷记、准贷记、现金）检测接口
     * @结果 0表示成功，其他表示失败，检测到的卡类型写入cardInfo
     */
    public long detectCardType(FinancialCardInfo cardInfo, int ulFlags) {
        long lRet = 0;

        lRet = getStateError();
        if (0 != lRet) {
            return lRet;
        }

        if (null == cardInfo) {
            return ERR_INVALID_PARAM;
        }

        byte[] pseApduByte;
        byte[] aidApduByte;
        String[] sPseApdu = {
            "00A404000E315041592E5359532E4444463031",
            "00A404000E325041592E5359532E4444463031"
        };
        int nPseRetryIdx = 1;
        final int nAidRetryIdx = 3;
        String[] sAidApdu = {
            "00A4040008A000000333010101",
            "00A4040008A000000333010102",
            "00A4040008A000000333010103",
            "00A4040008A000000333010106"
        };
        ApduBuffer apduRecv = new ApduBuffer();
        ApduBuffer apduState = new ApduBuffer();
        byte[] sBytes0 = null;
        byte[] sBytes1 = null;
        boolean bNotSuccess = true;

        // Cleared first so that a failed detection never leaves a type from an earlier call.
        cardInfo.reset();

        // The PSE commands are tried in order. Once one selects, the AID loop runs, and
        // bNotSuccess becomes false whether an AID matches or not. So the second PSE command is
        // tried only when the first one fails to select.
        for (int i = 0; i < sPseApdu.length && bNotSuccess; ++i) {
            sBytes0 = ByteUtils.hexToBytes(sPseApdu[i]);
            lRet = cardHandle.transmitApdu(sBytes0, apduRecv, apduState, 0);
            if (0 != lRet) {
                // 若返回6700则在指令末尾补00后重发
                if (0x6700L == (lRet & 0xFFFFL)) {
                    pseApduByte = ByteUtils.hexToBytes(sPseApdu[i] + "00");
                    lRet = cardHandle.transmitApdu(pseApduByte, apduRecv, apduState, 0);
                }

                if (0 != lRet) {
                    // A failed PSE select ends the method only on the last entry; earlier failures
                    // fall through to the next command. nPseRetryIdx must stay equal to
                    // sPseApdu.length - 1.
                    if (i == nPseRetryIdx) {
                        return lRet;
                    }

                    continue;
                }
            }

            for (int j = 0; j < sAidApdu.length; ++j) {
                sBytes1 = ByteUtils.hexToBytes(sAidApdu[j]);
                lRet = cardHandle.transmitApdu(sBytes1, apduRecv, apduState, 0);
                if (0 != lRet) {
                    // 若返回6700则在指令末尾补00后重发
                    if (0x6700L == (lRet & 0xFFFFL)) {
                        aidApduByte = ByteUtils.hexToBytes(sAidApdu[j] + "00");
                        lRet = cardHandle.transmitApdu(aidApduByte, apduRecv, apduState, 0);
                    }

                    if (0 != lRet) {
                        // nAidRetryIdx must stay equal to sAidApdu.length - 1. When all four AIDs
                        // fail, the error from the fourth is returned and cardInfo keeps the state
                        // reset() gave it.
                        if (j == nAidRetryIdx) {
                            bNotSuccess = false;
                            break;
                        }

                        continue;
                    }
                }

                cardInfo.setDetected(true);

                // The index j into sAidApdu decides the card type reported. Reordering or
                // inserting entries in sAidApdu changes the mapping.
                if (0 == j) {
                    cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
                } else if (1 == j) {
                    cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
                } else if (2 == j) {
                    cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
                } else if (3 == j) {
                    cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
                }

                bNotSuccess = false;
                break;
            }
        }

        return lRet;
    }

    /**
     * @函数 connectReader
     * @描述 连接读写器
     * @参数 CardReader poCardReader 读卡器对象
     * @返回值 0表示成功，其他表示失败
     */
    public long connectReader(CardReader poCardReader,long lHandle) {
        long oRet = 0;

        if (null == poCardReader) {
            oRet = ERR_INVALID_PARAM;
        } else {
            clearBuffer();
            ReaderWrapper readerWrapper = new ReaderWrapper(poCardReader);
            // readerWrapper is set before openSession runs. If openSession returns null, readerWrapper
            // stays set while cardHandle is null, and checkCardState still rejects later calls. A
            // repeated call replaces both fields without disconnecting the earlier session.
            this.readerWrapper = readerWrapper;
            this.cardHandle = readerWrapper.openSession();
            if ((CardSession) null == this.cardHandle) {
                oRet = ERR_SESSION_OPEN_FAILED;
            }

        }

        return oRet;
    }

    /**
     * @函数 disconnectReader
     * @描述 断开读写器
     * @参数 int oFlag：断开标志
     * @返回值 0表示成功，其他表示失败
     */
    public long disconnectReader(int oFlag) {
        long oRet = 0;

        oRet = checkCardState();
        if (0 != oRet) {
            return oRet;
        }

        cardHandle.disconnect(oFlag);
        // With both fields null, every method except connectReader returns ERR_CARD_ABNORMAL.
        cardHandle = null;
        readerWrapper = null;

        return oRet;
    }

    /**
     * @函数 queryState
     * @描述 检测设备在线状态
     * @参数 int uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他值表示失败
     */
    public long queryState(int uFlag) {
        long oRet = 0;

        oRet = checkCardState();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.reset(uFlag);
    }

    /**
     * @函数 hashByFileId
     * @描述 根据文件ID的值，计算对应文件内容的杂凑值
     * @参数 [in]  HashAlg ulAlg，杂凑类型。类型定义参照 HashAlg 枚举类型。
     * @参数 [in]  int ulFid，目标文件ID。
     * @返回值 0表示成功，其他表示失败
     */
    public long hashByFileId(HashAlg ulAlg, int ulFid) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == ulAlg) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.hashFile(ulAlg, ulFid);
    }

    /**
     * @函数 hashData
     * @描述 计算输入数据的杂凑值
     * @参数 [in]  HashAlg ulAlg，杂凑类型。类型定义参照 HashAlg 枚举类型。
     * @参数 [in]  byte[] pucInData，待计算的数据。
     * @返回值 0表示成功，其他表示失败
     */
    public long hashData(HashAlg ulAlg, byte[] pucInData) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == ulAlg || null == pucInData) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.hashData(ulAlg, pucInData);
    }

    /**
     * @函数 hashDataWithResult
     * @描述 计算输入数据的杂凑值并返回结果
     * @参数 [in]  HashAlg ulAlg，杂凑类型。类型定义参照 HashAlg 枚举类型。
     * @参数 [in]  byte[] pucInData，待计算的数据。
     * @参数 [out] ApduBuffer uchHashData，杂凑结果
     * @返回值 0表示成功，其他表示失败
     */
    public long hashDataWithResult(HashAlg ulAlg, byte[] pucInData,
        ApduBuffer uchHashData) {
        long lRet = 0;

        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        // uchHashData.data must already be allocated and non-empty before the call.
        if (null == ulAlg || null == pucInData || null == uchHashData
            || null == uchHashData.data
            || uchHashData.data.length <= 0) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.hashUpdate(ulAlg, pucInData, uchHashData);
    }

    /**
     * @函数 queryDeviceInfo
     * @描述 预留扩展接口
     * @参数 int uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他值表示失败
     */
    public long queryDeviceInfo(int uFlag) {
        long oRet = 0;

        oRet = checkCardState();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.loadDeviceInfo();
    }

    /**
     * @函数 queryCardInfo
     * @描述 预留扩展接口
     * @参数 int uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他值表示失败
     */
    public long queryCardInfo(int uFlag) {
        long oRet = 0;

        oRet = checkCardState();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.loadCardInfo();
    }

    /**
     * @函数 readAppInfo
     * @描述 读取应用基本信息
     * @参数 CardInfo stCardInfo 应用基本信息结构
     * @返回值 0表示成功，其他表示失败
     */
    public long readAppInfo(CardInfo stCardInfo) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stCardInfo) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.getCardInfo(stCardInfo);
    }

    /**
     * @函数 readFileInfo
     * @描述 读取设备状态信息。（扩展接口）
     * @参数 CardStatusInfo stCardStatusInfo - 设备状态基本信息结构
     * @返回值 0表示成功，其他表示失败
     */
    public long readFileInfo(CardStatusInfo stCardStatusInfo) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stCardStatusInfo) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.getDeviceInfo(stCardStatusInfo);
    }

    /**
     * @函数 exportContainer
     * @描述 导出容器中公钥或签名证书
     * @参数 [in] byte[] pucContainerName 容器名称
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [out] ApduBuffer uchCertAndPubKey 存放证书和公钥的缓冲区
     * @参数 [in] int ulFormatFlag，格式标志
     * @返回值 0表示成功，其他表示失败
     */
    public long exportContainer(byte[] pucContainerName, KeyType ulKeyType,
        ApduBuffer uchCertAndPubKey,
        int ulFormatFlag) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == pucContainerName || 0 == pucContainerName.length
            || null == ulKeyType
            || null == uchCertAndPubKey) {
            return ERR_INVALID_PARAM;
        }

        // 读取结果缓存在dataBuffer中，resetSession时清空
        if (0 == this.dataBuffer.size() || !Arrays.equals(pucContainerName, dataBufferName)
            || ulKeyType != dataBufferKeyType) {
            clearBuffer();
            oRet = cardHandle.importContainerCert(pucContainerName, ulKeyType, this.dataBuffer,
                ulFormatFlag);
            // A failed read leaves no container named for what the cache holds.
            dataBufferName = 0 == oRet ? pucContainerName.clone() : null;
            dataBufferKeyType = ulKeyType;
            if (0 != oRet) {
                return oRet;
            }
        }

        // A fresh array sized to the cache replaces uchCertAndPubKey.data, so any previous
        // contents are dropped.
        uchCertAndPubKey.data = new byte[this.dataBuffer.size()];
        for (int i = 0; i < this.dataBuffer.size(); i++) {
            uchCertAndPubKey.data[i] = this.dataBuffer.get(i);
        }

        return oRet;
    }

    /**
     * @函数 listContainers
     * @描述 获取容器名列表
     * @参数 [out] byte[][] ppucContainerName，保存容器名列表的缓存
     * @参数 [in] int ulFlags，标志
     * @返回值 0表示成功，其他表示失败
     */
    public long listContainers(byte[][] ppucContainerName, int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == ppucContainerName) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.listContainers(ppucContainerName, ulFlags);
    }

    /**
     * @函数 getContainerInfo
     * @描述 获取容器/密钥相关信息
     * @参数 [in] byte[] pszContainerName，容器名称
     * @参数 [out] ContainerInfo stContainerInfo，容器详细信息；
     * @参数 [in] ulInfoFlags，要读取的容器信息项
     * @返回值 0表示成功，其他表示失败
     */
    public long getContainerInfo(byte[] pszContainerName,
        ContainerInfo stContainerInfo,
        int ulInfoFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.getContainerInfo(pszContainerName, stContainerInfo, ulInfoFlags);
    }

    /**
     * @函数 generateKeyPair
     * @描述 生成非对称算法密钥对
     * @参数 [in] byte[] arrContainerName 容器名称
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [in] AsymmetricAlg ulAlg 算法标识
     * @参数 [in] ulFlags 预留参数。
     * @返回值 0表示成功，其他表示失败
     */
    public long generateKeyPair(byte[] arrContainerName, KeyType ulKeyType,
        AsymmetricAlg ulAlg, int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.generateKeyPair(arrContainerName, ulKeyType, ulAlg, ulFlags);
    }

    /**
     * @函数 importPublicKey
     * @描述 向容器导入非对称算法外部密钥（公钥、公钥密文、会话密钥）
     * @参数 [in] isCipher true表示使用公钥加密后导入
     * @参数 [in] byte[] arrContainerName 容器名称。
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [in] PublicKeyInfo stPublicKey 公钥信息内容
     * @参数 [in] pucSessionKey 会话密钥数据
     * @返回值 0表示成功，其他表示失败
     */
    public long importPublicKey(byte[] arrContainerName, KeyType ulKeyType,
        PublicKeyInfo stPublicKey,
        boolean isCipher, byte[] pucSessionKey, int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stPublicKey) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.importSessionKey(arrContainerName, ulKeyType, stPublicKey, isCipher,
            pucSessionKey);
    }

    /**
     * @函数 importKey
     * @描述 从容器读取公钥内容
     * @参数 [in] byte[] arrContainerName 容器名称。
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [in][out] PublicKeyInfo stPublicKey 公钥信息内容
     * @返回值 0表示成功，其他表示失败
     */
    public long importKey(byte[] arrContainerName, KeyType ulKeyType,
        PublicKeyInfo stPublicKey,
        int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stPublicKey) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.readPublicKey(arrContainerName, ulKeyType, stPublicKey, ulFlags);
    }

    /**
     * @函数 cryptData
     * @描述 非对称加密和解密运算
     * @参数 [in] byte[] pucContainerName，加解密密钥容器名称
     * @参数 [in] bIsEncrypt true表示加密，false表示解密
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [in] byte[] pucDataIn 待计算的明文/密文数据
     * @参数 [out] byte[] pucDataOut 计算完成的密文/明文数据
     * @参数 [in] int ulFlags 标识算法类型
     * @返回值 0表示成功，其他表示失败
     */
    public long cryptData(byte[] pucContainerName, boolean bIsEncrypt,
        KeyType ulKeyType, byte[] pucDataIn, byte[] pucDataOut,
        int ulFlags) {
        long lRet = 0;

        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        ArrayList feIn = ByteUtils.toByteList(pucDataIn);
        ArrayList feOut = new ArrayList<>();
        lRet = bIsEncrypt ? cardHandle.rsaCrypt(pucContainerName, bIsEncrypt, ulKeyType,
            feIn, feOut, ulFlags) : cardHandle.asymmetricCrypt(pucContainerName, bIsEncrypt, ulKeyType, feIn, feOut, ulFlags);

        if (lRet != 0) {
            return lRet;
        } else {
            // A null output is accepted only when the result is empty. The result is copied to the
            // start of pucDataOut, bytes past feOut.size() are left as they were, and the result
            // length is not reported back.
            if (pucDataOut == null && feOut.size() > 0) {
                return ERR_INVALID_PARAM;
            } else if (pucDataOut != null && pucDataOut.length < feOut.size()) {
                return ERR_INVALID_PARAM;

            } else {
                for (int i = 0; i < feOut.size(); i++) {
                    pucDataOut[i] = (byte) feOut.get(i);
                }
            }
        }

        return lRet;
    }

    /**
     * @函数 encryptData
     * @描述 对输入数据进行运算，并返回运算结果数据。
     * @参数 [in] byte[] pucDataIn 输入数据
     * @参数 [out] byte[] pucDataOut 输出数据
     * @参数 [in] int ulFlags 标志
     * @返回值 0表示成功，其他表示失败
     */
    public long encryptData(byte[] pucDataIn, byte[] pucDataOut,
        int ulFlags) {
        long lRet = 0;

        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == pucDataOut) {
            return ERR_INVALID_PARAM;
        }

        ArrayList feIn = ByteUtils.toByteList(pucDataIn);
        ArrayList feOut = new ArrayList<>();
        lRet = cardHandle.sign(feIn, feOut, ulFlags);

        if (lRet != 0) {
            return lRet;
        } else {
            // pucDataOut must be non-null even when the result is empty; the check above runs
            // before the card call. Only the first feOut.size() bytes are written.
            if (pucDataOut.length < feOut.size()) {
                return ERR_INVALID_PARAM;
            } else {
                for (int i = 0; i < feOut.size(); i++) {
                    pucDataOut[i] = (byte) feOut.get(i);
                }
            }
        }

        return lRet;
    }

    /**
     * @函数 decryptData
     * @描述 对输入数据进行运算，并返回运算结果数据。
     * @参数 [in] byte[] pucDataIn 输入数据
     * @参数 [out] byte[] pucDataOut 输出数据
     * @参数 [in] int ulFlags 标志
     * @返回值 0表示成功，其他表示失败
     */
    public long decryptData(byte[] pucDataIn, byte[] pucDataOut, int ulFlags) {
        long lRet = 0;

        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        ArrayList feIn = ByteUtils.toByteList(pucDataIn);
        ArrayList feOut = new ArrayList<>();
        lRet = cardHandle.verify(feIn, feOut, ulFlags);

        if (lRet != 0) {
            return lRet;
        } else {
            if (pucDataOut == null && feOut.size() > 0) {
                return ERR_INVALID_PARAM;
            } else if (pucDataOut != null && pucDataOut.length < feOut.size()) {
                return ERR_INVALID_PARAM;
            } else {
                for (int i = 0; i < feOut.size(); i++) {
                    pucDataOut[i] = (byte) feOut.get(i);
                }
            }
        }

        return lRet;
    }

    /**
     * @函数 signData
     * @描述 签名与签名验证
     * @参数 [in] byte[] pucContainerName，签名密钥容器名称
     * @参数 [in] bIsSign true表示签名，false表示验签
     * @参数 [in] KeyType ulKeyType 密钥类型
     * @参数 [in] byte[] pOriginalData 待签名或验签的原文数据
     * @参数 [out] byte[] pucSignature 运算结果
     * @参数 [in] int flags 标识算法类型。
     * @返回值 0表示成功，其他表示失败
     */
    public long signData(byte[] pucContainerName, boolean bIsSign,
        KeyType ulKeyType, byte[] pOriginalData,
        byte[] pucSignature, int flags) {
        long lRet = 0;

        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == pucContainerName) {
            return ERR_INVALID_PARAM;
        }

        ArrayList feIn = ByteUtils.toByteList(pOriginalData);
        ArrayList feOut = new ArrayList<>();

        lRet = bIsSign ? cardHandle.asymmetricCrypt(pucContainerName, bIsSign, ulKeyType, feIn, feOut,
            flags) : cardHandle.rsaCrypt(pucContainerName, bIsSign, ulKeyType, feIn, feOut, flags);

        if (lRet != 0) {
            return lRet;
        } else {
            // pucSignature must be non-null and large enough for both signing and verification,
            // even when the operation returns no bytes.
            if (pucSignature == null || pucSignature.length < feOut.size()) {
                return ERR_INVALID_PARAM;
            } else {
                for (int i = 0; i < feOut.size(); i++) {
                    pucSignature[i] = (byte) feOut.get(i);
                }
            }
        }

        return lRet;
    }

    /**
     * @函数 writeUserData
     * @描述 写指定文件（用户数据区）
     * @参数 [in] UserDataFileID ulIndex，文件ID；
     * @参数 [in] byte[] arrUserData ，文件内容数据
     * @参数 [in] int ulFlags 标志
     * @返回值 0表示成功，其他表示失败
     */
    public long writeUserData(UserDataFileID ulIndex, byte[] arrUserData,
        int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == arrUserData) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.writeUserData(ulIndex, arrUserData, ulFlags);
    }

    /**
     * @函数 readUserDataInfo
     * @描述 读取用户存储区属性信息或读取文件内容
     * @参数 [in] UserDataFileID ulIndex，文件ID；
     * @参数 [out] UserDataInfo stUserDataInfo，读取的信息
     * @参数 [in] int ulFlags，读取标志
     * @返回值 0表示成功，其他表示失败
     */
    public long readUserDataInfo(UserDataFileID ulIndex,
        UserDataInfo stUserDataInfo, int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stUserDataInfo) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.readUserData(ulIndex, stUserDataInfo, ulFlags);
    }

    /**
     * @函数 getPinRetryCount
     * @描述 获取给定角色PIN码的最大和剩余重试次数
     * @参数 [in] RoleType ulRole，角色类型定义参照 RoleType
     * @参数 [in/out] IntValue stPinRetryCount，返回最大和剩余重试次数
     * @参数 [in] int ulFlags 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long getPinRetryCount(RoleType ulRole,
        IntValue stPinRetryCount, int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stPinRetryCount) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.getPinRetryCount(ulRole, stPinRetryCount, ulFlags);
    }

    /**
     * @函数 queryLimit
     * @描述 预留扩展接口
     * @参数 [in/out] PinRetryRange stPinRetryRange ，属性范围
     * @返回值 0表示成功，其他值表示失败
     */
    public long queryLimit(PinRetryRange stPinRetryRange, int uFlag) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        if (null == stPinRetryRange) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.getPinRange(stPinRetryRange, uFlag);
    }

    /**
     * @函数 verifyPin
     * @描述 验证PIN码，重试次数等信息保存至stPinCnt中
     * @参数 [in] RoleType ulRole，角色类型定义参照 RoleType
     * @参数 [in] String ucPin，PIN码
     * @参数 [in/out] PinResult stPinCnt，存储当前验证码的重试次数等信息
     * @参数 [in] int ulFlags 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long verifyPin(RoleType ulRole, String ucPin, PinResult stPinCnt,
        int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.verifyPin(ulRole, ucPin, stPinCnt, ulFlags);
    }

    /**
     * @函数 queryLifecycle
     * @描述 恢复当前卡的PIN码重试次数
     * @参数 [in] int ulFlags 预留参数，用于扩展
     * @返回值 0表示成功，其他值表示失败
     */
    public long queryLifecycle(int ulFlags) {
        long oRet = 0;

        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        return cardHandle.resetPinCounter(ulFlags);
    }

    /**
     * @函数 changePin
     * @描述 修改PIN码
     * @参数 [in] RoleType ulRole，角色类型定义参照 RoleType
     * @参数 [in] String strOldPin，旧PIN码
     * @参数 [in] String strNewPin，新PIN码
     * @参数 [in/out] PinResult stPinCnt，存储当前验证码的重试次数等信息
     * @参数 [in] int flags 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long changePin(RoleType ulRole, String strOldPin, String strNewPin,
        PinResult stPinCnt, int flags) {
        long oRet = 0;
        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }

        // When the caller passes null, a throwaway PinResult is used so cardHandle.changePin never
        // receives null. The retry information is then discarded.
        if (stPinCnt == null) {
            PinResult stPinCntNoNull = new PinResult();
            oRet = cardHandle.changePin(ulRole, strOldPin, strNewPin, stPinCntNoNull, flags);
        } else {
            oRet = cardHandle.changePin(ulRole, strOldPin, strNewPin, stPinCnt, flags);
        }

        return oRet;
    }

    /**
     * @函数 generateRandom
     * @描述 生成随机数
     * @参数 [in] RandomLen ulRandomLen，随机数长度
     * @参数 [out] ApduBuffer aucRandomData，写入随机数的缓冲区
     * @参数 [in] int ulFlags ，保留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long generateRandom(RandomLen ulRandomLen, ApduBuffer aucRandomData,
        int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == ulRandomLen || null == aucRandomData) {
            return ERR_INVALID_PARAM;
        }

        ArrayList aucRandomDataTmp = new ArrayList<>();
        lRet = this.cardHandle.generateRandom(ulRandomLen, aucRandomDataTmp, ulFlags);
        if (0 != lRet) {
            return lRet;
        } else {
            // The output array is replaced with one sized to the result, so aucRandomData needs no
            // preallocation.
            aucRandomData.data = new byte[aucRandomDataTmp.size()];
            for (int i = 0; i < aucRandomDataTmp.size(); i++) {
                aucRandomData.data[i] = (byte) aucRandomDataTmp.get(i);
            }
        }

        return lRet;
    }

    /**
     * @函数 hashDataWithOutput
     * @描述 Hash运算实现。
     * @参数 [in] HashAlg ulHashAlgId，杂凑算法标识ID。定义参照HashAlg
     * @参数 [in] byte[] apduReq，输入数据
     * @参数 [out] ApduBuffer objHashData，输出数据
     * @参数 [in] int ulFlags 标志
     * @返回值 0表示成功，其他表示失败
     */
    public long hashDataWithOutput(HashAlg ulHashAlgId, byte[] apduReq,
        ApduBuffer objHashData, int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == ulHashAlgId || null == apduReq
            || apduReq.length <= 0
            || null == objHashData) {
            return ERR_INVALID_PARAM;
        }
        // apduReq has already been checked as non-null and non-empty, so feIn is always set by the
        // time digest is called.
        ArrayList feIn = null;
        if (null != apduReq) {
            feIn = ByteUtils.toByteList(apduReq);
        }

        return this.cardHandle.digest(ulHashAlgId, feIn, objHashData, ulFlags);
    }

    /**
     * @函数 transmitApdu
     * @描述 扩展接口，不要调用。
     * @参数 [in] byte[] arrCommand，扩展接口，不要调用。
     * @参数 [out]ApduBuffer objRecv，扩展接口，不要调用。
     * @参数 [out]ApduBuffer objState，扩展接口，不要调用。
     * @参数 [in] int ulFlags，扩展接口，不要调用。
     * @返回值 扩展接口，不要调用。
     */
    public long transmitApdu(byte[] arrCommand, ApduBuffer objRecv,
        ApduBuffer objState, int ulFlags) {
        long oRet = 0;
        oRet = checkCardState();
        if (0 != oRet) {
            return oRet;
        }

        if (null == arrCommand) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.transmitApdu(arrCommand, objRecv, objState, ulFlags);
    }

    /**
     * @函数 readDataFile
     * @描述 更新摘要运算的输入数据
     * @参数 [in] byte[] arrData，需要更新的数据
     * @参数 [in] int ulFlags，扩展接口
     * @返回值 扩展接口，不要调用。
     */
    public long readDataFile(byte[] arrData, int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == arrData) {
            return ERR_INVALID_PARAM;
        }

        ArrayList feIn = ByteUtils.toByteList(arrData);
        return cardHandle.updateDigest(feIn, ulFlags);
    }

    /**
     * @函数 exportSignedPublicKey
     * @描述 导出使用签名私钥对公钥的签名数据
     * @参数 [in] byte[] pucPublicKeyContainerName，获取公钥的容器名称
     * @参数 [in] byte[] pucPrivateKeyContainerName，签名密钥的容器名称
     * @参数 [in] PublicKeyInfo stPublicKey，公钥相关信息内容
     * @参数 [in] HashAlg ulHashAlgId，HASH算法标识，定义参照HashAlg
     * @参数 [in] ExportPublicKeyType ulExportPublicKeyType，导出类型定义参照ExportPublicKeyType
     * @参数 [in/out] byte[] pSignedData，公钥签名数据。
     * @参数 [in] int ulFlags，标志
     * @返回值 0表示成功，其他表示失败
     */
    public long exportSignedPublicKey(byte[] pucPublicKeyContainerName,
        byte[] pucPrivateKeyContainerName, PublicKeyInfo stPublicKey,
        HashAlg ulHashAlgId,
        ExportPublicKeyType ulExportPublicKeyType,
        byte[] pSignedData, int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        ArrayList feOut = new ArrayList<>();
        lRet = cardHandle.exportPublicKey(pucPublicKeyContainerName,
            pucPrivateKeyContainerName, stPublicKey, ulHashAlgId, ulExportPublicKeyType,
            feOut, ulFlags);
        if (0 != lRet) {
            return lRet;
        }

        // The result is copied back into pSignedData from index 0; a shorter or null pSignedData
        // gives ERR_INVALID_PARAM.
        if (null == pSignedData || pSignedData.length < feOut.size()) {
            return ERR_INVALID_PARAM;
        }
        for (int i = 0; i < feOut.size(); i++) {
            pSignedData[i] = (byte) feOut.get(i);
        }

        return lRet;
    }

    /**
     * @函数 importCertificate
     * @描述 写入公钥证书到指定容器中
     * @参数 [in] byte[] arrTempContainerName，临时容器名称
     * @参数 [in] byte[] arrIssuerContainerName，签发者容器名称
     * @参数 [in] byte[] arrContainerName，目标容器名称
     * @参数 [in] HashAlg ulHashAlgId， 杂凑算法标识ID。 参照 HashAlg
     * @参数 [in] byte[] abCertData，写入的证书数据
     * @参数 [in] int ulFlags， 证书标识
     * @返回值 0表示成功，其他表示失败
     */
    public long importCertificate(byte[] arrTempContainerName,
        byte[] arrIssuerContainerName, byte[] arrContainerName,
        HashAlg ulHashAlgId,
        byte[] abCertData, int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        ArrayList feIn = ByteUtils.toByteList(abCertData);

        clearBuffer();
        return cardHandle.writeCertificate(arrTempContainerName, arrIssuerContainerName,
            arrContainerName, ulHashAlgId, feIn, ulFlags);
    }

    /**
     * @函数 resetSession
     * @描述 重置设备会话
     * @返回值 0表示成功，其他值表示失败
     */
    public long resetSession() {
        long lRet = 0;

        lRet = getStateError();
        if (0 != lRet) {
            return lRet;
        }

        lRet = cardHandle.connect(0);
        if (0 != lRet) {
            return lRet;
        }

        // The cache is cleared only after connect succeeds. When connect fails, earlier cached
        // container data remains.
        clearBuffer();

        return 0;
    }

    /**
     * @函数 getFlag
     * @描述 预留扩展接口
     * @参数 int uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他值表示失败
     */
    public long getFlag(int uFlag) {
        long lRet = 0;

        lRet = getStateError();
        if (0 != lRet) {
            return lRet;
        }

        // The card is disconnected but cardHandle and readerWrapper are kept, so checkCardState
        // still passes afterwards.
        return cardHandle.disconnect(uFlag);
    }

    /**
     * @函数 createSymmetricKey
     * @描述 创建对称密钥，返回密钥句柄
     * @参数 [in] SymmetricAlg ulAlg，对称密钥类型
     * @参数 [in] byte[] pucKey，外部密钥值
     * @参数 [in] byte[] pucContainerName，容器名称
     * @参数 [in] KeyType ulKeyType，密钥类型
     * @参数 [in] EndianType ulEndOrder，指示字节序为大端/小端存储
     * @参数 [out] SymmetricKeyHandle hKey 获取密钥的句柄
     * @参数 [in] int ulFlags 标识算法类型。
     * @返回值 0表示成功，其他表示失败
     */
    public long createSymmetricKey(SymmetricAlg ulAlg, byte[] pucKey,
        byte[] pucContainerName, KeyType ulKeyType, EndianType ulEndOrder,
        SymmetricKeyHandle hKey, int ulFlags) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }
        return cardHandle.createSymmetricKey(ulAlg, pucKey, pucContainerName, ulKeyType,
            ulEndOrder, hKey, ulFlags);
    }

    /**
     * @函数 setSessionKey
     * @描述 导出会话密钥
     * @参数 [in] hKeyHande，本地保存的数据结构 SymmetricKeyHandle
     * @参数 [out] ArrayList arrListSessionKey 返回加密的会话密钥
     * @参数 [in] int uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long setSessionKey(SymmetricKeyHandle hKeyHande,
        ArrayList<Byte> arrListSessionKey, int uFlag) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }

        if (null == hKeyHande || null == arrListSessionKey) {
            return ERR_INVALID_PARAM;
        }

        return cardHandle.exportSessionKey(hKeyHande, arrListSessionKey, uFlag);
    }

    /**
     * @函数 closeKeyHandle
     * @描述 释放对称密钥句柄
     * @参数 [in] hKeyHande ，本地保存的数据结构 SymmetricKeyHandle
     * @返回值 0表示成功，其他表示失败
     */
    public long closeKeyHandle(SymmetricKeyHandle hKeyHande) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }
        if (hKeyHande == null) {
            return ERR_INVALID_PARAM;
        }
        return cardHandle.destroySymmetricKey(hKeyHande);
    }

    /**
     * @函数 encryptBlock
     * @描述 对称加密
     * @参数 [in] hKeyHande ，密钥句柄
     * @参数 [in] ulEncAlgMode，加密模式
     * @参数 [in] UchIV，初始向量
     * @参数 [in] UchDataIn，输入数据
     * @参数 [out] UchDataOut，返回的加密数据
     * @参数 [in] uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long encryptBlock(SymmetricKeyHandle hKeyHande,
        SymmetricAlgMode ulEncAlgMode, byte[] UchIV, byte[] UchDataIn,
        ArrayList<Byte> UchDataOut, int uFlag) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }
        if (hKeyHande == null) {
            return ERR_INVALID_PARAM;
        }
        return cardHandle.encryptBlock(hKeyHande, ulEncAlgMode, UchIV, UchDataIn,
            UchDataOut, uFlag);
    }

    /**
     * @函数 decryptBlock
     * @描述 对称解密
     * @参数 [in] hKeyHande，密钥句柄
     * @参数 [in] ulEncAlgMode，加密模式
     * @参数 [in] UchIV，初始向量
     * @参数 [in] UchDataIn，输入数据
     * @参数 [out] UchDataOut，解密后的数据
     * @参数 [in] uFlag 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long decryptBlock(SymmetricKeyHandle hKeyHande,
        SymmetricAlgMode ulEncAlgMode, byte[] UchIV, byte[] UchDataIn,
        ArrayList<Byte> UchDataOut, int uFlag) {
        long lRet = 0;
        lRet = checkEnvironment();
        if (0 != lRet) {
            return lRet;
        }
        if (hKeyHande == null) {
            return ERR_INVALID_PARAM;
        }
        return cardHandle.decryptBlock(hKeyHande, ulEncAlgMode, UchIV, UchDataIn,
            UchDataOut, uFlag);
    }

    /**
     * @函数 readBankCardNo
     * @描述 读取银行卡芯片内的卡号。
     * @参数 [out] StringResult cardBankNo用于接收银行卡号
     * @参数 [in] int flags 预留参数，用于扩展
     * @返回值 0表示成功，其他表示失败
     */
    public long readBankCardNo(StringResult cardBankNo, int flags) {
        long lRet = 0;

        lRet = getStateError();
        if (0 != lRet) {
            return lRet;
        }

        if (null == cardBankNo) {
            return ERR_INVALID_PARAM;
        }

        // Cleared up front so a failed read never leaves a number from a previous call.
        cardBankNo.data = "";
        ApduBuffer apduRecv = new ApduBuffer();
        ApduBuffer apduSts = new ApduBuffer();
        long oRet = 0;
        byte[] sApdu = ByteUtils.hexToBytes("00A4040008A000000333010101");
        byte[] DDF = {0x01, 0x02, 0x06};
        for (byte i : DDF) {
            // Only the last byte of the select command is overwritten, in place. The three passes
            // therefore select AIDs ending in 01, 02 and 06 with the same prefix, and sApdu must
            // remain the array built just above.
            sApdu[sApdu.length - 1] = i;
            oRet = cardHandle.transmitApdu(sApdu, apduRecv, apduSts, flags);

            if (oRet != 0) {
                continue;
            }
            oRet = cardHandle.transmitApdu(ByteUtils.hexToBytes("00B2010C00"), apduRecv, apduSts, flags);

            if (oRet != 0) {
                continue;
            }
            // apduRecv is reused for every command, so res0 always reflects the most recent record
            // read.
            String res0 = ByteUtils.bytesToHex(apduRecv.data);
            String recData = "";
            // 57标签为二磁道等效数据，卡号位于分隔符D之前
            int index57 = res0.indexOf("57");
            // The tag starts a byte: an even hex offset.
            while (index57 % 2 == 1) {
                index57 = res0.indexOf("57", index57 + 1);
            }
            if (index57 != -1 && index57 + 4 <= res0.length()) {
                // The length comes from the two hex characters after the tag. For example, "10"
                // gives len 16, so trackdata takes the next 32 hex characters. Lengths above 20,
                // or beyond the record's end, skip to the next AID.
                int len = Integer.valueOf(res0.substring(index57 + 2, index57 + 4), 16);
                if (len > 20 || index57 + 4 + len * 2 > res0.length()) {
                    continue;
                }
                String trackdata = res0.substring(index57 + 4, index57 + 4 + len * 2);
                int index = trackdata.indexOf("D");
                if (index != -1) {
                    recData = trackdata.substring(0, index);
                    if (!recData.equals("")) {
                        cardBankNo.data = recData;
                        return oRet;
                    }
                }
            }
            if (recData.equals("")) {
                byte[] sAidApdu = ByteUtils.hexToBytes("00b2011c00");
                oRet = cardHandle.transmitApdu(sAidApdu, apduRecv, apduSts, flags);
                if (oRet != 0) {
                    continue;
                }
                // 5A标签为卡号，末尾可能以F补位
                res0 = ByteUtils.bytesToHex(apduRecv.data);
                int index5A = res0.indexOf("5A");
                while (index5A % 2 == 1) {
                    index5A = res0.indexOf("5A", index5A + 1);
                }
                if (index5A != -1 && index5A + 4 <= res0.length()) {
                    int len = Integer.valueOf(res0.substring(index5A + 2, index5A + 4), 16);
                    if (len > 20 || index5A + 4 + len * 2 > res0.length()) {
                        continue;
                    }
                    String trackdata = res0.substring(index5A + 4, index5A + 4 + len * 2);
                    int index = trackdata.indexOf("F");
                    // For example, "6222021234567890123F" becomes "6222021234567890123", cut at
                    // the F padding. When there is no F, the whole value is used.
                    recData = index != -1 ? trackdata.substring(0, index) : trackdata;
                    if (!recData.equals("")) {
                        cardBankNo.data = recData;
                        return oRet;
                    }
                }
            }
        }

        // A return of 0 does not mean a number was found. If the last pass reads its records but
        // no tag yields digits, data stays "" and 0 is returned, so callers must check
        // cardBankNo.data.
        return oRet;
    }

    public long readCertInfo(byte[] pszContainerName, KeyType kt,
        TeIDCertInfo certBase, int flags) {
        long oRet = 0;
        oRet = checkEnvironment();
        if (0 != oRet) {
            return oRet;
        }
        if (null == pszContainerName || 0 == pszContainerName.length
            || null == certBase) {
            return ERR_INVALID_PARAM;
        }
        ApduBuffer apduRecv = new ApduBuffer();
        // Format flag 0 is passed here. If the cache is already filled, the flag, the container
        // name and kt do not change what comes back.
        oRet = exportContainer(pszContainerName, kt, apduRecv, 0);
        if (0 != oRet) {
            return oRet;
        }
        CertInfo certInfo = new CertInfo();
        if (!parseCertificate(apduRecv.data, certInfo)) {
            return ERR_CERT_DECODE;
        }
        certBase.setSN(certInfo.serialNumber);
        certBase.setVersion(certInfo.version);
        certBase.setNotBefore(certInfo.notBefore);
        certBase.setNotAfter(certInfo.notAfter);
        certBase.setSigAlgName(certInfo.sigAlgName);
        certBase.setSigAlgOID(certInfo.sigAlgOID);
        certBase.setSigAlgParams(certInfo.sigAlgParams);

        String issuer = certInfo.issuer;
        String subject = certInfo.subject;
        String[] items = null;
        String[] keyValue = null;
        String szcn = "";
        String szSerial = "";
        // The issuer DN must split into at least two comma-separated parts; a DN splits only at
        // a comma that starts another attribute, so a comma inside a value stays. For example,
        // "CN=Demo CA, O=Demo, C=CN" sets the issuer to "Demo CA". It has no serial attribute, so
        // the issuer SN falls back to the whole DN string.
        items = issuer.split(",(?=[^,]*=)");
        if (items.length < 2) {
            return ERR_CERT_ISSUER_PARSE;
        }
        for (int i = 0; i < items.length; i++) {
            keyValue = items[i].split("=");
            // When a key occurs more than once, the last match wins. Both OID.2.5.4.5 and
            // SERIALNUMBER are accepted, so either spelling of the serial attribute in the DN text
            // is picked up.
            if (keyValue[0].trim().equalsIgnoreCase(CN_NAME_KEY)) {
                szcn = keyValue[1].trim();
            }
            if (keyValue[0].trim().equalsIgnoreCase(OID_SERIAL_KEY)) {
                szSerial = keyValue[1].trim();
            } else if (keyValue[0].trim().equalsIgnoreCase(SERIAL_NUMBER_KEY)) {
                szSerial = keyValue[1].trim();
            }
        }
        if (szcn.length() <= 0) {
            szcn = issuer;
        }
        if (szSerial.length() <= 0) {
            szSerial = issuer;
        }
        certBase.setIssuer(szcn);
        certBase.setIssuerSN(szSerial);

        // 解析证书拥有者身份信息
        items = null;
        szcn = "";
        items = subject.split(",(?=[^,]*=)");
        if (items.length < 1) {
            return ERR_CERT_SUBJECT_PARSE;
        }
        for (int i = 0; i < items.length; i++) {
            int index = items[i].indexOf("=");
            String key = items[i].substring(0, index);
            // Keys shorter than two characters are skipped before the CN comparison. The last CN
            // wins, and without any CN the whole subject DN is used.
            if (key.length() >= 2) {
                if (key.trim().equalsIgnoreCase(CN_NAME_KEY)) {
                    szcn = items[i].substring(index + 1).trim();
                }
            }
        }
        if (szcn.length() <= 0) {
            szcn = subject;
        }
        certBase.setSubject(szcn);
        return 0;
    }

    private void clearBuffer() {
        if (null != dataBuffer && dataBuffer.size() > 0) {
            dataBuffer.clear();
        }
    }

    /**
     * A session counts as open only when the wrapper, the session handle and its reader are all
     * set. Anything else gives ERR_CARD_ABNORMAL.
     */
    private long checkCardState() {
        long oRet;

        if (null == readerWrapper || null == cardHandle || null == cardHandle.reader) {
            oRet = ERR_CARD_ABNORMAL;
        } else {
            oRet = 0;
        }

        return oRet;
    }

    private long getStateError() {
        long oRet = 0;
        // Gives exactly the same result as checkCardState.
        oRet = checkCardState();

        if (0 != oRet) {
            return oRet;
        }

        return 0;
    }

    private boolean parseCertificate(byte[] oCert, CertInfo aMainInfo) {

        if (null == oCert || null == aMainInfo) {
            return false;
        }

        try {
            ByteArrayInputStream x2 = new ByteArrayInputStream(oCert);
            // The bytes are parsed by the java.security.cert factory and then rebuilt from their
            // encoded form as a javax.security.cert.X509Certificate. Everything below uses the
            // javax type, whose getVersion is zero-based, and versionName relies on that.
            X509Certificate cert = X509Certificate.getInstance(CertificateFactory.getInstance(
                "X.509").generateCertificate(x2).getEncoded());

            String version = versionName(cert.getVersion());
            // Because of Locale.CHINA, the weekday from the 'E' pattern is written in Chinese.
            // Times are rendered in the device's default time zone.
            SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
            String notBefore = datef.format(cert.getNotBefore());
            String notAfter = datef.format(cert.getNotAfter());
            // BigInteger.toByteArray is two's complement. A serial whose top bit is set gains a
            // leading 0x00 byte before it reaches SerialFormat.
            String serial = ByteUtils.bytesToHex(cert.getSerialNumber().toByteArray());
            String sigAlgName = cert.getSigAlgName();
            String sigAlgOid = cert.getSigAlgOID();
            byte[] sigparamsbytes = cert.getSigAlgParams();
            String issuer = cert.getIssuerDN().toString();
            String subject = cert.getSubjectDN().toString();

            aMainInfo.version = version;
            aMainInfo.serialNumber = serial;
            aMainInfo.notBefore = notBefore;
            aMainInfo.notAfter = notAfter;
            aMainInfo.sigAlgOID = sigAlgOid;
            aMainInfo.sigAlgName = sigAlgName != null ? sigAlgName : "";
            aMainInfo.sigAlgParams = (sigparamsbytes != null ? ByteUtils.bytesToHex(sigparamsbytes)
                : "");
            aMainInfo.issuer = issuer;
            aMainInfo.subject = subject;

            return true;
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
    }

    private String versionName(int intversion) {
        String res = null;

        // The javax getVersion returns 0, 1 or 2 for v1, v2 or v3. Any other value is shown as its
        // plain decimal number, so 5 becomes "5".
        switch (intversion) {
            case 0:
                res = "v1";
                break;
            case 1:
                res = "v2";
                break;
            case 2:
                res = "v3";
                break;
        }

        if (res == null) {
            res = String.valueOf(intversion);
        }

        return res;
    }

    private class CertInfo {
        public String issuer;
        public String subject;
        public String serialNumber;
        public String version;
        public String notBefore;
        public String notAfter;
        public String sigAlgName;
        public String sigAlgOID;
        public String sigAlgParams;

        private CertInfo() {
            issuer = "";
            subject = "";
            serialNumber = "";
            version = "";
            notBefore = "";
            notAfter = "";
            sigAlgName = "";
            sigAlgOID = "";
            sigAlgParams = "";
        }

    }

    /**
     * exportContainer fills dataBuffer with the bytes of one container and key type, named by
     * dataBufferName and dataBufferKeyType, and serves them again for that pair until
     * resetSession, connectReader or importCertificate calls clearBuffer.
     */
    private ArrayList<Byte> dataBuffer = new ArrayList();
    private byte[] dataBufferName = null;
    private KeyType dataBufferKeyType = null;
    private CardSession cardHandle = null;
    private ReaderWrapper readerWrapper = null;
    private static final String VERSION = "1.0.6.13";
    private static final String CLASS_NAME = "cn.telvotec.mobile.opensdk.b.g.a";

    private static final String CN_PREFIX = "CN";
    private static final String OID_SERIAL_KEY = "OID.2.5.4.5";
    private static final String SERIAL_NUMBER_KEY = "SERIALNUMBER";
    private static final String CN_NAME_KEY = "CN";

    /**
     * These codes exceed Integer.MAX_VALUE (2147483647), so narrowing a result to int would change
     * its value.
     */
    private static final long ERR_SESSION_OPEN_FAILED = 3759276035L;
    private static final long ERR_INVALID_PARAM = 3759276037L;
    private static final long ERR_CARD_ABNORMAL = 3759276053L;
    private static final long ERR_LIFECYCLE_ABNORMAL = 3759276096L;
    private static final long ERR_CERT_DECODE = 3759276115L;
    private static final long ERR_CERT_ISSUER_PARSE = 3759276116L;
    private static final long ERR_CERT_SUBJECT_PARSE = 3759276117L;

}
