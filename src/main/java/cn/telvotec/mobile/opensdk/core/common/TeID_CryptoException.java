/*
 * A checked exception that carries only a message, for cryptographic failures.
 */
package cn.telvotec.mobile.opensdk.core.common;

public class TeID_CryptoException extends Exception {
    public TeID_CryptoException(String message) {
        super(message);
    }
}
