/*
 * Checks the core crypto and formatting helpers with fixed inputs and known answers given as
 * upper-case hex. Where no constant is used, Bouncy Castle's SM3Digest and HMac compute the
 * expected bytes on the same input, or a value is sent through a helper and back. Every test is
 * independent and keeps no shared state.
 */
package cn.telvotec.mobile.opensdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.util.ArrayList;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.CipherHelper;
import cn.telvotec.mobile.opensdk.core.common.FactorCrypto;
import cn.telvotec.mobile.opensdk.core.common.HmacSigner;
import cn.telvotec.mobile.opensdk.core.common.JsonFormatter;
import cn.telvotec.mobile.opensdk.core.common.TeID_HmacA;
import cn.telvotec.mobile.opensdk.core.stdeid.common.ApduResponse;
import cn.telvotec.mobile.opensdk.core.stdeid.common.CryptoUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexCodec;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.RetailMac;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha256Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.TripleDesUtil;

/** The crypto helpers on published test vectors. */
public class CryptoHelpersTest {
    /**
     * SM3 digests of "abc" and of empty input, in the upper-case hex that bytesToHex gives.
     */
    private static final String SM3_ABC = "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0";
    private static final String SM3_EMPTY = "1AB21D8355CFA17F8E61194831E81A8F22BEC8C728FEFB747ED035EB5082AA2B";

    private static byte[] hex(String s) {
        return ByteUtils.hexToBytes(s);
    }

    /**
     * The two SM3 helpers are separate classes, both driven through reset, update and a 32-byte
     * doFinal; each must give the same digests.
     */
    private static String sm3(byte[] data) {
        HashDigest d = new HashDigest();
        d.reset();
        d.update(data);
        byte[] out = new byte[32];
        d.doFinal(out);
        return ByteUtils.bytesToHex(out);
    }

    private static String sm3Second(byte[] data) {
        cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.SM3Digest d = new cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.SM3Digest();
        d.reset();
        d.update(data);
        byte[] out = new byte[32];
        d.doFinal(out);
        return ByteUtils.bytesToHex(out);
    }

    @Test
    public void sm3BothDigestsIncludingEmptyInput() {
        assertEquals(SM3_ABC, sm3("abc".getBytes()));
        assertEquals(SM3_ABC, sm3Second("abc".getBytes()));
        assertEquals(SM3_EMPTY, sm3(new byte[0]));
        assertEquals(SM3_EMPTY, sm3Second(new byte[0]));
    }

    @Test
    public void sm3OfA256MiBMessageCarriesItsBitLength() {
        // 256 chunks of 1 MiB are 2^28 bytes, or 2^31 bits, one past Integer.MAX_VALUE, so the bit
        // length at the end of the padding must be kept as a 64-bit count.
        byte[] chunk = new byte[1 << 20];
        HashDigest d = new HashDigest();
        d.reset();
        SM3Digest ref = new SM3Digest();
        for (int i = 0; i < 256; i++) {
            d.update(chunk);
            ref.update(chunk, 0, chunk.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out);
        byte[] expected = new byte[32];
        ref.doFinal(expected, 0);
        assertArrayEquals(expected, out);
    }

    @Test
    public void sha1AndSha256() {
        Sha1Digest sha1 = new Sha1Digest();
        // The init methods report success as a boolean, which must be true before update is used.
        assertTrue(sha1.initSha1());
        sha1.update("abc".getBytes());
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", ByteUtils.bytesToHex(sha1.finish()));
        Sha256Digest sha256 = new Sha256Digest();
        assertTrue(sha256.initSha256());
        sha256.update("abc".getBytes());
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", ByteUtils.bytesToHex(sha256.finish()));
    }

    @Test
    public void retailMacIso9797Algorithm3() {
        ArrayList<Byte> mac = new ArrayList<Byte>();
        // Three 8-byte blocks of text under a 16-byte key with an 8-byte zero IV; the helper
        // leaves 4 bytes of MAC in the list.
        RetailMac.computeMac(new byte[8], "Now is the time for all ".getBytes(), hex("0123456789ABCDEFFEDCBA9876543210"), mac);
        assertEquals("A1C72E74", ByteUtils.bytesToHex(ByteUtils.listToBytes(mac)));
    }

    @Test
    public void tripleDesEncryptsAndDecrypts() throws Exception {
        byte[] key = TripleDesUtil.expandKey(hex("0123456789ABCDEF0123456789ABCDEF"));
        byte[] enc = TripleDesUtil.encrypt("Now is t".getBytes(), key);
        // Only the first 8 bytes of the output are compared.
        assertEquals("3FA40E8A984D4815", ByteUtils.bytesToHex(enc, 8));
        assertArrayEquals("Now is t".getBytes(), TripleDesUtil.decrypt(enc, key));
    }

    @Test
    public void cryptoUtilsExpandsKeysAndPadsBlocks() {
        // A 16-byte two-key value becomes 24 bytes by repeating its first 8 bytes.
        assertEquals("00112233445566778899AABBCCDDEEFF0011223344556677",
                ByteUtils.bytesToHex(CryptoUtils.expandKey(hex("00112233445566778899AABBCCDDEEFF"))));
        // Padding adds 80 and then zeros up to a multiple of 8, so 010203 becomes
        // 0102038000000000. With false a full block is left as is; with true a whole extra block
        // is added.
        assertEquals("0102038000000000", ByteUtils.bytesToHex(CryptoUtils.padToBlock(hex("010203"), 8, false)));
        assertEquals("0102030405060708", ByteUtils.bytesToHex(CryptoUtils.padToBlock(hex("0102030405060708"), 8, false)));
        assertEquals("01020304050607088000000000000000", ByteUtils.bytesToHex(CryptoUtils.padToBlock(hex("0102030405060708"), 8, true)));
    }

    @Test
    public void hexCodecIsUpperCaseAndReadsBothCases() {
        assertEquals("0AFF10", HexCodec.toHex(new byte[]{0x0A, (byte) 0xFF, 0x10}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, HexCodec.fromHex("0aFf10"));
    }

    @Test
    public void apduResponseSplitsStatusAndReadsCardNumber() {
        ApduResponse r = new ApduResponse();
        // 70 06 5A 04 622202FF, then status 9000: the 5A value is read as digits and the F filler
        // is dropped, giving 622202.
        r.setResponse(hex("70065A04622202FF9000"));
        assertTrue(r.isSuccess());
        assertEquals("622202", r.parseText());
        r.setResponse(hex("6A82"));
        assertFalse(r.isSuccess());
    }

    @Test
    public void jsonFormatterSortsKeysAndFlattensNesting() {
        String json = "{\"zoo\":\"z\",\"frog\":\"f\",\"list\":[{\"name\":\"lucy\"},{\"name\":\"jack\"}],\"inner\":{\"b\":\"2\",\"a\":\"1\"}}";
        // Keys sort at every level, nested objects and array entries are flattened inline, and
        // array entries are sorted too, so jack comes before lucy. Input that isn't JSON gives an
        // empty string.
        assertEquals("frog=f&inner=a=1&b=2&list=name=jack&name=lucy&zoo=z", JsonFormatter.formatKeyValues(json));
        assertEquals("", JsonFormatter.formatKeyValues("not json"));
    }

    @Test
    public void sm4StandardVectorAndRoundTrip() {
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        // Encrypting the key with itself gives the known SM4 answer. encryptSm4 pads the 9 bytes
        // of "hello eID" to one 16-byte block.
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteUtils.bytesToHex(CipherHelper.encryptSm4NoPadding(key, key)));
        byte[] enc = CipherHelper.encryptSm4("hello eID".getBytes(), key);
        assertEquals(16, enc.length);
        assertArrayEquals("hello eID".getBytes(), CipherHelper.decryptSm4(enc, key));
    }

    @Test
    public void hmacSha1SignsAndVerifies() {
        byte[] data = "what do ya want for nothing?".getBytes();
        // HMAC-SHA1 with key "Jefe". A single changed bit in the tag must fail verification.
        byte[] sign = CipherHelper.signHmac(data, "Jefe".getBytes());
        assertEquals("EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79", ByteUtils.bytesToHex(sign));
        assertTrue(CipherHelper.verifyHmac(data, sign, "Jefe".getBytes()));
        sign[0] ^= 1;
        assertFalse(CipherHelper.verifyHmac(data, sign, "Jefe".getBytes()));
    }

    @Test
    public void hmacSm3MatchesReference() throws Exception {
        // An 80-byte key is longer than SM3's 64-byte block, so HMAC must hash the key first, the
        // case a simple implementation can miss.
        byte[] key = new byte[80];
        for (int i = 0; i < key.length; i++) key[i] = (byte) i;
        byte[] data = "abc".getBytes();
        HMac ref = new HMac(new SM3Digest());
        ref.init(new KeyParameter(key));
        ref.update(data, 0, data.length);
        byte[] expected = new byte[32];
        ref.doFinal(expected, 0);
        // Signing passes null as the expected tag. Verifying passes the reference tag, which must
        // match.
        assertArrayEquals(expected, new HmacSigner(TeID_HmacA.HMAC_SM3, data, null, key).sign());
        assertTrue(new HmacSigner(TeID_HmacA.HMAC_SM3, data, expected, key).verify());
    }

    @Test
    public void factorCryptoSignsAndEncryptsWithDerivedKey() {
        String factor = "0011223344556677";
        String secret = "00112233445566778899AABBCCDDEEFF";
        // A hex factor and secret derive the key. A signature must fail for another payload, and
        // encryption must round-trip.
        String sign = FactorCrypto.signString("payload", factor, secret);
        assertTrue(FactorCrypto.verifySign(sign, "payload", factor, secret));
        assertFalse(FactorCrypto.verifySign(sign, "other", factor, secret));
        String enc = FactorCrypto.encryptString("payload", factor, secret);
        assertEquals("payload", FactorCrypto.decryptString(enc, factor, secret));
    }
}
