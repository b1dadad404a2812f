package com.welvitro.readyapi.vault;

import java.util.Set;

/**
 * Factory interface
 */
public interface VaultProviderFactory {

    /**
     * Get supported names
     *
     * @return set of names
     */
    Set<String> getSupportedNames();

    /**
     * Create a VaultProvider implementation based on the config
     *
     * @return VaultProvider implementation
     */
    VaultProvider create(VaultProviderConfig config);
}
