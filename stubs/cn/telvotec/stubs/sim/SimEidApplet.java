/*
 * Every APDU goes through process, and the applet has to be selected by its AID first; until then
 * other commands get 6985. Each SELECT by AID, matching or not, also clears the current file.
 * SELECT 4000 sets the file that READ BINARY reads from. A sign command keeps its signature in
 * pending until one 00 CF returns it and clears it. The random from B0 39 is kept for a later
 * verify. B0 3A packets build up in fingerPackets until a packet with P2 bit 0x80 finishes the
 * set-key or verify step.
 */
package cn.telvotec.stubs.sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a device: the eID applet on a SIM card. It answers each APDU from its own files
 * and keys: SELECT by AID (FCI), SELECT 4000 and READ BINARY of the 64-byte card info file, the
 * sign command 80 2A (ECDSA P-256 over the data, fetched with 00 CF), the ATR (B2 36), the finger
 * random (B0 39, random and MAC) and the finger key / verify packets (B0 3A).
 */
public class SimEidApplet {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final byte[] aid;
    private final byte[] fci;
    private final byte[] cardInfoFile = new byte[64];
    private final KeyPair signKey;
    private final byte[] macKey = new byte[16];
    private final SecureRandom random = new SecureRandom();

    private boolean selected;
    private byte[] currentFile;
    private byte[] pending;
    private byte[] fingerRandom;
    private PublicKey fingerKey;
    private final ByteArrayOutputStream fingerPackets = new ByteArrayOutputStream();

    /**
     * @param aidHex      the applet's AID (8 bytes)
     * @param version     card info version (2 bytes)
     * @param cardId      8 ASCII characters
     * @param carrierType carrier type, 4 hex digits
     */
    public SimEidApplet(String aidHex, int version, String cardId, String carrierType) throws Exception {
        aid = hex(aidHex);
        // 6F: 84 the AID, 73 the object identifiers 92, 91, 94, 95
        fci = hex("6F1C8408" + aidHex + "73109202A0019102A0029402A0039502A004");
        cardInfoFile[6] = (byte) (version >> 8);
        cardInfoFile[7] = (byte) version;
        System.arraycopy(cardId.getBytes(StandardCharsets.US_ASCII), 0, cardInfoFile, 8, 8);
        System.arraycopy(hex(carrierType), 0, cardInfoFile, 19, 2);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        signKey = generator.generateKeyPair();
        random.nextBytes(macKey);
    }

    public byte[] getAid() {
        return aid.clone();
    }

    // the key that checks the applet's signatures
    public PublicKey getSignPublicKey() {
        return signKey.getPublic();
    }

    public synchronized byte[] process(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        try {
            if (ins == 0xA4 && p1 == 0x04) {
                selected = Arrays.equals(data, aid);
                currentFile = null;
                return selected ? concat(fci, SW_OK) : sw(0x6A82);
            }
            if (!selected) {
                return sw(0x6985);
            }
            switch (ins) {
                case 0xA4:
                    if (Arrays.equals(data, new byte[]{0x40, 0x00})) {
                        currentFile = cardInfoFile;
                        return sw(0x9000);
                    }
                    return sw(0x6A82);
                case 0xB0:
                    return readBinary((p1 << 8) | p2, apdu.length > 4 ? apdu[4] & 0xFF : 0);
                case 0x2A:
                    Signature signer = Signature.getInstance("SHA256withECDSA");
                    signer.initSign(signKey.getPrivate());
                    signer.update(data);
                    pending = signer.sign();
                    return sw(0x9000);
                case 0xCF:
                    if (pending == null) {
                        return sw(0x6985);
                    }
                    byte[] out = concat(pending, SW_OK);
                    pending = null;
                    return out;
                case 0x36:
                    return concat(hex("3B8C800146465401020304050D00000000"), SW_OK);
                case 0x39:
                    fingerRandom = new byte[8];
                    random.nextBytes(fingerRandom);
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
                    return concat(concat(fingerRandom, Arrays.copyOf(mac.doFinal(fingerRandom), 4)), SW_OK);
                case 0x3A:
                    return finger(p1, p2, data);
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] readBinary(int offset, int length) {
        if (currentFile == null) {
            return sw(0x6986);
        }
        if (offset > currentFile.length) {
            return sw(0x6B00);
        }
        int end = Math.min(currentFile.length, offset + (length == 0 ? 256 : length));
        return concat(Arrays.copyOfRange(currentFile, offset, end), SW_OK);
    }

    // P1: function (1 set key, 2 verify) and key format (0 = X.509 EC key); P2 0x80 on the last packet
    private byte[] finger(int p1, int p2, byte[] data) throws Exception {
        if ((p2 & 0x7F) == 0) {
            fingerPackets.reset();
        }
        fingerPackets.write(data);
        if ((p2 & 0x80) == 0) {
            return sw(0x9000);
        }
        byte[] all = fingerPackets.toByteArray();
        if ((p1 & 0x0F) != 0) {
            return sw(0x6A86);
        }
        if ((p1 >> 4) == 1) {
            byte[] key = Arrays.copyOf(all, (all[1] & 0xFF) + 2);
            fingerKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
            return sw(0x9000);
        }
        if (fingerKey == null || fingerRandom == null) {
            return sw(0x6985);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(fingerKey);
        verifier.update(fingerRandom);
        return sw(verifier.verify(all) ? 0x9000 : 0x6300);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }
}
