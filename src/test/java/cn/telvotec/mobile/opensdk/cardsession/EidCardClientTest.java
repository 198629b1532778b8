/*
 * Runs EidCardClient against StandInCard through StandInCardReader and checks each call's status
 * code, 0 on success or a fixed nonzero code otherwise. Most tests also check what comes back,
 * either against the card's own keys and certificates or against JCA and Bouncy Castle output.
 * Tests build a client with connect or connectWithPin, and some first rewrite card files with raw
 * APDUs through update. Others wrap the reader in an anonymous subclass whose sendApdu refuses or
 * fakes chosen commands. resetSession is called where an assertion must see what the card now
 * holds rather than what the client kept, and one test drives EidCardCommands with no client at
 * all.
 */
package cn.telvotec.mobile.opensdk.cardsession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.telvotec.mobile.opensdk.b.g.c.card.EidCardCommands;
import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ContainerInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PublicKeyInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataInfo;
import cn.telvotec.mobile.opensdk.defines.ApduBuffer;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntValue;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.stubs.card.StandInCard;
import cn.telvotec.stubs.card.StandInCardReader;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** EidCardClient's own jobs beyond CardSigner, through the store and EidCardCommands, on the stand-in card. */
public class EidCardClientTest {
    /**
     * The container's name as bytes; importCertificate also gets it for its other two name
     * arguments.
     */
    static final byte[] NAME = StandInCard.CONTAINER.getBytes();
    /**
     * A 16-byte value used as a 3DES and SM4 key, as plaintext for cryptData and signData, and
     * widened to 24 bytes as an AES key.
     */
    static final byte[] KEY = ByteUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");

    /** A client on a fresh card, its session reset so no table of an earlier card stays. */
    static EidCardClient connect(StandInCard card) {
        EidCardClient client = new EidCardClient();
        assertEquals(0, client.connectReader(new StandInCardReader(card), 0L));
        assertEquals(0, client.resetSession());
        return client;
    }

    /**
     * Connects and then verifies the user PIN, for the tests that generate keys, sign or decrypt.
     */
    static EidCardClient connectWithPin(StandInCard card) {
        EidCardClient client = connect(card);
        assertEquals(0, client.verifyPin(RoleType.TEID_ROLE_USER, StandInCard.PIN, new PinResult(), 0));
        return client;
    }

    /**
     * Reference SM4 in ECB mode, one 16-byte block per loop step; data length must be a multiple
     * of 16, since processBlock always reads a full block and a short tail would throw.
     */
    static byte[] sm4(byte[] key, byte[] data) {
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) sm4.processBlock(data, i, out, i);
        return out;
    }

    @Test
    public void listContainersAndContainerInfo() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        // Eight 40-byte name slots. The test checks that slot 0 holds the name and slot 1 still
        // starts with a zero byte, so a single name was written.
        byte[][] names = new byte[8][40];
        assertEquals(0, client.listContainers(names, 0));
        assertArrayEquals(NAME, Arrays.copyOf(names[0], NAME.length));
        assertEquals(0, names[1][0]);
        ContainerInfo info = new ContainerInfo();
        assertEquals(0, client.getContainerInfo(NAME, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, info.signAlg);
        // The container reports a sign algorithm but no exchange algorithm.
        assertNull(info.exchangeAlg);
    }

    @Test
    public void generateKeyPair() throws Exception {
        StandInCard card = new StandInCard(false);
        EidCardClient client = connectWithPin(card);
        // The modulus before generation, kept to show that generateKeyPair replaced the key.
        byte[] before = ((RSAPublicKey) card.rsaPublicKey()).getModulus().toByteArray();
        assertEquals(0, client.generateKeyPair(NAME, KeyType.TEID_SIGN, AsymmetricAlg.TEID_ALG_RSA1024, 0));
        PublicKeyInfo key = new PublicKeyInfo();
        // importKey fills key with the container's sign public key as the card now holds it.
        assertEquals(0, client.importKey(NAME, KeyType.TEID_SIGN, key, 0));
        // RSA-1024 has a 128-byte modulus; the first 128 bytes are read as an unsigned number so a
        // leading bit of 1 doesn't make it negative.
        BigInteger modulus = new BigInteger(1, Arrays.copyOf(key.modulus, 128));
        assertEquals(((RSAPublicKey) card.rsaPublicKey()).getModulus(), modulus);
        assertFalse(Arrays.equals(before, modulus.toByteArray()));
    }

    @Test
    public void generateKeyPairOfAnotherAlgorithmRewritesTheContainerRecord() throws Exception {
        EidCardClient client = connectWithPin(new StandInCard(false));
        // Generating SM2 into the container that held RSA-1024 rewrites its record.
        assertEquals(0, client.generateKeyPair(NAME, KeyType.TEID_SIGN, AsymmetricAlg.TEID_ALG_SM2, 0));
        // Resetting forces getContainerInfo to read the record from the card, so the SM2 check is
        // on the card's data and not on a value the client kept.
        assertEquals(0, client.resetSession());
        ContainerInfo info = new ContainerInfo();
        assertEquals(0, client.getContainerInfo(NAME, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_SM2, info.signAlg);
        assertNull(info.exchangeAlg);
        assertEquals(1, info.attributes);
    }

    /** Lays out the card's files as an issuer may: SELECT the file, UPDATE BINARY at the offset. */
    static void update(StandInCard card, int fid, int offset, byte[] data) {
        // SELECT by file ID: CLA 0, INS A4, P1 P2 0, Lc 2, then the ID high byte first, e.g.
        // 0x0FFF goes out as 0F FF.
        card.transmit(new byte[]{0, (byte) 0xA4, 0, 0, 2, (byte) (fid >> 8), (byte) fid});
        // UPDATE BINARY puts the offset in P1 P2 and the data length in Lc; the byte cast means
        // data longer than 255 bytes would wrap.
        card.transmit(org.bouncycastle.util.Arrays.concatenate(
                new byte[]{0, (byte) 0xD6, (byte) (offset >> 8), (byte) offset, (byte) data.length}, data));
    }

    @Test
    public void containerInfoReadsBackAfterGenerateKeyPairInTheSameSession() throws Exception {
        EidCardClient client = connectWithPin(new StandInCard(false));
        // Unlike the test above, no resetSession comes between generation and reading, so the
        // client's own view of the container must already show SM2.
        assertEquals(0, client.generateKeyPair(NAME, KeyType.TEID_SIGN, AsymmetricAlg.TEID_ALG_SM2, 0));
        ContainerInfo info = new ContainerInfo();
        assertEquals(0, client.getContainerInfo(NAME, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_SM2, info.signAlg);
    }

    @Test
    public void generateKeyPairWithEverySlotOfTheAlgorithmUsed() throws Exception {
        StandInCard card = new StandInCard(false);
        update(card, 0x0FFF, 52, new byte[2]);      // the container has no sign public key file; the one slot is used
        EidCardClient client = connectWithPin(card);
        // With the slot taken the call returns 0xE011000D, the same code exportContainer gives
        // below for a key type the container lacks.
        assertEquals(0xE011000DL, client.generateKeyPair(NAME, KeyType.TEID_SIGN, AsymmetricAlg.TEID_ALG_RSA1024, 0));
    }

    @Test
    public void containerFoundInASlotAboveTheContainerCount() throws Exception {
        StandInCard card = new StandInCard(false);
        // Selects the container file 0FFF, as update does, so the next READ BINARY reads it.
        card.transmit(ByteUtils.hexToBytes("00A40000020FFF"));
        // Keeps the first 60 bytes of the answer as one container record.
        byte[] record = Arrays.copyOf(card.transmit(ByteUtils.hexToBytes("00B000003C")), 60);
        update(card, 0x3001, 0, new byte[]{2});     // two slots, the container in slot 1 only
        // Writing the record at offset 60 copies it into the second 60-byte slot.
        update(card, 0x0FFF, 60, record);
        update(card, 0x0FFD, 0, new byte[]{2, 0});
        ContainerInfo info = new ContainerInfo();
        // The lookup must go past the count written above and still find the copied record in slot
        // 1.
        assertEquals(0, connect(card).getContainerInfo(NAME, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, info.signAlg);
    }

    /** A new RSA-1024 public key to import. */
    static PublicKeyInfo rsaPublicKey() throws Exception {
        // A fresh RSA-1024 key pair from JCA on each call, so every import writes a key the card
        // didn't hold.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey imported = (RSAPublicKey) generator.generateKeyPair().getPublic();
        PublicKeyInfo key = new PublicKeyInfo();
        key.alg = AsymmetricAlg.TEID_ALG_RSA1024;
        // asUnsignedByteArray gives exactly 128 bytes with no sign byte, left-padded with zeros;
        // the exponent gets 4 bytes, so 65537 becomes 00 01 00 01.
        System.arraycopy(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(128, imported.getModulus()), 0, key.modulus, 0, 128);
        System.arraycopy(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(4, imported.getPublicExponent()), 0, key.exponent, 0, 4);
        return key;
    }

    /**
     * Reads the sign public key back and requires both modulus and exponent to match what was
     * imported.
     */
    static void assertImported(EidCardClient client, PublicKeyInfo key) {
        PublicKeyInfo read = new PublicKeyInfo();
        assertEquals(0, client.importKey(NAME, KeyType.TEID_SIGN, read, 0));
        assertArrayEquals(key.modulus, read.modulus);
        assertArrayEquals(key.exponent, read.exponent);
    }

    @Test
    public void importPublicKeyUnderTheSessionKeysMac() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        SymmetricKeyHandle handle = new SymmetricKeyHandle();
        // A 3DES session key made from KEY; its handle goes into keyIndex so importPublicKey can
        // refer to it, with KEY also passed as the MAC key.
        assertEquals(0, client.createSymmetricKey(SymmetricAlg.TEID_ALG_3DES, KEY, null, KeyType.TEID_SIGN,
                EndianType.TEID_ENDIAN_LITTLE, handle, 0));
        PublicKeyInfo key = rsaPublicKey();
        key.keyIndex = (int) handle.handle;
        assertEquals(0, client.importPublicKey(NAME, KeyType.TEID_SIGN, key, true, KEY, 0));
        assertImported(client, key);
        // The same import with a key other than KEY fails with 0xE0106988.
        assertEquals(0xE0106988L, client.importPublicKey(NAME, KeyType.TEID_SIGN, key, true, new byte[16], 0));
    }

    @Test
    public void importPublicKeyWithoutASessionKey() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        PublicKeyInfo key = rsaPublicKey();
        // With false and no key, the import goes through without a session key.
        assertEquals(0, client.importPublicKey(NAME, KeyType.TEID_SIGN, key, false, null, 0));
        assertImported(client, key);
    }

    @Test
    public void cryptDataDecryptsWithThePrivateKey() throws Exception {
        EidCardClient client = connectWithPin(new StandInCard(false));
        byte[] encrypted = new byte[128];
        // Encrypting gives a 128-byte block, the RSA-1024 size. Decrypting into a KEY-sized buffer
        // must give KEY back.
        assertEquals(0, client.cryptData(NAME, true, KeyType.TEID_SIGN, KEY, encrypted, 0));
        byte[] decrypted = new byte[KEY.length];
        assertEquals(0, client.cryptData(NAME, false, KeyType.TEID_SIGN, encrypted, decrypted, 0));
        assertArrayEquals(KEY, decrypted);
    }

    @Test
    public void signDataVerifiesWithThePublicKey() throws Exception {
        // On StandInCard(true) the signature buffer is 64 bytes; on the StandInCard(false) card
        // below it is 128 bytes.
        EidCardClient client = connectWithPin(new StandInCard(true));
        byte[] e = MessageDigest.getInstance("SHA-256").digest(KEY);
        byte[] signature = new byte[64];
        assertEquals(0, client.signData(NAME, true, KeyType.TEID_SIGN, e, signature, 0));
        // To verify, the digest and the signature are passed as one array, the digest first.
        assertEquals(0, client.signData(NAME, false, KeyType.TEID_SIGN, org.bouncycastle.util.Arrays.concatenate(e, signature), new byte[64], 0));
        e[0] ^= 1;
        // Changing one bit of the digest makes the same signature fail with 0xE0106988.
        assertEquals(0xE0106988L, client.signData(NAME, false, KeyType.TEID_SIGN, org.bouncycastle.util.Arrays.concatenate(e, signature), new byte[64], 0));
        client = connectWithPin(new StandInCard(false));
        byte[] rsaSignature = new byte[128];
        // On the RSA card, KEY is signed as given, with no digest first, and verifying writes the
        // recovered data, which must equal KEY.
        assertEquals(0, client.signData(NAME, true, KeyType.TEID_SIGN, KEY, rsaSignature, 0));
        byte[] recovered = new byte[KEY.length];
        assertEquals(0, client.signData(NAME, false, KeyType.TEID_SIGN, rsaSignature, recovered, 0));
        assertArrayEquals(KEY, recovered);
    }

    @Test
    public void encryptAndDecryptDataWithTheContainersKey() throws Exception {
        EidCardClient client = connectWithPin(new StandInCard(false));
        // 20 bytes of plaintext go into a 128-byte encrypted buffer, and the decrypted buffer is
        // sized back to 20.
        byte[] data = "twenty bytes of data".getBytes();
        byte[] encrypted = new byte[128];
        assertEquals(0, client.encryptData(data, encrypted, 0));
        byte[] decrypted = new byte[data.length];
        assertEquals(0, client.decryptData(encrypted, decrypted, 0));
        assertArrayEquals(data, decrypted);
    }

    @Test
    public void exportSignedPublicKey() throws Exception {
        StandInCard card = new StandInCard(false);
        EidCardClient client = connectWithPin(card);
        PublicKeyInfo key = new PublicKeyInfo();
        byte[] signature = new byte[128];
        // The same NAME is passed for both container arguments, so the key is signed with its own
        // container's key.
        assertEquals(0, client.exportSignedPublicKey(NAME, NAME, key, HashAlg.TEID_ALG_SHA1,
                ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_SIGNED, signature, 0));
        RSAPublicKey cardKey = (RSAPublicKey) card.rsaPublicKey();
        // The exported modulus and exponent must be the card's own RSA public key.
        assertEquals(cardKey.getModulus(), new BigInteger(1, Arrays.copyOf(key.modulus, 128)));
        assertEquals(cardKey.getPublicExponent(), new BigInteger(1, key.exponent));
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(cardKey);
        // The signed message is the 128 modulus bytes followed by the whole exponent array,
        // checked as SHA1withRSA under the card's key.
        check.update(Arrays.copyOf(key.modulus, 128));
        check.update(key.exponent);
        assertTrue(check.verify(signature));
    }

    @Test
    public void importCertificateOverSeveralBlocks() throws Exception {
        StandInCard card = new StandInCard(true);
        EidCardClient client = connect(card);
        byte[] certificate = card.certificate("CN=Renewed Citizen with a subject long enough,O=Stand-in,C=CN");
        // The long subject makes the certificate longer than 248 bytes, so the import runs over
        // several blocks, as the test name says.
        assertTrue(certificate.length > 248);
        byte[] forged = certificate.clone();
        forged[forged.length - 1] ^= 1;
        // A certificate with its last byte changed is refused with 0xE0106988 before the real one
        // is imported.
        assertEquals(0xE0106988L, client.importCertificate(NAME, NAME, NAME, HashAlg.TEID_ALG_SM3, forged, 0));
        assertEquals(0, client.importCertificate(NAME, NAME, NAME, HashAlg.TEID_ALG_SM3, certificate, 0));
        // Resetting makes exportContainer read the stored certificate back from the card.
        assertEquals(0, client.resetSession());
        ApduBuffer stored = new ApduBuffer();
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        assertArrayEquals(certificate, stored.data);
    }

    @Test
    public void exportContainerGivesTheAskedKeyTypeTheWrittenCertificateAndTheNewCardsOwn() throws Exception {
        StandInCard card = new StandInCard(true);
        EidCardClient client = connect(card);
        ApduBuffer stored = new ApduBuffer();
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        assertArrayEquals(card.certificate, stored.data);
        // The container has no exchange key. The next call shows that this failure leaves the
        // client able to export the sign certificate.
        assertEquals(0xE011000DL, client.exportContainer(NAME, KeyType.TEID_KEY_EXCHANGE, stored, 0));
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        byte[] renewed = card.certificate("CN=Renewed Citizen,C=CN");
        assertEquals(0, client.importCertificate(NAME, NAME, NAME, HashAlg.TEID_ALG_SM3, renewed, 0));
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        assertArrayEquals(renewed, stored.data);
        StandInCard next = new StandInCard(false);
        // Connecting to another card, with no resetSession, must drop everything kept from the
        // first card, so export and container info come from the new card.
        assertEquals(0, client.connectReader(new StandInCardReader(next), 0L));
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        assertArrayEquals(next.certificate, stored.data);
        ContainerInfo info = new ContainerInfo();
        assertEquals(0, client.getContainerInfo(NAME, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, info.signAlg);
    }

    @Test
    public void exportContainerReadsTheCertificateAgainAfterAn86Status() throws Exception {
        StandInCard card = new StandInCard(false);
        // A one-element array, so the anonymous reader can set the flag from inside sendApdu.
        boolean[] refused = {false};
        EidCardClient client = new EidCardClient();
        assertEquals(0, client.connectReader(new StandInCardReader(card) {
            @Override
            public long sendApdu(byte[] apdu, ApduBuffer resp, ApduBuffer sw) {
                // Everything passes to the card except the first command with INS B0 and fifth
                // byte F0.
                if (apdu[1] != (byte) 0xB0 || apdu[4] != (byte) 0xF0 || refused[0]) return super.sendApdu(apdu, resp, sw);
                refused[0] = true;      // the first block of the certificate, once
                resp.data = new byte[0];
                // The answer is status 6A86 with no data, and the client must still return the
                // full certificate afterwards.
                sw.data = new byte[]{0x6A, (byte) 0x86};
                return 0;
            }
        }, 0L));
        assertEquals(0, client.resetSession());
        ApduBuffer stored = new ApduBuffer();
        assertEquals(0, client.exportContainer(NAME, KeyType.TEID_SIGN, stored, 0));
        // Proves the override matched a real command, so the test did exercise the refusal.
        assertTrue(refused[0]);
        assertArrayEquals(card.certificate, stored.data);
    }

    @Test
    public void readCertInfoWithACommaInsideTheSubjectsName() throws Exception {
        // Security.setProperty is JVM-wide, so pointing cert.provider.x509v1 at X509V1CertImpl
        // also holds for later tests in the same JVM.
        java.security.Security.setProperty("cert.provider.x509v1", "cn.telvotec.stubs.cert.X509V1CertImpl");
        StandInCard card = new StandInCard(true);
        EidCardClient client = connect(card);
        byte[] certificate = card.certificate("CN=Doe\\, John,O=Stand-in,C=CN");
        assertEquals(0, client.importCertificate(NAME, NAME, NAME, HashAlg.TEID_ALG_SM3, certificate, 0));
        TeIDCertInfo info = new TeIDCertInfo();
        assertEquals(0, client.readCertInfo(NAME, KeyType.TEID_SIGN, info, 0));
        // The escaped comma stays inside the name: getSubject gives the common name alone, quoted
        // and without the backslash.
        assertEquals("\"Doe, John\"", info.getSubject());
    }

    @Test
    public void writtenUserDataReadsBack() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        byte[] data = "user data".getBytes();
        assertEquals(0, client.writeUserData(UserDataFileID.TEID_FID_RANDOM_FILE, data, 0));
        UserDataInfo info = new UserDataInfo();
        // The length is set before reading, to ask for as many bytes as were written.
        info.length = data.length;
        assertEquals(0, client.readUserDataInfo(UserDataFileID.TEID_FID_RANDOM_FILE, info, 0));
        assertArrayEquals(data, ByteUtils.listToBytes(info.data));
    }

    @Test
    public void pinRetryCountIsNotSupportedOnTheEidCard() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        // getPinRetryCount returns 0xE0100002 on this card instead of a count.
        assertEquals(0xE0100002L, client.getPinRetryCount(RoleType.TEID_ROLE_USER, new IntValue(), 0));
    }

    @Test
    public void hashDataWithOutputOnTheCard() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        // 100 bytes is more than one 64-byte SHA-256 block, so the digest covers more than one
        // block.
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 0x5A);
        ApduBuffer digest = new ApduBuffer();
        assertEquals(0, client.hashDataWithOutput(HashAlg.TEID_ALG_SHA256, data, digest, 0));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.data);
    }

    @Test
    public void transmitApduReturnsTheStatusAsError() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        ApduBuffer response = new ApduBuffer();
        ApduBuffer status = new ApduBuffer();
        // GET CHALLENGE for 8 bytes must succeed and return exactly 8 bytes.
        assertEquals(0, client.transmitApdu(ByteUtils.hexToBytes("0084000008"), response, status, 0));
        assertEquals(8, response.data.length);
        // Selecting a file the card lacks gives status 6A82, which comes back folded into the code
        // as 0xE0106A82.
        assertEquals(0xE0106A82L, client.transmitApdu(ByteUtils.hexToBytes("00A40000027777"), response, status, 0));
    }

    @Test
    public void readDataFileAuthenticatesToTheCard() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        ApduBuffer challenge = new ApduBuffer();
        // The card's 16-byte random is the challenge, and readDataFile expects it encrypted with
        // SM4 under EXTERNAL_KEY.
        assertEquals(0, client.generateRandom(RandomLen.TEID_LENGTH_16, challenge, 0));
        // A response not computed from the challenge is refused with 0xE0106300.
        assertEquals(0xE0106300L, client.readDataFile(new byte[16], 0));
        assertEquals(0, client.readDataFile(sm4(StandInCard.EXTERNAL_KEY, challenge.data), 0));
    }

    @Test
    public void symmetricKeyEncryptsAndDecryptsBack() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        SymmetricKeyHandle handle = new SymmetricKeyHandle();
        assertEquals(0, client.createSymmetricKey(SymmetricAlg.TEID_ALG_SM4, KEY, null, KeyType.TEID_SIGN,
                EndianType.TEID_ENDIAN_LITTLE, handle, 0));
        ArrayList<Byte> exported = new ArrayList<>();
        // setSessionKey hands the key bytes back, and they must equal KEY.
        assertEquals(0, client.setSessionKey(handle, exported, 0));
        assertArrayEquals(KEY, ByteUtils.listToBytes(exported));
        byte[] plain = "thirty-two bytes, two SM4 blocks".getBytes();
        ArrayList<Byte> encrypted = new ArrayList<>();
        // 32 bytes are exactly two SM4 blocks, so ECB needs no padding and must match the
        // reference sm4 byte for byte.
        assertEquals(0, client.encryptBlock(handle, SymmetricAlgMode.TEID_ALG_MODE_ECB, null, plain, encrypted, 0));
        assertArrayEquals(sm4(KEY, plain), ByteUtils.listToBytes(encrypted));
        ArrayList<Byte> decrypted = new ArrayList<>();
        assertEquals(0, client.decryptBlock(handle, SymmetricAlgMode.TEID_ALG_MODE_ECB, null, ByteUtils.listToBytes(encrypted), decrypted, 0));
        assertArrayEquals(plain, ByteUtils.listToBytes(decrypted));
        assertEquals(0, client.closeKeyHandle(handle));
        // After closeKeyHandle, the handle is refused with 0xE011000A.
        assertEquals(0xE011000AL, client.encryptBlock(handle, SymmetricAlgMode.TEID_ALG_MODE_ECB, null, plain, encrypted, 0));
    }

    @Test
    public void sm4CbcEncryptsAndDecryptsBack() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        SymmetricKeyHandle handle = new SymmetricKeyHandle();
        assertEquals(0, client.createSymmetricKey(SymmetricAlg.TEID_ALG_SM4, KEY, null, KeyType.TEID_SIGN,
                EndianType.TEID_ENDIAN_LITTLE, handle, 0));
        byte[] iv = ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] plain = "forty-eight bytes: three SM4 blocks in CBC mode.".getBytes();
        ArrayList<Byte> encrypted = new ArrayList<>();
        assertEquals(0, client.encryptBlock(handle, SymmetricAlgMode.TEID_ALG_MODE_CBC, iv, plain, encrypted, 0));
        byte[] first = new byte[16];
        // In CBC the first ciphertext block is SM4 of plaintext XOR IV; only this block is checked
        // against the reference, and the round trip covers the rest.
        for (int i = 0; i < 16; i++) first[i] = (byte) (plain[i] ^ iv[i]);
        assertArrayEquals(sm4(KEY, first), Arrays.copyOf(ByteUtils.listToBytes(encrypted), 16));
        ArrayList<Byte> decrypted = new ArrayList<>();
        assertEquals(0, client.decryptBlock(handle, SymmetricAlgMode.TEID_ALG_MODE_CBC, iv, ByteUtils.listToBytes(encrypted), decrypted, 0));
        assertArrayEquals(plain, ByteUtils.listToBytes(decrypted));
    }

    @Test
    public void cardCommandsEncryptAndDecryptAesInSixteenByteBlocks() throws Exception {
        // EidCardCommands runs straight on a reader, with no client, connect or session reset.
        EidCardCommands commands = new EidCardCommands(new StandInCardReader(new StandInCard(false)));
        // KEY padded with eight zero bytes to 24, an AES-192 key.
        byte[] key = Arrays.copyOf(KEY, 24);
        IntValue slot = new IntValue();
        assertEquals(0, commands.loadSessionKey(ByteUtils.toByteList(key), SymmetricAlg.TEID_ALG_AES, 0,
                EndianType.TEID_ENDIAN_LITTLE, slot, AsymmetricAlg.TEID_ALG_RSA1024));
        byte[] plain = "thirty-two bytes, two AES blocks".getBytes();
        ArrayList<Byte> encrypted = new ArrayList<>();
        assertEquals(0, commands.symmetricEncrypt(slot.value, SymmetricAlgMode.TEID_ALG_MODE_ECB, null,
                SymmetricAlg.TEID_ALG_AES, ByteUtils.toByteList(plain), encrypted));
        // JCA AES in ECB with no padding is the reference; 32 bytes are two 16-byte blocks.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(aes.doFinal(plain), ByteUtils.listToBytes(encrypted));
        ArrayList<Byte> decrypted = new ArrayList<>();
        assertEquals(0, commands.symmetricDecrypt(slot.value, SymmetricAlgMode.TEID_ALG_MODE_ECB, null,
                SymmetricAlg.TEID_ALG_AES, encrypted, decrypted));
        assertArrayEquals(plain, ByteUtils.listToBytes(decrypted));
    }

    @Test
    public void queryStateDeviceInfoCardInfoAndResetSession() throws Exception {
        EidCardClient client = connect(new StandInCard(false));
        assertEquals(0, client.queryState(0));
        assertEquals(0, client.queryDeviceInfo(0));
        assertEquals(0, client.queryCardInfo(0));
        assertEquals(0, client.resetSession());
    }

    /** A client on a debit card whose READ RECORD answers record1 (SFI 1) and record2 (SFI 3), in hex. */
    static EidCardClient bankCard(String record1, String record2) throws Exception {
        EidCardClient client = new EidCardClient();
        assertEquals(0, client.connectReader(new StandInCardReader(new StandInCard(false)) {
            @Override
            public long sendApdu(byte[] apdu, ApduBuffer resp, ApduBuffer sw) {
                // Only READ RECORD (INS B2) is faked. P2 is SFI times 8 plus 4, so 0x0C is SFI 1
                // and gets record1, and any other P2 gets record2.
                if (apdu[1] != (byte) 0xB2) return super.sendApdu(apdu, resp, sw);
                resp.data = ByteUtils.hexToBytes(apdu[3] == 0x0C ? record1 : record2);
                sw.data = new byte[]{(byte) 0x90, 0};
                return 0;
            }
        }, 0L));
        return client;
    }

    @Test
    public void readBankCardNoTakesTagsAtByteBoundariesWithinTheRecord() throws Exception {
        // Track 2 data: the card number, then a D separator, more digits, and an F that fills out
        // the last byte.
        String track2 = StandInCard.BANK_NO + "D30122010000000000F";
        StringResult number = new StringResult();
        // 9F45 02 0570: "57" at an odd hex offset before the track 2 tag
        assertEquals(0, bankCard("701A9F45020570" + "5713" + track2, "7000").readBankCardNo(number, 0));
        assertEquals(StandInCard.BANK_NO, number.data);
        // no track 2; 9F45 02 05A0: "5A" at an odd hex offset before the card number tag
        assertEquals(0, bankCard("7000", "70119F450205A0" + "5A0A" + StandInCard.BANK_NO + "F").readBankCardNo(number, 0));
        assertEquals(StandInCard.BANK_NO, number.data);
        // tags declaring more bytes than the record holds: no number, no crash
        bankCard("7005571362220212", "7000").readBankCardNo(number, 0);
        assertEquals("", number.data);
        // 5A declares 0x0A, 10 bytes, yet the record ends first, and again no number is returned.
        bankCard("7000", "70045A0A62220212").readBankCardNo(number, 0);
        assertEquals("", number.data);
    }
}
