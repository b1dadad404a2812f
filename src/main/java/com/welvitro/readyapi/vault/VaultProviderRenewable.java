package com.welvitro.readyapi.vault;

/**
 * Implemented by providers whose sessions can be renewed.
 */
public interface VaultProviderRenewable {

    /**
     * Renews the provider's currently held sessions.
     *
     * @return the new sessions' time-to-live, or {@link SessionTTL#EMPTY} when there is none
     * @throws VaultAuthenticationException if renewal fails
     */
    SessionTTL renew() throws VaultAuthenticationException;
}
