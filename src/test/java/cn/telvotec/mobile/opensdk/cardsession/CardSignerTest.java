/*
 * Unit tests check CardSigner against StandInCard objects reached through StandInCardReader. Two
 * shared cards are built once, one with RSA keys and one with SM2 keys. connect() resets a card,
 * wraps it in a fresh reader and runs connectReader and then openCard. Each call is checked by its
 * return code, either 0 or a fixed error value, and results are cross-checked against JCA digests
 * and signatures or a BouncyCastle SM2Signer. Tests that lock a PIN or alter card behavior build
 * their own card.
 */
package cn.telvotec.mobile.opensdk.cardsession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.stubs.card.StandInCard;
import cn.telvotec.stubs.card.StandInCardReader;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

/** CardSigner's jobs through EidCardClient, the store and EidCardCommands, on the stand-in card. */
public class CardSignerTest {
    /**
     * MESSAGE is 66 bytes long; the hash helper splits it 40 + 26, so the two updates together
     * cross the 64-byte block size of SHA-1 and SHA-256.
     */
    static final byte[] MESSAGE = "a message of more than sixty-four bytes, hashed in two updates ...".getBytes();
    static StandInCard rsaCard;
    static StandInCard sm2Card;

    StandInCardReader reader;

    @BeforeClass
    public static void cards() throws Exception {
        // This is set once, before the cards are built and before any test reads a certificate.
        Security.setProperty("cert.provider.x509v1", "cn.telvotec.stubs.cert.X509V1CertImpl");
        // false gives the RSA card and true the SM2 card, as the sign tests show; both are shared
        // by all tests.
        rsaCard = new StandInCard(false);
        sm2Card = new StandInCard(true);
    }

    /** Connects a signer to the card and opens it, so no table of an earlier card stays. */
    CardSigner connect(StandInCard card) {
        // A new reader and signer each time means no CardSigner state carries over between tests,
        // and the reader field is what tests check with isOpen.
        card.reset();
        reader = new StandInCardReader(card);
        CardSigner signer = new CardSigner();
        assertEquals(0, signer.connectReader(reader));
        assertEquals(0, signer.openCard());
        return signer;
    }

    @Test
    public void connectAndDisconnectReader() {
        CardSigner signer = connect(rsaCard);
        assertEquals(0, signer.disconnectReader());
        // After disconnectReader the reader is closed, and later card calls return 0xE0120015.
        assertFalse(reader.isOpen());
        assertEquals(0xE0120015L, signer.getBasicInfo(new CardInfo()));
    }

    @Test
    public void releaseReaderThenOpenCardGivesAWorkingSession() {
        CardSigner signer = connect(rsaCard);
        assertEquals(0, signer.resetCard());
        // resetCard followed by releaseReader also closes the reader, yet openCard alone brings
        // back a session in which the PIN verifies.
        assertEquals(0, signer.releaseReader());
        assertFalse(reader.isOpen());
        assertEquals(0, signer.openCard());
        assertEquals(0, signer.verifyPin(StandInCard.PIN, new PinResult()));
        assertEquals(0, signer.releaseReader());
        // After a second release, calls fail with a different code, 0xE0120040, until openCard
        // runs again.
        assertEquals(0xE0120040L, signer.getBasicInfo(new CardInfo()));
        assertEquals(0, signer.openCard());
        assertEquals(0, signer.getBasicInfo(new CardInfo()));
    }

    @Test
    public void basicInfoAndCardInfo() {
        CardSigner signer = connect(rsaCard);
        CardInfo info = new CardInfo();
        assertEquals(0, signer.getBasicInfo(info));
        assertArrayEquals(rsaCard.cardId, info.cardId);
        assertEquals(0x0101, info.fileSystem);
        assertEquals(1, info.userAsymAlg);
        VerifyResult usable = new VerifyResult();
        assertEquals(0, signer.getCardInfo(usable));
        assertTrue(usable.verified);
    }

    @Test
    public void cardStatus() {
        CardStatusInfo status = new CardStatusInfo();
        assertEquals(0, connect(sm2Card).getCardStatus(status));
        // These are compared as the strings the status objects give, not as numbers.
        assertEquals("0200", status.version.toString());
        assertEquals("01", status.cardType.getCode());
        assertEquals("77", status.chipCode.getCode());
    }

    @Test
    public void cardLifeState() {
        assertEquals(0, connect(rsaCard).getCardLifeState());
    }

    @Test
    public void supportedHashAndSignAlgs() {
        HashAlgList hashes = new HashAlgList();
        CardSigner signer = connect(rsaCard);
        assertEquals(0, signer.getSupportedHashAlgs(hashes));
        // Order matters, because assertEquals on lists compares element by element.
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3), hashes.algs);
        SignAlgList signs = new SignAlgList();
        assertEquals(0, signer.getSupportedSignAlgs(signs));
        // The sign algorithms follow the card's key: the RSA card lists only SHA1withRSA and the
        // SM2 card only SM3withSM2.
        assertEquals(Arrays.asList(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA), signs.algs);
        signs = new SignAlgList();
        assertEquals(0, connect(sm2Card).getSupportedSignAlgs(signs));
        assertEquals(Arrays.asList(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2), signs.algs);
    }

    @Test
    public void verifyPinThenWrongPinShowsRetriesLeft() {
        CardSigner signer = connect(rsaCard);
        PinResult result = new PinResult();
        assertEquals(0, signer.verifyPin(StandInCard.PIN, result));
        assertEquals(0xE01063C2L, signer.verifyPin("654321", result));
        // A wrong PIN returns 0xE01063C2, sets retryNum to 2 and leaves isLock false; the right
        // PIN still works afterwards.
        assertEquals(2, result.retryNum);
        assertFalse(result.isLock);
        assertEquals(0, signer.verifyPin(StandInCard.PIN, result));
    }

    @Test
    public void verifyPinRetriesWithThePlainPinWhenTheCardRefusesTheSm4Proof() throws Exception {
        StandInCard card = new StandInCard(true) {
            @Override
            public byte[] transmit(byte[] apdu) {
                // Answers 6A 86 to every APDU with INS 0x20 and P1 1 and passes all others to the
                // real card; verifyPin must still return 0, so CardSigner has to finish the check
                // with an APDU that this override lets through.
                return apdu[1] == 0x20 && apdu[2] == 1 ? new byte[]{0x6A, (byte) 0x86} : super.transmit(apdu);
            }
        };
        assertEquals(0, connect(card).verifyPin(StandInCard.PIN, new PinResult()));
    }

    @Test
    public void changePin() {
        CardSigner signer = connect(rsaCard);
        PinResult result = new PinResult();
        assertEquals(0, signer.changePin(StandInCard.PIN, "24680", result));
        assertEquals(0, signer.verifyPin("24680", result));
        // Setting the PIN back leaves the shared rsaCard with StandInCard.PIN at the end of the
        // test.
        assertEquals(0, signer.changePin("24680", StandInCard.PIN, result));
    }

    @Test
    public void changePinOverSm4OnTheSm2Card() throws Exception {
        // A new SM2 card keeps this test's PIN changes away from the shared sm2Card.
        CardSigner signer = connect(new StandInCard(true));
        PinResult result = new PinResult();
        assertEquals(0xE01063C2L, signer.changePin("654321", "24680", result));
        assertEquals(2, result.retryNum);
        assertEquals(0, signer.changePin(StandInCard.PIN, "24680", result));
        assertEquals(0, signer.verifyPin("24680", result));
        // After the change the old PIN fails like any wrong PIN, with the same code as the wrong
        // old PIN above.
        assertEquals(0xE01063C2L, signer.verifyPin(StandInCard.PIN, result));
    }

    @Test
    public void pinRetryRangeAndPinState() {
        CardSigner signer = connect(rsaCard);
        PinRetryRange range = new PinRetryRange();
        assertEquals(0, signer.getPinRetryRange(range));
        assertEquals(4, range.min);
        assertEquals(12, range.max);
        assertEquals(0, signer.getPinState());
    }

    @Test
    public void random8And16() {
        CardSigner signer = connect(rsaCard);
        ApduBuffer random = new ApduBuffer();
        assertEquals(0, signer.getRandom(RandomLen.TEID_LENGTH_8, random));
        assertEquals(8, random.data.length);
        // The same ApduBuffer is reused, and its data is replaced, growing from 8 to 16 bytes.
        assertEquals(0, signer.getRandom(RandomLen.TEID_LENGTH_16, random));
        assertEquals(16, random.data.length);
    }

    HashResult hash(CardSigner signer, HashAlg alg, HashDataFrom from) {
        assertEquals(0, signer.beginHash(alg, from));
        // Calls go begin, then any number of updates, then finish; the digest arrives in
        // HashResult.data.
        assertEquals(0, signer.updateHash(Arrays.copyOf(MESSAGE, 40)));
        assertEquals(0, signer.updateHash(Arrays.copyOfRange(MESSAGE, 40, MESSAGE.length)));
        HashResult result = new HashResult();
        assertEquals(0, signer.finishHash(result));
        return result;
    }

    @Test
    public void externalHash() throws Exception {
        CardSigner signer = connect(rsaCard);
        // External hashing must match the JCA digest of MESSAGE exactly, for both SHA-1 and
        // SHA-256.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE), hash(signer, HashAlg.TEID_ALG_SHA1, HashDataFrom.EXTERNAL).data);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MESSAGE), hash(signer, HashAlg.TEID_ALG_SHA256, HashDataFrom.EXTERNAL).data);
    }

    @Test
    public void cardHashStartsWithTheRandomFile() throws Exception {
        CardSigner signer = connect(rsaCard);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("stand-in random file".getBytes());
        // With EXTERNAL_AND_CARD the result equals SHA-1 over the fixed string first and MESSAGE
        // second, so the card's data is hashed ahead of the caller's.
        assertArrayEquals(sha1.digest(MESSAGE), hash(signer, HashAlg.TEID_ALG_SHA1, HashDataFrom.EXTERNAL_AND_CARD).data);
    }

    SignResult sign(CardSigner signer, TeIDSignAlg alg, boolean useCertSN) {
        // The PIN is verified first because signing without it fails at finishSign, as
        // cardRefusesSigningWithoutPinAndLocksAfterTheLastTry shows.
        assertEquals(0, signer.verifyPin(StandInCard.PIN, new PinResult()));
        assertEquals(0, signer.startSigning(alg, HashDataFrom.EXTERNAL, useCertSN));
        assertEquals(0, signer.updateSigning(MESSAGE));
        SignResult signature = new SignResult();
        assertEquals(0, signer.finishSign(signature));
        return signature;
    }

    boolean verify(CardSigner signer, SignResult signature, boolean useCertSN) {
        // Verification runs on the card through beginSign, updateSign and finishVerify, with the
        // same useCertSN choice that was used to make the signature.
        assertEquals(0, signer.beginSign(signature, HashDataFrom.EXTERNAL, useCertSN));
        assertEquals(0, signer.updateSign(MESSAGE));
        VerifyResult result = new VerifyResult();
        assertEquals(0, signer.finishVerify(result));
        return result.verified;
    }

    @Test
    public void signAndVerifySha1WithRsa() throws Exception {
        CardSigner signer = connect(rsaCard);
        SignResult signature = sign(signer, TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA, false);
        assertEquals(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA, signature.alg);
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(rsaCard.rsaPublicKey());
        check.update(MESSAGE);
        assertTrue(check.verify(signature.data));
        assertTrue(verify(signer, signature, false));
        // Flipping the lowest bit of byte 100 must make the card's check fail, while the untouched
        // signature passed both checks.
        signature.data[100] ^= 1;
        assertFalse(verify(signer, signature, false));
    }

    boolean sm2Verifies(byte[] id, byte[] signature) {
        // PlainDSAEncoding expects the signature as fixed-length r followed by s, and the SM2 user
        // ID given here goes into the SM3 hash, so it must match the id used when signing.
        SM2Signer check = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        check.init(false, new ParametersWithID(new ECPublicKeyParameters(sm2Card.sm2PublicKey(), sm2Card.domain()), id));
        check.update(MESSAGE, 0, MESSAGE.length);
        return check.verifySignature(signature);
    }

    @Test
    public void signAndVerifySm3WithSm2() {
        CardSigner signer = connect(sm2Card);
        SignResult signature = sign(signer, TeIDSignAlg.TEID_ALG_SM3_WITH_SM2, false);
        assertEquals(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2, signature.alg);
        // With useCertSN false the card's cardId serves as the SM2 user ID.
        assertTrue(sm2Verifies(sm2Card.cardId, signature.data));
        assertTrue(verify(signer, signature, false));
        signature.data[40] ^= 1;
        assertFalse(verify(signer, signature, false));
    }

    @Test
    public void signPublicKeyAndItsCertificate() {
        CardSigner signer = connect(rsaCard);
        ApduBuffer certificate = new ApduBuffer();
        assertEquals(0, signer.getSignPublicKey(certificate));
        // getSignPublicKey returns the whole certificate, which must equal the card's certificate
        // bytes.
        assertArrayEquals(rsaCard.certificate, certificate.data);
        TeIDCertInfo info = new TeIDCertInfo();
        assertEquals(0, signer.getSignPublicKeyByCert(info));
        assertEquals("Stand-in Citizen", info.getSubject());
        assertEquals("Stand-in eID CA", info.getIssuer());
        assertEquals("v3", info.getVersion());
        assertEquals("SHA1withRSA", info.getSigAlgName());
    }

    @Test
    public void financialInfoAndBankNo() {
        CardSigner signer = connect(rsaCard);
        FinancialCardInfo info = new FinancialCardInfo();
        assertEquals(0, signer.getFinancialInfo(info));
        assertTrue(info.isDetected());
        assertEquals(FinancialCardInfo.CardType.TYPE_DEBIT_CARD, info.getCardType());
        StringResult number = new StringResult();
        assertEquals(0, signer.getBankNo(number));
        assertEquals(StandInCard.BANK_NO, number.data);
    }

    @Test
    public void cardUidAndVersion() {
        assertEquals(0, connect(rsaCard).getCardUid());
        assertEquals("1.0.6.13", CardSigner.getVersion());
    }

    @Test
    public void cardRefusesSigningWithoutPinAndLocksAfterTheLastTry() throws Exception {
        // A fresh RSA card takes the failed signing and the lock, so the shared rsaCard keeps a
        // usable PIN.
        CardSigner signer = connect(new StandInCard(false));
        assertEquals(0, signer.startSigning(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA, HashDataFrom.EXTERNAL, false));
        assertEquals(0, signer.updateSigning(MESSAGE));
        // Starting and updating succeed without a PIN; only finishSign reports the refusal, with
        // 0xE0106982.
        assertEquals(0xE0106982L, signer.finishSign(new SignResult()));
        PinResult result = new PinResult();
        signer.verifyPin("000000", result);
        signer.verifyPin("000000", result);
        // The third wrong PIN in a row returns 0xE0106983 and sets isLock, and the right PIN then
        // gets the same code.
        assertEquals(0xE0106983L, signer.verifyPin("000000", result));
        assertTrue(result.isLock);
        assertEquals(0xE0106983L, signer.verifyPin(StandInCard.PIN, result));
    }

    @Test
    public void sm4SuiteCardGivesSixteenByteRandomsOnly() {
        CardSigner signer = connect(sm2Card);
        ApduBuffer random = new ApduBuffer();
        assertEquals(0, signer.getRandom(RandomLen.TEID_LENGTH_16, random));
        assertEquals(16, random.data.length);
        // The SM2 card gives 16-byte randoms but answers an 8-byte request with 0xE0110052.
        assertEquals(0xE0110052L, signer.getRandom(RandomLen.TEID_LENGTH_8, random));
    }

    @Test
    public void sm2SignatureWithTheCertificateSerialAsId() {
        CardSigner signer = connect(sm2Card);
        TeIDCertInfo info = new TeIDCertInfo();
        assertEquals(0, signer.getSignPublicKeyByCert(info));
        // TEID_ALG_AUTO with useCertSN true must produce an SM2 signature whose user ID is the
        // bytes of the certificate serial string from getSignPublicKeyByCert.
        SignResult signature = sign(signer, TeIDSignAlg.TEID_ALG_AUTO, true);
        assertTrue(sm2Verifies(info.getSN().getBytes(), signature.data));
        assertTrue(verify(signer, signature, true));
    }
}
