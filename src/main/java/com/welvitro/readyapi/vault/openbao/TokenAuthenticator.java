/*
 * Authenticates to OpenBao with a static token found in the VAULT_TOKEN environment variable or in
 * ~/.vault-token. Factory resolves that token and constructs the authenticator, which rejects a
 * blank one. authenticate and renew each rebuild the inherited vault client with the same token.
 * authenticate reads the TTL from lookupSelf, and renew reads it from renewSelf.
 */
package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.SessionTTL;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultProviderRenewable;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import io.github.jopenlibs.vault.Vault;
import io.github.jopenlibs.vault.VaultException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Token authentication for OpenBao (the {@code openbao:token} auth method).
 *
 * <p>Authentication is a validation round-trip ({@code lookupSelf}) — the token is never written back to
 * {@code ~/.vault-token}. {@link #renew()} renews the token and falls back to re-authentication when
 * renewal fails.
 */
public class TokenAuthenticator extends AbstractOpenBaoProvider implements VaultProviderRenewable {

    static final String AUTH_METHOD = "token";

    private static final String VAULT_TOKEN = "VAULT_TOKEN";

    /**
     * needs() returns this list unchanged.
     */
    static final List<ConfigField> AUTHENTICATION_INPUT = List.of(
            new ConfigField(VAULT_TOKEN, "Vault Token", ConfigField.FieldSource.ENV_VAR)
    );

    private final String token;

    public TokenAuthenticator(String address, String namespace, String token) {
        super(address, namespace);
        // When resolveToken finds nothing, load passes null here, so a missing token surfaces as
        // this IllegalArgumentException.
        if (StringUtils.isBlank(token)) {
            throw new IllegalArgumentException("Vault token must not be blank — set VAULT_TOKEN environment variable");
        }
        this.token = token;
    }

    public static class Factory implements ServiceLoader {
        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(OPENBAO, AUTH_METHOD, "Token ", AUTHENTICATION_INPUT);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            return create(config.address(), config.namespace(), resolveToken());
        }

        /**
         * load builds its instance only through this method.
         */
        protected TokenAuthenticator create(String address, String namespace, String token) {
            return new TokenAuthenticator(address, namespace, token);
        }

        // Ordered fallback chain: VAULT_TOKEN env → ~/.vault-token file → null.
        private static String resolveToken() {
            String token = System.getenv(VAULT_TOKEN);
            // An empty but defined VAULT_TOKEN is returned as-is rather than falling back to the
            // file; the constructor then rejects it.
            if (token != null) {
                return token;
            }
            Path tokenFile = Paths.get(System.getProperty("user.home"), ".vault-token");
            if (Files.exists(tokenFile)) {
                try {
                    // strip removes surrounding whitespace such as a trailing newline in the token
                    // file.
                    return Files.readString(tokenFile).strip();
                } catch (IOException e) {
                    // unreadable token file — treated as no token
                    return null;
                }
            }
            return null;
        }
    }

    @Override
    public SessionTTL authenticate() throws VaultAuthenticationException {
        try {
            // The inherited vault field is replaced on every call; the reported TTL is whatever
            // lookupSelf returns for this token.
            vault = Vault.create(baseConfig().token(token).build());
            return new SessionTTL(vault.auth().lookupSelf().getTTL());
        } catch (VaultException e) {
            throw new VaultAuthenticationException("Token authentication failed for address '" + address + "': " + e.getMessage(), e);
        }
    }

    @Override
    public SessionTTL renew() throws VaultAuthenticationException {
        // On renewal failure (expired/revoked token), fall back to re-authentication.
        try {
            vault = Vault.create(baseConfig().token(token).build());
            // The TTL reported after renewal comes from the renewed lease duration, not from a
            // fresh lookup.
            return new SessionTTL(vault.auth().renewSelf().getAuthLeaseDuration());
        } catch (VaultException e) {
            // If re-authentication also fails, its VaultAuthenticationException propagates to the
            // caller.
            return authenticate();
        }
    }

    @Override
    protected String sessionToken() {
        // The token never changes, so renewals keep reporting the same session token.
        return token;
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }
}
