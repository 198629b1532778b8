/*
 * Holds an SM4 key and encrypts in one of two ways: a single ECB call over the whole input, or a
 * hand-built CBC chain. Each call builds a fresh no-padding engine through ecb. setKey must come
 * first, and any crypto failure returns null instead of throwing.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import cn.telvotec.mobile.opensdk.core.common.Sm4Engine;
import cn.telvotec.mobile.opensdk.core.common.TeID_SM4A;

/**
 * SM4 without padding: encrypt is ECB, encryptCbc chains the blocks from iv and returns them all.
 */
public class CbcBlockCipher {
    /**
     * Stored by reference, so later changes to the caller's array change the key used.
     */
    private byte[] key;

    public static CbcBlockCipher getInstance() {
        return new CbcBlockCipher();
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) {
        try {
            // With NoPadding, input that is not a multiple of 16 bytes makes doFinal throw, so the
            // method returns null.
            return ecb().doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encryptCbc(byte[] iv, byte[] data) {
        byte[] out = new byte[data.length];
        // Cloned so that updating chain never alters the caller's iv; iv must be at least 16 bytes
        // long.
        byte[] chain = iv.clone();
        try {
            Sm4Engine engine = ecb();
            // Only whole blocks are processed. With 40 bytes of data, the blocks at offsets 0 and
            // 16 are encrypted and the last 8 bytes of out stay zero.
            for (int off = 0; off + 16 <= data.length; off += 16) {
                byte[] block = new byte[16];
                for (int i = 0; i < 16; i++) block[i] = (byte) (data[off + i] ^ chain[i]);
                // Each ciphertext block becomes the chain value that is XORed into the next
                // plaintext block.
                chain = engine.doFinal(block);
                System.arraycopy(chain, 0, out, off, 16);
            }
        } catch (Exception e) {
            return null;
        }
        return out;
    }

    private Sm4Engine ecb() throws Exception {
        Sm4Engine engine = Sm4Engine.getInstance(TeID_SM4A.SM4_ECB_NOPADDING.getMeaning());
        // Mode 1 selects encryption in Sm4Engine.
        engine.init(1, key);
        return engine;
    }
}
