package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.Logger;

/**
 * <p>
 *   The SM3Digest class is a Java implementation of the Chinese cryptographic standard SM3, which is a hash algorithm that outputs a 256-bit hash value.
 * </p>
 * <p>
 *   Method implementations - the main methods include:
 *   <ul>
 *   <li>  {@code selfTest(String[] args)} : Hashes a fixed test input and logs the result.
 *   </li>
 *   <li>  {@code reset()} : Loads the initial value and clears the pending input buffer.
 *   </li>
 *   <li>  {@code update(byte[] input)} : Updates the internal state of the object with the input data.
 *   </li>
 *   <li>  {@code doFinal(byte[] encoded)} : Completes the hash computation and outputs the hash value to the provided byte array.
 *   </li>
 *   </ul>
 * </p>
 * <p>
 *   The implementation of methods uses several auxiliary methods, including:
 *   <ul>
 *   <li>  Bitwise operation methods: such as {@code permuteP0}, {@code permuteP1}, etc.
 *   </li>
 *   <li>  Helper methods: such as {@code toUint32}, {@code toUint8}, etc.
 *   </li>
 *   <li>  Hash computation process: involves multiple rounds of loops, using message expansion, round function, and message compression algorithms.
 *   </li>
 *   </ul>
 * </p>
 */
public class SM3Digest {
    int[] workWords;
    int[] state;
    int tConstLow;
    int tConstHigh;
    byte[] buffer;
    int bufferLength;
    long[] chainValue;
    byte[] digestBuffer;
    int blockCount;

    public SM3Digest() {
        // state stays zero until reset loads the initial value, so reset must run before the first
        // update.
        workWords = new int[8];
        state = new int[8];
        // tConstLow is rotated into rounds 0 to 15 and tConstHigh into rounds 16 to 63.
        tConstLow = 2043430169;
        tConstHigh = 2055708042;
        buffer = new byte[64];
        bufferLength = 0;
        chainValue = new long[8];
        digestBuffer = new byte[32];
        blockCount = 0;
    }

    /**
     * 128 hex digits give 64 bytes, exactly one block, so update compresses it and doFinal hashes
     * padding only.
     */
    public static void selfTest(String[] args) {
        SM3Digest digest = new SM3Digest();
        digest.reset();
        String input = "61626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364";
        byte[] inputBytes = ByteUtils.hexToBytes(input);
        digest.update(inputBytes);
        byte[] hash = new byte[32];
        digest.doFinal(hash);

        String result = ByteUtils.bytesToHex(hash);
        Logger.log("result:" + result);

    }

    /**
     * Longs hold unsigned 32-bit words, and masking keeps the low 32 bits; -1 becomes 4294967295.
     */
    long toUint32(long val) {
        return val & 4294967295L;
    }

    long toUint8(long val) {
        return val & 255L;
    }

    long parityXor(long X, long Y, long Z) {
        return toUint32(X ^ Y ^ Z);
    }

    long unsignedShiftRight(long n, long i) {
        n = toUint32(n);
        i = toUint32(i);
        // After masking, n is never negative, so only the first branch runs, with the shift count
        // taken modulo 32.
        return n >= 0 ? toUint32(n >> (int) (i % 32)) : toUint32((n >> (int) i) + toUint32(2L << (int) (~i)));
    }

    long rotateLeft(long X, long Y) {
        X = toUint32(X);
        Y = toUint32(Y);
        // Rotation by Y modulo 32, built from two shifts. For rounds above 32, 32 - Y is negative
        // and is masked first: for Y = 40 the left shift is 8 and the right shift is 4294967288 %
        // 32 = 24. For Y = 0 or 32 both shifts are zero and X is returned unchanged.
        return toUint32(X << (int) (Y % 32)) | unsignedShiftRight(X, 32 - Y);
    }

    long permuteP0(long val) {
        val = toUint32(val);
        return toUint32(val ^ rotateLeft(val, 9) ^ rotateLeft(val, 17));
    }

    long permuteP1(long val) {
        val = toUint32(val);
        return toUint32(val ^ rotateLeft(val, 15) ^ rotateLeft(val, 23));
    }

    long majority(long X, long Y, long Z) {
        X = toUint32(X);
        Y = toUint32(Y);
        Z = toUint32(Z);
        return (X & Y) | (X & Z) | (Y & Z);
    }

    long xorAll(long X, long Y, long Z) {
        return toUint32(toUint32(X) ^ toUint32(Y) ^ toUint32(Z));
    }

    long choose(long X, long Y, long Z) {
        X = toUint32(X);
        return toUint32((X & toUint32(Y)) | (~X & toUint32(Z)));
    }

    public void reset() {
        byte[] initXorBuffer = new byte[64];
        state[0] = IV;
        state[1] = IV1;
        state[2] = IV2;
        state[3] = IV3;
        state[4] = IV4;
        state[5] = IV5;
        state[6] = IV6;
        state[7] = IV7;
        blockCount = 0;
        System.arraycopy(initXorBuffer, 0, buffer, 0, 64);
        bufferLength = 0;
    }

    public void update(byte[] input) {

        // A null input is ignored and leaves the state unchanged.
        if (input == null) {
            return;
        }
        long[] chain = new long[8];
        int maxOfEachBlock = 64;
        int totalLen = input.length;
        int bLen = bufferLength + totalLen;
        // Under 64 bytes in total are only buffered, and nothing is compressed until a block is
        // full.
        if (bLen < maxOfEachBlock) {
            System.arraycopy(input, 0, buffer, bufferLength, totalLen);
            bufferLength += totalLen;
            return;
        }
        // Only whole 64-byte blocks are compressed now. For example, 10 pending bytes plus 100 new
        // ones give bLen 110: one block of 64 bytes (10 old, 54 new) is compressed and 46 bytes
        // are kept.
        int nowBlock = bLen / maxOfEachBlock;
        int cpyLen = nowBlock * maxOfEachBlock;
        // The extra byte is never hashed, because the loop below stops at length - 1 and so runs
        // cpyLen / 64 times.
        byte[] blocks = new byte[cpyLen + 1];
        // The pending bytes must be copied into blocks before buffer is cleared and refilled
        // below.
        System.arraycopy(buffer, 0, blocks, 0, bufferLength);
        System.arraycopy(input, 0, blocks, bufferLength, cpyLen - bufferLength);

        // keep the bytes that do not fill a whole block for the next call
        byte[] buff = new byte[maxOfEachBlock];
        System.arraycopy(buff, 0, buffer, 0, 64);
        System.arraycopy(input, cpyLen - bufferLength, buffer, 0, bLen % maxOfEachBlock);
        bufferLength = bLen % maxOfEachBlock;
        // A nonzero blockCount means chainValue holds the result of earlier blocks; otherwise
        // compression starts from the initial value in state.
        if (blockCount != 0) {
            for (int i = 0; i < 8; i++) {
                chain[i] = chainValue[i];
            }
        } else {
            for (int i = 0; i < 8; i++) {
                chain[i] = state[i];
            }
        }

        int pos = 0;
        while (pos < blocks.length - 1) {
            long[] wBuffer = new long[68];
            long[] w1 = new long[64];

            int i = 0;
            while (i < 16) {
                wBuffer[i] = (toUint8(blocks[pos]) << 24) | (toUint8(blocks[pos + 1]) << 16) | (toUint8(blocks[pos + 2]) << 8)
                        | (toUint8(blocks[pos + 3]));
                pos += 4;

                i++;
            }

            // Each expanded word depends on words 16, 13, 9, 6 and 3 positions back, so the words
            // must be filled in ascending order.
            for (int i1 = 16; i1 < 68; i1++) {
                long back16 = wBuffer[i1 - 16];
                long rotated = rotateLeft(wBuffer[i1 - 3], 15);
                long mixed = permuteP1(back16 ^ wBuffer[i1 - 9] ^ rotated);
                rotated = rotateLeft(wBuffer[i1 - 13], 7);
                wBuffer[i1] = toUint32(mixed ^ rotated ^ wBuffer[i1 - 6]);
            }

            // Each w1 word is the XOR of two expanded words four apart and feeds one half of each
            // round, while wBuffer feeds the other half.
            for (int i1 = 0; i1 < 64; i1++) {
                w1[i1] = toUint32(wBuffer[i1] ^ wBuffer[i1 + 4]);
            }

            long a = chain[0];
            long b = chain[1];
            long c = chain[2];
            long d = chain[3];
            long e = chain[4];
            long f = chain[5];
            long g = chain[6];
            long h = chain[7];

            int round = 0;
            while (round < 16) {
                long aRotated = rotateLeft(a, 12);
                // Sums are left unmasked here; rotateLeft masks its operand to 32 bits, which
                // reduces the sum modulo 2^32.
                long s1 = rotateLeft(aRotated + e + rotateLeft(tConstLow, round), 7);
                long s2 = toUint32(s1 ^ aRotated);
                long t1 = parityXor(a, b, c) + d + s2 + w1[round];
                long t2 = xorAll(e, f, g) + h + s1 + wBuffer[round];
                long newC = rotateLeft(b, 9);
                long newG = rotateLeft(f, 19);
                long newE = permuteP0(t2);

                // Every new value is computed above before any register is reassigned, and each
                // assignment reads its source before that source is overwritten.
                d = c;
                c = newC;
                b = a;
                a = t1;
                h = g;
                g = newG;
                f = e;
                e = newE;

                round++;
            }

            round = 16;
            while (round < 64) {
                long aRotated = rotateLeft(a, 12);
                long s1 = rotateLeft(aRotated + e + rotateLeft(tConstHigh, round), 7);
                long s2 = toUint32(s1 ^ aRotated);
                long t1 = majority(a, b, c) + d + s2 + w1[round];
                long t2 = choose(e, f, g) + h + s1 + wBuffer[round];
                long newC = rotateLeft(b, 9);
                long newG = rotateLeft(f, 19);
                long newE = permuteP0(t2);

                d = c;
                c = newC;
                b = a;
                a = t1;
                h = g;
                g = newG;
                f = e;
                e = newE;

                round++;
            }

            // The new chaining value is the previous one XORed with the final registers.
            chain[0] = toUint32(chain[0] ^ a);
            chain[1] = chain[1] ^ b;
            chain[2] = chain[2] ^ c;
            chain[3] = chain[3] ^ d;
            chain[4] = chain[4] ^ e;
            chain[5] = chain[5] ^ f;
            chain[6] = chain[6] ^ g;
            chain[7] = chain[7] ^ h;
            blockCount++;
        }

        for (int i = 0; i < 8; i++) {
            chainValue[i] = chain[i];
        }
    }

    /**
     * doFinal leaves blockCount, chainValue and buffer untouched, so a second call gives the same
     * hash.
     */
    public void doFinal(byte[] encoded) {
        // A null or short array is replaced by a local one, and the hash then does not reach the
        // caller.
        if (encoded == null || encoded.length < 32) {
            encoded = new byte[32];
        }
        if (blockCount == 0 && bufferLength != 0) {
            padAndCompress(buffer, bufferLength, encoded);
        } else if (bufferLength == 0) {
            // An empty remainder passes null, and only padding and length are hashed.
            padAndCompress(null, 0, encoded);
        } else {
            padAndCompress(buffer, bufferLength, encoded);
        }
    }

    /**
     * Appends the SM3 padding and the message bit length to the pending bytes,
     * compresses the result and writes the 32-byte hash to {@code dist}.
     */
    boolean padAndCompress(byte[] buf, int bufLen, byte[] dist) {
        if (buf == null && bufLen != 0) {
            return false;
        }
        // Total message length in bytes; the shift by 3 below converts it to bits.
        long sumLen = (long) blockCount * 64 + bufLen;
        long len = sumLen << 3;
        long mod = 0L;
        // Number of padding bytes, counting the 0x80 marker, so that data plus padding ends at 448
        // mod 512 bits and leaves 8 bytes for the length. The shift applies after the additions.
        // For 3 bytes, len is 24 and mod is 53, giving 3+53+8 = 64; for 56 bytes, len is 448 and
        // mod is 64, giving 128 bytes.
        mod = len >= 448L ? len <= 512L ? 512L - len + 448L >> 3 : len % 512L >= 448L ? 512L - len % 512L + 448L >> 3 : (448L - len % 512L) >> 3
                : (448L - len) >> 3;
        byte[] padded = new byte[((int) mod)];
        byte[] lastBlocks = new byte[((int) (8 + padded.length + bufLen))];
        // -128 is the byte 0x80: a single 1 bit followed by the zero padding.
        padded[0] = -128;
        // The bit length goes last as a 64-bit big-endian value.
        byte[] lengthBytes = new byte[8];
        lengthBytes[0] = ((byte) ((len >> 56) & 255L));
        lengthBytes[1] = ((byte) ((len >> 48) & 255L));
        lengthBytes[2] = ((byte) ((len >> 40) & 255L));
        lengthBytes[3] = ((byte) ((len >> 32) & 255L));
        lengthBytes[4] = ((byte) ((len >> 24) & 255L));
        lengthBytes[5] = ((byte) ((len >> 16) & 255L));
        lengthBytes[6] = ((byte) ((len >> 8) & 255L));
        lengthBytes[7] = ((byte) ((len >> 0) & 255L));

        // chain is a local array, so finishing never changes chainValue.
        long[] chain = new long[8];

        if (bufLen != 0) {
            System.arraycopy(buf, 0, lastBlocks, 0, bufLen);
        }

        System.arraycopy(padded, 0, lastBlocks, bufLen, padded.length);

        System.arraycopy(lengthBytes, 0, lastBlocks, padded.length + bufLen, lengthBytes.length);

        if (blockCount != 0) {
            for (int i = 0; i < 8; i++) {
                chain[i] = chainValue[i];
            }
        } else {
            for (int i = 0; i < 8; i++) {
                chain[i] = state[i];
            }
        }

        int pos = 0;
        // For bufLen below 64, lastBlocks is 64 or 128 bytes long, which is one or two blocks.
        while (pos < lastBlocks.length) {
            long[] w = new long[68];
            long[] w1 = new long[64];

            int i = 0;
            while (i < 16) {
                w[i] = (((toUint8(lastBlocks[pos])) << 24) | ((toUint8(lastBlocks[pos + 1])) << 16) | ((toUint8(lastBlocks[pos + 2])) << 8)
                        | (toUint8(lastBlocks[pos + 3])));
                pos += 4;

                i++;
            }

            i = 16;
            while (i < 68) {
                long back16 = w[i - 16];
                long rotated = rotateLeft(w[i - 3], 15);
                long mixed = permuteP1(back16 ^ w[i - 9] ^ rotated);
                rotated = rotateLeft(w[i - 13], 7);
                w[i] = toUint32(mixed ^ rotated ^ w[i - 6]);

                i++;
            }

            i = 0;
            while (i < 64) {
                w1[i] = w[i] ^ w[i + 4];
                i++;
            }

            long a = chain[0];
            long b = chain[1];
            long c = chain[2];
            long d = chain[3];
            long e = chain[4];
            long f = chain[5];
            long g = chain[6];
            long h = chain[7];

            int round = 0;
            while (round < 16) {
                long aRotated = rotateLeft(a, 12);
                long s1 = rotateLeft(aRotated + e + rotateLeft(tConstLow, round), 7);
                long s2 = s1 ^ aRotated;
                long t1 = parityXor(a, b, c) + d + s2 + w1[round];
                long t2 = xorAll(e, f, g) + h + s1 + w[round];
                long newC = rotateLeft(b, 9);
                long newG = rotateLeft(f, 19);
                long newE = permuteP0(t2);
                // f takes e and d takes c before e and c are overwritten, so this order must
                // be kept.
                h = g;
                g = newG;
                f = e;
                d = c;
                c = newC;
                b = a;
                e = newE;
                a = t1;

                round++;
            }

            round = 16;
            while (round < 64) {
                long aRotated = rotateLeft(a, 12);
                long s1 = rotateLeft(aRotated + e + rotateLeft(tConstHigh, round), 7);
                long s2 = s1 ^ aRotated;
                long t1 = majority(a, b, c) + d + s2 + w1[round];
                long t2 = choose(e, f, g) + h + s1 + w[round];
                long newC = rotateLeft(b, 9);
                long newG = rotateLeft(f, 19);
                long newE = permuteP0(t2);

                h = g;
                g = newG;
                f = e;
                d = c;
                c = newC;
                b = a;
                e = newE;
                a = t1;

                round++;
            }

            chain[0] = chain[0] ^ a;
            chain[1] = chain[1] ^ b;
            chain[2] = chain[2] ^ c;
            chain[3] = chain[3] ^ d;
            chain[4] = chain[4] ^ e;
            chain[5] = chain[5] ^ f;
            chain[6] = chain[6] ^ g;
            chain[7] = chain[7] ^ h;

        }

        for (int k = 0; k < 32; k += 4) {
            // Each word is written big-endian; ~16777215L keeps bits 24 and up, and the byte cast
            // keeps only the low 8 bits after the shift.
            dist[k] = ((byte) ((chain[(k / 4)] & ~16777215L) >> 24));
            dist[k + 1] = ((byte) ((chain[(k / 4)] & 16711680L) >> 16));
            dist[k + 2] = ((byte) ((chain[(k / 4)] & 65280L) >> 8));
            dist[k + 3] = ((byte) ((chain[(k / 4)] & 255) >> 0));
        }

        return true;
    }

    static final int IV = 1937774191;
    static final int IV1 = 1226093241;
    static final int IV2 = 388252375;
    static final int IV3 = -628488704;
    static final int IV4 = -1452330820;
    static final int IV5 = 372324522;
    static final int IV6 = -477237683;
    static final int IV7 = -1325724082;

}
