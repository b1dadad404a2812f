/*
 * Declares a contract that exposes two string settings, a namespace and an address, with no
 * implementation.
 */
package com.welvitro.readyapi.vault;

public interface VaultProviderConfig {
    String namespace();

    String address();
}
