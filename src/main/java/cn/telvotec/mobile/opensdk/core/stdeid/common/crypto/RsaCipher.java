/*
 * RSA helpers built around one fixed key. The constructor parses hex key parts into static
 * BigIntegers and derives the private exponent; sign, verify and the two cipher methods rebuild a
 * key from those statics on every call. Because the statics are shared, an instance must be
 * constructed before any method runs, and every instance sees the values from the last constructor
 * call. Each operation logs exceptions and answers null or false instead of throwing.
 * generateKeyPair makes a fresh random pair that none of the other methods use.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import cn.telvotec.mobile.opensdk.core.common.Logger;

public class RsaCipher {
    /**
     * The instance hex strings are the source. The crypto methods read only the parsed static
     * BigIntegers below.
     */
    private String modulusHex =
            "BA67DBE6A61C6D3BD01D6B123E2A88765DCB971521900ECE4C47BF44266DFD4CC41E41BC1F2DD0EDE0BE7BA6BA548E073E7428FD86908F209B6493A4181568F4248B1A3EA63366434AECF03A8A1C4B7FAB9BF0FBF8901E8191207C8120697D9E3B84374C7E0B9D668955E3F77F771CCF733412C9FE4ADF349AFC89C9B43F7CAD";
    /**
     * Static and rewritten by every constructor call, so all instances share one value.
     */
    private static BigInteger modulus = null;
    private static final BigInteger ONE = BigInteger.valueOf(1L);
    private String publicExponentHex = "00010001";
    private static BigInteger publicExponent = null;
    private String unusedKeyHex = "YOUR_RSA_PRIVATE_EXPONENT_HEX";
    private static BigInteger privateExponent = null;

    private String primePHex = "YOUR_RSA_PRIME_P_HEX";
    private static BigInteger primeP = null;
    private String primeQHex = "YOUR_RSA_PRIME_Q_HEX";
    private static BigInteger primeQ = null;
    private String primeExponentPHex = "YOUR_RSA_PRIME_EXPONENT_P_HEX";
    private static BigInteger primeExponentP = null;
    private String primeExponentQHex = "YOUR_RSA_PRIME_EXPONENT_Q_HEX";
    private static BigInteger primeExponentQ = null;
    private String crtCoefficientHex = "YOUR_RSA_CRT_COEFFICIENT_HEX";
    private static BigInteger crtCoefficient = null;

    public RsaCipher(int modulusLength) {
        // Each hex string is parsed base 16 into its matching static. The private exponent is
        // derived from p, q and e through computePrivateExponent rather than parsed.
        modulus = new BigInteger(String.valueOf(modulusHex), 16);
        publicExponent = new BigInteger(String.valueOf(publicExponentHex), 16);
        primeP = new BigInteger(String.valueOf(primePHex), 16);
        primeQ = new BigInteger(String.valueOf(primeQHex), 16);
        primeExponentP = new BigInteger(String.valueOf(primeExponentPHex), 16);
        primeExponentQ = new BigInteger(String.valueOf(primeExponentQHex), 16);
        crtCoefficient = new BigInteger(String.valueOf(crtCoefficientHex), 16);
        String privateExponentHex = computePrivateExponent(primePHex, primeQHex,
                publicExponentHex);
        privateExponent = new BigInteger(String.valueOf(privateExponentHex), 16);
    }

    public boolean verify(byte[] byteData, byte[] sign) {
        // Builds the public key from the static modulus and exponent on each call. Any exception
        // is logged and reported as false, so false does not tell a bad signature apart from an
        // error.
        RSAPublicKeySpec publicKey = new RSAPublicKeySpec(modulus, publicExponent);
        KeyFactory fact = null;
        try {
            fact = KeyFactory.getInstance("RSA");

            PublicKey pubKey = fact.generatePublic(publicKey);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(pubKey);
            sig.update(byteData);
            if (sig.verify(sign)) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.toString());
            return false;
        } catch (InvalidKeySpecException e) {
            Logger.log(e.toString());
            return false;
        } catch (SignatureException e) {
            Logger.log(e.toString());
            return false;
        } catch (InvalidKeyException e) {
            Logger.log(e.toString());
            return false;
        } catch (Exception e) {
            Logger.log(e.toString());
            return false;
        }
    }


    public byte[] publicKeyCipher(byte[] input, int mode) {
        try {
            // mode is a Cipher constant such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. With
            // PKCS#1 v1.5 padding, an input longer than the modulus length minus 11 bytes fails to
            // encrypt. No chunking is done, and every failure returns null.
            RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(publicSpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, publicKey);
            byte[] result = cipher.doFinal(input);
            return result;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.toString());
            return null;
        } catch (InvalidKeySpecException e) {
            Logger.log(e.toString());
            return null;
        } catch (NoSuchPaddingException e) {
            Logger.log(e.toString());
            return null;
        } catch (InvalidKeyException e) {
            Logger.log(e.toString());
            return null;
        } catch (BadPaddingException e) {
            Logger.log(e.toString());
            return null;
        } catch (IllegalBlockSizeException e) {
            Logger.log(e.toString());
            return null;
        } catch (Exception e) {
            Logger.log(e.toString());
            return null;
        }
    }

    public byte[] sign(byte[] input) {
        // Hashes the input with SHA-256 and signs it with the CRT private key built from the
        // statics. The specific catch blocks fall through to the final return, so every failure
        // returns null.
        RSAPrivateCrtKeySpec privateSpec = new RSAPrivateCrtKeySpec(modulus, publicExponent,
                privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);

        KeyFactory factory = null;
        try {
            factory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = factory.generatePrivate(privateSpec);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(input);
            byte[] output = signature.sign();
            return output;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.toString());
        } catch (InvalidKeySpecException e) {
            Logger.log(e.toString());
        } catch (SignatureException e) {
            Logger.log(e.toString());
        } catch (InvalidKeyException e) {
            Logger.log(e.toString());
        } catch (Exception e) {
            Logger.log(e.toString());
            return (null);
        }
        return (null);
    }


    public byte[] privateKeyCipher(byte[] input, int mode) {
        try {
            // Same as publicKeyCipher but keyed with the private CRT key, so encrypting here pairs
            // with decrypting in publicKeyCipher, and the reverse.
            RSAPrivateCrtKeySpec privateSpec = new RSAPrivateCrtKeySpec(modulus, publicExponent,
                    privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);

            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = factory.generatePrivate(privateSpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, privateKey);
            byte[] result = cipher.doFinal(input);
            return result;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.toString());
            return null;
        } catch (InvalidKeySpecException e) {
            Logger.log(e.toString());
            return null;
        } catch (NoSuchPaddingException e) {
            Logger.log(e.toString());
            return null;
        } catch (InvalidKeyException e) {
            Logger.log(e.toString());
            return null;
        } catch (BadPaddingException e) {
            Logger.log(e.toString());
            return null;
        } catch (IllegalBlockSizeException e) {
            Logger.log(e.toString());
            return null;
        } catch (IllegalStateException e) {
            Logger.log(e.toString());
            return null;
        } catch (Exception e) {
            Logger.log(e.toString());
            return null;
        }
    }

    public String getLabel() {
        return "";
    }

    // d = e^-1 mod (p - 1)(q - 1), as a hex string
    public String computePrivateExponent(String primePHex, String primeQHex,
                                         String publicExponentHex) {
        // Works from the hex strings passed in, not the statics. Example: p = 5, q = 11, e = 3
        // gives 4 * 10 = 40 and d = 27, since 3 * 27 = 81 = 2 * 40 + 1; the result is the
        // lowercase hex 1b, with no leading zeros.
        BigInteger primeP = new BigInteger(String.valueOf(primePHex), 16);
        BigInteger primeQ = new BigInteger(String.valueOf(primeQHex), 16);
        BigInteger primeProduct = primeP.subtract(ONE).multiply(primeQ.subtract(ONE));

        BigInteger publicExponent = new BigInteger(String.valueOf(publicExponentHex), 16);

        // modInverse throws ArithmeticException when e shares a factor with the product, and that
        // exception escapes the constructor.
        BigInteger privateExponent = publicExponent.modInverse(primeProduct);
        String hex = privateExponent.toString(16);

        return (hex);

    }


    /**
     * klen is the modulus size in bits. The pair is not stored in the statics, and null comes back
     * only when no RSA generator is available.
     */
    public KeyPair generateKeyPair(int klen) {
        KeyPairGenerator kpgen = null;
        KeyPair keyPair = null;
        try {
            kpgen = KeyPairGenerator.getInstance("RSA");
            SecureRandom secrand = new SecureRandom();

            kpgen.initialize(klen, secrand);

            keyPair = kpgen.genKeyPair();

        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.getMessage().toString());
        }
        return keyPair;
    }
}
