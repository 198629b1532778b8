/*
 * Wraps a lazily created SHA-256 MessageDigest; initSha256 must succeed first, or update does
 * nothing and finish returns null. finish also resets the digest, so one object can hash message
 * after message.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Digest {
    MessageDigest digest = null;

    public Sha256Digest() {
        digest = null;
    }

    public boolean initSha256() {
        try {
            // Created only once, so calling initSha256 again mid-hash keeps the data already fed
            // in.
            if(null == digest) digest = MessageDigest.getInstance("SHA256");
        } catch(NoSuchAlgorithmException x) {
            return (false);
        }

        return (true);
    }

    public void update(byte[] input) {
        if(null != digest) {
            digest.update(input);
        }
    }

    public byte[] finish() {
        byte result[] = null;

        if(null != digest) {
            result = digest.digest();
        }

        return (result);
    }
}
