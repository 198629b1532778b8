/*
 * Computes and checks an HMAC over the message with the configured key: HMAC_SM3 is handled by the
 * HmacSm3 class, and every other algorithm by a JCE Mac looked up under the algorithm's meaning
 * string. Verification recomputes the tag with sign() and compares it with the stored signature,
 * so both paths share the same input checks.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner extends AbstractSigner {
    private TeID_HmacA algorithm;
    //hmac运算所需的密钥
    private byte[] key;

    public HmacSigner(TeID_HmacA algorithm, byte[] message, byte[] signature, byte[] key) {
        super(message, signature);
        this.algorithm = algorithm;
        this.key = key;
    }

    @Override
    public byte[] sign() throws TeID_CryptoException {
        // Checks run in the order algorithm, message, key; each null or zero-length value throws
        // before any hashing, and the message is reported as explicit.
        if (null == algorithm) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm"));
        }
        if (null == message || (message.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "explicit"));
        }
        if (null == key || (key.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));
        }
        if (TeID_HmacA.HMAC_SM3.equals(this.algorithm)) {
            try {
                // forAlgorithm must accept the meaning string, and initKey must run before mac,
                // because mac reads the pads that initKey sets.
                HmacSm3 hmacSm3 = HmacSm3.forAlgorithm(this.algorithm.getMeaning());
                hmacSm3.initKey(this.key);
                byte[] macResult = hmacSm3.mac(this.message);
                return macResult;
            } catch (NoSuchAlgorithmException nse) {
                throw new TeID_CryptoException(super.getClass().getName() + " Exception : no such algorithm exception.");
            } catch (Exception e) {
                e.printStackTrace();
                throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} signature.", this.algorithm.getMeaning()));
            }

        } else {
            try {
                Mac hmac = Mac.getInstance(this.algorithm.getMeaning());
                // The same name selects both the Mac instance and the key spec's algorithm label.
                SecretKeySpec hmacKey = new SecretKeySpec(this.key, this.algorithm.getMeaning());
                hmac.init(hmacKey);
                byte[] result = hmac.doFinal(this.message);
                return result;
            } catch (NoSuchAlgorithmException nse) {
                throw new TeID_CryptoException(super.getClass().getName() + " Exception : no such algorithm exception.");
            } catch (InvalidKeyException ike) {
                throw new TeID_CryptoException(super.getClass().getName() + " Exception : invalid key exception.");
            } catch (Exception e) {
                e.printStackTrace();
                throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} signature.", this.algorithm.getMeaning()));
            }
        }
    }

    @Override
    public boolean verify() throws TeID_CryptoException {
        // An empty expected signature is rejected up front rather than compared.
        if (null == this.signature || (this.signature.length < 1)) {
            throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "cipher"));
        }
        try {
            byte[] mySign = this.sign();
            // MessageDigest.isEqual returns false for arrays of different length, so a truncated
            // signature never passes.
            return MessageDigest.isEqual(mySign, this.signature);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} verify.", this.algorithm.getMeaning()));
        }
    }
}
