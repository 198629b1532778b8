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
    KeyPair rsa;
    BigInteger sm2d;
    ECPoint sm2q;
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
        int[] signFiles = {CERT, PRIVATE_KEY, PUBLIC_KEY};
        for (int i = 0; i < 3; i++) {
            keyInfo[48 + 2 * i] = (byte) signFiles[i];
            keyInfo[49 + 2 * i] = (byte) (signFiles[i] >> 8);
        }
        files.put(0x0FFF, keyInfo);
        byte[] publicKey;
        AlgorithmIdentifier sigAlg;
        SubjectPublicKeyInfo keyInfoDer;
        if (sm2) {
            sm2d = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), random);
            sm2q = curve.getG().multiply(sm2d).normalize();
            publicKey = concat(new byte[2], Arrays.copyOfRange(sm2q.getEncoded(false), 1, 65));
            sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            // The key is named by the SM2 OID alone: the JDK host can't read sm2p256v1 curve parameters.
            keyInfoDer = new SubjectPublicKeyInfo(new AlgorithmIdentifier(GMObjectIdentifiers.sm2p256v1), sm2q.getEncoded(false));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            publicKey = concat(new byte[2], BigIntegers.asUnsignedByteArray(128, pub.getModulus()),
                    BigIntegers.asUnsignedByteArray(4, pub.getPublicExponent()));
            sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
            keyInfoDer = SubjectPublicKeyInfo.getInstance(pub.getEncoded());
        }
        files.put(PUBLIC_KEY, publicKey);
        files.put(PRIVATE_KEY, new byte[0]);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, random)));
        tbs.setSignature(sigAlg);
        tbs.setIssuer(new X500Name("CN=Stand-in eID CA,O=Stand-in,C=CN"));
        tbs.setSubject(new X500Name("CN=Stand-in Citizen,C=CN"));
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
        certificate = new DERSequence(new ASN1Encodable[]{body, sigAlg, new DERBitString(signature)}).getEncoded();
        files.put(CERT, certificate);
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
                return changePin(data);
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
        byte[] key = Arrays.copyOf(digest(new SM3Digest(), pin), 16);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        byte[] out = new byte[challenge.length];
        for (int i = 0; i < out.length; i += 16) sm4.processBlock(challenge, i, out, i);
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

    private byte[] hash(int p1, int p2, byte[] data) {
        if (p1 == 0x40) {
            hash = p2 == 1 ? new SHA1Digest() : p2 == 2 ? new SHA256Digest() : new SM3Digest();
            byte[] file = files.get((data[2] & 0xFF) << 8 | data[3] & 0xFF);
            if (file == null) return sw(0x6A82);
            hash.update(file, 0, file.length);
            return sw(0x9000);
        }
        if (hash == null) return sw(0x6985);
        hash.update(data, 2, data.length - 2);
        if (p1 == 0x02) return sw(0x9000);
        byte[] out = new byte[hash.getDigestSize()];
        hash.doFinal(out, 0);
        hash = null;
        return concat(out, sw(0x9000));
    }

    /** 80 48 / 80 4E: private-key operation (needs the PIN); 80 46 / 80 4C: public-key operation. */
    private byte[] keyOperation(int ins, byte[] data) {
        int fid = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        boolean isPrivate = ins == 0x48 || ins == 0x4E;
        if (fid != (isPrivate ? PRIVATE_KEY : PUBLIC_KEY) || (ins == 0x4E || ins == 0x4C) != sm2) return sw(0x6A88);
        if (isPrivate && !verified) return sw(0x6982);
        byte[] input = Arrays.copyOfRange(data, data[5] == (byte) 0x82 ? 8 : 7, data.length);
        if (!sm2) {
            BigInteger m = new BigInteger(1, input);
            BigInteger result = isPrivate
                    ? m.modPow(((RSAPrivateKey) rsa.getPrivate()).getPrivateExponent(), ((RSAPrivateKey) rsa.getPrivate()).getModulus())
                    : m.modPow(((RSAPublicKey) rsa.getPublic()).getPublicExponent(), ((RSAPublicKey) rsa.getPublic()).getModulus());
            return concat(BigIntegers.asUnsignedByteArray(128, result), sw(0x9000));
        }
        BigInteger n = curve.getN(), e = new BigInteger(1, Arrays.copyOf(input, 32));
        if (isPrivate) {
            while (true) {
                BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                BigInteger r = e.add(curve.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
                if (r.signum() == 0 || r.add(k).equals(n)) continue;
                BigInteger s = sm2d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(sm2d))).mod(n);
                if (s.signum() != 0) {
                    return concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s), sw(0x9000));
                }
            }
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(input, 32, 64));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(input, 64, 96));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return sw(0x6988);
        }
        ECPoint point = curve.getG().multiply(s).add(sm2q.multiply(t)).normalize();
        return sw(e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r) ? 0x9000 : 0x6988);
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
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
