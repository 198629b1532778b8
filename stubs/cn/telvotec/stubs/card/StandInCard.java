// Stand-in for the citizen's eID card (a device): its files, keys and PIN, answering the APDUs the
// SDK sends with results computed from the command and its keys. Plus a debit-card application.
package cn.telvotec.stubs.card;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class StandInCard {
    public static final String PIN = "123456";
    public static final String CONTAINER = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
    public static final String BANK_NO = "6222021234567890123";
    static final byte[] EID_AID = hex("A000000003454944");
    static final int CERT = 0x1011, PRIVATE_KEY = 0x1012, PUBLIC_KEY = 0x1013, MAX_TRIES = 3;

    public final boolean sm2;
    /** The certificate of the signing key (DER), as stored in file 1011. */
    public final byte[] certificate;
    public final byte[] cardId = hex("0123456789ABCDEF");
    final Map<Integer, byte[]> files = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
    /** Private keys by key file: RSAPrivateKey or the SM2 scalar (BigInteger). */
    final Map<Integer, Object> privateKeys = new HashMap<>();
    /** Session keys by slot: algorithm code (P1 of 80 4A) and key. */
    final Map<Integer, byte[]> sessionKeys = new HashMap<>();
    final Map<Integer, Integer> sessionAlgs = new HashMap<>();
    /** The key of EXTERNAL AUTHENTICATE: SM4 over the last 16-byte challenge. */
    public static final byte[] EXTERNAL_KEY = hex("00112233445566778899AABBCCDDEEFF");
    KeyPair rsa;
    BigInteger sm2d;
    ECPoint sm2q;
    BlockCipher chain;
    byte[] exported;
    ByteArrayOutputStream certificateIn;
    byte[] certificateFiles;
    String app = "";
    int current = -1;
    byte[] pin = hex(PIN);
    int tries = MAX_TRIES;
    boolean verified;
    byte[] challenge = new byte[0];
    Digest hash;

    /** An RSA-1024 card with plain PIN verification, or an SM2 card whose PIN is verified over SM4. */
    public StandInCard(boolean sm2) throws Exception {
        this.sm2 = sm2;
        byte[] info = new byte[64];
        info[1] = 1;                        // version
        System.arraycopy(cardId, 0, info, 8, 8);
        info[16] = 7;                       // hash items: SHA1 | SHA256 | SM3
        info[22] = MAX_TRIES;
        info[23] = 1;                       // containers
        info[24] = 0x01;                    // file system 1.01
        info[25] = 0x01;
        info[26] = (byte) (sm2 ? 2 : 1);    // user key: SM2 or RSA
        files.put(0x4000, info);
        files.put(0x3000, "stand-in random file".getBytes());
        files.put(0x3001, new byte[]{1});
        byte[] index = new byte[24];        // slot 0 of the key lists in use: RSA1024 at 0, 2, 4; SM2 at 12, 14, 16
        for (int i = sm2 ? 12 : 0; i < (sm2 ? 18 : 6); i += 2) index[i] = 1;
        files.put(0x0FFE, index);
        files.put(0x0FFD, new byte[]{1, 0});
        byte[] keyInfo = new byte[60];
        System.arraycopy(CONTAINER.getBytes(), 0, keyInfo, 0, CONTAINER.length());
        keyInfo[41] = (byte) (sm2 ? 0x04 : 0x01);
        keyInfo[56] = 1;                    // attributes
        int[] signFiles = {CERT, PRIVATE_KEY, PUBLIC_KEY};
        for (int i = 0; i < 3; i++) {
            keyInfo[48 + 2 * i] = (byte) signFiles[i];
            keyInfo[49 + 2 * i] = (byte) (signFiles[i] >> 8);
        }
        files.put(0x0FFF, keyInfo);
        generateKeyPair(sm2, PUBLIC_KEY, PRIVATE_KEY);
        certificate = certificate("CN=Stand-in Citizen,C=CN");
        files.put(CERT, certificate);
    }

    /** A new RSA-1024 or SM2 key pair; the public key goes to its file (2 bytes, then modulus and exponent, or X||Y). */
    private void generateKeyPair(boolean sm2Key, int publicFile, int privateFile) throws Exception {
        if (sm2Key) {
            sm2d = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), random);
            sm2q = curve.getG().multiply(sm2d).normalize();
            privateKeys.put(privateFile, sm2d);
            files.put(publicFile, concat(new byte[2], Arrays.copyOfRange(sm2q.getEncoded(false), 1, 65)));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            privateKeys.put(privateFile, rsa.getPrivate());
            files.put(publicFile, concat(new byte[2], BigIntegers.asUnsignedByteArray(128, pub.getModulus()),
                    BigIntegers.asUnsignedByteArray(4, pub.getPublicExponent())));
        }
        files.put(privateFile, new byte[0]);
    }

    /** A certificate of the current key pair, signed by it (what a CA would issue for the card's key). */
    public byte[] certificate(String subject) throws Exception {
        AlgorithmIdentifier sigAlg;
        SubjectPublicKeyInfo keyInfoDer;
        if (sm2) {
            sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            // The key is named by the SM2 OID alone: the JDK host can't read sm2p256v1 curve parameters.
            keyInfoDer = new SubjectPublicKeyInfo(new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1), sm2q.getEncoded(false));
        } else {
            sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
            keyInfoDer = SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded());
        }
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, random)));
        tbs.setSignature(sigAlg);
        tbs.setIssuer(new X500Name("CN=Stand-in eID CA,O=Stand-in,C=CN"));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
        tbs.setSubjectPublicKeyInfo(keyInfoDer);
        TBSCertificate body = tbs.generateTBSCertificate();
        byte[] signature;
        if (sm2) {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ECPrivateKeyParameters(sm2d, domain()));
            byte[] der = body.getEncoded();
            signer.update(der, 0, der.length);
            signature = signer.generateSignature();
        } else {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(rsa.getPrivate());
            signer.update(body.getEncoded());
            signature = signer.sign();
        }
        return new DERSequence(new ASN1Encodable[]{body, sigAlg, new DERBitString(signature)}).getEncoded();
    }

    public ECDomainParameters domain() {
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    /** The SM2 public key point (SM2 card). */
    public ECPoint sm2PublicKey() {
        return sm2q;
    }

    /** The RSA key pair's public half (RSA card). */
    public java.security.PublicKey rsaPublicKey() {
        return rsa.getPublic();
    }

    /** Power-up: nothing selected, PIN state cleared. */
    public void reset() {
        app = "";
        current = -1;
        verified = false;
        hash = null;
    }

    /** Takes a command APDU, returns the response data followed by SW1 SW2. */
    public byte[] transmit(byte[] apdu) {
        try {
            return process(apdu);
        } catch (RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc) return sw(0x6700);
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        switch (ins) {
            case 0xA4:
                return p1 == 4 ? selectApp(data) : select((data[0] & 0xFF) << 8 | data[1] & 0xFF);
            case 0xB0:
                return readBinary(p1 << 8 | p2, le);
            case 0xD6:
                return updateBinary(p1 << 8 | p2, data);
            case 0x20:
                return verify(p1 == 1 ? pinProof() : pin, data);
            case 0x5E:
                return apdu[0] == (byte) 0x84 ? protectedChangePin(apdu, lc, data) : changePin(data);
            case 0x84:
                challenge = new byte[le];
                random.nextBytes(challenge);
                return concat(challenge, sw(0x9000));
            case 0xC4:
                return hash(p1, p2, data);
            case 0x48:
            case 0x46:
            case 0x4E:
            case 0x4C:
                return keyOperation(ins, data);
            case 0x42:
            case 0x40:
                return generateKeyPair(ins == 0x40, data);
            case 0xC6:
                return importPublicKey(apdu, lc, data);
            case 0xC8:
                return writeCertificate(p1, data);
            case 0xC9:
                return exportPublicKey(p2, data);
            case 0x4A:
                return loadSessionKey(p1, p2, data);
            case 0xD8:
                return exportSessionKey(p2);
            case 0xFA:
                return symmetric(p1, p2, data);
            case 0x82:
                return externalAuthenticate(data);
            case 0xB2:
                return readRecord(p1, p2);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] selectApp(byte[] aid) {
        current = -1;
        if (Arrays.equals(aid, EID_AID)) {
            app = "eid";
            // FCI: the SM2 card also reports its proprietary information (state 0200, SM4 suite 01).
            String fci = sm2 ? "6F228408A0000000034549447316900101920202009104112233449401559501669601" + "77"
                    : "6F0A8408A000000003454944";
            return concat(hex(fci), sw(0x9000));
        }
        String name = new String(aid);
        if (name.equals("2PAY.SYS.DDF01") || Arrays.equals(aid, hex("A000000333010101"))) {
            app = "bank";
            return sw(0x9000);
        }
        return sw(0x6A82);
    }

    private byte[] select(int fid) {
        if (!app.equals("eid") && !app.isEmpty() || !files.containsKey(fid)) {
            return sw(0x6A82);
        }
        app = "eid";
        current = fid;
        return sw(0x9000);
    }

    private byte[] readBinary(int offset, int le) {
        if (current == -1) return sw(0x6986);
        if (current == PRIVATE_KEY) return sw(0x6982);
        byte[] file = files.get(current);
        int end = le == 0 ? Math.min(file.length, offset + 256) : offset + le;
        if (offset >= file.length || end > file.length) return sw(0x6B00);
        return concat(Arrays.copyOfRange(file, offset, end), sw(0x9000));
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (current == -1 || current == PRIVATE_KEY) return sw(0x6986);
        byte[] file = files.get(current);
        if (offset + data.length > file.length) {
            file = Arrays.copyOf(file, offset + data.length);
        }
        System.arraycopy(data, 0, file, offset, data.length);
        files.put(current, file);
        return sw(0x9000);
    }

    /** V2 PIN proof: the last challenge under SM4 with the first 16 bytes of SM3(PIN). */
    private byte[] pinProof() {
        return sm4Ecb(true, Arrays.copyOf(digest(new SM3Digest(), pin), 16), challenge);
    }

    static byte[] sm4Ecb(boolean encrypt, byte[] key, byte[] data) {
        SM4Engine sm4 = new SM4Engine();
        sm4.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i += 16) sm4.processBlock(data, i, out, i);
        return out;
    }

    private byte[] verify(byte[] expected, byte[] presented) {
        if (tries == 0) return sw(0x6983);
        if (!Arrays.equals(expected, presented)) {
            tries--;
            verified = false;
            return sw(tries == 0 ? 0x6983 : 0x63C0 | tries);
        }
        tries = MAX_TRIES;
        verified = true;
        return sw(0x9000);
    }

    private byte[] changePin(byte[] data) {
        int split = 0;
        while (split < data.length && data[split] != (byte) 0xFF) split++;
        byte[] result = verify(pin, Arrays.copyOf(data, split));
        if (verified) pin = Arrays.copyOfRange(data, split + 1, data.length);
        return result;
    }

    /**
     * 84 5E: the new PIN's length and digits, ISO-padded, SM4-ECB under the first 16 bytes of
     * SM3(old PIN), then a 4-byte MAC: SM4 CBC-MAC under the same key over the ISO-padded header
     * and data, IV the last 16-byte challenge, its last block's four words XORed. A MAC made under
     * another old PIN counts a try, as VERIFY does.
     */
    private byte[] protectedChangePin(byte[] apdu, int lc, byte[] data) {
        if (challenge.length != 16) return sw(0x6985);
        byte[] key = Arrays.copyOf(digest(new SM3Digest(), pin), 16);
        CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128, new ISO7816d4Padding());
        mac.init(new ParametersWithIV(new KeyParameter(key), challenge));
        mac.update(apdu, 0, 5 + lc - 4);
        byte[] block = new byte[16];
        mac.doFinal(block, 0);
        byte[] expected = new byte[4];
        for (int i = 0; i < 16; i++) expected[i % 4] ^= block[i];
        byte[] result = verify(expected, Arrays.copyOfRange(data, lc - 4, lc));
        if (!verified) return result;
        byte[] plain = sm4Ecb(false, key, Arrays.copyOf(data, lc - 4));
        pin = Arrays.copyOfRange(plain, 1, 1 + plain[0]);
        return result;
    }

    /** 80 C4: P1 low bits 0 first, 1 single, 2 middle, 3 last block; C0 names a file hashed first, C1 carries data. */
    private byte[] hash(int p1, int p2, byte[] data) {
        int block = p1 & 0x0F;
        if (block <= 1) {
            hash = p2 == 1 ? new SHA1Digest() : p2 == 2 ? new SHA256Digest() : new SM3Digest();
        }
        if (hash == null) return sw(0x6985);
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
            if (data[i] == (byte) 0xC0) {
                value = files.get((value[0] & 0xFF) << 8 | value[1] & 0xFF);
                if (value == null) return sw(0x6A82);
            }
            hash.update(value, 0, value.length);
        }
        if (block == 0 || block == 2) return sw(0x9000);
        byte[] out = new byte[hash.getDigestSize()];
        hash.doFinal(out, 0);
        hash = null;
        return concat(out, sw(0x9000));
    }

    /** 80 48 / 80 4E: private-key operation (needs the PIN); 80 46 / 80 4C: public-key operation. */
    private byte[] keyOperation(int ins, byte[] data) {
        int fid = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        boolean isPrivate = ins == 0x48 || ins == 0x4E, isSm2 = ins == 0x4E || ins == 0x4C;
        Object key = isPrivate ? privateKeys.get(fid) : publicKey(fid);
        if (key == null || (key instanceof BigInteger || key instanceof ECPoint) != isSm2) return sw(0x6A88);
        if (isPrivate && !verified) return sw(0x6982);
        byte[] input = Arrays.copyOfRange(data, data[5] == (byte) 0x82 ? 8 : 7, data.length);
        if (!isSm2) {
            return concat(rsaOperation(key, input), sw(0x9000));
        }
        BigInteger e = new BigInteger(1, Arrays.copyOf(input, 32));
        if (isPrivate) {
            return concat(sm2Sign((BigInteger) key, e), sw(0x9000));
        }
        return sw(sm2Verify((ECPoint) key, e, Arrays.copyOfRange(input, 32, 96)) ? 0x9000 : 0x6988);
    }

    /** The key in a public key file: an RSAPublicKey (2 + 128 + 4 bytes) or an SM2 point (2 + 64 bytes). */
    private Object publicKey(int fid) {
        byte[] file = files.get(fid);
        if (file == null || file.length < 66) return null;
        if (file.length == 66) {
            return curve.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(file, 2, 34)),
                    new BigInteger(1, Arrays.copyOfRange(file, 34, 66)));
        }
        try {
            return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(
                    new BigInteger(1, Arrays.copyOfRange(file, 2, 130)), new BigInteger(1, Arrays.copyOfRange(file, 130, 134))));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] rsaOperation(Object key, byte[] input) {
        BigInteger m = new BigInteger(1, input);
        BigInteger result = key instanceof RSAPrivateKey
                ? m.modPow(((RSAPrivateKey) key).getPrivateExponent(), ((RSAPrivateKey) key).getModulus())
                : m.modPow(((RSAPublicKey) key).getPublicExponent(), ((RSAPublicKey) key).getModulus());
        return BigIntegers.asUnsignedByteArray(128, result);
    }

    private byte[] sm2Sign(BigInteger d, BigInteger e) {
        BigInteger n = curve.getN();
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger r = e.add(curve.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) continue;
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    private boolean sm2Verify(ECPoint q, BigInteger e, byte[] signature) {
        BigInteger n = curve.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOf(signature, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint point = curve.getG().multiply(s).add(q.multiply(t)).normalize();
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** 80 42 (RSA-1024) / 80 40 (SM2): C0 02 public key file, C2 02 private key file. Needs the PIN. */
    private byte[] generateKeyPair(boolean sm2Key, byte[] data) {
        if (!verified) return sw(0x6982);
        try {
            generateKeyPair(sm2Key, (data[2] & 0xFF) << 8 | data[3] & 0xFF, (data[6] & 0xFF) << 8 | data[7] & 0xFF);
        } catch (Exception e) {
            return sw(0x6F00);
        }
        return sw(0x9000);
    }

    /**
     * 80/84 C6: C0 02 public key file, then C3 modulus or C9 exponent. Under CLA 84 the last 4 bytes
     * are a MAC: DES CBC-MAC (ISO padding, IV = last 8-byte challenge) with the first 8 bytes of the
     * challenge under the session key of slot (P1 >> 2) & 0x0F.
     */
    private byte[] importPublicKey(byte[] apdu, int lc, byte[] data) {
        if (apdu[0] == (byte) 0x84) {
            byte[] sessionKey = sessionKeys.get((apdu[2] & 0x80) != 0 ? (apdu[2] >> 2) & 0x0F : 0);
            if (sessionKey == null || challenge.length != 8) return sw(0x6982);
            DESedeEngine des3 = new DESedeEngine();
            des3.init(true, new KeyParameter(sessionKey));
            byte[] macKey = new byte[8];
            des3.processBlock(challenge, 0, macKey, 0);
            CBCBlockCipherMac mac = new CBCBlockCipherMac(new DESEngine(), 64, new ISO7816d4Padding());
            mac.init(new ParametersWithIV(new KeyParameter(macKey), challenge));
            mac.update(apdu, 0, 5 + lc - 4);
            byte[] expected = new byte[8];
            mac.doFinal(expected, 0);
            if (!Arrays.equals(Arrays.copyOf(expected, 4), Arrays.copyOfRange(data, lc - 4, lc))) return sw(0x6988);
            data = Arrays.copyOf(data, lc - 4);
        }
        int fid = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        byte[] file = files.containsKey(fid) ? files.get(fid) : new byte[134];
        if (data[4] == (byte) 0xC3) {
            System.arraycopy(data, 7, file, 2, 128);
        } else {
            System.arraycopy(data, 6, file, 130, 4);
        }
        files.put(fid, file);
        return sw(0x9000);
    }

    /**
     * 80 C8: first CC (CA public key), CD/CE (temporary public and private key), CF (certificate,
     * public and private key files); then the certificate (C1 82 length, in blocks). The certificate
     * must verify under the CA key; then it is stored and the temporary key pair takes the key files.
     */
    private byte[] writeCertificate(int p1, byte[] data) {
        if ((p1 & 0x80) == 0) {
            certificateFiles = data;
            certificateIn = null;
            return sw(0x9000);
        }
        if (certificateFiles == null) return sw(0x6985);
        if (certificateIn == null) {
            certificateIn = new ByteArrayOutputStream();
            data = Arrays.copyOfRange(data, 4, data.length);
        }
        certificateIn.write(data, 0, data.length);
        byte[] der = certificateIn.toByteArray();
        if (der.length < 4 || der.length < 4 + ((der[2] & 0xFF) << 8 | der[3] & 0xFF)) return sw(0x9000);
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) f[i] = (certificateFiles[i < 3 ? 2 + 4 * i : 14 + 2 * (i - 3)] & 0xFF) << 8
                | certificateFiles[i < 3 ? 3 + 4 * i : 15 + 2 * (i - 3)] & 0xFF;
        // f: 0 CA public key, 1 temporary public key, 2 temporary private key, 3 certificate, 4 public key, 5 private key
        org.bouncycastle.asn1.x509.Certificate cert = org.bouncycastle.asn1.x509.Certificate.getInstance(der);
        Object caKey = publicKey(f[0]);
        boolean valid;
        try {
            byte[] tbs = cert.getTBSCertificate().getEncoded();
            byte[] signature = cert.getSignature().getBytes();
            if (caKey instanceof ECPoint) {
                SM2Signer signer = new SM2Signer();
                signer.init(false, new ECPublicKeyParameters((ECPoint) caKey, domain()));
                signer.update(tbs, 0, tbs.length);
                valid = signer.verifySignature(signature);
            } else {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initVerify((java.security.PublicKey) caKey);
                signer.update(tbs);
                valid = signer.verify(signature);
            }
        } catch (Exception e) {
            valid = false;
        }
        certificateIn = null;
        if (!valid) return sw(0x6988);
        files.put(f[3], der);
        files.put(f[4], files.get(f[1]));
        privateKeys.put(f[5], privateKeys.get(f[2]));
        return sw(0x9000);
    }

    /**
     * 80 C9, P2 bit 7 clear: C0 02 public key file, C2 02 private key file; answers the signature
     * (PKCS#1 SHA-1, P2 bit 0 set, after a 3-byte header) over modulus||exponent. P2 bit 7 set:
     * the public key as 3-byte header, modulus, 2-byte header, exponent. Signing needs the PIN.
     */
    private byte[] exportPublicKey(int p2, byte[] data) {
        if ((p2 & 0x80) != 0) {
            if (exported == null) return sw(0x6985);
            return concat(new byte[]{(byte) 0xC3, (byte) 0x81, (byte) 0x80}, Arrays.copyOfRange(exported, 2, 130),
                    new byte[]{(byte) 0xC9, 0x04}, Arrays.copyOfRange(exported, 130, 134), sw(0x9000));
        }
        exported = files.get((data[2] & 0xFF) << 8 | data[3] & 0xFF);
        Object key = privateKeys.get((data[6] & 0xFF) << 8 | data[7] & 0xFF);
        if (exported == null || !(key instanceof RSAPrivateKey)) return sw(0x6A88);
        if (!verified) return sw(0x6982);
        if ((p2 & 1) == 0) return sw(0x6A86);
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign((RSAPrivateKey) key);
            signer.update(exported, 2, 132);
            return concat(new byte[]{(byte) 0xC4, (byte) 0x81, (byte) 0x80}, signer.sign(), sw(0x9000));
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    /** 80 4A: P1 algorithm (FF: delete the key of number P2 & 7, slot + 1); C1 key loads a plain key and answers its slot. */
    private byte[] loadSessionKey(int p1, int p2, byte[] data) {
        if (p1 == 0xFF) {
            sessionKeys.remove((p2 & 7) - 1);
            return sw(0x9000);
        }
        if ((p2 & 0x80) != 0 || data.length < 2 || data[0] != (byte) 0xC1) return sw(0x6A86);
        for (int slot = 0; slot < 8; slot++) {
            if (!sessionKeys.containsKey(slot)) {
                sessionKeys.put(slot, Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
                sessionAlgs.put(slot, p1);
                return concat(new byte[]{(byte) slot}, sw(0x9000));
            }
        }
        return sw(0x6A84);
    }

    /** 80 D8, P2 bit 7 clear: the session key of slot P2 & 7 as C1 length key. */
    private byte[] exportSessionKey(int p2) {
        byte[] key = sessionKeys.get(p2 & 7);
        if ((p2 & 0x80) != 0 || key == null) return sw(0x6A88);
        return concat(new byte[]{(byte) 0xC1, (byte) key.length}, key, sw(0x9000));
    }

    /**
     * 80 FA: P1 0 single, 1 first, 2 middle, 3 last block; P2 bit 7 decrypt, bit 0 CBC. A single or
     * first block starts with 00 00 and the key slot (2 bytes), then the IV for CBC.
     */
    private byte[] symmetric(int p1, int p2, byte[] data) {
        if (p1 <= 1) {
            byte[] key = sessionKeys.get((data[2] & 0xFF) << 8 | data[3] & 0xFF);
            if (key == null) return sw(0x6A88);
            int alg = sessionAlgs.get((data[2] & 0xFF) << 8 | data[3] & 0xFF);
            BlockCipher engine = alg == 2 ? new SM4Engine() : alg == 4 ? new DESEngine() : alg == 5 ? new DESedeEngine() : new AESEngine();
            int offset = 4;
            if ((p2 & 1) != 0) {
                engine = CBCBlockCipher.newInstance(engine);
                byte[] iv = Arrays.copyOfRange(data, 4, 4 + engine.getBlockSize());
                engine.init((p2 & 0x80) == 0, new ParametersWithIV(new KeyParameter(key), iv));
                offset += iv.length;
            } else {
                engine.init((p2 & 0x80) == 0, new KeyParameter(key));
            }
            chain = engine;
            data = Arrays.copyOfRange(data, offset, data.length);
        }
        if (chain == null) return sw(0x6985);
        int size = chain.getBlockSize();
        if (data.length % size != 0) return sw(0x6700);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += size) chain.processBlock(data, i, out, i);
        if (p1 == 0 || p1 == 3) chain = null;
        return concat(out, sw(0x9000));
    }

    /** 00 82: the last 16-byte challenge under SM4 with EXTERNAL_KEY. */
    private byte[] externalAuthenticate(byte[] data) {
        if (challenge.length != 16) return sw(0x6985);
        return sw(Arrays.equals(sm4Ecb(true, EXTERNAL_KEY, challenge), data) ? 0x9000 : 0x6300);
    }

    /** READ RECORD of the debit application: SFI 1 record 1 carries track 2 (tag 57). */
    private byte[] readRecord(int record, int sfiByte) {
        if (!app.equals("bank") || record != 1 || sfiByte != 0x0C) return sw(0x6A83);
        String track2 = BANK_NO + "D30122010000000000";
        byte[] t2 = hex(track2.length() % 2 == 0 ? track2 : track2 + "F");
        return concat(new byte[]{0x70, (byte) (t2.length + 2), 0x57, (byte) t2.length}, t2, sw(0x9000));
    }

    static byte[] digest(Digest digest, byte[] data) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }
}
