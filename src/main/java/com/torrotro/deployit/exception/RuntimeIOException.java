/*
 * Unchecked exception that carries a message together with an IOException or another cause.
 */
package com.torrotro.deployit.exception;

public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
