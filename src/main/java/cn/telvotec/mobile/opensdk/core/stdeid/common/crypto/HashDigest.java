/*
 * Computes a 32-byte hash of a byte stream by splitting it into 64-byte blocks and compressing
 * each block into an 8-word chaining value. reset() loads the starting value, update() buffers
 * input and compresses every complete block, and doFinal() pads whatever remains and writes the
 * final chaining value out big-endian. update() and padAndCompress() share the buffered tail
 * (block, blockOffset), the compressed-block counter and savedState, so calls must run in the
 * order reset, any number of update, then doFinal.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;

public class HashDigest {

    int[] tempWords;
    /**
     * Starting chaining value loaded by reset(); it is read only while blockCount is zero, after
     * which savedState is used instead.
     */
    int[] state;
    /**
     * Round constants, each rotated left by the round index before use; tConstLow is used for
     * rounds 0 to 15 and tConstHigh for rounds 16 to 63.
     */
    int tConstLow;
    int tConstHigh;
    /**
     * Holds input bytes not yet forming a full 64-byte block; blockOffset counts them and stays
     * between 0 and 63 after every update().
     */
    byte[] block;
    int blockOffset;
    /**
     * Chaining value after the last block compressed by update(); only the low 32 bits of each
     * long carry meaning.
     */
    long[] savedState;
    byte[] digestBuffer;
    /**
     * Count of full 64-byte blocks compressed since reset(); it selects state or savedState as the
     * chaining input and supplies the message length for padding.
     */
    int blockCount;

    /**
     * Hashes 64 bytes: update() compresses them as one whole block (blockCount becomes 1,
     * blockOffset 0), then doFinal() compresses a separate padding-only block.
     */
    public static void main(String[] args) {
        HashDigest sm3 = new HashDigest();
        sm3.reset();

        sm3.update(ByteUtils.hexToBytes("61626364616263646162636461626364" +
                "61626364616263646162636461626364" +
                "61626364616263646162636461626364" +
                "61626364616263646162636461626364"));

        byte[] digest = new byte[32];
        sm3.doFinal(digest);
        Logger.log("result:" + ByteUtils.bytesToHex(digest));
    }

    /**
     * Words are carried in longs, so sums can carry past bit 31 and ints from state sign-extend
     * into the high bits; masking keeps only the 32-bit word before bitwise and rotate steps.
     */
    long toUint32(long x) {
        return x & 0xFFFFFFFFL;
    }

    long toUint8(long x) {
        return x & 0xFF;
    }

    long xor3(long a, long b, long c) {
        long r = a ^ b ^ c;
        return toUint32(r);
    }

    /**
     * Both inputs are masked first, so x is non-negative and the first branch shifts by y % 32.
     */
    long shiftRight32(long x, long y) {
        x = toUint32(x);
        y = toUint32(y);

        long r;
        if (x >= 0) {
            r = x >> (int) (y % 32);
        } else {
            long xx = x >> (int) y;
            long ch = 2L << ((int) ~(y));
            long cl = toUint32(ch);
            r = xx + cl;
        }

        return toUint32(r);
    }

    /**
     * The shift amounts wrap modulo 32 through the masking: for y = 40, the left shift is 40 % 32
     * = 8, and 32 - 40 = -8 masks to 0xFFFFFFF8, which is 24 mod 32, so the result is a rotate by
     * 8. For y = 0 the right shift is 32 % 32 = 0, and OR-ing x with x leaves x unchanged.
     */
    long rotateLeft(long x, long y) {
        x = toUint32(x);
        y = toUint32(y);
        return toUint32(x << (int) (y % 32)) | shiftRight32(x, (32 - y));
    }

    /**
     * XORs the word with its rotations by 9 and 17; it produces each round's new e register from
     * t2.
     */
    long linearMix9And17(long a) {
        a = toUint32(a);
        long r = a ^ rotateLeft(a, 9) ^ rotateLeft(a, 17);
        return toUint32(r);
    }

    /**
     * XORs the word with its rotations by 15 and 23; it is used only in message expansion.
     */
    long linearMix15And23(long a) {
        a = toUint32(a);
        long r = a ^ rotateLeft(a, 15) ^ rotateLeft(a, 23);
        return toUint32(r);
    }

    /**
     * Each result bit takes the value held by at least two of the three inputs; rounds 16 to 63
     * use it, while rounds 0 to 15 use xor3.
     */
    long majority(long a, long b, long c) {
        a = toUint32(a);
        b = toUint32(b);
        c = toUint32(c);
        return (a & b | a & c | b & c);
    }

    long parity(long a, long b, long c) {
        long r = toUint32(a) ^ toUint32(b) ^ toUint32(c);
        return toUint32(r);
    }

    /**
     * Each bit of x picks the matching bit of y when set and of z when clear; this replaces parity
     * in rounds 16 to 63.
     */
    long choose(long x, long y, long z) {
        x = toUint32(x);
        y = toUint32(y);
        z = toUint32(z);
        return toUint32(x & y | (~x) & z);
    }

    /**
     * The state array starts as zeros, so reset() must run before update() or doFinal() to load
     * the starting value.
     */
    public HashDigest() {
        tempWords = new int[8];
        tConstLow = 0x79CC4519;   // rounds 0~15
        tConstHigh = 0x7A879D8A;   // rounds 16~63
        block = new byte[64];
        //init the state
        this.state = new int[8];
        this.blockOffset = 0;
        this.savedState = new long[8];
        this.digestBuffer = new byte[32];
        this.blockCount = 0;
    }

    /**
     * savedState is not cleared here; it is ignored because blockCount returns to zero.
     */
    public void reset() {
        this.state[0] = 0x7380166F;
        this.state[1] = 0x4914B2B9;
        this.state[2] = 0x172442D7;
        this.state[3] = 0xDA8A0600;

        this.state[4] = 0xA96F30BC;
        this.state[5] = 0x163138AA;
        this.state[6] = 0xE38DEE4D;
        this.state[7] = 0xB0FB0E4E;

        this.blockCount = 0;

        System.arraycopy(new byte[64], 0, this.block, 0, 64);

        this.blockOffset = 0;

    }

    /**
     * Empty input leaves everything unchanged. Otherwise the buffered bytes are combined with the
     * new bytes, every complete 64-byte block is compressed, and the leftover bytes become the new
     * buffer.
     */
    public void update(byte[] in) {
        if (in == null)
            return;
        long[] tempbufw = new long[8];
        int pos = 0, leftlen = 0;
        int textlen = in.length;
        leftlen = blockOffset + textlen;
        // If fewer than 64 bytes exist in total, the input is only appended to the buffer and no
        // compression happens.
        if (leftlen < 64) {
            System.arraycopy(in, pos, this.block, this.blockOffset, textlen);
            this.blockOffset += textlen;
            return;
        }
        // pos is the number of whole-block bytes. Example: with blockOffset 10 and 100 new bytes,
        // leftlen is 110 and pos is 64; the 10 buffered bytes plus in[0..53] form one block, and
        // in[54..99], 46 bytes, become the new buffer.
        pos = (leftlen / 64) * 64;
        byte[] blocks = new byte[pos + 1];

        System.arraycopy(this.block, 0, blocks, 0, this.blockOffset);

        System.arraycopy(in, 0, blocks, this.blockOffset,
                pos - this.blockOffset);
        System.arraycopy(new byte[64], 0, this.block, 0, 64);

        System.arraycopy(in, pos - this.blockOffset, this.block, 0, leftlen % 64);
        int blocksLength = pos;
        pos = 0;
        this.blockOffset = leftlen % 64;

//init the temp buf
        if (this.blockCount != 0) {
            // A later call continues from the chaining value left by earlier blocks; the first
            // block starts from the reset value.
            for (int i = 0; i < 8; i++) {
                tempbufw[i] = savedState[i];
            }
        } else {
            for (int i = 0; i < 8; i++) {
                tempbufw[i] = this.state[i];
            }
        }
//do the loop
        while (pos < blocksLength) {
            // Expands the block into 68 words w and 64 words w1, where w1[j] = w[j] ^ w[j + 4].
            long[] w = new long[68];
            long[] w1 = new long[64];

            for (int i = 0; i < 16; i++) {
                // toUint8 removes byte sign extension, so the four bytes assemble into a
                // big-endian word.
                w[i] = (toUint8(blocks[pos]) << 24
                        | toUint8(blocks[pos + 1]) << 16
                        | toUint8(blocks[pos + 2]) << 8 | toUint8(blocks[pos + 3]));
                pos += 4;
            }
            for (int j = 16; j < 68; j++) {
                // Each new word mixes five earlier words at distances 16, 9, 3, 13 and 6 from it.
                long t1 = w[j - 16] ^ w[j - 9] ^ rotateLeft(w[j - 3], 15);
                long rT2 = rotateLeft(w[j - 13], 7);
                w[j] = toUint32(linearMix15And23(t1) ^ rT2 ^ w[j - 6]);
            }
            for (int j = 0; j < 64; j++) {
                w1[j] = toUint32(w[j] ^ w[j + 4]);
            }

            long a = tempbufw[0];
            long b = tempbufw[1];
            long c = tempbufw[2];
            long d = tempbufw[3];
            long e = tempbufw[4];
            long f = tempbufw[5];
            long g = tempbufw[6];
            long h = tempbufw[7];

            int j = 0;

            // Rounds 0 to 15 use plain three-way XOR on both register halves.
            while (j < 16) {
                long aRotated = rotateLeft(a, 12);

                // The sum is done in a long and may exceed 32 bits; rotateLeft masks it before
                // rotating, which gives addition mod 2^32.
                long s1 = toUint32(rotateLeft(aRotated + e + rotateLeft(this.tConstLow, j), 7));

                long s2 = toUint32(s1 ^ aRotated);
                long abc = xor3(a, b, c);
                long defg = parity(e, f, g);
                long t1 = d + s2 + w1[j] + abc;
                long t2 = h + s1 + w[j] + defg;

                // The registers shift one place: b moves to c rotated by 9, f moves to g rotated
                // by 19, and e is rebuilt from t2 by the 9/17 mix.
                long newC = rotateLeft(b, 9);
                long newD = c;

                long newB = a;
                long newE = linearMix9And17(t2);

                long newG = rotateLeft(f, 19);
                long newH = g;

                long newF = e;
                a = t1;
                b = newB;
                c = newC;
                d = newD;
                e = newE;
                f = newF;
                g = newG;
                h = newH;

                j += 1;
            }

            while (j < 64) {
                long aRotated = rotateLeft(a, 12);
                long s1 = toUint32(rotateLeft(aRotated + e + rotateLeft(this.tConstHigh, j), 7));
                long s2 = toUint32(s1 ^ aRotated);
                long abc = majority(a, b, c);
                long defg = choose(e, f, g);

                long t1 = d + s2 + w1[j] + abc;
                long t2 = h + s1 + w[j] + defg;

                long newC = rotateLeft(b, 9);
                long newD = c;

                long newB = a;

                long newE = linearMix9And17(t2);
                long newG = rotateLeft(f, 19);
                long newH = g;

                long newF = e;
                a = t1;
                b = newB;
                c = newC;
                d = newD;

                e = newE;
                f = newF;
                g = newG;

                h = newH;
                j += 1;
            }
            // Feed-forward: the block's final registers are XORed into the chaining value instead
            // of replacing it.
            tempbufw[0] = toUint32(tempbufw[0] ^ a);
            tempbufw[1] ^= b;
            tempbufw[2] ^= c;
            tempbufw[3] ^= d;
            tempbufw[4] ^= e;
            tempbufw[5] ^= f;
            tempbufw[6] ^= g;
            tempbufw[7] ^= h;
            blockCount += 1;
        }
        // The result is kept so the next update() or doFinal() continues the chain.
        for (int i = 0; i < 8; i++) {
            this.savedState[i] = tempbufw[i];
        }
    }

    /**
     * out must hold at least 32 bytes for the caller to receive the digest, because a shorter or
     * null array is replaced by a new local one. The buffer is passed only when it holds bytes;
     * for empty input padAndCompress(null, 0) still compresses one padding block.
     */
    public void doFinal(byte[] out) {
        if (out == null || out.length < 32)
            out = new byte[32];

        if (blockCount == 0 && blockOffset != 0)
            this.padAndCompress(this.block, blockOffset, out);
        else {
            if (blockOffset == 0)
                this.padAndCompress(null, 0, out);
            else
                this.padAndCompress(this.block, blockOffset, out);
        }

    }

    /**
     * Returns false only for a null buffer with a nonzero length; otherwise it compresses one or
     * two padding blocks and writes 32 bytes.
     */
    boolean padAndCompress(byte[] in, int inOffset, byte[] out) {
        long length = 0;
        if (in == null && inOffset != 0)
            return false;
        // Total message length in bytes, from the whole blocks already compressed plus the
        // buffered tail.
        length = (long) blockCount * 64 + inOffset;
        long[] tempbufw = new long[8];
        long bitlength = 0;
        int pos = 0;
        int joinOffset = 0;
        bitlength = length << 3;
// pad so that the bit length is congruent to 448 mod 512
        long remainder = 0;
        byte[] padbyte = null;
        // Picks the number of padding bytes so that data plus padding ends 8 bytes short of a
        // 64-byte boundary. Examples: a 3-byte message gives (448 - 24) >> 3 = 53; a 64-byte
        // message gives (960 - 512) >> 3 = 56; a 60-byte message gives (960 - 480) >> 3 = 60.
        if (bitlength >= 448) {
            if (bitlength <= 512) {
                joinOffset = (int) (512 + 448 - bitlength) >> 3;
            } else {
                remainder = bitlength % 512;
                if (remainder >= 448) {
                    joinOffset = (int) ((512 + 448 - remainder)) >> 3;
                } else {
                    joinOffset = (int) (448 - remainder) >> 3;
                }
            }
        } else
            joinOffset = (int) (448 - bitlength) >> 3;
        padbyte = new byte[joinOffset];
        // The padding starts with a single 0x80 byte, and the rest stays zero.
        padbyte[0] = (byte) 0x80;
        byte[] lengthBuf = new byte[8];
        // The message length in bits is stored as a big-endian 64-bit value in the last 8 bytes.
        lengthBuf[0] = (byte) ((bitlength >> 56) & 0xFF);
        lengthBuf[1] = (byte) ((bitlength >> 48) & 0xFF);
        lengthBuf[2] = (byte) ((bitlength >> 40) & 0xFF);
        lengthBuf[3] = (byte) ((bitlength >> 32) & 0xFF);
        lengthBuf[4] = (byte) ((bitlength >> 24) & 0xFF);
        lengthBuf[5] = (byte) ((bitlength >> 16) & 0xFF);
        lengthBuf[6] = (byte) ((bitlength >> 8) & 0xFF);
        lengthBuf[7] = (byte) ((bitlength >> 0) & 0xFF);

        // Total bytes to compress: 3 + 53 + 8 = 64 for one block, or 60 + 60 + 8 = 128 for two
        // blocks.
        joinOffset = inOffset + joinOffset
                + 8;

        byte[] blocks = new byte[joinOffset];

        if (inOffset != 0)
            System.arraycopy(in, 0, blocks, 0, inOffset);
        int padbyteOffset = joinOffset - 8;

        System.arraycopy(padbyte, 0, blocks, inOffset, padbyte.length);

        System.arraycopy(lengthBuf, 0, blocks, padbyteOffset, 8);

        // Uses the same chaining-value choice as update(), so padding continues from any blocks
        // compressed earlier.
        if (blockCount != 0) {
            for (int i = 0; i < 8; i++) {
                tempbufw[i] = savedState[i];
            }
        } else {
            for (int i = 0; i < 8; i++) {
                tempbufw[i] = this.state[i];
            }
        }
//do the loop
        while (pos < joinOffset) {
            long[] w = new long[68];
            long[] w1 = new long[64];
            for (int i = 0; i < 16; i++)
            {
                w[i] = (toUint8(blocks[pos]) << 24
                        | toUint8(blocks[pos + 1]) << 16
                        | toUint8(blocks[pos + 2]) << 8 | toUint8(blocks[pos + 3]));
                pos += 4;
            }
            for (int j = 16; j < 68; j++) {
                long t1 = w[j - 16] ^ w[j - 9] ^ rotateLeft(w[j - 3], 15);
                long rT2 = rotateLeft(w[j - 13], 7);
                w[j] = toUint32(linearMix15And23(t1) ^ rT2 ^ w[j - 6]);
            }
            for (int j = 0; j < 64; j++) {
                w1[j] = w[j] ^ w[j + 4];
            }
// load the working registers a..h
            long a = tempbufw[0];
            long b = tempbufw[1];
            long c = tempbufw[2];
            long d = tempbufw[3];
            long e = tempbufw[4];
            long f = tempbufw[5];
            long g = tempbufw[6];
            long h = tempbufw[7];

            int j = 0;

            while (j < 16) {
                long aRotated = rotateLeft(a, 12);
                long s1 = rotateLeft(aRotated + e + rotateLeft(this.tConstLow, j), 7);
                long s2 = s1 ^ aRotated;
                long abc = xor3(a, b, c);
                long defg = parity(e, f, g);
                long t1 = d + s2 + w1[j] + abc;
                long t2 = h + s1 + w[j] + defg;

                long newC = rotateLeft(b, 9);
                long newB = a;
                long newD = c;

                long newE = linearMix9And17(t2);
                long newG = rotateLeft(f, 19);
                long newH = g;
                long newF = e;
                a = t1;
                b = newB;
                c = newC;
                d = newD;
                e = newE;
                f = newF;
                g = newG;
                h = newH;

                j += 1;
            }

            while (j < 64) {
                long aRotated = rotateLeft(a, 12);
                long s1 = rotateLeft(aRotated + e + rotateLeft(this.tConstHigh, j), 7);
                long s2 = s1 ^ aRotated;
                long abc = majority(a, b, c);
                long defg = choose(e, f, g);
                long t1 = d + s2 + w1[j] + abc;
                long t2 = h + s1 + w[j] + defg;

                long newC = rotateLeft(b, 9);
                long newB = a;
                long newD = c;

                long newE = linearMix9And17(t2);
                long newG = rotateLeft(f, 19);
                long newH = g;
                long newF = e;
                a = t1;
                b = newB;
                c = newC;
                d = newD;
                e = newE;
                f = newF;
                g = newG;
                h = newH;
                j += 1;
            }

            // Only the low 32 bits of each word reach the output, so any high bits left here are
            // dropped there.
            tempbufw[0] ^= a;
            tempbufw[1] ^= b;
            tempbufw[2] ^= c;
            tempbufw[3] ^= d;
            tempbufw[4] ^= e;
            tempbufw[5] ^= f;
            tempbufw[6] ^= g;
            tempbufw[7] ^= h;
        }
        int outOffset = 0;

        // Writes the eight words big-endian, four bytes each, filling out[0..31].
        for (int i = 0; i < 32; i += 4) {
            outOffset = i / 4;
            out[i] = (byte) ((tempbufw[outOffset] & 0xFF000000) >> 24);
            out[i + 1] = (byte) ((tempbufw[outOffset] & 0xFF0000) >> 16);
            out[i + 2] = (byte) ((tempbufw[outOffset] & 0xFF00) >> 8);
            out[i + 3] = (byte) ((tempbufw[outOffset] & 0xFF) >> 0);
        }

        return true;
    }

}
