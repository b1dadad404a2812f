/*
 * Unchecked subtype of VaultException, so code that catches VaultException, such as the example's
 * sign-in step, also receives sign-in failures.
 */
package com.welvitro.readyapi.vault;

/**
 * Signing in to the vault failed, or a session could not be renewed or rebuilt.
 */
public class VaultAuthenticationException extends VaultException {

    public VaultAuthenticationException(String message) {
        super(message);
    }

    public VaultAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
