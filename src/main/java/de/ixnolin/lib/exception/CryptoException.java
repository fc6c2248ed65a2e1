/*
 * Checked exception for failed cipher, digest or decoding steps, keeping the cause.
 */
package de.ixnolin.lib.exception;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
