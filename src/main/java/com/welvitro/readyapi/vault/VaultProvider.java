package com.welvitro.readyapi.vault;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstraction for fetching secrets from a credentials vault.
 *
 * <p>Implementations are created through the {@link ServiceLoader} mechanism:
 * {@link #createFrom(VaultSettings)} resolves the matching loader for the configured
 * provider type and authentication method, then calls
 * {@link ServiceLoader#load(VaultSettingsSeam)} to obtain a fully-initialized provider.
 */
public interface VaultProvider {

    /**
     * Authenticates with the vault.
     *
     * @throws VaultAuthenticationException if authentication fails
     */
    SessionTTL authenticate() throws VaultAuthenticationException;

    /**
     * Re-authenticates. Defaults to {@link #authenticate()}.
     */
    default SessionTTL renew() throws VaultAuthenticationException {
        // Providers without a renewal step simply sign in again. Override this when a session can
        // be extended instead.
        return authenticate();
    }

    /**
     * Fetches a secret value from the vault.
     *
     * @param secretPath vault-specific path
     * @return the secret value
     * @throws VaultException if the secret is not found or the vault call fails
     */
    String getSecret(String secretPath) throws VaultException;

    /**
     * The configuration this provider needs the user to supply, with each field's source.
     */
    List<ConfigField> needs();

    /**
     * The context in which this provider may be used.
     */
    VaultMode getMode();

    /**
     * Resolves the matching {@link ServiceLoader} and creates a fully-initialized
     * {@link VaultProvider} from the settings.
     *
     * @throws VaultException if the provider type or auth method is blank, or no
     *                        provider/auth-method pair is registered for the settings
     */
    static VaultProvider createFrom(VaultSettings config) {
        var providerType = config.providerType();
        var authMethod = config.authMethod();
        // The blank checks run first, so a missing type or method gets its own message instead of
        // "Unsupported ... 'null'". VaultException has no throws clause here, so it is unchecked.
        if (StringUtils.isBlank(providerType)) {
            throw new VaultException("No vault provider type specified");
        }
        if (StringUtils.isBlank(authMethod)) {
            throw new VaultException("No vault authentication method specified");
        }
        // The first discovered loader for the pair wins, and config is passed on unchanged.
        // Failures inside load propagate to the caller.
        return ServiceLoader.findLoader(providerType, authMethod)
                .orElseThrow(() -> new VaultException("Unsupported vault provider type '%s' with authentication method '%s'"
                        .formatted(providerType, authMethod)))
                .load(config);
    }
}
