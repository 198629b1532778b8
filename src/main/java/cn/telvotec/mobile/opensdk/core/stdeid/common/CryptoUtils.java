/*
 * Byte helpers for the card crypto. One widens a 16-byte two-part key to the 24-byte three-part
 * form; the other pads data with 80 followed by zeros up to a block boundary.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common;

import java.util.ArrayList;
import java.util.Arrays;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;

public class CryptoUtils {
    // byte[16] -> byte[24]
    public static byte[] expandKey(byte[] keyBytes) {
        if(null == keyBytes) return null;

        if(16 != keyBytes.length) return null;

        // The result is bytes 0-15 followed by bytes 0-7 again, so the first eight-byte part
        // repeats as the third.
        byte[] tmp = new byte[24];
        Arrays.fill(tmp, (byte) 0);
        System.arraycopy(keyBytes, 0, tmp, 0, 16);
        System.arraycopy(keyBytes, 0, tmp, 16, 8);

        return tmp;
    }

    // pads with 0x80 followed by zeros up to the block size; a whole block is added if forceBlock is set
    public static byte[] padToBlock(byte[] input, int blockSize, boolean forceBlock) {
        int n = input.length;

        int paddingLen;
        // With block size 8, 13 bytes need 3 more (80 00 00, total 16). 16 bytes come back as the
        // same array unless forceBlock is set, which appends 80 and seven zeros for 24.
        if((paddingLen = n % blockSize) != 0) {
            paddingLen = blockSize - paddingLen;
        } else if(!forceBlock) {
            return input;
        } else {
            paddingLen = blockSize;
        }

        ArrayList<Byte> data = new ArrayList<Byte>();
        for(int i = 0; i < n; ++i)
            data.add(input[i]);
        if(0 != paddingLen)
            data.add((byte)0x80);
        for(int i = 0; i < paddingLen - 1; ++i)
            data.add((byte)0x00);

        return (ByteUtils.listToBytes(data));
    }
}
