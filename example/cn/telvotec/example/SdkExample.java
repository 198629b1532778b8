package cn.telvotec.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.mobile.opensdk.core.common.ByteUtils;
import cn.telvotec.mobile.opensdk.core.common.CipherHelper;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HashDigest;

/**
 * The SDK's main flows on their own input, run under Robolectric as the Android host:
 * mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        crypto();
    }

    private void crypto() {
        HashDigest sm3 = new HashDigest();
        sm3.reset();
        sm3.update("abc".getBytes());
        byte[] out = new byte[32];
        sm3.doFinal(out);
        System.out.println("SM3(\"abc\") = " + ByteUtils.bytesToHex(out));
        byte[] key = ByteUtils.hexToBytes("0123456789abcdeffedcba9876543210");
        System.out.println("SM4(key, key) = " + ByteUtils.bytesToHex(CipherHelper.encryptSm4NoPadding(key, key)));
    }
}
