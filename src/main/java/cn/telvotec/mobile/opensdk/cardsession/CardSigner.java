/*
 * Wraps an EidCardClient to connect a reader, read card and PIN data, and run three step-by-step
 * flows. The first is plain hashing (beginHash, updateHash, finishHash), the second checks a
 * signature (beginSign, updateSign, finishVerify), and the third has the card sign data
 * (startSigning, updateSigning, finishSign). Each begin step reads the card's supported algorithms
 * through getBasicInfo and picks one hash. Data then goes into a local digest object or, in
 * EXTERNAL_AND_CARD hashing, to the card. The flows share the hashAlg field and the three digest
 * objects, so one flow should finish before another begins. Methods return long codes, with 0
 * meaning success, and write results into objects the caller passes in.
 */
package cn.telvotec.mobile.opensdk.cardsession;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha256Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm2Verifier;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileSystem;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.HashItemsType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserAsymmetricAlgType;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.CardStatusInfo;
import cn.telvotec.mobile.opensdk.defines.FinancialCardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.HashAlgList;
import cn.telvotec.mobile.opensdk.defines.HashResult;
import cn.telvotec.mobile.opensdk.defines.PinRetryRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.SignAlgList;
import cn.telvotec.mobile.opensdk.defines.VerifyResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.HashDataFrom;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each instance owns one device client and keeps all flow state in plain fields, so one instance
 * carries one card session at a time.
 */
public class CardSigner {
    private static final String LOG_TAG = "cn.telvotec.mobile.opensdk.b.g.b";

    /**
     * Byte lengths used both to validate inputs and to size buffers; SHA256_LEN and SM3_LEN are
     * both 32, so the two digests share sizes.
     */
    private final class ConstantSizes {
        public static final int SHA1_LEN = 20;
        public static final int SHA256_LEN = 32;
        public static final int SM3_LEN = 32;
        public static final int RSA_SIG_LEN = 128;
        public static final int SM2_SIG_LEN = 64;
    }
    /**
     * Fixed 15-byte header placed in front of a 20-byte SHA-1 digest, giving the 35-byte block
     * that finishSign signs and that verifySignatureData expects to get back from the card, header
     * first.
     */
    private static final byte[] SHA1_DIGEST_INFO = new byte[] {
            0x30
            ,0x21
                ,0x30
                ,0x09
                    ,0x06
                    ,0x05
                    ,0x2B
                    ,0x0E
                    ,0x03
                    ,0x02
                    ,0x1A
                    ,0x05
                    ,0x00
                    ,0x04
                    ,0x14
    };
    /**
     * Fixed 19-byte header placed in front of a 32-byte SHA-256 digest; header plus digest is 51
     * bytes, the length signHashData and verifySignatureData demand for SHA-256 input.
     */
    private static final byte[] SHA256_DIGEST_INFO = new byte[] {
            0x30
            ,0x31
                ,0x30
                ,0x0D
                    ,0x06
                    ,0x09
                    ,0x60
                    ,(byte)0x86
                    ,0x48
                    ,0x01
                    ,0x65
                    ,0x03
                    ,0x04
                    ,0x02
                    ,0x01
                    ,0x05
                    ,0x00
                    ,0x04
                    ,0x20
    };

    //constructor
    public CardSigner() {
        // The field initializer that sets device to null runs before this body, so the client
        // created here is the one every method uses; the three resets then leave every flow
        // needing its begin call first.
        device = new EidCardClient();

        resetHashState();
        resetVerifyState();
        resetSignState();
    }

    // static property and function
    public static String getVersion()
    {
        // Static, so it needs no instance and no connected reader.
        return EidCardClient.getVersion();
    }

    /**
     * Every card operation in this class goes through this single client.
     */
    private EidCardClient device = null;

    /**
     * AUTO is not accepted here, so beginSign needs an explicit algorithm, while startSigning
     * accepts AUTO through matchSignAlg.
     */
    private boolean isSupportedSignAlg(TeIDSignAlg alg) {
        return (alg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA
                || alg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2);
    }

    /**
     * AUTO passes this check and is turned into a concrete algorithm later by matchHashAlg.
     */
    private boolean isSupportedHashAlg(HashAlg alg) {
        return (alg == HashAlg.TEID_ALG_AUTO
                || alg == HashAlg.TEID_ALG_SHA1
                || alg == HashAlg.TEID_ALG_SHA256
                || alg == HashAlg.TEID_ALG_SM3);
    }

    // hash
    long resolveHashAlgForSign(TeIDSignAlg signAlg, HashAlgList hashAlgs) {
        // Maps the requested signature algorithm to the hash it needs, but only when the card
        // lists that signature algorithm, and appends that hash to hashAlgs. Example: an SM2 card
        // reporting the SM3 bit lists only SM3_WITH_SM2. Asking it for SHA1_WITH_RSA leaves tmpAlg
        // null and returns 3759407169L with hashAlgs untouched. AUTO matches neither test below,
        // so it fails the same way.
        long ret = 0L;
        boolean sha1Support = false;
        boolean sm3Support = false;

        SignAlgList signAlgs = new SignAlgList();
        do {
            // A failure reading card info ends the method with that code, before the output list
            // is touched.
            ret = getSupportedSignAlgs(signAlgs);
            if (0L != ret) {
                break;
            }
            for(TeIDSignAlg alg:signAlgs.algs)
            {
                if(alg==TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA)
                {
                    sha1Support = true;
                }
                else if(alg==TeIDSignAlg.TEID_ALG_SM3_WITH_SM2)
                {
                    sm3Support = true;
                }
            }

            HashAlg tmpAlg = null;
            // Only one of these two tests can hold, because signAlg is a single value; if neither
            // holds, the card does not offer the requested algorithm.
            if(signAlg==TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA&&sha1Support)
            {
                tmpAlg = HashAlg.TEID_ALG_SHA1;
            }
            if(signAlg==TeIDSignAlg.TEID_ALG_SM3_WITH_SM2&&sm3Support)
            {
                tmpAlg = HashAlg.TEID_ALG_SM3;
            }
            if(tmpAlg==null)
            {
                ret = 3759407169L;
                break;
            }

            // The list is created on demand so a fresh HashAlgList works; an existing list is
            // appended to, not cleared, while callers read only index 0.
            if(hashAlgs.algs==null)
            {
                hashAlgs.algs = new ArrayList<HashAlg>();
            }
            hashAlgs.algs.add(tmpAlg);
        } while (false);

        return ret;
    }

    /**
     * Clears the hashing flow so updateHash and finishHash refuse to run until beginHash succeeds
     * again; hashAlg and the digest objects are left alone, because the sign flows use them too.
     */
    void resetHashState() {
        dataSource = HashDataFrom.EXTERNAL;
        externalData = null;
        hashStarted = false;
        dataUpdated = false;
    }

    /**
     * Set by the last successful algorithm match in beginHash, beginSign or startSigning. Every
     * update and finish method branches on it, so whichever flow began last decides how the others
     * hash.
     */
    HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * Set by beginHash; EXTERNAL_AND_CARD sends updateHash and finishHash data to the card instead
     * of to the local digests.
     */
    HashDataFrom dataSource = HashDataFrom.EXTERNAL;
    /**
     * In card mode this holds the most recent chunk given to updateHash, kept back so that
     * finishHash can send it with the request that returns the result.
     */
    byte[] externalData = null;
    /**
     * hashStarted allows updateHash, and dataUpdated allows finishHash; both start false and are
     * cleared again by resetHashState.
     */
    boolean hashStarted = false;
    boolean dataUpdated = false;

    /**
     * A begin method recreates whichever of these matches the algorithm it picked; until then that
     * object is null, and updates and finishes use the one that matches hashAlg.
     */
    Sha1Digest sha1Digest = null;
    Sha256Digest sha256Digest = null;
    HashDigest sm3Digest = null;

    /**
     * Works like resolveHashAlgForSign but also accepts AUTO. An explicit algorithm must be on the
     * card's list, else 3759407170L is returned with the list left empty. For AUTO, a listed
     * SM3_WITH_SM2 wins, then SHA1_WITH_RSA, and with neither listed SHA-1 is still added.
     * Example: an RSA card listing SHA1_WITH_RSA, asked for AUTO, gives [SHA1].
     */
    long matchSignAlg(TeIDSignAlg signAlg, HashAlgList hashAlgs) {
        long ret = 0L;
        boolean sha1Support = false;
        boolean sm3Support = false;

        SignAlgList signAlgs = new SignAlgList();
        do {
            ret = getSupportedSignAlgs(signAlgs);
            if (0L != ret) {
                break;
            }
            for(TeIDSignAlg alg:signAlgs.algs)
            {
                if(alg==TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA)
                {
                    sha1Support = true;
                }
                if(alg==TeIDSignAlg.TEID_ALG_SM3_WITH_SM2)
                {
                    sm3Support = true;
                }
            }
            // The list is created before the branch so every successful path below can append to
            // it.
            if(hashAlgs.algs==null)
            {
                hashAlgs.algs = new ArrayList<HashAlg>();
            }

            if(signAlg!=TeIDSignAlg.TEID_ALG_AUTO) // if not auto, then must match
            {
                if(signAlg==TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA&&sha1Support)
                {
                    hashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
                }
                else if(signAlg==TeIDSignAlg.TEID_ALG_SM3_WITH_SM2&&sm3Support)
                {
                    hashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
                }
                else
                {
                    ret = 3759407170L;
                }
            }
            else
            {
                // choose prior
                if(sm3Support)
                {
                    hashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
                }
                else if(sha1Support)
                {
                    hashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
                }
                else
                {
                    hashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
                }
            }
        } while (false);

        return ret;
    }

    /**
     * Resolves the requested hash against the card's hash list and appends the choice to algs. An
     * explicit request must be on the list, or 3759407169L is returned. AUTO picks SM3 first, then
     * whichever of SHA-1 and SHA-256 is present on its own, and SHA-1 when both are. Example: a
     * card with SHA-1 and SHA-256 but no SM3, asked for AUTO, gets SHA-1; a card with only SHA-256
     * gets SHA-256.
     */
    long matchHashAlg(HashAlg alg, HashAlgList algs) {
        long ret = 0L;
        boolean sha1Support = false;
        boolean sha256Support = false;
        boolean sm3Support = false;

        HashAlgList hashAlgList = new HashAlgList();
        do {
            ret = getSupportedHashAlgs(hashAlgList);
            if (0L != ret) {
                break;
            }
            // The flags record only the three named algorithms; any other entry is ignored.
            for (HashAlg hashAlg1 : hashAlgList.algs)
            {
                if(hashAlg1==HashAlg.TEID_ALG_SHA1)
                {
                    sha1Support = true;
                }
                else if(hashAlg1==HashAlg.TEID_ALG_SHA256)
                {
                    sha256Support = true;
                }
                else if(hashAlg1==HashAlg.TEID_ALG_SM3)
                {
                    sm3Support = true;
                }
            }
            if((!sha1Support)&&(!sha256Support)&&(!sm3Support))
            {
                ret = 3759407169L;
                break;
            }

            if(algs.algs==null)
            {
                algs.algs = new ArrayList<HashAlg>();
            }
            if(alg!=HashAlg.TEID_ALG_AUTO)
            {// if not auto, then must match
                if(alg==HashAlg.TEID_ALG_SHA1&&sha1Support)
                {
                    algs.algs.add(alg);
                }
                else if(alg==HashAlg.TEID_ALG_SHA256&&sha256Support)
                {
                    algs.algs.add(alg);
                }
                else if(alg==HashAlg.TEID_ALG_SM3&&sm3Support)
                {
                    algs.algs.add(alg);
                }
                else
                {
                    ret = 3759407169L;
                }
            }
            else
            {
                // choose prior
                if(sm3Support)
                {
                    algs.algs.add(HashAlg.TEID_ALG_SM3);
                }
                else if(sha1Support&&!sha256Support)
                {
                    algs.algs.add(HashAlg.TEID_ALG_SHA1);
                }
                else if(!sha1Support&&sha256Support)
                {
                    algs.algs.add(HashAlg.TEID_ALG_SHA256);
                }
                else
                {
                    // Reached only when both SHA-1 and SHA-256 are present, because the
                    // no-algorithm case returned above and the SM3 and single-algorithm cases were
                    // taken first; SHA-1 wins the tie.
                    algs.algs.add(HashAlg.TEID_ALG_SHA1);
                }
            }
        } while (false);

        return ret;
    }

    /**
     * Digest length in bytes: 20 for SHA-1, 32 for SHA-256 and SM3 (SM3_LEN equals SHA256_LEN),
     * and 0 for AUTO or any other value. finishHash and the SM3 finish steps size their output
     * arrays with this value.
     */
    int getHashLength(HashAlg hashAlg) {
        switch (hashAlg) {
            case TEID_ALG_SHA1:
                return ConstantSizes.SHA1_LEN;
            case TEID_ALG_SHA256:
            case TEID_ALG_SM3:
                return ConstantSizes.SM3_LEN;
            default:
                return 0;
        }
    }

    /**
     * Clears the flags that gate updateSigning and finishSign; startSigning calls it first and
     * finishSign calls it after signing.
     */
    void resetVerifyState() {
        verifyStarted = false;
        verifyUpdated = false;
    }

    /**
     * These flags gate the startSigning, updateSigning, finishSign sequence: updateSigning needs
     * verifyStarted and finishSign needs verifyUpdated.
     */
    boolean verifyStarted = false;
    boolean verifyUpdated = false;

    // sign
    int getSignLength(TeIDSignAlg alg) {
        // Output size that signHashData allocates: 128 bytes for RSA and as the default for any
        // other value, 64 for SM2.
        switch (alg) {
            case TEID_ALG_SHA1_WITH_RSA:
                return ConstantSizes.RSA_SIG_LEN;
            case TEID_ALG_SM3_WITH_SM2:
                return ConstantSizes.SM2_SIG_LEN;
            default:
                return ConstantSizes.RSA_SIG_LEN;
        }
    }

    /**
     * Clears the beginSign, updateSign, finishVerify state, including the saved signature
     * reference, so finishVerify fails until beginSign and at least one updateSign succeed again.
     */
    void resetSignState() {
        signStarted = false;
        signUpdated = false;
        signResult = null;
    }

    /**
     * signStarted gates updateSign and signUpdated gates finishVerify. signResult is the caller's
     * object given to beginSign, whose data holds the signature that finishVerify checks.
     */
    boolean signStarted = false;
    boolean signUpdated = false;
    SignResult signResult = null;

    public long getCardStatus(CardStatusInfo cardStatusInfo) {
        return this.device.readFileInfo(cardStatusInfo);
    }

    /**
     * 获取卡片基本信息
     */
    public long getBasicInfo(CardInfo cardInfo) {
        // Every algorithm query and key lookup below calls this again with a new CardInfo, so each
        // flow step reads the card's details afresh instead of caching them.
        return this.device.readAppInfo(cardInfo);
    }

    public long getCardInfo(VerifyResult verifyResult) {
        return this.device.verifyCode(verifyResult);
    }

    public long getFinancialInfo(FinancialCardInfo financialCardInfo) {
        return this.device.detectCardType(financialCardInfo, 0);
    }

    /**
     * Picks the container identifier for the signing key from the card's asymmetric algorithm.
     * DEFAULT or RSA, and SM2 on the TEID_FS_101 file system, use the first fixed string, and SM2
     * on any other file system uses the second. Any other algorithm value yields null, which
     * callers turn into 3759407139L. getBytes uses the platform's default charset.
     */
    byte[] getUserKeyBytes(CardInfo cardInfo) {
        byte[] keyBytes = null;
        if (cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue()
                || cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue()) {
            keyBytes = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
        } else if (cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue()) {
            if (cardInfo.fileSystem == FileSystem.TEID_FS_101.getValue()) {
                keyBytes = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
            } else {
                keyBytes = "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
            }
        }
        return keyBytes;
    }

    /**
     * Looks up the key container from fresh card info and passes it with KeyType.TEID_SIGN to
     * device.importKey. computeSm2Za reads the point field of publicKeyInfo once this returns 0.
     */
    long loadPublicKey(PublicKeyInfo publicKeyInfo) {
        long ret = 0L;
        do {
            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }
 
            byte[] keyBytes = getUserKeyBytes(cardInfo);
            if (keyBytes == null) {
                ret = 3759407139L;
                break;
            }
 
            ret = this.device.importKey(keyBytes, KeyType.TEID_SIGN, publicKeyInfo, 0);
        } while (false);

        return ret;
    }
 
    /**
     * 连接读卡器
     *
     * @return 错误码
     */
    public long connectReader(CardReader reader) {
        return this.device.connectReader(reader, 0L);
    }

    /**
     * releaseReader makes this same getFlag(0) call.
     */
    public long getCardUid() {
        return this.device.getFlag(0);
    }

    public long getCardLifeState() {
        return this.device.queryLifecycle(0);
    }

    public long disconnectReader() {
        return this.device.disconnectReader(0);
    }

    /**
     * Returns the code of device.queryState(0) unchanged; openCard uses resetSession instead.
     */
    public long resetCard() {
        return this.device.queryState(0);
    }
 
    /**
     * @return 错误码
     */
    public long getSignPublicKey(ApduBuffer rawData) {
        // Uses the same container lookup as loadPublicKey, but asks the device to export the
        // signing key's raw bytes into rawData.
        long ret = 0L;
        do {
            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }
 
            byte[] keyBytes = getUserKeyBytes(cardInfo);
            if (keyBytes == null) {
                ret = 3759407139L;
                break;
            }
 
            ret = this.device.exportContainer(keyBytes, KeyType.TEID_SIGN, rawData, 0);
        } while (false);

        return ret;
    }
 
    /**
     * 获取证书信息
     *
     * @return 错误码
     */
    public long getSignPublicKeyByCert(TeIDCertInfo teIDCertInfo) {
        // Uses the same container lookup, then reads certificate details for the signing key into
        // teIDCertInfo. beginSign and startSigning take its serial number as the SM2 identity when
        // useCertSN is set.
        long ret = 0L;
        do {
            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }
 
            byte[] keyBytes = getUserKeyBytes(cardInfo);
            if (keyBytes == null) {
                ret = 3759407139L;
                break;
            }
 
            ret = this.device.readCertInfo(keyBytes, KeyType.TEID_SIGN, teIDCertInfo, 0);
        } while (false);

        return ret;
    }
 
    /**
     * Checks a signature against a finished hash using the card. The expected lengths come from
     * the hashAlg field, not from hashResult.alg. SHA-1 needs a 35-byte hash and a 128-byte
     * signature, SHA-256 needs 51 and 128, and SM3 needs 32 and 64. A card-reported mismatch comes
     * back as 0 with verified false, while other device errors are returned as codes.
     */
    long verifySignatureData(HashResult hashResult, SignResult signResult, VerifyResult verifyResult) {
        long ret = 0L;
        do {
            boolean illegal = false;

            do {
                if (null == hashResult) {
                    illegal = true;
                    break;
                }

                if (null == hashResult.data || hashResult.data.length <= 0) {
                    illegal = true;
                    break;
                }

                if (null == hashResult.alg) {
                    illegal = true;
                    break;
                }

                if (null == signResult) {
                    illegal = true;
                    break;
                }

                if (null == signResult.data || signResult.data.length <= 0) {
                    illegal = true;
                    break;
                }

                if (null == verifyResult) {
                    illegal = true;
                    break;
                }

                // If hashAlg is AUTO, none of these branches runs, only the null and empty checks
                // apply, and no verification branch below runs either.
                if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                    if (hashResult.data.length != ConstantSizes.SHA1_LEN + CardSigner.SHA1_DIGEST_INFO.length) {
                        illegal = true;
                        break;
                    }

                    if (signResult.data.length != ConstantSizes.RSA_SIG_LEN) {
                        illegal = true;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                    if (hashResult.data.length != ConstantSizes.SHA256_LEN + CardSigner.SHA256_DIGEST_INFO.length) {
                        illegal = true;
                        break;
                    }

                    if (signResult.data.length != ConstantSizes.RSA_SIG_LEN) {
                        illegal = true;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                    if (hashResult.data.length != ConstantSizes.SM3_LEN) {
                        illegal = true;
                        break;
                    }

                    if (signResult.data.length != ConstantSizes.SM2_SIG_LEN) {
                        illegal = true;
                        break;
                    }
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }

            byte[] keyBytes = getUserKeyBytes(cardInfo);
            if (keyBytes == null) {
                ret = 3759407139L;
                break;
            }

            // For RSA, the device is called with the private-key flag false and the signature as
            // input. The code treats the 35 bytes written to rawData as the header followed by the
            // signed digest.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                byte[] rawData = new byte[CardSigner.SHA1_DIGEST_INFO.length + ConstantSizes.SHA1_LEN];

                ret = this.device.signData(keyBytes, false, KeyType.TEID_SIGN, signResult.data, rawData, 0);

                // A device code whose low 16 bits are 0x0008 counts as a non-matching signature
                // rather than an error, so the method returns 0 with verified false.
                if ((ret & 0xffffL) == 0x0008) {
                    verifyResult.verified = false;
                    ret = 0L;
                    break;
                }

                if (0L != ret) {
                    break;
                }

                // Both parts must match: the first 15 bytes against SHA1_DIGEST_INFO, and bytes 15
                // to 34 against the same range of hashResult.data.
                byte[] alg = new byte[CardSigner.SHA1_DIGEST_INFO.length];
                System.arraycopy(rawData, 0, alg, 0, CardSigner.SHA1_DIGEST_INFO.length);

                boolean algMatched = Arrays.equals(alg, CardSigner.SHA1_DIGEST_INFO);

                byte[] hashData = new byte[ConstantSizes.SHA1_LEN];
                System.arraycopy(rawData, CardSigner.SHA1_DIGEST_INFO.length, hashData, 0, ConstantSizes.SHA1_LEN);

                byte[] rawHashData = new byte[ConstantSizes.SHA1_LEN];
                System.arraycopy(hashResult.data, CardSigner.SHA1_DIGEST_INFO.length, rawHashData, 0, ConstantSizes.SHA1_LEN);

                boolean hashMatched = Arrays.equals(rawHashData, hashData);

                verifyResult.verified = algMatched && hashMatched;
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                // Same scheme as SHA-1, with a 19-byte header, so the digest occupies bytes 19 to
                // 50 of both rawData and hashResult.data.
                byte[] rawData = new byte[CardSigner.SHA256_DIGEST_INFO.length + ConstantSizes.SHA256_LEN];

                Logger.logBytes("待验签数据", signResult.data);

                ret = this.device.signData(keyBytes, false, KeyType.TEID_SIGN, signResult.data, rawData, 0);
                Logger.logValue("publicKeyCalc", ret);

                // As in the SHA-1 branch, low bits 0x0008 give verified false and a 0 return.
                if ((ret & 0xffffL) == 0x0008) {
                    verifyResult.verified = false;
                    ret = 0L;
                    break;
                }

                if (0L != ret) {
                    break;
                }

                Logger.logBytes("验签结果", rawData);

                byte[] alg = new byte[CardSigner.SHA256_DIGEST_INFO.length];
                System.arraycopy(rawData, 0, alg, 0, CardSigner.SHA256_DIGEST_INFO.length);

                Logger.logBytes("SHA256_OID", CardSigner.SHA256_DIGEST_INFO);
                Logger.logBytes("SHA256_OID_out", alg);

                boolean algMatched = Arrays.equals(alg, CardSigner.SHA256_DIGEST_INFO);

                byte[] hashData = new byte[ConstantSizes.SHA256_LEN];
                System.arraycopy(rawData, CardSigner.SHA256_DIGEST_INFO.length, hashData, 0, ConstantSizes.SHA256_LEN);
                Logger.logBytes("实际签名数据", hashData);
                Logger.logBytes("hash数据（含SHA256-OID）", hashResult.data);

                byte[] rawHashData = new byte[ConstantSizes.SHA256_LEN];
                System.arraycopy(hashResult.data, CardSigner.SHA256_DIGEST_INFO.length, rawHashData, 0, ConstantSizes.SHA256_LEN);
                Logger.logBytes("hash数据", rawHashData);

                boolean hashMatched = Arrays.equals(rawHashData, hashData);

                verifyResult.verified = algMatched && hashMatched;
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                Logger.logBytes("hashResult", hashResult.data);
                Logger.logBytes("signResult", signResult.data);

                // For SM3, the device takes a 96-byte block, the 32-byte digest followed by the
                // 64-byte signature, with signResult.data as the output buffer. No bytes are
                // compared here; the device code alone decides the result.
                byte[] total = new byte[ConstantSizes.SM2_SIG_LEN + ConstantSizes.SM3_LEN];
                System.arraycopy(hashResult.data, 0, total, 0, ConstantSizes.SM3_LEN);
                System.arraycopy(signResult.data, 0, total, ConstantSizes.SM3_LEN, ConstantSizes.SM2_SIG_LEN);

                Logger.logBytes("total", total);

                ret = this.device.signData(keyBytes, false, KeyType.TEID_SIGN, total, signResult.data, 0);
                Logger.logValue("publicKeyCalc", ret);

                // Low 16 bits of 0x6988 or 0x6300 give verified false and a 0 return; any other
                // non-zero code is returned with verified false.
                if ((ret & 0xffffL) == 0x6988 || (ret & 0xffffL) == 0x6300) {
                    verifyResult.verified = false;
                    ret = 0L;
                    break;
                }

                if (0L != ret) {
                    verifyResult.verified = false;
                    break;
                }

                verifyResult.verified = true;
            }
        } while (false);

        return ret;
    }

    /**
     * Signs a finished hash with the card's signing key. The required hash length follows the
     * hashAlg field: 35 bytes for SHA-1, 51 for SHA-256 and 32 for SM3. The device is called with
     * the private-key flag true, hashResult.data as input and signResult.data as the output array.
     */
    long signHashData(AsymmetricAlg algorithm, HashResult hashResult, SignResult signResult) {
        long ret = 0L;
        do {
            boolean illegal = false;
            do {
                if (algorithm == null) {
                    illegal = true;
                    break;
                }

                if (null == hashResult) {
                    illegal = true;
                    break;
                }

                if (null == hashResult.data || hashResult.data.length <= 0) {
                    illegal = true;
                    break;
                }

                if (null == hashResult.alg) {
                    illegal = true;
                    break;
                }

                if (null == signResult) {
                    illegal = true;
                    break;
                }

                if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                    if (hashResult.data.length != ConstantSizes.SHA1_LEN + CardSigner.SHA1_DIGEST_INFO.length) {
                        illegal = true;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                    if (hashResult.data.length != ConstantSizes.SHA256_LEN + CardSigner.SHA256_DIGEST_INFO.length) {
                        illegal = true;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                    if (hashResult.data.length != ConstantSizes.SM3_LEN) {
                        illegal = true;
                        break;
                    }
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }

            byte[] keyBytes = getUserKeyBytes(cardInfo);
            if (keyBytes == null) {
                ret = 3759407139L;
                break;
            }

            // For SHA-1 and SM3 the method replaces signResult.alg and allocates 128 or 64 bytes
            // for the signature; in any other case the caller's existing signResult.data is the
            // output array.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                signResult.alg = TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA;
                signResult.data = new byte[getSignLength(signResult.alg)];
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                signResult.alg = TeIDSignAlg.TEID_ALG_SM3_WITH_SM2;
                signResult.data = new byte[getSignLength(signResult.alg)];
            }

            Logger.logBytes("privateKeySign - container", keyBytes);
            Logger.logBytes("privateKeySign - hashResult", hashResult.data);
            Logger.logBytes("privateKeySign - signResult", signResult.data);

            ret = this.device.signData(keyBytes, true, KeyType.TEID_SIGN, hashResult.data, signResult.data, 0);
        } while (false);

        return ret;
    }

    /**
     * Builds one buffer from a 2-byte bit length of IDA, IDA itself, four fixed 32-byte arrays and
     * the card's 64-byte public key point. It then hashes that buffer with Sm2Verifier.digest into
     * zaBuffer.data. beginSign and startSigning feed this result into the SM3 digest before any
     * message data.
     */
    long computeSm2Za(byte[] IDA, ApduBuffer zaBuffer) {
        long ret = 0L;
        do {
            boolean illegal = false;
            do {
                if (null == IDA || IDA.length <= 0) {
                    illegal = true;
                    break;
                }
                if (null == zaBuffer) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            // Each fixed array is 32 bytes; with the 64-byte key counted as two such fields, that
            // gives six, which is the 192 in zlen.
            final int bytes = 32;

            // These four fixed arrays are written after the ID in the order a, b, gx, gy; changing
            // that order changes the resulting digest.
            byte[] a = new byte[]
            {
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFC
            };

            byte[] b = new byte[]
            {
                0x28,(byte)0xE9,(byte)0xFA,(byte)0x9E,(byte)0x9D,(byte)0x9F,0x5E,0x34,
                0x4D,0x5A,(byte)0x9E,0x4B,(byte)0xCF,0x65,0x09,(byte)0xA7,
                (byte)0xF3,(byte)0x97,(byte)0x89,(byte)0xF5,0x15,(byte)0xAB,(byte)0x8F,(byte)0x92,
                (byte)0xDD,(byte)0xBC,(byte)0xBD,0x41,0x4D,(byte)0x94,0x0E,(byte)0x93
            };

            byte[] gx = new byte[]
            {
                0x32,(byte)0xC4,(byte)0xAE,0x2C,0x1F,0x19,(byte)0x81,0x19,
                0x5F,(byte)0x99,0x04,0x46,0x6A,0x39,(byte)0xC9,(byte)0x94,
                (byte)0x8F,(byte)0xE3,0x0B,(byte)0xBF,(byte)0xF2,0x66,0x0B,(byte)0xE1,
                0x71,0x5A,0x45,(byte)0x89,0x33,0x4C,0x74,(byte)0xC7
            };

            byte[] gy = new byte[]
            {
                (byte)0xBC,0x37,0x36,(byte)0xA2,(byte)0xF4,(byte)0xF6,0x77,(byte)0x9C,
                0x59,(byte)0xBD,(byte)0xCE,(byte)0xE3,0x6B,0x69,0x21,0x53,
                (byte)0xD0,(byte)0xA9,(byte)0x87,0x7C,(byte)0xC6,0x2A,0x47,0x40,
                0x02,(byte)0xDF,0x32,(byte)0xE5,0x21,0x39,(byte)0xF0,(byte)0xA0
            };
            // The ID length in bits, stored as two big-endian bytes. Example: a 16-byte ID gives
            // 128, written as 0x00 0x80. Only the low 16 bits are kept, so an ID of 8192 bytes or
            // more would wrap.
            int ENTLA = IDA.length * 8;
            // ENTLA(2) + ID + a + b + gx + gy + public key (64)
            int zlen = (bytes*6) + IDA.length + 2;

            // Example: with a 16-byte ID, zlen = 32*6 + 16 + 2 = 210, filled exactly by 2 + 16 +
            // 4*32 + 64 bytes.
            ByteBuffer zBuffer = ByteBuffer.allocate(zlen);
            Arrays.fill(zBuffer.array(), (byte)0x00);

            zBuffer.put((byte)((ENTLA>>8)&0xFF));
            zBuffer.put((byte)(ENTLA&0xFF));
            zBuffer.put(IDA);
            zBuffer.put(a);
            zBuffer.put(b);
            zBuffer.put(gx);
            zBuffer.put(gy);

            PublicKeyInfo publicKeyInfo = new PublicKeyInfo();
            // The key is loaded only after the fixed part is written; a failure returns its code
            // and leaves zaBuffer untouched.
            ret = loadPublicKey(publicKeyInfo);
            if (0L != ret) {
                break;
            }

            // point must hold at least 64 bytes; a shorter array makes put throw
            // IndexOutOfBoundsException, which happens outside the try below and reaches the
            // caller.
            zBuffer.put(publicKeyInfo.point, 0, 64);

            byte[] px = new byte[64];
            Arrays.fill(px, (byte)0);
            System.arraycopy(publicKeyInfo.point, 0, px, 0, 64);

            // Any exception from the digest becomes 3759407109L, the code also used for invalid
            // arguments, and zaBuffer.data is left unset.
            try {
                zaBuffer.data = Sm2Verifier.digest(zBuffer.array());
            } catch (Exception e) {
                ret = 3759407109L;
            }
        } while (false);

        return ret;
    }

    /**
     * 开始验签
     */
    public long beginSign(SignResult signResult, HashDataFrom mode, boolean useCertSN) {
        // Starts the flow that checks the signature in signResult.data against data passed to
        // updateSign and is ended by finishVerify. The environment check runs before the reset, so
        // a failed check leaves the earlier flow state in place. mode must be non-null and not
        // EXTERNAL_AND_CARD; hashing here is always local. AUTO is rejected. On success the
        // caller's SignResult is kept by reference, and for SM3 the computeSm2Za value is hashed
        // first.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            resetSignState();

            boolean illegal = false;

            do {
                if (null == signResult) {
                    illegal = true;
                    break;
                }

                if (null == signResult.alg) {
                    illegal = true;
                    break;
                }

                if (null == signResult.data || signResult.data.length <= 0) {
                    illegal = true;
                    break;
                }
                if (null == mode) {
                    illegal = true;
                    break;
                }

                if (mode == HashDataFrom.EXTERNAL_AND_CARD) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            if (!isSupportedSignAlg(signResult.alg)) {
                ret = 3759407109L;
                break;
            }

            // This is saved before the hash is resolved, so a later failure still leaves the
            // reference set while signStarted stays false.
            this.signResult = signResult;

            HashAlgList hashAlgs = new HashAlgList();

            ret = resolveHashAlgForSign(this.signResult.alg, hashAlgs);
            if (0L != ret) {
                break;
            }

            // resolveHashAlgForSign appended exactly one entry to this fresh list on success:
            // SHA-1 for RSA or SM3 for SM2.
            hashAlg = hashAlgs.algs.get(0);

            if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                sha1Digest = new Sha1Digest();
                // signStarted takes the result of initSha1, so a failed init makes updateSign
                // refuse data.
                signStarted = sha1Digest.initSha1();
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                sha256Digest = new Sha256Digest();
                signStarted = sha256Digest.initSha256();
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                sm3Digest = new HashDigest();
                sm3Digest.reset();

                ApduBuffer zaBuffer = new ApduBuffer();
                byte[] zaBytes = null;
                // The identity given to computeSm2Za is either the certificate serial number
                // converted by ByteUtils.stringToBytes or a copy of the card ID.
                if(useCertSN)
                {
                    TeIDCertInfo certInfo = new TeIDCertInfo();
                    ret = getSignPublicKeyByCert(certInfo);
                    if (0L != ret)
                    {
                        break;
                    }
                    zaBytes = ByteUtils.stringToBytes(certInfo.getSN());
                }
                else
                {
                    CardInfo cardInfo = new CardInfo();
                    ret = getBasicInfo(cardInfo);
                    if (0L != ret)
                    {
                        break;
                    }
                    // An empty cardId is copied as an empty array and then rejected by
                    // computeSm2Za with 3759407109L.
                    zaBytes = new byte[cardInfo.cardId.length];
                    System.arraycopy(cardInfo.cardId, 0, zaBytes, 0, cardInfo.cardId.length);
                }
                ret = computeSm2Za(zaBytes, zaBuffer);
                if (0L != ret) {
                    break;
                }

                // The computed value goes in before any message data, so each updateSign call
                // continues the same digest stream.
                sm3Digest.update(zaBuffer.data);
                signStarted = true;
            }
        } while (false);

        return ret;
    }

    /**
     * 更新数据
     */
    public long updateSign(byte[] data) {
        // Adds a chunk of message data to the digest picked by beginSign and may be called any
        // number of times. It needs signStarted, otherwise it returns 3759407175L, and a non-empty
        // array. After a successful call signUpdated allows finishVerify.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            if (!signStarted) {
                ret = 3759407175L;
                break;
            }
            boolean illegal = false;

            do {
                if (null == data || data.length <= 0) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            // Only the digest that matches hashAlg is fed, so a begin method from another flow,
            // called in between, would redirect the data.
            if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                sha1Digest.update(data);
                signUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                sha256Digest.update(data);
                signUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                sm3Digest.update(data);
               signUpdated = true;
            }
        } while (false);

        return ret;
    }

    /**
     * 结束验签
     */
    public long finishVerify(VerifyResult verifyResult) {
        // Finishes the digest begun by beginSign and checks the saved signature. For SHA-1 and
        // SHA-256 the digest is placed after its header (15 + 20 = 35 or 19 + 32 = 51 bytes), the
        // layout verifySignatureData compares. For SM3 the raw 32-byte digest is used. The outcome
        // goes into verifyResult.verified.
        long ret = 0L;
        do
        {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            if (!signUpdated) {
                ret = 3759407176L;
                break;
            }

            byte[] rawData = null;

            HashResult hashResult = new HashResult();

            if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                byte[] hashResultDataSHA1 = sha1Digest.finish();
                // A null digest returns 3759407110L before the reset, so the flow state stays as
                // it was.
                if (hashResultDataSHA1 == null)
                {
                    ret = 3759407110L;
                    break;
                }

                rawData = new byte[CardSigner.SHA1_DIGEST_INFO.length + hashResultDataSHA1.length];
                System.arraycopy(CardSigner.SHA1_DIGEST_INFO, 0, rawData, 0, CardSigner.SHA1_DIGEST_INFO.length);
                System.arraycopy(hashResultDataSHA1, 0, rawData, CardSigner.SHA1_DIGEST_INFO.length, hashResultDataSHA1.length);

                hashResult.alg = hashAlg;
                hashResult.data = new byte[rawData.length];
                System.arraycopy(rawData, 0, hashResult.data, 0, rawData.length);
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                byte[] hashResultDataSHA256 = sha256Digest.finish();
                if (hashResultDataSHA256 == null) {
                    ret = 3759407110L;
                    break;
                }

                rawData = new byte[CardSigner.SHA256_DIGEST_INFO.length + hashResultDataSHA256.length];
                System.arraycopy(CardSigner.SHA256_DIGEST_INFO, 0, rawData, 0, CardSigner.SHA256_DIGEST_INFO.length);
                System.arraycopy(hashResultDataSHA256, 0, rawData, CardSigner.SHA256_DIGEST_INFO.length, hashResultDataSHA256.length);

                hashResult.alg = hashAlg;
                hashResult.data = new byte[rawData.length];
                System.arraycopy(rawData, 0, hashResult.data, 0, rawData.length);
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                // SM3 finishes with doFinal into a 32-byte array and has no header.
                int nHashLength = getHashLength(hashAlg);
                hashResult.alg = hashAlg;
                hashResult.data = new byte[nHashLength];
                sm3Digest.doFinal(hashResult.data);
            }

            // signResult here is the field saved by beginSign, not a parameter. resetSignState
            // below clears it whatever this call returns, so finishVerify runs once per beginSign.
            ret = verifySignatureData(hashResult, signResult, verifyResult);

            resetSignState();
        } while (false);

        return ret;
    }

    /**
     * 开始签名
     */
    public long startSigning(TeIDSignAlg expectedAlg, HashDataFrom mode, boolean useCertSN) {
        // Starts the flow in which data from updateSigning is hashed and then signed by the card
        // in finishSign. Unlike beginSign it accepts AUTO, which matchSignAlg resolves to SM3 when
        // the card lists SM3_WITH_SM2 and otherwise to SHA-1. EXTERNAL_AND_CARD is rejected, and
        // SM3 begins with the computeSm2Za value. Readiness is tracked in verifyStarted and
        // verifyUpdated.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            // The reset runs before validation, so even a rejected call ends any earlier signing
            // flow.
            resetVerifyState();

            boolean illegal = false;

            do {
                if (null == expectedAlg) {
                    illegal = true;
                    break;
                }
                if (null == mode) {
                    illegal = true;
                    break;
                }
                if (mode == HashDataFrom.EXTERNAL_AND_CARD) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            HashAlgList hashAlgs = new HashAlgList();

            ret = matchSignAlg(expectedAlg, hashAlgs);
            if (0L != ret) {
                break;
            }

            // matchSignAlg leaves exactly one entry in this fresh list on success.
            hashAlg = hashAlgs.algs.get(0);

            if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                sm3Digest = new HashDigest();
                sm3Digest.reset();

                ApduBuffer zaBuffer = new ApduBuffer();
                byte[] zaBytes = null;
                if(useCertSN)
                {
                    TeIDCertInfo certInfo = new TeIDCertInfo();
                    ret = getSignPublicKeyByCert(certInfo);
                    if (0L != ret)
                    {
                        break;
                    }
                    zaBytes = ByteUtils.stringToBytes(certInfo.getSN());
                }
                else
                {
                    CardInfo cardInfo = new CardInfo();
                    ret = getBasicInfo(cardInfo);
                    if (0L != ret)
                    {
                        break;
                    }
                    zaBytes = new byte[cardInfo.cardId.length];
                    System.arraycopy(cardInfo.cardId, 0, zaBytes, 0, cardInfo.cardId.length);
                }
                ret = computeSm2Za(zaBytes, zaBuffer);
                if (0L != ret) {
                    break;
                }

                sm3Digest.update(zaBuffer.data);
                // verifyStarted is set only after the computed value is hashed; any earlier
                // failure leaves it false from the reset above.
                verifyStarted = true;
            }
            else if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                sha1Digest = new Sha1Digest();
                verifyStarted = sha1Digest.initSha1();
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                sha256Digest = new Sha256Digest();
                verifyStarted = sha256Digest.initSha256();
            }
        } while (false);

        return ret;
    }

    /**
     * 更新数据
     */
    public long updateSigning(byte[] data) {
        // Same as updateSign, but for the startSigning flow: it needs verifyStarted, otherwise it
        // returns 3759407173L, and a non-empty array, and it sets verifyUpdated.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            if (!verifyStarted) {
                ret = 3759407173L;
                break;
            }
            boolean illegal = false;

            do {
                if (null == data || data.length <= 0) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                sha1Digest.update(data);
                verifyUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                sha256Digest.update(data);
                verifyUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                sm3Digest.update(data);
                verifyUpdated = true;
            }
        } while (false);

        return ret;
    }

    /**
     * 结束签名
     */
    public long finishSign(SignResult signatureResult) {
        // Finishes the digest begun by startSigning, builds the block to sign and has signHashData
        // sign it into signatureResult. SHA-1 and SHA-256 give header plus digest (35 or 51
        // bytes), paired with RSA1024. SM3 gives the raw 32-byte digest, paired with SM2.
        long ret = 0L;
        do
        {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            // At least one successful updateSigning is required; otherwise 3759407174L is returned
            // and the state is left as it was.
            if (!verifyUpdated) {
                ret = 3759407174L;
                break;
            }

            boolean illegal = false;

            do {
                if (null == signatureResult) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            byte[] rawData = null;

            AsymmetricAlg asymmetricAlg = null;

            HashResult hashResult = new HashResult();

            if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                byte[] hashResultDataSHA1 = sha1Digest.finish();
                Logger.logBytes("signFinal - hashResultDataSHA1", hashResultDataSHA1);
                if (hashResultDataSHA1 == null) {
                    ret = 3759407110L;
                    break;
                }

                rawData = new byte[CardSigner.SHA1_DIGEST_INFO.length + hashResultDataSHA1.length];
                System.arraycopy(CardSigner.SHA1_DIGEST_INFO, 0, rawData, 0, CardSigner.SHA1_DIGEST_INFO.length);
                System.arraycopy(hashResultDataSHA1, 0, rawData, CardSigner.SHA1_DIGEST_INFO.length, hashResultDataSHA1.length);

                asymmetricAlg = AsymmetricAlg.TEID_ALG_RSA1024;

                hashResult.alg = hashAlg;
                hashResult.data = new byte[rawData.length];
                System.arraycopy(rawData, 0, hashResult.data, 0, rawData.length);
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                byte[] hashResultDataSHA256 = sha256Digest.finish();
                Logger.logBytes("signFinal - hashResultDataSHA256", hashResultDataSHA256);
                if (hashResultDataSHA256 == null) {
                    ret = 3759407110L;
                    break;
                }

                rawData = new byte[CardSigner.SHA256_DIGEST_INFO.length + hashResultDataSHA256.length];
                System.arraycopy(CardSigner.SHA256_DIGEST_INFO, 0, rawData, 0, CardSigner.SHA256_DIGEST_INFO.length);
                System.arraycopy(hashResultDataSHA256, 0, rawData, CardSigner.SHA256_DIGEST_INFO.length, hashResultDataSHA256.length);

                asymmetricAlg = AsymmetricAlg.TEID_ALG_RSA1024;

                hashResult.alg = hashAlg;
                hashResult.data = new byte[rawData.length];
                System.arraycopy(rawData, 0, hashResult.data, 0, rawData.length);
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                int nHashLength = getHashLength(hashAlg);
                hashResult.alg = hashAlg;
                hashResult.data = new byte[nHashLength];
                sm3Digest.doFinal(hashResult.data);
                asymmetricAlg = AsymmetricAlg.TEID_ALG_SM2;
            }

            // signHashData takes its length checks from the hashAlg field and, for SHA-1 and SM3,
            // replaces signatureResult.alg and data.
            ret = signHashData(asymmetricAlg, hashResult, signatureResult);

            // The reset runs whatever signHashData returned, so finishSign runs once per
            // startSigning.
            resetVerifyState();
        } while (false);

        return ret;
    }

    /**
     * 查询口令重试次数范围
     *
     * @return 错误码
     */
    public long getPinRetryRange(PinRetryRange range) {
        return this.device.queryLimit(range, 0);
    }
 
    /**
     * 校验口令
     *
     * @param pinStr    口令
     * @param pinResult 口令校验结果
     * @return 错误码
     */
    public long verifyPin(String pinStr, PinResult pinResult) {
        // Both PIN checking and PIN changing act only on RoleType.TEID_ROLE_USER.
        return this.device.verifyPin(RoleType.TEID_ROLE_USER, pinStr, pinResult, 0);
    }

    public long getPinState() {
        return this.device.queryCardInfo(0);
    }
 
    /**
     * 修改口令
     *
     * @param oldPin    旧口令
     * @param newPin    新口令
     * @param pinResult 修改口令结果
     * @return 错误码
     */
    public long changePin(String oldPin, String newPin, PinResult pinResult) {
        return this.device.changePin(RoleType.TEID_ROLE_USER, oldPin, newPin, pinResult, 0);
    }
 
    /**
     * 获取随机数
     *
     * @param len        长度
     * @param randomData 输出的随机数的buffer
     * @return 错误码
     */
    public long getRandom(RandomLen len, ApduBuffer randomData) {
        return this.device.generateRandom(len, randomData, 0);
    }
 
    /**
     * 获取卡片支持的哈希算法列表
     *
     * @return 错误码
     */
    public long getSupportedHashAlgs(HashAlgList hashAlgs) {
        // Reads the card's hashItems bit mask and lists SHA-1, SHA-256 and SM3, in that order, for
        // each bit that is set. Example: a mask with the SHA-1 and SM3 bits gives [SHA1, SM3]. An
        // existing list is cleared first, so on the empty-result code 3759407177L the caller sees
        // an empty list; a null argument returns 3759407109L.
        long ret = 0L;
        do {
            boolean illegal = false;

            do {
                if (null == hashAlgs) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }
            if (hashAlgs.algs != null) {
                hashAlgs.algs.clear();
            } else {
                hashAlgs.algs = new ArrayList<HashAlg>();
            }

            // Each test needs every bit of the flag value to be set, not just any one of them.
            if ((cardInfo.hashItems & HashItemsType.TEID_SHA1.getValue()) == HashItemsType.TEID_SHA1.getValue()) {
                hashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
            }
            if ((cardInfo.hashItems & HashItemsType.TEID_SHA256.getValue()) == HashItemsType.TEID_SHA256.getValue()) {
                hashAlgs.algs.add(HashAlg.TEID_ALG_SHA256);
            }
            if ((cardInfo.hashItems & HashItemsType.TEID_SM3.getValue()) == HashItemsType.TEID_SM3.getValue()) {
                hashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
            }

            if (hashAlgs.algs.size() <= 0) {
                ret = 3759407177L;
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * 获取卡片支持的签名算法列表
     *
     * @return 错误码
     */
    public long getSupportedSignAlgs(SignAlgList signAlgs) {
        // Lists at most one signature algorithm: SHA1_WITH_RSA for a DEFAULT or RSA card with the
        // SHA-1 bit, or SM3_WITH_SM2 for an SM2 card with the SM3 bit. Any other combination
        // returns 3759407184L with an empty list. resolveHashAlgForSign and matchSignAlg build on
        // this, so the card never offers both.
        long ret = 0L;
        do {
            boolean illegal = false;

            do {
                if (null == signAlgs) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            CardInfo cardInfo = new CardInfo();
            ret = getBasicInfo(cardInfo);
            if (0L != ret) {
                break;
            }
            if (signAlgs.algs != null) {
                signAlgs.algs.clear();
            } else {
                signAlgs.algs = new ArrayList<TeIDSignAlg>();
            }

            if (cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue()
                    || cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue()) {
                if ((cardInfo.hashItems & HashItemsType.TEID_SHA1.getValue()) == HashItemsType.TEID_SHA1.getValue()) {
                    signAlgs.algs.add(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA);
                }
                if (signAlgs.algs.size() <= 0) {
                    ret = 3759407184L;
                    break;
                }
            } else if (cardInfo.userAsymAlg == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue()) {
                if ((cardInfo.hashItems & HashItemsType.TEID_SM3.getValue()) == HashItemsType.TEID_SM3.getValue()) {
                    signAlgs.algs.add(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2);
                } else {
                    ret = 3759407184L;
                    break;
                }
            } else {
                ret = 3759407184L;
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * 开始对数据进行HASH
     *
     * @param hashAlg 哈希算法
     * @param mode    哈希数据来源模式
     * @return 错误码
     */
    public long beginHash(HashAlg hashAlg, HashDataFrom mode) {
        // Starts a plain hashing flow. AUTO and the three named algorithms are accepted and
        // resolved against the card by matchHashAlg. In EXTERNAL_AND_CARD mode the device call
        // hashByFileId is made with the chosen algorithm and 0x3000, and updateHash forwards
        // chunks to the card. In any other mode a fresh local digest is created. The reset runs
        // before validation, so a rejected call still ends an earlier hashing flow.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            resetHashState();

            boolean illegal = false;

            do {
                if (null == hashAlg) {
                    illegal = true;
                    break;
                }
                if (null == mode) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            if (!isSupportedHashAlg(hashAlg)) {
                ret = 3759407109L;
                break;
            }

            HashAlgList hashAlgs = new HashAlgList();

            ret = matchHashAlg(hashAlg, hashAlgs);
            if (0L != ret) {
                break;
            }

            // Stored in the shared field, replacing any algorithm that a sign flow set.
            this.hashAlg = hashAlgs.algs.get(0);
            dataSource = mode;
            if (HashDataFrom.EXTERNAL_AND_CARD == mode) {
                // Cleared so the first updateHash holds its chunk instead of sending an old one.
                externalData = null;
                ret = this.device.hashByFileId(this.hashAlg, 0x3000);
                if (0L != ret) {
                    break;
                }
                hashStarted = true;
            }
            else if(HashAlg.TEID_ALG_SHA1 == this.hashAlg)
            {
                sha1Digest = new Sha1Digest();
                hashStarted = sha1Digest.initSha1();
            }
            else if(HashAlg.TEID_ALG_SHA256 == this.hashAlg)
            {
                sha256Digest = new Sha256Digest();
                hashStarted = sha256Digest.initSha256();
            }
            else if(HashAlg.TEID_ALG_SM3 == this.hashAlg)
            {
                sm3Digest = new HashDigest();
                sm3Digest.reset();
                hashStarted = true;
            }
        } while (false);

        return ret;
    }

    /**
     * 更新数据
     *
     * @param data 外部数据
     * @return 错误码
     */
    public long updateHash(byte[] data) {
        // Adds a non-empty chunk to the active hash. In card mode each chunk is copied and held,
        // and the chunk held before it is sent with hashData first. Example with chunks A, B, C: A
        // is held; B sends A and holds B; C sends B and holds C; finishHash then sends C. If
        // sending fails, the held chunk stays and the new one is dropped.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            if (!hashStarted) {
                ret = 3759407171L;
                break;
            }

            boolean illegal = false;

            do {
                if (null == data || data.length <= 0) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            if (HashDataFrom.EXTERNAL_AND_CARD == dataSource) {
                // the previous chunk goes to the card; the last one is kept for finishHash
                if (externalData != null)
                {
                    ret = this.device.hashData(hashAlg, externalData);
                    if (0L != ret) {
                        break;
                    }
                }
                // A copy is held, so the caller may reuse its array after this returns.
                externalData = new byte[data.length];
                System.arraycopy(data, 0, externalData, 0, data.length);
                dataUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SHA1 == hashAlg)
            {
                sha1Digest.update(data);
                dataUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
            {
                sha256Digest.update(data);
                dataUpdated = true;
            }
            else if(HashAlg.TEID_ALG_SM3 == hashAlg)
            {
                sm3Digest.update(data);
                dataUpdated = true;
            }
        } while (false);

        return ret;
    }

    /**
     * 结束HASH运算
     *
     * @param hashResult 运算结果
     * @return 错误码
     */
    public long finishHash(HashResult hashResult) {
        // Completes the hash into hashResult. Card mode sends the held last chunk through
        // hashDataWithResult and copies hashLen bytes of the reply. Local modes finish the digest
        // with no header, unlike finishVerify and finishSign; SHA-256 gives 32 bytes and SHA-1
        // gives 20. hashResult.alg is written before the card call, so it is set even when that
        // call fails.
        long ret = 0L;
        do {
            ret = this.device.checkEnvironment();
            if (0L != ret)
            {
                break;
            }

            // At least one successful updateHash is required; otherwise 3759407172L is returned.
            if (!dataUpdated) {
                ret = 3759407172L;
                break;
            }

            boolean illegal = false;

            do {
                if (null == hashResult) {
                    illegal = true;
                    break;
                }
            } while (false);

            if (illegal) {
                ret = 3759407109L;
                break;
            }

            int hashLen = getHashLength(hashAlg);
            hashResult.alg = hashAlg;
            if (HashDataFrom.EXTERNAL_AND_CARD == dataSource) {
                ApduBuffer hashData = new ApduBuffer();
                hashData.data = new byte[hashLen];

                ret = this.device.hashDataWithResult(hashAlg, externalData, hashData);
                if (0L != ret) {
                    break;
                }

                hashResult.data = new byte[hashLen];
                System.arraycopy(hashData.data, 0, hashResult.data, 0, hashLen);
            }
            else
            {
                hashResult.data = new byte[hashLen];
                if(HashAlg.TEID_ALG_SHA1 == hashAlg)
                {
                    byte[] hashResultData = sha1Digest.finish();
                    System.arraycopy(hashResultData, 0, hashResult.data, 0, hashResultData.length);
                }
                else if(HashAlg.TEID_ALG_SHA256 == hashAlg)
                {
                    byte[] hashResultData = sha256Digest.finish();
                    System.arraycopy(hashResultData, 0, hashResult.data, 0, hashResultData.length);
                }
                else if(HashAlg.TEID_ALG_SM3 == hashAlg)
                {
                    sm3Digest.doFinal(hashResult.data);
                }
            }

            // Reached only on success; hashAlg is kept, while the flags are cleared, so another
            // finishHash needs a new beginHash.
            resetHashState();
        } while (false);

        return ret;
    }

    /**
     * Makes the same device call as getCardUid, getFlag(0), and returns its code unchanged.
     */
    public long releaseReader() {
        return this.device.getFlag(0);
    }

    /**
     * Returns the code of the device's resetSession unchanged; resetCard calls queryState(0)
     * instead.
     */
    public long openCard() {
        return this.device.resetSession();
    }

    /**
     * 获取银行卡卡号
     */
    public long getBankNo(StringResult pResult) {
        // Passes pResult to the device's readBankCardNo with a trailing 0 and returns that code
        // unchanged.
        return device.readBankCardNo(pResult, 0);
    }
}
