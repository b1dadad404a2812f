/*
 * Unchecked base exception of the vault code: it extends RuntimeException, so provider and store
 * methods throw it without declaring it.
 */
package com.welvitro.readyapi.vault;

/**
 * A vault operation failed: the provider could not be created, or a secret could not be read.
 */
public class VaultException extends RuntimeException {

    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
